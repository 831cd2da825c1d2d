/*
 * Handles hand-to-pile moves: broadcast messages are written to the function log, and the sender's
 * reply carries the new hand.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.nova.NovaUtil;

/**
 * 
 * 手札から捨て札への移動のメッセージを受け取ったらログに出し、
 * 応答を受け取ったら手札を更新します。
 *
 */
public class HandToPileAction extends ClientAction {
	public ActionResult messageRecieved(String[] message) {
		// message[1] is passed to the log as its second argument, and message[2] is the card,
		// shown by its Japanese name.
		appendFunctionLog("カード機能", message[1], "手札から " + NovaUtil.toVisibleStyle(message[2]));
		return ActionResult.OK_NEXT;
	}

	public ActionResult responseRecieved(String[] response) {
		// Drops the header element and keeps the rest as the new hand.
		String[] hand = new String[response.length-1];
		for(int i=0; i<hand.length; i++) {
			hand[i] = response[i+1];
		}
		((NovaClientPlugin)getPlugin()).getNovaView().setHand(hand);
		return ActionResult.OK_NEXT;
	}
}
