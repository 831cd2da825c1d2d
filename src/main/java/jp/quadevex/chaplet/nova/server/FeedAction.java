/*
 * Tops up the caller's base plot with cards from the card manager until it holds the maximum hand
 * size, then replies with "ok/" and every base card and broadcasts status.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class FeedAction extends ServerAction{

	@Override
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		Hand hand = ((NovaServerPlugin)getPlugin()).getHandManager().getHandOf(proxy.getName());
		
		// With a maximum of 4 and one card held, 3 are drawn; a hand already at or above the
		// maximum draws none.
		int numFeed = ((NovaServerPlugin)getPlugin()).getHandManager().getMaxHand() - hand.getCardCount(0);
		
		while(numFeed > 0){
			String newCard = ((NovaServerPlugin)getPlugin()).getCardManager().next();
			hand.addCard(0, newCard);
			numFeed--;
		}
		
		String[] cards = hand.getHand(0);
		String[] resp = new String[cards.length+1];
		resp[0] = "ok/" + request[0];

		for(int i=0; i<cards.length; i++){
			resp[i+1] = cards[i];
		}
		proxy.sendMessage(resp);
		
		sendStatus();
		return ActionResult.OK_NEXT;
	}

}
