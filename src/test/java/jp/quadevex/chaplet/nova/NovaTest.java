/*
 * Drives the card-game plugin end to end on one server started once for the class, with settings
 * for a hand of five, one deck and four tarot numbers marked unused. A host guest watches the logs
 * and status lines produced by the players that each test logs in under its own name. Server tests
 * send requests as a guest and compare the reply arrays, whose first element is the message name,
 * so a reply holding five cards has length six. The last tests build the client actions, the card
 * and tarot managers and a Hand directly, with no server.
 */
package jp.quadevex.chaplet.nova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.HostSession.Guest;
import jp.quadevex.chaplet.core.server.ChatServer;
import jp.quadevex.chaplet.core.ui.IPluginView;
import jp.quadevex.chaplet.nova.client.ExchangePlotAction;
import jp.quadevex.chaplet.nova.client.MockNovaView;
import jp.quadevex.chaplet.nova.client.NovaClientPlugin;
import jp.quadevex.chaplet.nova.client.SetStatusAction;
import jp.quadevex.chaplet.nova.server.CardManager;
import jp.quadevex.chaplet.nova.server.Hand;
import jp.quadevex.chaplet.nova.server.NovaServerPlugin;
import jp.quadevex.chaplet.nova.server.TarotManager;
import jp.quadevex.chaplet.nova.ui.INovaView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card game's jobs, on a server whose host set a hand of five, one deck, and no reversed
 * tarot cards in the settings.
 */
public class NovaTest {
	private static ChatServer server;
	private static Guest host;
	/**
	 * Read before any test draws, so it holds the full pack plus jokers.
	 */
	private static int deckAtStart;

	@BeforeClass
	public static void start() throws Exception {
		Configuration conf = ConfigLoader.getInstance().load();
		conf.setProperty("jp.quadevex.chaplet.nova.numHand", "5");
		conf.setProperty("jp.quadevex.chaplet.nova.numDeck", "1");
		// The tarot test later checks that no drawn card starts with a minus sign.
		for (String number : new String[] {"-1", "-7", "-9", "-18"}) {
			conf.setProperty("jp.quadevex.chaplet.nova.tarot.unuse." + number, "y");
		}
		server = HostSession.startServer("ホスト");
		// Read before the host logs in or any test requests cards.
		deckAtStart = ((NovaServerPlugin)server.getPlugin("jp.quadevex.chaplet.nova")).getCardManager().getNumAvailable();
		host = player("ホスト");
	}

	/**
	 * Blocks until ok/login arrives, so no request is sent before the login is accepted.
	 */
	private static Guest player(String name) throws Exception {
		Guest guest = new Guest(name);
		guest.await("ok/login");
		return guest;
	}

	/**
	 * Skips status lines left by other tests until the player's entry shows the wanted value two
	 * fields after the name.
	 */
	private static void awaitStatus(String name, String status) {
		while (true) {
			List<String> fields = Arrays.asList(host.await("status"));
			int i = fields.indexOf(name);
			// Index 0 is the message name, so i > 0 rules out both that and a missing name (-1).
			if (i > 0 && fields.get(i + 2).equals(status)) return;
		}
	}

	@Test
	public void feedFillsTheHandAndADiscardIsLoggedAndReplacedUnlessHidden() throws Exception {
		Guest player = player("手札");
		String[] hand = player.request("nova:feed");
		// Six is the message name plus the five cards of the configured hand.
		assertEquals("five cards", 6, hand.length);
		assertEquals("one deck and two jokers", 54, deckAtStart);
		// XX is in no hand; the next reply shows it changed nothing.
		player.send("nova:handtopile", "XX");

		assertEquals("a card not in the hand drew nothing", 6, player.request("nova:handtopile", hand[1]).length);
		assertArrayEquals(new String[] {"nova:handtopile", "手札", hand[1]}, host.await("nova:handtopile"));
		// A hidden discard is not replaced, so the reply holds four cards.
		assertEquals(5, player.request("nova:handtopile", hand[2], "hidden").length);
		String[] refilled = player.request("nova:feed");
		assertEquals(6, refilled.length);
		player.request("nova:handtopile", refilled[1]);
		// Had the hidden discard been logged, this await would have returned it first.
		assertEquals("the hidden discard was not logged", refilled[1], host.await("nova:handtopile")[2]);
	}

