/*
 * Removes the plot whose number is in response[1] from the view once the server confirms the
 * removal.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;

/**
 * 
 * クライアント側で、プロットの削除の応答を受け取ったら、
 * プロットを削除します。
 *
 */
public class RemoveCharacterAction extends ClientAction {

	public ActionResult responseRecieved(String[] response) {
		int protNo = Integer.parseInt(response[1]);
		((NovaClientPlugin)getPlugin()).getNovaView().removeProt(protNo);
		return ActionResult.OK_NEXT;
	}
}
