/*
 * Replaces the hand with the cards the server sends after a refill request, and ignores broadcast
 * messages for this command.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;

/**
 * 
 * 手札の補充の応答が来たら、手札を更新します。
 *
 */
public class FeedAction extends ClientAction {

	public ActionResult responseRecieved(String[] response) {
		// Element 0 is the reply header, so {"x","H5","SK"} gives the hand {"H5","SK"}.
		String[] hand = new String[response.length-1];
		for(int i=0; i<hand.length; i++) {
			hand[i] = response[i+1];
		}
		((NovaClientPlugin)getPlugin()).getNovaView().setHand(hand); 
		return ActionResult.OK_NEXT;
	}

	public ActionResult messageRecieved(String[] response) {
		return ActionResult.OK_NEXT;
	}
}
