/*
 * Moves a card from the caller's base plot to another player's base: request[1] names the receiver
 * and request[2] the card. On success each side gets its updated base cards, the receiver under
 * "ok/nova:feed", and status is broadcast; otherwise the caller gets "ng/" with the card and ERROR
 * is returned.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class GiveCardAction extends ServerAction{

	@Override
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		Hand myHand = ((NovaServerPlugin)getPlugin()).getHandManager().getHandOf(proxy.getName());
		Hand yourHand = ((NovaServerPlugin)getPlugin()).getHandManager().getHandOf(request[1]);
		// The removal runs only when the receiver exists, and it doubles as the check that the
		// caller holds the card.
		boolean isOk = (yourHand != null) && myHand.removeCard(0, request[2]);
		if(isOk){
			yourHand.addCard(0, request[2]);
			//自分のハンドを取得
			String[] hand = myHand.getHand(0);
			String[] resp = new String[hand.length+1];
			resp[0] = "ok/" + request[0];
			for(int i=0; i<hand.length; i++){
				resp[i+1] = hand[i];
			}
			proxy.sendMessage(resp);
			
			//相手のハンドを取得(request[1])
			ClientProxy yourProxy = getServer().getProxy(request[1]);
			String[] yourCard = yourHand.getHand(0);
			resp = new String[yourCard.length+1];
			resp[0] = "ok/nova:feed";
			for(int i=0; i<yourCard.length; i++){
				resp[i+1] = yourCard[i];
			}
			yourProxy.sendMessage(resp);
			
			sendStatus();
			return ActionResult.OK_NEXT;
		}else{
			String[] resp = new String[2];
			resp[0] = "ng/" + request[0];
			resp[1] = request[2];
			proxy.sendMessage(resp);
			return ActionResult.ERROR;
		}
		
	}

}
