/*
 * Creates a new plot for the calling player, replies with "ok/" plus the request name and the new
 * plot number, and broadcasts status.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class AddCharacterAction extends ServerAction{

	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		// The first call creates the player's Hand and gives 0, the base; later calls give the
		// lowest free plot number.
		int newHand = ((NovaServerPlugin)getPlugin()).getHandManager().addHandOf(proxy.getName());
		String[] resp = new String[2];
		resp[0] = "ok/" + request[0];
		resp[1] = String.valueOf(newHand);
		proxy.sendMessage(resp);
		sendStatus();
		return ActionResult.OK_NEXT;
	}

}
