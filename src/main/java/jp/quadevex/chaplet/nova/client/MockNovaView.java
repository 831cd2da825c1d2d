/*
 * Test view that records what it receives without showing anything; tests read the results back
 * through the getters.
 */
package jp.quadevex.chaplet.nova.client;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quadevex.chaplet.mock.client.MockPluginView;
import jp.quadevex.chaplet.nova.ui.INovaView;

/**
 * 
 * テスト用のINovaView実装クラス。
 * 受け取った内容を記録するだけで、表示は行いません。
 *
 */
public class MockNovaView extends MockPluginView implements INovaView{

	/**
	 * Maps each plot number, as an Integer, to the card array passed to addProt, which may be
	 * null.
	 */
	private HashMap plotMap = new HashMap();

	private String[] hand;

	/**
	 * Keeps every scene string in the order it arrives.
	 */
	private ArrayList sceneCardList = new ArrayList();

	public void addProt(int protNo, String[] prot) {
		plotMap.put(new Integer(protNo), prot);
	}

	/**
	 * Card moves within plots are not recorded.
	 */
	public void moveToProt(int protNo, String card) {
	}

	public void removeFromProt(int protNo, String card) {
	}

	public void setHand(String[] hand) {
		this.hand = hand;
	}

	public void removeProt(int protNo) {
		plotMap.remove(new Integer(protNo));
	}

	/**
	 * シーンカードを記録します。
	 */
	public void setSceneCard(String scene) {
		sceneCardList.add(scene);
	}

	public void exchangeProt(int protNo, String card, String newCard) {
	}

	public String[] getHand() {
		return hand;
	}

	/**
	 * Returns the live map and list rather than copies.
	 */
	public HashMap getPlotMap() {
		return plotMap;
	}

	public ArrayList getSceneCardList() {
		return sceneCardList;
	}
}