	@Test
	public void yamabikiLogsTheCardDrawn() throws Exception {
		Guest player = player("山引き");
		player.send("nova:yamabiki");
		String[] log = host.await("nova:yamabiki");
		assertEquals("山引き", log[1]);
		// A suit letter and a rank, or JK for a joker.
		assertTrue(log[2], log[2].matches("[SCHD][A2-9TJQK]|JK"));
	}

	@Test
	public void plotsTakeCardsReactionsExchangesAndDiscards() throws Exception {
		Guest player = player("プロット");
		String[] hand = player.request("nova:feed");
		assertArrayEquals(new String[] {"ok/nova:addchara", "1"}, player.request("nova:addchara"));
		assertArrayEquals(new String[] {"ok/nova:toplot", "1", hand[1]}, player.request("nova:toplot", "1", hand[1]));
		// One card in plot 1, with no reaction mark.
		awaitStatus("プロット", "  1");
		player.request("nova:reaction", "1", hand[1], "_");
		// The underscore mark moves the card to the count in parentheses: none plain, one marked.
		awaitStatus("プロット", "  0(1)");
		// The marked card's name now ends in an underscore; the bar removes the mark.
		player.request("nova:reaction", "1", hand[1] + "_", "|");
		awaitStatus("プロット", "  1");

		// The reply echoes the plot, the card put in and the card taken out.
		assertArrayEquals(new String[] {"ok/nova:exchange", "1", hand[2], hand[1]},
			player.request("nova:exchange", "1", hand[2], hand[1]));
		player.request("nova:plottopile", "1", hand[2]);
		assertArrayEquals(new String[] {"nova:plottopile", "プロット", hand[2], "1"}, host.await("nova:plottopile"));
		assertArrayEquals(new String[] {"ok/nova:delchara", "1"}, player.request("nova:delchara", "1"));
		// With the only character deleted, the status field is a single blank.
		awaitStatus("プロット", " ");
	}

	@Test
	public void aCardGivenToAMemberLeavesOneHandForTheOther() throws Exception {
		Guest giver = player("渡す人");
		Guest taker = player("受ける人");
		String[] hand = giver.request("nova:feed");
		giver.send("nova:givecard", "受ける人", hand[1]);
		// The name plus the four cards left.
		assertEquals(5, giver.await("ok/nova:givecard").length);
		assertArrayEquals(new String[] {"ok/nova:feed", hand[1]}, taker.await("ok/nova:feed"));
		// No member of this name is logged in.
		giver.send("nova:givecard", "いない人", hand[2]);
		giver.await("ng/nova:givecard");
	}

	@Test
	public void onlyTheGMDrawsSceneCardsAndEveryoneSeesThem() throws Exception {
		Guest player = player("シーン");
		player.send("nova:scene");
		host.send("nova:scene");
		String[] scene = player.await("nova:scene");
		assertNull("the player's request was refused", player.take("nova:scene"));
		assertEquals(scene[0], host.await("nova:scene")[0]);
		// The second field is a number and the third is non-empty text.
		assertTrue(scene[1] + scene[2], scene[1].matches("\\d+") && scene[2].length() > 0);
	}

	@Test
	public void aPlayerWhoLogsInAgainGetsTheHandAndPlotsBack() throws Exception {
		Guest player = player("再接続");
		String[] hand = player.request("nova:feed");
		player.request("nova:addchara");
		player.request("nova:toplot", "1", hand[1]);
		player.send("logout", "再接続");
		player.await("disconnect");
		// Logging in again under the same name brings back a nova:status message.
		String[] status = player("再接続").await("nova:status");
		// Layout: hand count 4, the four remaining cards, plot count 1, then plot number 1, its
		// card count 1 and its card.
		assertArrayEquals(new String[] {"nova:status", "4", hand[2], hand[3], hand[4], hand[5], "1", "1", "1", hand[1]}, status);
	}

	/**
	 * The card-game plugin with the recording view in place of its form.
	 */
	private static class MockNovaPlugin extends NovaClientPlugin {
		/**
		 * Both getters return this one recorder, so every action writes to the same view.
		 */
		final MockNovaView view = new MockNovaView();
		public INovaView getNovaView() { return view; }
		public IPluginView getPluginView() { return view; }
	}

