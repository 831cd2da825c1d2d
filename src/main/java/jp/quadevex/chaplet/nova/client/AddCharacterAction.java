/*
 * Handles the server's reply to a plot-add request by adding a plot, numbered by response[1], with
 * no cards (null) to the view, then hands the reply to the base class.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;

/**
 * 
 * クライアント側で、プロットの追加の応答を受け取ったら、
 * プロットを追加します。
 *
 */
public class AddCharacterAction extends ClientAction {
	public ActionResult responseRecieved(String[] response) {
		int protNo = Integer.parseInt(response[1]);
		((NovaClientPlugin)getPlugin()).getNovaView().addProt(protNo, null);
		return super.responseRecieved(response);
	}
}
