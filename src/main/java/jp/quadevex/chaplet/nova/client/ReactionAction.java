/*
 * Sets or clears a plot card's reaction marker when the server replies: response[1] is the plot,
 * response[2] is the current card and response[3] is the new state.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;

/**
 * 
 * カードのリアクション命令の応答を受け取ったら、
 * 該当のカードのリアクション状態を切り替えます。
 *
 */
public class ReactionAction extends ClientAction {
	public ActionResult responseRecieved(String[] response) {
		int protNo = Integer.parseInt(response[1]);
		String card = response[2];
		String newCard = null;
		if(response[3].equals("_")) {
			// Only suit and rank are kept, then the marker is added, so "H5" with "_" becomes
			// "H5_" and "H5_" with "|" becomes "H5".
			newCard = card.substring(0,2) + '_';
		} else {
			newCard = card.substring(0,2);
		}
		((NovaClientPlugin)getPlugin()).getNovaView().exchangeProt(protNo, card, newCard);
		return ActionResult.OK_NEXT;
	}
}
