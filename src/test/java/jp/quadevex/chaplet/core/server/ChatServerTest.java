/*
 * Drives a running ChatServer through HostSession.Guest socket clients. Before each test, the
 * server starts for the owner ホスト, the owner and one guest log in, and the host receives the
 * guest's login broadcast, so each test begins with both users in the room. Tests send request
 * fields, await replies or broadcasts by their command field, and read server state such as the GM
 * and the primary plugin directly.
 */
package jp.quadevex.chaplet.core.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.HostSession.Guest;
import jp.quadevex.chaplet.nova.server.NovaServerPlugin;

import org.junit.Before;
import org.junit.Test;

/**
 * The chat server's jobs, with clients that talk to it as ChatClient does.
 */
public class ChatServerTest {
	private ChatServer server;
	private Guest host;
	private Guest guest;
	private String[] hostLogin;

	@Before
	public void start() throws Exception {
		server = HostSession.startServer("ホスト");
		host = new Guest("ホスト");
		guest = new Guest("ゲスト");
		// The owner's login reply is kept so the first test can check that it carries the GM name.
		hostLogin = host.await("ok/login");
		guest.await("ok/login");
		host.await("login");
	}

	/**
	 * Waits for a status line that lists the user with the given fields.
	 */
	private static List<String> awaitStatus(Guest client, String name, String writing) {
		// Status lines come again and again as users change, so stale ones are skipped until the
		// named user appears with the wanted writing flag. Each user takes three fields after the
		// command, so i > 0 excludes the command itself. With no match, this loops for as long as
		// status lines keep arriving.
		while (true) {
			List<String> status = Arrays.asList(client.await("status"));
			int i = status.indexOf(name);
			// Example: in [status, ホスト, n, " ", ゲスト, y, " "], the name ゲスト gives i = 4, and
			// element 5 holds the flag y.
			if (i > 0 && status.get(i + 1).equals(writing)) return status;
		}
	}

	@Test
	public void theOwnerLogsInAsGMAndEveryoneSeesALogin() throws Exception {
		assertArrayEquals(new String[] {"ok/login", "ホスト"}, hostLogin);
		Guest third = new Guest("三人目");
		assertArrayEquals("no GM field", new String[] {"ok/login"}, third.await("ok/login"));
		assertArrayEquals(new String[] {"login", "三人目"}, host.await("login"));
		List<String> status = awaitStatus(host, "三人目", "n");
		assertEquals(Arrays.asList("status", "ホスト", "n", " ", "ゲスト", "n", " ", "三人目", "n", " "), status);
		Guest owner = new Guest("ホスト");
		assertArrayEquals("the same handle again", new String[] {"ng/login"}, owner.await("ng/login"));
	}

	@Test
	public void chatGoesToEveryoneUnderTheSendersOwnHandleAndWhole() {
		// The handle in the request is a spoof: the broadcast must carry the sender's logged-in
		// handle and keep the newline inside the text.
		guest.send("chat", "なりすまし", "一行目\n二行目");
		assertArrayEquals(new String[] {"chat", "ゲスト", "一行目\n二行目"}, host.await("chat"));
		assertArrayEquals(new String[] {"chat", "ゲスト", "一行目\n二行目"}, guest.await("chat"));
	}

	@Test
	public void typingAndAliasShowInEveryStatus() {
		guest.send("writing", "y", "騎士");
		awaitStatus(host, "ゲスト/騎士", "y");
		guest.send("writing", "n");
		awaitStatus(host, "ゲスト", "n");
	}

	@Test
	public void aLeavingGuestIsToldToTheOthersAndStopDisconnectsEveryone() {
		guest.send("logout", "ゲスト");
		guest.await("disconnect");
		assertArrayEquals(new String[] {"logout", "ゲスト"}, host.await("logout"));
		server.stop();
		host.await("disconnect");
	}

