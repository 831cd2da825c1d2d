/*
 * Answers each server message with DISCONNECT, which stops a PARENT_FIRST or CHILD_FIRST chain;
 * responses keep OK_NEXT.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;

/** 
 * <b>切断メッセージを受け取ったときのアクション</b>
 * 
 *
 */
public class DisconnectAction extends ClientAction {

	/**
	 * @see jp.quadevex.chaplet.core.client.ClientAction#messageRecieved(java.lang.String[])
	 */
	public ActionResult messageRecieved(String[] message) {
		return ActionResult.DISCONNECT;
	}

}