	@Test
	public void theClientActionsTellTheView() {
		MockNovaPlugin plugin = new MockNovaPlugin();
		String[] hand = {"H5", "S3"};
		plugin.view.setHand(hand);
		ExchangePlotAction exchange = new ExchangePlotAction();
		exchange.init(null, plugin);
		exchange.responseRecieved(new String[] {"ok/nova:exchange", "1", "S3", "DQ"});
		// The exchange edits the hand array in place: S3 at index 1 becomes DQ.
		assertSame(hand, plugin.view.getHand());
		assertArrayEquals(new String[] {"H5", "DQ"}, hand);

		SetStatusAction status = new SetStatusAction();
		status.init(null, plugin);
		// Trace: one hand card CK, then two plots: plot 1 with 0 cards, and plot 3 with 2 cards,
		// DQ_ and JK.
		status.messageRecieved(new String[] {"nova:status", "1", "CK", "2", "1", "0", "3", "2", "DQ_", "JK"});
		assertArrayEquals(new String[] {"CK"}, plugin.view.getHand());
		// A plot with zero cards maps to an empty array.
		assertArrayEquals(new String[0], (String[])plugin.view.getPlotMap().get(1));
		assertArrayEquals(new String[] {"DQ_", "JK"}, (String[])plugin.view.getPlotMap().get(3));
	}

	@Test
	public void anExhaustedDeckIsReshuffled() throws Exception {
		CardManager cards = new CardManager();
		cards.setNumDeck(1);
		cards.setNumJoker(2);
		cards.reset();
		Set<String> drawn = new HashSet<String>();
		for (int i = 0; i < 54; i++) drawn.add(cards.next());
		// Both jokers are JK, so 54 draws give 53 distinct strings.
		assertEquals("52 cards and the joker", 53, drawn.size());
		// After the last card is drawn, the count is back to the full 54.
		assertEquals(54, cards.getNumAvailable());
		cards.next();
		assertEquals(53, cards.getNumAvailable());
	}

	@Test
	public void reactionMarksCountApartAndOnlyHandCardsGoToAPlot() throws Exception {
		Hand hand = new Hand();
		int plot = hand.addHand();
		hand.addCard(0, "H5");
		hand.addCard(0, "S3");
		// D9 is not in the hand, so nothing goes to the plot.
		assertFalse(hand.toProt(new String[] {"D9"}, plot));
		assertTrue(hand.toProt(new String[] {"H5", "S3"}, plot));
		assertTrue(hand.toReaction(plot, "H5", true));
		assertArrayEquals(new String[] {"H5_", "S3"}, hand.getHand(plot));
		// One plain card and one marked card in parentheses.
		assertEquals("  1(1)", hand.handString());
		assertTrue(hand.toReaction(plot, "H5_", false));
		assertEquals("  2", hand.handString());

		Hand loaded = new Hand();
		// Entry 0 is the hand and the others are plots; number 2 is absent and is not renumbered.
		loaded.parse("プロット[0,H5][1][3,S3]");
		assertArrayEquals("a saved hand keeps its plot numbers", new int[] {1, 3}, loaded.getPlotNoList());
	}

	@Test
	public void unusedTarotCardsAreNeverDrawnAndTheDeckStartsOver() throws Exception {
		TarotManager tarot = new TarotManager();
		tarot.init();
		Set<String> drawn = new HashSet<String>();
		// Twenty-two draws with no repeated first field.
		for (int i = 0; i < 22; i++) {
			String card = tarot.next();
			assertFalse(card, card.startsWith("-"));
			drawn.add(card.split(",")[0]);
		}
		assertEquals(22, drawn.size());
		String card = tarot.next();
		// The 23rd draw starts a new pass, and the scene card is that card's entry.
		assertTrue(tarot.getSceneCard().startsWith(card.split(",")[0] + ","));
	}

	@Test
	public void theTarotFileOfTheSettingsIsCreatedAndSavedAsItIsRead() throws Exception {
		Configuration conf = ConfigLoader.getInstance().load();
		String before = conf.getProperty("jp.quadevex.chaplet.nova.tarotFile");
		File file = new File(ConfigLoader.getInstance().getWorkDir(), "settings-tarot.txt");
		file.delete();
		conf.setProperty("jp.quadevex.chaplet.nova.tarotFile", file.getPath());
		// The setting is restored before init yet the new file is still expected, so the path is
		// taken at construction.
		TarotManager tarot = new TarotManager();
		conf.setProperty("jp.quadevex.chaplet.nova.tarotFile", before);
		tarot.init();
		byte[] deck = Files.readAllBytes(file.toPath());
		// Drawing must not change what save writes back.
		tarot.next();
		file.delete();
		tarot.save();
		assertArrayEquals(deck, Files.readAllBytes(file.toPath()));
	}
}
