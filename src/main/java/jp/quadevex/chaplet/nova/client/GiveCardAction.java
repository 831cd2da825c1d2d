/*
 * Replaces the hand with the cards left after a card has been handed over, but only when the
 * server reports success.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.nova.ui.INovaView;

/**
 * 
 * クライアント側でカードの受け渡しの応答を受け取ったとき、
 * カード受け渡し後の手札を表示する処理を行います。
 *
 */
public class GiveCardAction extends ClientAction {

	public ActionResult responseRecieved(String[] response) {
		// 成功時、[1] 以降に手札情報が入っている。
		if(response[0].startsWith("ok/")) {
			INovaView view = ((NovaClientPlugin)getPlugin()).getNovaView();
			String[] hand = new String[response.length-1];
			for(int i=0; i<hand.length; i++) {
				hand[i] = response[i+1];
			}
			view.setHand(hand);
			return ActionResult.OK_NEXT;
		} else {
			return ActionResult.ERROR;
		}
	}
}
