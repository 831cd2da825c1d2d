/*
 * Turns GM mode on for the client only when message[1] equals gm.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;

public class SetGMAction extends ClientAction {

	public ActionResult messageRecieved(String[] message) {
		getClient().setGM(message[1].equals("gm"));
		
		return ActionResult.OK_NEXT;
	}
}
