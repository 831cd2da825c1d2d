/*
 * Static helpers for card strings: a suit letter, then a rank character, with an optional trailing
 * "_" marking a reaction card, and "JK" for the joker. Hands and plots are plain String arrays, so
 * removing or adding a card builds and returns a new array rather than changing the one passed in.
 */
package jp.quadevex.chaplet.nova;

/**
 * 
 * 共通クラス。
 */
public class NovaUtil {
	private static final String[] suite = {"スペード","クラブ","ハート","ダイヤ","ジョーカー"};

	/**
	 * トランプのカードを日本語名に変換します。
	 */
	public static String toVisibleStyle(String card) {
		StringBuffer str = new StringBuffer();
		// The joker is checked first because its second character is not a rank.
		if(card.equalsIgnoreCase("JK")) {
			return suite[4];
		}
		// An unknown first letter appends no suit, and strings shorter than two characters throw
		// StringIndexOutOfBoundsException.
		switch(card.charAt(0)) {
		case 'H': case 'h':
			str.append(suite[2]);
			break;
		case 'S': case 's':
			str.append(suite[0]);
			break;
		case 'C': case 'c':
			str.append(suite[1]);
			break;
		case 'D': case 'd':
			str.append(suite[3]);
			break;
		}
		switch(card.charAt(1)) {
		case '1':
			str.append(" Ａ");
			break;
		case 'J': case 'j':
			str.append(" Ｊ");
			break;
		case 'Q': case 'q':
			str.append(" Ｑ");
			break;
		case 'K': case 'k':
			str.append(" Ｋ");
			break;
		case 'T': case 't':
			str.append(" 10");
			break;
		default:
			str.append(' ');
			// Shifts an ASCII digit into the full-width digit range, so "S5" becomes "スペード ５".
			str.append((char)('０' + card.charAt(1) - '0'));
			break;
		}
		// A third character "_" adds the reaction marker, so "H5_" gives "ハート ５[R]".
		if(card.length() == 3 && card.charAt(2) == '_') {
			str.append("[R]");
		}
		return str.toString();
	}

	/**
	 * カードがリアクションカードかどうかを返します。
	 */
	public static boolean isReactionCard(String card) {
		return card.endsWith("_");
	}

	/**
	 * 2つのカードが同じかどうかを判定します。
	 */
	public static boolean isSameCard(String card1, String card2) {
		// Only suit and rank are compared, so "H5" and "H5_" count as the same card.
		if(card1.charAt(0) == card2.charAt(0) && card1.charAt(1) == card2.charAt(1)) {
			return true;
		}
		return false;
	}

	/**
	 * 指定した番目のカードを削除します。
	 */
	public static String[] removeCard(String[] card, int index) {
		// index must lie in 0..length-1, so {"a","b","c"} with index 1 gives {"a","c"}.
		String[] newCard = new String[card.length-1];
		for(int i=0; i<index; i++) {
			newCard[i] = card[i];
		}
		for(int i=index; i<newCard.length; i++) {
			newCard[i] = card[i+1];
		}
		return newCard;
	}

	/**
	 * 指定したカードを削除します。
	 */
	public static String[] removeCard(String[] card, String removedCard) {
		// Only the first exact match is dropped, and the card must be present because the result
		// is always one slot shorter.
		String[] newCard = new String[card.length-1];
		boolean found = false;
		int newIndex = 0;
		for(int i=0; i<card.length; i++) {
			if(found) {
				newCard[newIndex] = card[i];
				newIndex++;
			} else {
				if(card[i].equals(removedCard)) {
					found = true;
				} else {
					newCard[newIndex] = card[i];
					newIndex++;
				}
			}
		}
		return newCard;
	}

	/**
	 * カードを追加します。
	 */
	public static String[] addCard(String[] card, String c) {
		String[] newCard = new String[card.length + 1];
		System.arraycopy(card, 0, newCard, 0, card.length);
		newCard[newCard.length-1] = c;
		return newCard;
	}

}
