/*
 * Handles success-count rolls on the client. A broadcast log message becomes one readable line in
 * the function log, while the server's direct reply goes to the dice view or becomes a format
 * error message.
 */
package jp.quadevex.chaplet.dice.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.dice.ui.IDiceView;

public class RoleCountAction extends ClientAction {
	/**
	 * 受信結果処理を行う
	 * 
	 * @param message メッセージ内容
	 * @return 処理結果
	 */
	public ActionResult messageRecieved(String[] message) {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		// Rolls start at index 6. For example, rolls 3,5,6 with target 5 and "+" give
		// "[3,5,6](>=5)", and with previous count 2 and total 4 the line ends "+2=4".
		for(int i = 6; i < message.length; i++) {
			sb.append(message[i]); 
			sb.append(',');
		}
		// Removes the trailing comma. With no rolls only "[" is present, nothing is removed, and
		// the result is "[]".
		if (sb.length() > 1) sb.delete(sb.length()-1, sb.length());
		sb.append(']');
		sb.append('(');
		if (message[4].equals("-")) {
			sb.append('<');
		} else {
			sb.append('>');
		}
		sb.append('=');
		sb.append(message[3]);
		sb.append(')');
		// The previous count is appended unless it is exactly "-1".
		if (!message[5].equals("-1")) {
			sb.append('+');
			sb.append(message[5]);
		}
		sb.append('=');
		sb.append(message[2]);
		
		appendFunctionLog("ダイス機能", message[1], sb.toString());
		
		return ActionResult.OK_NEXT;
	}

	/**
	 * 応答結果処理を行う
	 * 
	 * @param response 応答内容
	 * @return 処理結果
	 */
	public ActionResult responseRecieved(String[] response) {
		if (response[0].substring(0, 2).equals("ok")) {
			IDiceView diceView = 
				(IDiceView)((DiceClientPlugin)getPlugin()).getPluginView();
			// Drops the status field, so the view receives total, previous count, then the rolls.
			// The flag is true when the previous count is not "0".
			String[] result = new String[response.length - 1];
			for(int i = 0; i < result.length; i++) {
				result[i] = response[i + 1];
			}
			diceView.setRoleResult(result, !response[2].equals("0"));
			return ActionResult.OK_NEXT;
		} else {
			// On failure the server puts the rule string at index 1.
			getMainView().setMessage(new StringBuffer("ダイスの書式が不正です。" + response[1]).toString());
			return ActionResult.ERROR;
		}
	}

}
