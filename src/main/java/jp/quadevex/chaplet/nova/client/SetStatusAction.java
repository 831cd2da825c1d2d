/*
 * Rebuilds the hand and every plot from one flat status message.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.nova.ui.INovaView;

/**
 * 
 * 状態情報を受け取ったときに、クライアントのシステムに状態を登録します。
 *
 */
public class SetStatusAction extends ClientAction {

	/**
	 * メッセージを解釈する処理です。
	 */
	public ActionResult messageRecieved(String[] message) {
		// The plugin view is cast to INovaView, so this handler needs a plugin whose view
		// implements that interface.
		INovaView view = (INovaView)getPlugin().getPluginView();
		// 手札
		int numHand = Integer.parseInt(message[1]);
		// message[1] holds the hand size n, and message[2] through message[n+1] hold the cards.
		String[] hand = new String[numHand];
		for(int i=0; i<numHand; i++) {
			hand[i] = message[i + 2];
		}
		view.setHand(hand);
		// プロット
		int numCharacter = Integer.parseInt(message[2 + numHand]);
		int index = 3 + numHand;
		for(int i=0; i<numCharacter; i++) {
			int plotno = Integer.parseInt(message[index]);
			int numPlot = Integer.parseInt(message[index + 1]);
			String[] plot = new String[numPlot];
			for(int j=0; j<numPlot; j++) {
				plot[j] = message[index + j + 2];
			}
			view.addProt(plotno, plot);
			index = index + numPlot + 2;
		}
		return ActionResult.OK_NEXT;
	}
}
