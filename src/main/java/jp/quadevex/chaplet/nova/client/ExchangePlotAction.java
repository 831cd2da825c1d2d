/*
 * Applies a hand-to-plot card swap from the server's reply, where response[1] is the plot number,
 * response[2] is the card swapped out of the hand and response[3] is the card that takes its
 * place.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.nova.ui.INovaView;

/**
 * 
 * クライアント側で、カードの交換命令の応答があったら、
 * カードの交換を実行します。
 *
 */
public class ExchangePlotAction extends ClientAction {

	public ActionResult responseRecieved(String[] response) {
		int toNo = Integer.parseInt(response[1]);
		String card = response[2];
		final INovaView view = ((NovaClientPlugin)getPlugin()).getNovaView();
		String[] fromHand = view.getHand();
		// Only the first matching slot is changed, directly in the array that getHand returns.
		for(int i=0; i<fromHand.length; i++) {
			if(fromHand[i].equals(response[2])) {
				fromHand[i] = response[3];
				break;
			}
		}
		view.exchangeProt(toNo, response[3], response[2]);
		return ActionResult.OK_NEXT;
	}

}