	private static long messageLoops() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("server-messageLoop")).count();
	}

	@Test
	public void aClientThatResetsItsConnectionLeavesNoThreadBehind() throws Exception {
		long before = messageLoops();
		Socket socket = new Socket("127.0.0.1", ConfigLoader.getInstance().load().getPort());
		socket.getOutputStream().write("login\nリセット\n.\n".getBytes("UTF-8"));
		host.await("login");
		// Lingering with a zero timeout makes close send a TCP reset instead of a normal close.
		// The server's reader thread must still end in that case.
		socket.setSoLinger(true, 0);
		socket.close();
		HostSession.waitFor(() -> messageLoops() <= before);
	}

	@Test
	public void onlyTheOwnerHandsGMOnAndThePreviousGMIsTold() throws Exception {
		Guest third = new Guest("三人目");
		third.await("ok/login");
		// The guest is not the owner, so this setgm must change nothing. The writing request after
		// it gives a later status line to wait for, and by that point the setgm has already been
		// handled.
		guest.send("setgm", "ゲスト");
		guest.send("writing", "n");
		awaitStatus(guest, "ゲスト", "n");
		assertEquals("ホスト", server.getUserManager().getMasterName());

		host.send("setgm", "ゲスト");
		assertArrayEquals(new String[] {"setgm", "gm"}, guest.await("setgm"));
		host.send("setgm", "三人目");
		assertArrayEquals(new String[] {"setgm", "nogm"}, guest.await("setgm"));
		assertArrayEquals(new String[] {"setgm", "gm"}, third.await("setgm"));
		assertEquals("三人目", server.getUserManager().getMasterName());
	}

	@Test
	public void anAdminSetsThePrimaryPluginAndEveryoneIsTold() {
		guest.send("primaryplugin", "jp.quadevex.chaplet.dice");
		assertArrayEquals(new String[] {"ng/primaryplugin", "jp.quadevex.chaplet.dice"}, guest.await("ng/primaryplugin"));
		assertEquals("jp.quadevex.chaplet.nova", server.getPrimaryPlugin().getPluginId());

		host.send("primaryplugin", "jp.quadevex.chaplet.dice");
		assertArrayEquals(new String[] {"activateplugin", "jp.quadevex.chaplet.dice"}, guest.await("activateplugin"));
		assertEquals("jp.quadevex.chaplet.dice", server.getPrimaryPlugin().getPluginId());
	}

	@Test
	public void aSavedStateLoadsBackAndEveryClientGetsItsHandAndScene() throws Exception {
		// The feed answer holds the guest's cards from index 1 on. hand[1] is a real card id for
		// the handtopile request below.
		String[] hand = guest.request("nova:feed");
		host.send("nova:scene");
		String[] scene = guest.await("nova:scene");
		File file = File.createTempFile("chaplet", ".server");
		server.save(file.getPath());

		String[] changed = guest.request("nova:handtopile", hand[1], "hidden");
		assertNotEquals(hand.length, changed.length);
		// Loading pushes each client its saved hand and scene as ok replies, followed by a fresh
		// status line.
		server.load(file.getPath());
		assertArrayEquals(hand, guest.await("ok/nova:feed"));
		assertArrayEquals(new String[] {"ok/nova:scene", scene[1], scene[2]}, guest.await("ok/nova:scene"));
		awaitStatus(guest, "ゲスト", "n");
	}

	@Test
	public void aLoadGivesAMemberWhoIsNotInTheFileAnEmptyHandAndGoesOn() throws Exception {
		host.send("nova:scene");
		String[] scene = guest.await("nova:scene");
		File file = File.createTempFile("chaplet", ".server");
		server.save(file.getPath());
		Guest late = new Guest("後から");
		late.await("ok/login");
		server.load(file.getPath());
		// A member missing from the file gets a feed answer with no cards but still gets the
		// scene. A later feed returns 5 fields: the command plus 4 cards.
		assertArrayEquals(new String[] {"ok/nova:feed"}, late.await("ok/nova:feed"));
		assertArrayEquals(new String[] {"ok/nova:scene", scene[1], scene[2]}, late.await("ok/nova:scene"));
		assertEquals(5, late.request("nova:feed").length);
	}

	@Test
	public void reloadResetsTheDecks() throws Exception {
		NovaServerPlugin nova = (NovaServerPlugin)server.getPlugin("jp.quadevex.chaplet.nova");
		Guest player = new Guest("四人目");
		player.await("ok/login");
		// A new player's feed takes 4 cards from those available, and reload puts them all back.
		int full = nova.getCardManager().getNumAvailable();
		player.request("nova:feed");
		assertEquals(full - 4, nova.getCardManager().getNumAvailable());
		server.reload();
		assertEquals(full, nova.getCardManager().getNumAvailable());
	}
}
