/*
 * Checks that NetUtil's request framing round-trips. Fields written as lines and closed by a lone
 * '.' line come back from getRequest as the same String array, and getRequest returns null once
 * the stream is empty. The fields cover embedded newlines, a lone dot, leading dots and an empty
 * string.
 */
package jp.quadevex.chaplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class NetUtilTest {

	/**
	 * Builds one request's wire text: each field goes through NetUtil.writeLine, then a line
	 * holding only '.' ends it. The flush is needed because the BufferedWriter would otherwise
	 * keep the text back from the StringWriter.
	 */
	private static String write(String... fields) throws Exception {
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		for (String field : fields) NetUtil.writeLine(writer, field);
		writer.write('.');
		writer.newLine();
		writer.flush();
		return out.toString();
	}

	@Test
	public void everyFieldComesThroughIntact() throws Exception {
		String[] fields = {"chat", "ゲスト", "一行目\n二行目\r\n", ".", "..x", ".n", "", "end"};
		// Two requests back to back show that the reader stops at the first terminator and leaves
		// the second request whole.
		BufferedReader reader = new BufferedReader(new StringReader(write(fields) + write("next")));
		assertArrayEquals(fields, NetUtil.getRequest(reader));
		assertArrayEquals(new String[] {"next"}, NetUtil.getRequest(reader));
		assertNull("end of the stream", NetUtil.getRequest(reader));
	}

	@Test
	public void plainFieldsGoOutRawAndNullAsEmpty() throws Exception {
		String nl = System.lineSeparator();
		// ChatConnection.connect writes the login request by hand in this form.
		assertEquals("login" + nl + "ゲスト" + nl + "." + nl, write("login", "ゲスト"));
		BufferedReader reader = new BufferedReader(new StringReader(write("status", "a", null)));
		assertArrayEquals(new String[] {"status", "a", ""}, NetUtil.getRequest(reader));
	}
}
