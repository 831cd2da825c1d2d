/*
 * Drives the card-game view of one hosting session by firing its buttons' Selection listeners. It
 * then polls the hand list, the plot tree and the scene label for the server's answers. One test
 * fills the hand, builds a plot, reacts on a card and draws a scene, and checks that only a GM may
 * draw. The other gives a hand card to a guest selected in the main window's member table.
 */
package jp.quadevex.chaplet.nova;

import static jp.quadevex.chaplet.HostSession.client;
import static jp.quadevex.chaplet.HostSession.find;
import static jp.quadevex.chaplet.HostSession.form;
import static jp.quadevex.chaplet.HostSession.logText;
import static jp.quadevex.chaplet.HostSession.members;
import static jp.quadevex.chaplet.HostSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.HostSession.Guest;
import jp.quadevex.chaplet.nova.client.NovaClientPlugin;
import jp.quadevex.chaplet.nova.ui.NovaForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card-game view in the host's window, driven through its buttons.
 */
public class NovaFormTest {
	private static NovaForm view;
	private static List hand;
	private static Tree plots;

	@BeforeClass
	public static void host() throws Exception {
		HostSession.host("ホスト");
		view = (NovaForm)((NovaClientPlugin)client.getPlugin("jp.quadevex.chaplet.nova")).getNovaView();
		hand = find(view, List.class, 0);
		plots = find(view, Tree.class, 0);
	}

	/**
	 * Returns the index-th button, counting from 0, whose label equals text. If none matches, the
	 * loop ends only when find throws.
	 */
	private static Button button(String text, int index) {
		for (int i = 0, found = 0;; i++) {
			Button button = find(view, Button.class, i);
			if (button.getText().equals(text) && found++ == index) return button;
		}
	}

	private static void press(String text, int index) {
		button(text, index).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void theButtonsFillTheHandBuildAPlotAndDrawTheScene() {
		press("補充", 0);
		// Filling brings the hand to 4 cards, listed in their visible form.
		waitFor(() -> hand.getItemCount() == 4);
		assertEquals(NovaUtil.toVisibleStyle(view.getHand()[0]), hand.getItem(0));

		press("追加", 0);
		waitFor(() -> plots.getItemCount() == 1 && plots.getItem(0).getText().equals("プロット 1"));
		String card = view.getHand()[0];
		hand.select(0);
		plots.setSelection(plots.getItem(0));
		press("置く", 0);
		waitFor(() -> hand.getItemCount() == 3 && plots.getItem(0).getItemCount() == 1);
		plots.setSelection(plots.getItem(0).getItem(0));
		// Reacting keeps the card in the plot, now shown with a trailing underscore added to its
		// stored form.
		press("反応", 0);
		waitFor(() -> plots.getItemCount() == 1 && plots.getItem(0).getItemCount() == 1
			&& plots.getItem(0).getItem(0).getText().equals(NovaUtil.toVisibleStyle(card + "_")));

		assertTrue(button("次のシーン", 0).isEnabled());
		press("次のシーン", 0);
		waitFor(() -> logText().contains("[SystemMessage：シーンカード："));
		Label scene = find(view, Label.class, 0);
		waitFor(() -> scene.getText().matches("-?\\d+：.+"));
		// Dropping GM disables the next-scene button. GM is given back so the shared session stays
		// as the other tests expect.
		client.setGM(false);
		waitFor(() -> !button("次のシーン", 0).isEnabled());
		client.setGM(true);
	}

	@Test
	public void aHandCardGoesToTheMemberWithAnAliasSelectedInTheMainWindow() throws Exception {
		Guest guest = new Guest("ゲスト");
		guest.send("writing", "n", "騎士");
		press("補充", 0);
		waitFor(() -> hand.getItemCount() == 4 && members().contains("|ゲスト/騎士|"));
		Table table = find(form, Table.class, 0);
		for (int i = 0; i < table.getItemCount(); i++) {
			// Column 1 holds the member's shown name, so the row with the alias becomes the card's
			// recipient.
			if (table.getItem(i).getText(1).equals("ゲスト/騎士")) table.setSelection(i);
		}
		String card = view.getHand()[0];
		hand.select(0);
		press("渡す", 0);
		assertTrue(Arrays.asList(guest.await("ok/nova:feed")).contains(card));
		waitFor(() -> hand.getItemCount() == 3);
	}
}
