package jp.quadevex.chaplet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The wire format of ChatConnection and ClientProxy: one field a line, and a line holding only
 * "." ends a request. A plain one-line field goes out as it is. A field line that starts with "."
 * gets a second "." in front, and each line break inside a field starts a line of its own with
 * ".n" (for '\n') or ".r" (for '\r'), so every field comes through intact.
 */
public class NetUtil
{
	private static final String CHARSET = "UTF-8";
	
	public static BufferedWriter getWriter(Socket socket) throws IOException
	{
		return new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET));
	}
	
	public static BufferedReader getReader(Socket socket) throws IOException
	{
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
	}
	
	/**
	 * Writes one field. A null field goes out as an empty one.
	 */
	public static void writeLine(BufferedWriter writer, String field) throws IOException
	{
		if (field == null) field = "";
		int start = 0;
		String prefix = field.startsWith(".") ? "." : "";
		for (int i = 0; i <= field.length(); i++)
		{
			if (i == field.length() || field.charAt(i) == '\n' || field.charAt(i) == '\r')
			{
				writer.write(prefix + field.substring(start, i));
				writer.newLine();
				if (i < field.length()) prefix = field.charAt(i) == '\n' ? ".n" : ".r";
				start = i + 1;
			}
		}
	}
	
	/**
	 * Reads one request, or returns null at the end of the stream.
	 */
	public static String[] getRequest(BufferedReader reader) throws IOException
	{
		ArrayList fields = new ArrayList();
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.equals(".")) return (String[])fields.toArray(new String[fields.size()]);
			if (line.startsWith(".n") || line.startsWith(".r"))
			{
				int last = fields.size() - 1;
				String lineBreak = line.charAt(1) == 'n' ? "\n" : "\r";
				fields.set(last, fields.get(last) + lineBreak + line.substring(2));
			}
			else
			{
				fields.add(line.startsWith(".") ? line.substring(1) : line);
			}
		}
		return null;
	}
}
