package jp.quadevex.chaplet;

import java.util.regex.Pattern;

public class ChatUtils
{
	/**
	 * Splits text at every occurrence of delimiter, taken literally. Empty fields are kept, so
	 * "a,,b" gives three.
	 */
	public static String[] split(String text, String delimiter)
	{
		return text.split(Pattern.quote(delimiter), -1);
	}
}
