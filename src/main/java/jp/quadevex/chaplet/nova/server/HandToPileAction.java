/*
 * Discards the card named by request[1] from the caller's base plot and replies with "ok/" and the
 * remaining base cards. Unless request[2] is "hidden", a replacement is drawn first and the
 * discard is logged with the player name.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class HandToPileAction extends ServerAction{

	@Override
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		Hand hand = ((NovaServerPlugin)getPlugin()).getHandManager().getHandOf(proxy.getName());
		// A card not in the base returns ERROR before anything is drawn or sent.
		if(!hand.removeCard(0, request[1])) return ActionResult.ERROR;
		if((request.length == 2) || (!request[2].equals("hidden"))){
			hand.addCard(0, ((NovaServerPlugin)getPlugin()).getCardManager().next());
		}
		
		String[] cards = hand.getHand(0);
		String[] resp = new String[cards.length+1];
		resp[0] = "ok/" + request[0];

		for(int i=0; i<cards.length; i++){
			resp[i+1] = cards[i];
		}
		
		proxy.sendMessage(resp);
		
		if((request.length == 2) || (!request[2].equals("hidden"))){
			String[] logStr = new String[3];
			logStr[0] = request[0];
			logStr[1] = proxy.getName();
			logStr[2] = request[1]; //card name
			sendLog(logStr);
		}
		
		return ActionResult.OK_NEXT;
	}

}
