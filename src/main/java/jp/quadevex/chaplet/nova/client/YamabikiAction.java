/*
 * Writes a deck draw to the function log, giving the Japanese name of the card in message[2]; no
 * reply handling is defined in this class.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.nova.NovaUtil;

/**
 * 
 * カードの山引きがあったことをクライアントに伝えます。
 *
 */
public class YamabikiAction extends ClientAction {
	public ActionResult messageRecieved(String[] message) {
		appendFunctionLog("カード機能", message[1], "山引き " + NovaUtil.toVisibleStyle(message[2]));
		return ActionResult.OK_NEXT;
	}
}
