/*
 * Holds one player's cards as numbered plots: plot 0 is the base, the cards in hand, and higher
 * numbers are plots placed on the table. A card code whose third character is '_' counts as a
 * reaction. toProt, addCard, removeCard and toReaction move or mark cards, and addHand and
 * removeHand create and drop plots. toString and parse write and read the form name[0,SA,H3][1,C5]
 * used to save hands.
 */
package jp.quadevex.chaplet.nova.server;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import jp.quadevex.chaplet.nova.NovaUtil;

public class Hand {
	private String name;
	/**
	 * A TreeMap keeps keys in ascending order, which fixes the order used by handString, toString,
	 * getProtOrder and getPlotNoList.
	 */
	private TreeMap<Integer, ArrayList<String>> cardMap = new TreeMap<Integer,ArrayList<String>>();
	
	public Hand() {
		cardMap.put(new Integer(0), new ArrayList<String>());
	}
	
	/**
	 * 手札をプロットの枚数だけ表示したStringバッファを作成して返す。
	 * @return
	 */
	public String handString(){
		// Lists every plot but the base as its count of plain cards, then any reaction count in
		// parentheses: plots 1 [SA, H3_] and 2 [C5] give "  1(1),1". With no plots, the trim
		// leaves only one leading space.
		StringBuffer sb = new StringBuffer("  ");
		Iterator<Integer> itr = cardMap.keySet().iterator();
		while(itr.hasNext()){
			Integer key = itr.next();
			int n = key.intValue();
			if(n == 0)continue;
			ArrayList<String> list = cardMap.get(key);
			int numReaction = 0;
			Iterator<String> itr2 = list.iterator();
			while(itr2.hasNext()){
				String s = itr2.next();
				if(s.length() > 2 && s.charAt(2) == '_'){
					numReaction++;
				}
			}
			sb.append(list.size()-numReaction);
			if(numReaction > 0){
				sb.append('(');
				sb.append(numReaction);
				sb.append(')');
			}
			sb.append(',');
		}				
		if(sb.length() > 0) sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	/**
	 * 手札からカードを選んで反応を付けられるように格納する。<br>
	 * HandManager#switchReactionでカードの末尾に_を付けるか取り除いてください。<br>
	 * @param cards
	 * @param protNo
	 * @return
	 */
	public boolean toProt(String[] cards, int protNo){
		// Checks every card before moving any, so a missing card or an unknown plot returns false
		// with the hand unchanged.
		ArrayList<String> hand0 = cardMap.get(new Integer(0));
		// まず全てのカードが手札にあるかをチェック
		for(int i=0; i<cards.length; i++){
			if(!hand0.contains(cards[i])){
				return false;
			}
		}
		ArrayList<String> prot = cardMap.get(new Integer(protNo));
		if(prot == null) return false;
		
		//全てのカードを移動する。
		for(int i=0; i<cards.length; i++){
			prot.add(cards[i]);
			hand0.remove(cards[i]);
		}
		
		return true;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * For a missing plot the lookup is null and the add throws NullPointerException.
	 */
	public boolean addCard(int protNo, String card){
		ArrayList<String> list = cardMap.get(new Integer(protNo));
		return list.add(card);
	}
	
	/**
	 * プロット番号から手札カードの配列を返す。
	 * @param protNo
	 * @return
	 */
	public String[] getHand(int protNo){
		// Returns a new array, or null when the plot does not exist.
		ArrayList<String> cardList = cardMap.get(new Integer(protNo));
		if(cardList == null) return null;
		else{
			return cardList.toArray(new String[cardList.size()]);
		}
	}
	
	public String toString(){
		StringBuffer str = new StringBuffer(getName());
		Iterator<Integer> itr = cardMap.keySet().iterator();
		while(itr.hasNext()){
			Integer protNo = itr.next();
			ArrayList<String> protCard = cardMap.get(protNo);
			str.append('[');
			str.append(protNo.intValue());
			Iterator<String> itr2 = protCard.iterator();
			while(itr2.hasNext()){
				str.append(',');
				str.append(itr2.next());
			}
			str.append(']');
		}
		return str.toString();
	}
	
	/**
	 * 指定したプロットNoのカードリストを削除する。<br>
	 * プロットがない場合は削除しない。<br>
	 * NullPointerExceptionはスローされない。<br>
	 * @param protNo
	 * @return 削除出来たらtrue
	 */
	public boolean removeHand(int protNo){
		Object obj = cardMap.remove(new Integer(protNo));
		if(obj != null){
			return true;
		}
		return false;
	}
	
	/**
	 * 新しいプロット番号を生成する。
	 * @return
	 */
	public int addHand(){
		// Creates and returns the lowest free plot number, so with plots 0, 1 and 3 it gives 2.
		int protNo = 0;
		while(true){
			ArrayList<String> list = cardMap.get(new Integer(protNo));
			if(list == null){
				list = new ArrayList<String>();
				cardMap.put(new Integer(protNo), list);
				return protNo;
			}
			protNo++;
		}
	}
	
	public String getCard(int protNo, int index){
		ArrayList<String> list = cardMap.get(new Integer(protNo));
		return list.get(index);
	}
	
	public int getCardCount(int protNo){
		return cardMap.get(new Integer(protNo)).size();
	}
	
	public String setCard(int protNo, int index, String card){
		return cardMap.get(new Integer(protNo)).set(index, card);
	}
	
	/**
	 * 成功すればtrue。
	 * @param protNo
	 * @param card
	 * @return
	 */
	public boolean removeCard(int protNo, String card){
		// Removes only the first exact match; "SA_" and "SA" are different strings, so a reaction
		// card must be named by its full code.
		ArrayList<String> list = cardMap.get(new Integer(protNo));
		if(list == null) return false;
		Iterator<String> itr = list.iterator();
		while(itr.hasNext()){
			String s = itr.next();
			if(s.equals(card)){
				itr.remove();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * プロットの個数+ベースプロットの1個を表す手札の個数
	 * @return
	 */
	public int handSize(){
		return cardMap.size();
	}
	
	/**
	 * 反応を付ける/外す
	 * @param protNo
	 * @param replyCard
	 * @param isReply
	 */
	public boolean toReaction(int protNo, String replyCard,boolean isReply){
		// The first card for which NovaUtil.isSameCard holds is replaced by the first two
		// characters of replyCard, with '_' appended when isReply is true.
		ArrayList<String> list = cardMap.get(new Integer(protNo));
		if(list == null) return false;
		
		for(int i=0; i<list.size(); i++){
			String str = list.get(i);
			if(NovaUtil.isSameCard(str, replyCard)){
				if(isReply){
					//反応を付ける->3文字に
					list.set(i, replyCard.substring(0,2) + '_');
				}else{
					//反応を外す->2文字に
					list.set(i, replyCard.substring(0,2));
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * キーの順番でプロットに対する順番を返す。
	 * @return
	 */
	public int getProtOrder(int protNo){
		// Gives the plot's position among the ascending keys, with the base at 0: with keys 0, 2
		// and 5, plot 5 gives 2 and plot 3 gives -1.
		int order = 0;
		Set<Integer> keySet = cardMap.keySet();
		Iterator<Integer> itr = keySet.iterator();
		while(itr.hasNext()){
			Integer key = itr.next();
			if(key.intValue() == protNo){
				return order;
			}
			order++;
		}
		//見つからない場合は-1
		if(order == keySet.size()){
			return -1;
		}
		return order;
	}
	
	public void parse(String str)throws ParseException{
		// Splits on brackets: the first token is the name, and each later token is a plot number
		// followed by its cards. Cards are added to any already held, and runtime errors such as a
		// bad number become a ParseException at offset 0.
		StringTokenizer tokenizer = new StringTokenizer(str, "[]");
		String subStr = null;
		try{
			name = tokenizer.nextToken();
			while(tokenizer.hasMoreTokens()){
				subStr = tokenizer.nextToken();
				StringTokenizer tk2 = new StringTokenizer(subStr, ",");
				int protNo = Integer.parseInt(tk2.nextToken());
				if(!cardMap.containsKey(new Integer(protNo))){
					cardMap.put(new Integer(protNo), new ArrayList<String>());
				}
				while(tk2.hasMoreTokens()){
					addCard(protNo, tk2.nextToken());
				}
			}
		}catch(RuntimeException e){
			throw new ParseException(e.getMessage(), 0);
		}
	}
	
	/**
	 * ベースプロットを除いたプロットの数を返す
	 * @return
	 */
	public int getNumPlot(){
		return cardMap.size() - 1;
	}
	
	/**
	 * ベースプロットを除いたプロットの番号配列を返す。<br>
	 * この配列の要素数は場に出ているプロットの数と同じになる。
	 * @return
	 */
	public int[] getPlotNoList(){
		Set<Integer> set = cardMap.keySet();
		// Sizes the array one less than the key count, since only keys above 0 are copied.
		int[] plotNoList = new int[set.size()-1];
		int i = 0;
		Iterator<Integer> itr = set.iterator();
		while(itr.hasNext()){
			Integer plotNo = itr.next();
			if(plotNo.intValue() > 0){
				plotNoList[i++] = plotNo.intValue();
			}
		}
		return plotNoList;
	}
}
