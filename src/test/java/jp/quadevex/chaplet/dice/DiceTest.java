/*
 * Exercises the dice plugin on one hosting session built once for the class. Rolls made through
 * the host's DiceClientPlugin are broadcast to a guest, and the guest's copy gives the dice to
 * check against the host's log, total label and dice text. The last tests call DiceManager
 * directly to check rule parsing and success counting.
 */
package jp.quadevex.chaplet.dice;

import static jp.quadevex.chaplet.HostSession.client;
import static jp.quadevex.chaplet.HostSession.find;
import static jp.quadevex.chaplet.HostSession.form;
import static jp.quadevex.chaplet.HostSession.logText;
import static jp.quadevex.chaplet.HostSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Arrays;

import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.HostSession.Guest;
import jp.quadevex.chaplet.dice.client.DiceClientPlugin;
import jp.quadevex.chaplet.dice.server.DiceManager;
import jp.quadevex.chaplet.dice.ui.DiceForm;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dice jobs, rolled from the host's dice plugin and watched by a guest.
 */
public class DiceTest {
	private static DiceClientPlugin dice;
	private static DiceForm view;
	private static Guest guest;

	@BeforeClass
	public static void host() throws Exception {
		HostSession.host("ホスト");
		dice = (DiceClientPlugin)client.getPlugin("jp.quadevex.chaplet.dice");
		view = (DiceForm)dice.getPluginView();
		guest = new Guest("ゲスト");
		guest.await("ok/login");
	}

	private static String diceShown() {
		return find(view, Text.class, 0).getText();
	}

	/**
	 * Walks the labels until find throws IndexOutOfBoundsException, then returns the last label
	 * found, which holds the shown total.
	 */
	private static String totalShown() {
		Label total = null;
		for (int i = 0;; i++) {
			try {
				total = find(view, Label.class, i);
			} catch (IndexOutOfBoundsException e) {
				return total.getText();
			}
		}
	}

	/**
	 * The dice of a logged roll, from its sixth field on for a sum and its seventh for a count.
	 */
	private static int[] dice(String[] log, int from) {
		// Example: for [dice:rolesum, ホスト, 8, 0, 1, 3, 4], starting from 5 gives {3, 4}.
		return Arrays.stream(log, from, log.length).mapToInt(Integer::parseInt).toArray();
	}

	@Test
	public void aPublicSumIsShownToTheRollerAndLoggedEverywhere() {
		// The arguments are the rule, a modifier of 1, a previous total of 0, a dice cap of -1 for
		// none, and not hidden.
		dice.roleSum("2D6", 1, 0, -1, false);
		String[] log = guest.await("dice:rolesum");
		int[] rolled = dice(log, 5);
		// The total is both dice plus the modifier, for example 3 + 4 + 1 = 8.
		int total = rolled[0] + rolled[1] + 1;
		assertArrayEquals(new String[] {"dice:rolesum", "ホスト", String.valueOf(total), "0", "1"}, Arrays.copyOf(log, 5));
		waitFor(() -> logText().contains("ホスト(ダイス機能)：[" + rolled[0] + "+" + rolled[1] + "]+1=" + total + "\r\n"));
		waitFor(() -> totalShown().equals(String.valueOf(total)));
		assertEquals(rolled[0] + " " + rolled[1], diceShown());
	}

	@Test
	public void aSuccessCountCountsTheDiceThatReachTheTarget() {
		dice.roleCount("5D10", 7, true, 0, -1, false);
		String[] log = guest.await("dice:rolecount");
		int[] rolled = dice(log, 6);
		// A higher count counts dice at or above 7. The count is in field 2 and the dice start at
		// field 6.
		long count = Arrays.stream(rolled).filter(d -> d >= 7).count();
		assertEquals(5, rolled.length);
		assertEquals(String.valueOf(count), log[2]);
		waitFor(() -> logText().contains("(>=7)+0=" + count + "\r\n"));
		waitFor(() -> totalShown().equals(String.valueOf(count)));
	}

	@Test
	public void aVariableSetsTheNumberOfDice() {
		dice.roleSum("[n]D6:n=3", 0, 0, -1, false);
		assertEquals(3, dice(guest.await("dice:rolesum"), 5).length);
	}

