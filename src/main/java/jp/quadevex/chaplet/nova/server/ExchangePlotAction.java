/*
 * Swaps one card between the caller's base plot and one of their plots: request[1] is the plot
 * number, request[2] the base card and request[3] the plot card. On success the request is echoed
 * with "ok/" prepended and status is broadcast; otherwise "ng/" is sent and ERROR is returned.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;
import java.util.Arrays;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class ExchangePlotAction extends ServerAction{

	@Override
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		Hand hand = ((NovaServerPlugin)getPlugin()).getHandManager().getHandOf(proxy.getName());
		int toNo = Integer.parseInt(request[1]);
		String[] baseCards = hand.getHand(0);
		String[] plotCards = hand.getHand(toNo);
		// getHand gives null for an unknown plot, so nothing moves unless both plots exist and
		// hold their cards.
		boolean isOk = (baseCards != null) && (plotCards != null)
				&& Arrays.asList(baseCards).contains(request[2])
				&& Arrays.asList(plotCards).contains(request[3]);
		if(isOk){
			hand.removeCard(toNo, request[3]);
			hand.removeCard(0, request[2]);
			hand.addCard(0, request[3]);
			hand.addCard(toNo, request[2]);
			request[0] = "ok/" + request[0];
			proxy.sendMessage(request);
		
			sendStatus();
			return ActionResult.OK_NEXT;
		}else{
			String[] resp = new String[1];
			resp[0] = "ng/" + request[0];
			proxy.sendMessage(resp);
			return ActionResult.ERROR;
		}
		
	}

}
