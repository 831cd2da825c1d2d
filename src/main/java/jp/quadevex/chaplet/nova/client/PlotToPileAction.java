/*
 * Shows a plot-to-pile move: broadcasts are logged with the plot number, and the sender's reply
 * removes the card from that plot in the view.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.nova.NovaUtil;

/**
 * 
 * プロットから捨て札への移動を、クライアント側で反映します。
 *
 */
public class PlotToPileAction extends ClientAction {
	public ActionResult messageRecieved(String[] message) {
		// message[2] is the card and message[3] is the plot number, shown in parentheses.
		appendFunctionLog("カード機能", message[1], "プロット(" + message[3]+ ")から " + NovaUtil.toVisibleStyle(message[2]));
		return ActionResult.OK_NEXT;
	}

	public ActionResult responseRecieved(String[] response) {
		int protNo = Integer.parseInt(response[1]);
		((NovaClientPlugin)getPlugin()).getNovaView().removeFromProt(protNo, response[2]);
		return ActionResult.OK_NEXT;
	}
}
