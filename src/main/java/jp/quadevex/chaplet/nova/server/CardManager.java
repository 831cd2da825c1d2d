/*
 * Keeps a status character for every card of one or more decks plus jokers, and deals random
 * unused cards. Rows come in groups of four (spades, clubs, hearts and diamonds by row index mod
 * 4), each with thirteen characters from ace to king, and a last row holds one character per
 * joker. reset (via init), load or getProperties build the rows. next marks a random unused card
 * as in use and returns a code such as "S7" or "JK", and setThrownAway marks in-use cards as
 * discarded.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;

/**
 * 次のカードを返します。<br>
 * トランプがない場合はリシャッフル(無限ループ)になります。
 * getNumAvailableなどでトランプの有無を確認したあと次のカードを要求してください。<p>
 * 
 */
public class CardManager {
	/**
	 * カードのリスト。
	 * 0:未使用, 1:使用中, 2:捨て札
	 */
	private ArrayList<StringBuffer> cardList = new ArrayList<StringBuffer>();
	
	private int numJoker = 2;
	private int numDeck = 2;
	
	/**
	 * 有効カードの数
	 */
	private int numAvailable;
	
	private String file;
	
	public CardManager() {

	}
	
	public void setProperties(Properties prop){
		int n = cardList.size();
		for(int i=0; i<n; i++){
			StringBuffer sb = cardList.get(i);
			prop.setProperty("nova.card." + i, sb.toString());
		}
	}
	
	public void getProperties(Properties p){
		cardList.clear();
		numAvailable = 0;
		numDeck = 0;
		numJoker = 0;
		int i = 0;
		while(true){
			String target = p.getProperty("nova.card." + i);
			if(target == null) break;
			cardList.add(new StringBuffer(target));
			for(int j=0; j<target.length(); j++){
				if(target.charAt(j) == '0')numAvailable++;
			}
			i++;
		}
		// Whole groups of four rows count as decks, and a leftover row is taken as the jokers: 9
		// rows give 2 decks and a joker count equal to the length of row 8.
		numDeck = cardList.size()/4;
		if((cardList.size()%4 > 0)){
			numJoker = cardList.get(cardList.size()-1).length();
		}
	}
	
