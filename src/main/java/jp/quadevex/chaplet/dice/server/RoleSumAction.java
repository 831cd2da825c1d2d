/*
 * Executes a sum roll request. It parses the bonus and roll limit, rolls through the shared
 * DiceManager, and replies with the total, the echoed previous result and each die. Unless the
 * request is marked hidden, it broadcasts a log message in the layout the client's RoleSumAction
 * formats. Failures become an "ng/" reply carrying the rule.
 */
package jp.quadevex.chaplet.dice.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

/**
 * 加算ロールのメッセージを処理する
 */
public class RoleSumAction extends ServerAction {

	/**
	 * ロールを相手に通知する 送信メッセージ フォーマット [0] アクションID [1] 送信元プレイヤー名 [2] ダイス値の総和
	 * [3] 前回結果 [4] ボーナス値 [5...] ダイスの目
	 * 
	 * 応答メッセージ (正常時) [0] 結果："ok/" + アクションID [1] 総和 [2] 前回結果 [3..]
	 * ダイスの目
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
			// Unlike the count action, the bonus and roll limit are required, and a missing or
			// non-integer value sends "ng/". The previous result at index 3 is never parsed, only
			// echoed.
			int bonus = Integer.parseInt(request[2]);
			int numRerole = Integer.parseInt(request[4]);
			int[] result = ((DiceServerPlugin) getPlugin()).getDiceManager()
					.roleSum(request[1], bonus, numRerole);

			String[] resp = new String[result.length + 2];
			resp[0] = "ok/" + request[0];
			// result[0] already includes the bonus.
			resp[1] = String.valueOf(result[0]);
			resp[2] = String.valueOf(request[3]);
			for (int i = 1; i < result.length; i++) {
				resp[i + 2] = String.valueOf(result[i]);
			}
			proxy.sendMessage(resp);

			// A hidden roll is answered only to the requester, with no log.
			if (request.length > 5 && request[5].equals("hidden")) {
				return ActionResult.OK_NEXT;
			}

			// logとして通知
			String[] message = new String[resp.length + 2];
			message[0] = request[0];
			message[1] = proxy.getName();
			message[2] = resp[1];
			message[3] = resp[2];
			message[4] = request[2];
			for (int i = 3; i < resp.length; i++) {
				message[i + 2] = resp[i];
			}
			sendLog(message);

			return ActionResult.OK_NEXT;

		} catch (Exception e) {
			String[] resp = new String[2];
			resp[0] = "ng/" + request[0];
			resp[1] = request[1];
			proxy.sendMessage(resp);
			return ActionResult.ERROR;
		}
	}
}
