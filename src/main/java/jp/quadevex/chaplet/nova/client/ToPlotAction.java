/*
 * Adds the card in response[2] to the plot numbered in response[1] once the server confirms the
 * move from the hand.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;

/**
 * 
 * カードの応答来たら、プレイヤーのプロットにカードを追加します。
 *
 */
public class ToPlotAction extends ClientAction {
	public ActionResult responseRecieved(String[] response) {
		int protNo = Integer.parseInt(response[1]);
		String card = response[2];
		((NovaClientPlugin)getPlugin()).getNovaView().moveToProt(protNo, card);
		return ActionResult.OK_NEXT;
	}
}