	/**
	 * ファイルからトランプを読み込みます。<br>
	 * setFile等は事前に済ませて下さい。
	 * @throws IOException
	 *
	 */
	public void load()throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String s = null;
		try{
			while((s=reader.readLine()) != null){
				// Blank lines and lines starting with '#' are skipped; other lines are appended to
				// the rows already held, and their '0' characters are added to numAvailable.
				if((s.length() > 0) && (!s.startsWith("#"))){
					cardList.add(new StringBuffer(s));
					for(int i=0; i<s.length(); i++){
						//ユーザが使用していないカード数
						if(s.charAt(i) == '0')numAvailable++;
					}
				}
			}
			//最後はジョーカーだから。
			numJoker = cardList.get(cardList.size()-1).length();
			// The last line read is the joker row, so it is left out before dividing: 9 rows give
			// (9-1)/4 = 2 decks.
			numDeck = (cardList.size()-1)/4;
		}catch(IOException e){
			throw e;
		}finally{
			reader.close();
		}
	}
	
	/**
	 * 初期化を行う。
	 * 山札の枚数、ジョーカーの枚数を読み込み、reset()を呼び出します。
	 * 山札の枚数、ジョーカーの枚数は、プロパティファイルにnumDeckもしくはnumJokerという項目名で設定されています。
	 *
	 */
	public void init(){
		cardList.clear();
		Configuration loader = ConfigLoader.getInstance().load();
		Properties prop = loader.getProperties();
		String deckStr = prop.getProperty("jp.quadevex.chaplet.nova.numDeck");
		if(deckStr != null){
			try{
				numDeck = Integer.parseInt(deckStr);
			}catch(NumberFormatException e){
			}
		}
		String jokerStr = prop.getProperty("jp.quadevex.chaplet.nova.numJoker");
		if(jokerStr != null){
			try{
				numJoker = Integer.parseInt(jokerStr);
			}catch(NumberFormatException e){
			}
		}
		reset();
	}
	
	/**
	 * 各ゲームのトランプを初期状態にすることを意味します。<br>
	 * 現在使用しているカードをリシャッフルするものではありません。
	 * 山札の枚数とジョーカーの枚数が変更されていた場合はそれを反映してトランプを作成しなおします。
	 */
	public void reset(){
		// Every card becomes unused, including ones still in hands or already discarded; 2 decks
		// and 2 jokers give eight rows of thirteen, a joker row of two and 2*4*13+2 = 106
		// available.
		cardList.clear();
		for(int i=0; i<numDeck; i++){
			for(int j=0; j<4; j++){
				String card = "0000000000000";
				cardList.add(new StringBuffer(card));
			}
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<numJoker; i++){
			sb.append('0');
		}
		// The joker row is added even when it is empty, so after reset the last row is always the
		// joker row.
		cardList.add(sb);
		numAvailable = numDeck*4*13 + numJoker;
	}
	
	/**
	 * あるスート(ハートやスペードなど)に残っているカードの中から
	 * pos+1番目にあるカード位置を返す。
	 * 見つからない場合は-(見つかったカードの枚数+1)を返す。
	 * @param card
	 * @param pos
	 * @return
	 */
	int getNextCard(StringBuffer card, int pos){
		// Returns the index of the unused character that has pos unused characters before it, or
		// -(unused count + 1) if the row runs out. For "0100" pos 1 gives 2 and pos 5 gives -4.
		int n = -1;
		for(int i=0; i<card.length(); i++){
			if(card.charAt(i) == '0'){
				//サーチ値が0だったらi番目を返す
				if(pos <= 0){
					return i;
				}
				pos--;
				n--;
			}
		}
		return n;
	}
	
	/**
	 * 次のカードを返します。<br>
	 * トランプがない場合は無限ループになります。
	 * @return
	 */
	public String next()throws IOException{
		/**
		 * numAvailableからポインタを求めたある種のインデックス
		 */
		int index = getNextOrder();
		
		int cardListIndex = 0;
		int pos = 0;
		StringBuffer card = null;
		// Takes each row's unused count off index until index falls inside a row: index 15 against
		// a full first row of thirteen leaves 2, so the third unused card of the next row is
		// chosen.
		for(cardListIndex = 0; cardListIndex<cardList.size(); cardListIndex++){
			card = cardList.get(cardListIndex);
			pos = getNextCard(card, index);
			if(pos >= 0)break;
			index += pos+1;
		}
		
		// Reached when index is not smaller than the unused characters actually left; reset makes
		// every card unused and the draw is retried.
		if(cardListIndex >= cardList.size()){
		//再度リセット
			reset();
			return next();
		}
		
		String newCard = null;
		//最後のカードはjokerでcard.length()==Joker数
		if(cardListIndex == cardList.size()-1){
			newCard = "JK";//joker
		}else{
			switch(cardListIndex%4){
			case 0:
				newCard = "S"; //スペード
				break;
			case 1:
				newCard = "C"; //クラブ
				break;
			case 2:
				newCard = "H"; //ハート
				break;
			case 3:
				newCard = "D"; //ダイヤ
				break;
			}
			//pos+1はトランプ番号
			if(pos == 0){
				newCard = newCard + 'A';	
			}else if(pos == 9){
				newCard = newCard + 'T';	
			}else if(pos == 10){
				newCard = newCard + 'J';	
			}else if(pos == 11){
				newCard = newCard + 'Q';	
			}else if(pos == 12){
				newCard = newCard + 'K';	
			}else{
				newCard = newCard + (pos + 1);				
			}
		}

		//使用済みにする
		card.setCharAt(pos, '1');
		//カードを反映させる
		cardList.set(cardListIndex, card);
		
		// Dealing the last unused card resets every row at once.
		numAvailable--;
		if(numAvailable <= 0){
			reset();
		}
		return newCard;
	}
	
	/**
	 * 捨て札カードのセットだ
	 * @param cards (カードを表すString型のlist)
	 */
	public void setThrownAway(ArrayList<String> cards) {
		Iterator<String> itr = cards.iterator();
		while(itr.hasNext()){
			setThrownAway(itr.next());
		}
	}

	public void setThrownAway(String cards[]) {
		for (int i = 0; i < cards.length; i++) {
			setThrownAway(cards[i]);
		}
	}

	/**
	 * Reads a code as next produces it: the first letter gives the suit row offset and the second
	 * the zero-based rank, so "H5" gives suite 2 and num 4. Any other first letter keeps suite 4
	 * and is handled as a joker.
	 */
	public void setThrownAway(String card) {
		int suite = 4;
		int num = 0;
		if (card.equals("JK")) {
			suite = 4;
		} else {
			switch (card.charAt(0)) {
			case 'S':
				suite = 0;
				break;
			case 'C':
				suite = 1;
				break;
			case 'H':
				suite = 2;
				break;
			case 'D':
				suite = 3;
				break;
			}
			switch (card.charAt(1)) {
			case 'A':
				num = 0;
				break;
			case 'Q':
				num = 11;
				break;
			case 'K':
				num = 12;
				break;
			case 'J':
				num = 10;
				break;
			case 'T':
				num = 9;
				break;
			default:
				num = card.charAt(1) - '0' - 1;
			}
		}

		// 最後の行はジョーカー、それ以外は4スートずつのデッキ
		int last = cardList.size() - 1;
		// Marks the first in-use joker as discarded; with no joker in use nothing changes.
		if (suite == 4) {
			if (last >= 0) {
				StringBuffer c = cardList.get(last);
				// 使用中のジョーカーのうち最初の1枚
				num = c.indexOf("1");
				if (num >= 0) {
					c.setCharAt(num, '2');
				}
			}
			return;
		}
		// 使用中の該当カードを1枚だけ捨て札にする
		for (int i = suite; i < last; i += 4) {
			StringBuffer c = cardList.get(i);
			if (c.charAt(num) == '1') {
				c.setCharAt(num, '2');
				break;
			}
		}
	}	
	
	public void setFile(String file){
		this.file = file;
	}
	
	public String getFile(){
		return file;
	}
	
	int count(){
		return cardList.size();
	}
	
	public int getNumDeck() {
		return numDeck;
	}
	public void setNumDeck(int numDeck) {
		this.numDeck = numDeck;
	}
	public int getNumJoker() {
		return numJoker;
	}
	public void setNumJoker(int numJoker) {
		this.numJoker = numJoker;
	}
	
	/**
	 * 0から未使用カード数-1までの乱数。
	 * @return
	 */
	int getNextOrder(){
		//0～(numAvailable-1)
		return (int)(Math.random()*numAvailable);
	}
	
	public int getNumAvailable() {
		return numAvailable;
	}
}
