/*
 * Executes a success-count roll request. It reads the target, the direction, and an optional
 * previous count and roll limit, then rolls through the shared DiceManager and replies to the
 * requester. Unless the request is marked hidden, it also broadcasts a log message that the client
 * formats. Any exception in this process becomes an "ng/" reply carrying the rule.
 */
package jp.quadevex.chaplet.dice.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

/**
 * 成功数ロールのメッセージを処理する
 */
public class RoleCountAction extends ServerAction {

	/**
	 * ロールを相手に通知する 送信メッセージ フォーマット [0] アクションID [1] 送信元プレイヤー名 [2] 成功値合計
	 * [3] 目標値 [4] 大きい値が成功であれば + 小さい値が成功であれば - [5] 加算前成功値 [6..] ロール値
	 * 
	 * 応答メッセージ (正常時) [0] 結果："ok/" + アクションID [1] 成功値合計 [2] 加算前成功値 [...] ロール値
	 * 
	 * 応答メッセージ (異常時) [0] 結果："ng/" + アクションID [1] 送信メッセージ
	 * 
	 * @param request
	 *            リクエストされたメッセージ
	 * @param proxy
	 *            プレイヤーの代理
	 * @return アクションの処理結果
	 */
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		try {
			// Defaults apply when the request has four or fewer fields: previous count 0 and no
			// roll limit. Parse errors are ignored, so if request[4] parses but request[5] does
			// not, the parsed count is kept with no limit.
			int prevValue = 0;
			int numRerole = -1;
			if (request.length > 4) {
				try {
					prevValue = Integer.parseInt(request[4]);
					numRerole = Integer.parseInt(request[5]);
				} catch (RuntimeException e) {
					// 握りつぶし・・・
				}
			}

			int target = Integer.parseInt(request[2]);
			// High rolls succeed unless index 3 is exactly "-", including when that field is
			// absent.
			boolean upperRole = (request.length < 4 || !request[3].equals("-"));
			int[] result = ((DiceServerPlugin) getPlugin()).getDiceManager()
					.roleCount(request[1], target, upperRole, numRerole);

			String[] resp = new String[result.length + 2];
			resp[0] = "ok/" + request[0];
			resp[1] = String.valueOf(result[0]);
			// Echoes the previous count as received, not its parsed value.
			resp[2] = (request.length > 4) ? request[4] : "0";
			for (int i = 1; i < result.length; i++) {
				resp[i + 2] = String.valueOf(result[i]);
			}
			proxy.sendMessage(resp);

			// A hidden roll is answered only to the requester, with no log.
			if (request.length > 6 && request[6].equals("hidden")) {
				return ActionResult.OK_NEXT;
			}

			// logとして通知
			String[] message = new String[resp.length + 3];
			message[0] = request[0];
			message[1] = proxy.getName();
			message[2] = String.valueOf(result[0] + prevValue);
			message[3] = request[2];
			message[4] = upperRole ? "+" : "-";
			for (int i = 2; i < resp.length; i++) {
				message[i + 3] = String.valueOf(resp[i]);
			}
			sendLog(message);

			return ActionResult.OK_NEXT;

		} catch (Exception e) {
			// A non-integer target, a ParseException from the rule, or any other exception in the
			// block ends here.
			String[] resp = new String[2];
			resp[0] = "ng/" + request[0];
			resp[1] = request[1];
			proxy.sendMessage(resp);
			return ActionResult.ERROR;
		}
	}
}