	@Test
	public void aHiddenRollAnswersOnlyTheRoller() {
		dice.roleSum("1D6", 0, 0, -1, true);
		dice.roleSum("1D6", 7, 0, -1, false);
		// The hidden roll is not broadcast, so the first rolesum the guest sees is the public one
		// with modifier 7 in field 4.
		assertEquals("the first the guest sees is the public roll", "7", guest.await("dice:rolesum")[4]);
		waitFor(() -> logText().contains("]+7="));
	}

	@Test
	public void aCountWithoutTheHigherOrLowerFieldCountsHigherAndIsLogged() {
		// Without the higher-or-lower field, the server counts higher and logs "+" in field 4.
		// answer[1] is the count returned to the roller.
		String[] answer = guest.request("dice:rolecount", "3D6", "4");
		String[] log = guest.await("dice:rolecount");
		assertArrayEquals(new String[] {"dice:rolecount", "ゲスト", answer[1], "4", "+"}, Arrays.copyOf(log, 5));
	}

	@Test
	public void aRollAddedToTheLastResultCarriesItsTotalOnWithinTheCap() {
		dice.roleSum("2D6", 0, 0, -1, false);
		String[] first = guest.await("dice:rolesum");
		waitFor(() -> totalShown().equals(first[2]));
		int last = Integer.parseInt(first[2]);
		// Adds the previous total with a cap of 1, so only one of the three dice is rolled. The
		// shown total and the dice text carry on from the previous roll.
		dice.roleSum("3D6", 0, last, 1, false);
		String[] added = guest.await("dice:rolesum");
		int[] rolled = dice(added, 5);
		assertEquals("capped at one die", 1, rolled.length);
		assertEquals(String.valueOf(last), added[3]);
		waitFor(() -> totalShown().equals(String.valueOf(last + rolled[0])));
		assertEquals(first[5] + " " + first[6] + " " + rolled[0], diceShown());
	}

	@Test
	public void aBadRuleIsReportedInTheStatusBar() {
		dice.roleSum("2X6", 0, 0, -1, false);
		waitFor(() -> HostSession.statusBarShows("ダイスの書式が不正です。2X6"));
	}

	@Test
	public void theRulesUsedAreOfferedAgainAtTheNextStart() throws Exception {
		view.setDiceRule(new String[] {"2D6", "[n]D6:n=3"});
		// Destroying the plugin keeps its rules, and a new instance initialised on the same client
		// and form offers them again.
		dice.destroy();
		DiceClientPlugin restarted = new DiceClientPlugin();
		restarted.init(client);
		restarted.initSWT(form);
		String[] rules = ((DiceForm)restarted.getPluginView()).getDiceRule();
		Arrays.sort(rules);
		assertArrayEquals(new String[] {"2D6", "[n]D6:n=3"}, rules);
	}

	@Test
	public void theRuleParserRejectsBadRulesAndVariables() throws Exception {
		DiceManager manager = new DiceManager();
		// The cases are an unknown letter, a missing count or missing sides, a non-numeric count,
		// variables without a value or with a bad one, a negative count and an oversized count.
		for (String bad : new String[] {"2X6", "D6", "2D", "xD6", "[a]D6:a", "[a]D6:a=x", "[a]D6", "-2D6", "2000000000D6"}) {
			assertFalse(bad, manager.isValid(bad));
		}
		// Each variable is replaced by its value: a=2 and b=6 turn [a]D[b] into 2D6.
		assertEquals("2D6", manager.evalValiable("[a]D[b]:a=2:b=6"));
		try {
			manager.roleSum("2X6", 0, -1);
			throw new AssertionError("no error");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void lowerSuccessCountsDiceAtOrBelowTheTarget() throws Exception {
		int[] result = new DiceManager().roleCount("20D6", 3, false, -1);
		// Element 0 is the count and the rest are the dice. A lower count counts dice at or below
		// 3.
		long count = Arrays.stream(result, 1, result.length).filter(d -> d <= 3).count();
		assertEquals(count, result[0]);
		// A cap of 4 keeps 4 dice, which with the count makes 5 elements.
		assertTrue(new DiceManager().roleCount("20D6", 3, false, 4).length == 5);
	}
}
