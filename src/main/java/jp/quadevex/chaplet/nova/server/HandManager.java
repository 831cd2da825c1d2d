package jp.quadevex.chaplet.nova.server;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;

public class HandManager {
	private HashMap<String, Hand> handMap = new HashMap<String, Hand>();
	private int maxHand = 4;
	
	public HandManager() {
		//プロパティファイルに値が記載されていない場合は初期値の4になる
		Configuration loader = ConfigLoader.getInstance().load();
		String max = loader.getProperty("jp.quadevex.chaplet.nova.numHand");
		if((max != null)&&(max.length() > 0)){
			try{
				maxHand = Integer.parseInt(max);				
			}catch(NumberFormatException e){
			}
		}
	}
	
	/**
	 * 各プレイヤーの手札を属性に登録します。
	 * @param p
	 */
	public void setProperties(Properties p){
		int i = 0;
		Iterator<String> itr = handMap.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next().toString();
			Hand hand = handMap.get(key);
			p.setProperty("nova.hand." + i, hand.toString());
			i++;
		}
	}
	
	/**
	 * 各プレイヤーの手札情報を属性から読み込みます。
	 * @see Hand#parse(String)
	 * @param p
	 */
	public void getProperties(Properties p){
		handMap.clear();
		int i = 0;
		while(true){
			String handName = p.getProperty("nova.hand." + i);
			try{
				if(handName == null)break;
				Hand hand = new Hand();
				hand.parse(handName);
				handMap.put(hand.getName(), hand);
				i++;
			}catch(ParseException e){
				//読めない手札は飛ばす
				i++;
			}
			
		}
	}
	
	/**
	 * ユーザに新しい手札を作成させる。<br>
	 * 既にある場合は新規のhandIndexを返す。<br>
	 * ない場合はベースプロットができる。<br>
	 * @param userName
	 * @return
	 */
	public int addHandOf(String userName){
		Hand hand = handMap.get(userName);
		if(hand == null){
			hand = new Hand();
			hand.setName(userName);
			handMap.put(userName, hand);
			return 0;
		}else{
			return hand.addHand();
		}
	}
	
	/**
	 * ユーザの指定したプロットを削除します。
	 * 削除した場合にtrueを返します。
	 * @param userName
	 * @param protNo
	 * @return
	 */
	public boolean removeHandOf(String userName, int protNo){
		Hand hand = handMap.get(userName);
		if(hand == null) return false;
		return hand.removeHand(protNo);
	}
	
	/**
	 * ユーザをリスト内から削除します。<br>
	 * ないユーザの場合は削除しません。<br>
	 * 削除した場合にtrueを返します。
	 * @param userName
	 * @return
	 */
	public boolean removeHandOf(String userName){
		Object obj = handMap.remove(userName);
		if(obj != null){
			return true;
		}
		return false;
	}
	
	/**
	 * プレイヤーの指定したプロットを返す。<br>
	 * 存在しない場合はnull。<br>
	 * これは場に出ているカード＝プロットのことである。
	 * @param userName
	 * @param protNo
	 * @return
	 */
	public String[] getHandOf(String userName, int protNo){
		Hand hand = handMap.get(userName);
		if(hand == null)return null;
		return hand.getHand(protNo);
	}
	
	public Hand getHandOf(String userName){
		return handMap.get(userName);
	}
	
	/**
	 * 2つのプロットにあるカードを移動させる。
	 * @param hand1 (from)
	 * @param hand2 (to)
	 * @param card (移動するカード)
	 * @param newHand1 新しい配列(hand1)
	 * @param newHand2 新しい配列(hand2)
	 */
	public void switchHand(String[] hand1, String[] hand2, String card, String[] newHand1, String[] newHand2){
		//先頭の2要素はそのままコピーする。
		int mismatch = 0;
		newHand1[0] = hand1[0];
		newHand1[1] = hand1[1];
		for(int i=2; i<hand1.length;i++){
			if(hand1[i].equals(card) && (mismatch == 0)){
				mismatch = 1;
			}else{
				newHand1[i-mismatch] = hand1[i];
			}
		}
		System.arraycopy(hand2, 0, newHand2, 0, hand2.length);
		newHand2[hand2.length] = card;
	}
	
	/**
	 * 反応の切替。<br>
	 * 例: SA -> SA_ / SA_ -> SA
	 * @param card
	 * @return
	 */
	public String switchReaction(String card){
		if(card.length() == 3){
			//反応カードを通常カードに(_を取り除く)
			return card.substring(0,2);
		}else{
			//反応カードにする。
			return card + "_";
		}
	}
	
	/**
	 * 現在のサーバにある全ての手札を返す。<br>
	 * @return 手札Objectの配列
	 */
	public Hand[] getAllHands(){
		return handMap.values().toArray(new Hand[handMap.size()]);
	}
	
	/**
	 * 最大手札数を返す。
	 * @return
	 */
	public int getMaxHand() {
		return maxHand;
	}
}
