package jp.quadevex.chaplet.core.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.core.server.ChatServer;

import org.junit.Test;

/**
 * The two mains that stand outside the window: the standalone server, without plugins and on the
 * default port, and the stub client that talks to it.
 */
public class ChatConnectionStubTest {

	@Test
	public void theStubChatsWithTheStandaloneServer() throws Exception {
		ConfigLoader.getInstance().load().setPort(10001);
		ChatServer.main(new String[0]);
		HostSession.waitFor(() -> {
			try (Socket socket = new Socket("localhost", 10001)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ChatConnectionStub.main(new String[0]);
			HostSession.waitFor(() -> printed.toString().contains("disconnect"));
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertEquals(5, text.split("ゴン太くん\nこんにちは", -1).length - 1);
	}
}
