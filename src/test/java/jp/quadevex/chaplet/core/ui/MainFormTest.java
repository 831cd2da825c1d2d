/*
 * Tests the main window of one hosting session that host() builds once for the whole class. Every
 * test shares that window, client and server, so tests set back settings they change and log out
 * guests they add. Dialogs and editors that block the calling thread are handled by
 * display.timerExec callbacks queued before the blocking call. These callbacks find the newest
 * shell and fill or press its widgets. Results shown in the window are polled with waitFor, and
 * Guest connections await what the server broadcasts.
 */
package jp.quadevex.chaplet.core.ui;

import static jp.quadevex.chaplet.HostSession.client;
import static jp.quadevex.chaplet.HostSession.display;
import static jp.quadevex.chaplet.HostSession.find;
import static jp.quadevex.chaplet.HostSession.form;
import static jp.quadevex.chaplet.HostSession.logText;
import static jp.quadevex.chaplet.HostSession.members;
import static jp.quadevex.chaplet.HostSession.statusBarShows;
import static jp.quadevex.chaplet.HostSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.HostSession.Guest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window's jobs, with the program joined as Main joins it and hosting.
 */
public class MainFormTest {
	/**
	 * The live configuration the tests read. Tests that change it set it back in finally blocks.
	 */
	private static Configuration conf;

	@BeforeClass
	public static void host() throws Exception {
		HostSession.host("ホスト");
		conf = ConfigLoader.getInstance().load();
	}

	/**
	 * The shell the program opened last, once it is open.
	 */
	private static Shell newestShell() {
		// Relies on the display listing shells in creation order, so the last one is the dialog or
		// editor just opened.
		Shell[] shells = display.getShells();
		return shells[shells.length - 1];
	}

	private static void press(Control control, String text) {
		// Walks the control's buttons by index until the label matches. If nothing matches, the
		// loop ends only when find throws.
		for (int i = 0;; i++) {
			Button button = find((org.eclipse.swt.widgets.Composite)control, Button.class, i);
			if (button.getText().equals(text)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	@Test
	public void theHostServesOnTheConfiguredPortAndLogsInAsGM() {
		assertNotDefault(conf.getPort());
		assertTrue(conf.isGM());
		assertTrue("the exit question asks while this is set", conf.isLogin());
		// The two system messages must be adjacent and joined by the log's CRLF, which shows that
		// the server start is logged before the host's login.
		waitFor(() -> logText().contains("[SystemMessage：サーバを開始しました。]\r\n[SystemMessage：ホスト さんがログインしました。]"));
		waitFor(() -> members().contains("|ホスト|"));
	}

	private static void assertNotDefault(int port) {
		// 10001 is the default port, so hosting must have used the configured port instead.
		assertFalse(port == 10001);
	}

	@Test
	public void aGuestsLoginChatTypingAliasAndLogoutShow() throws Exception {
		Guest guest = new Guest("ゲスト");
		waitFor(() -> logText().contains("ゲスト さんがログインしました。"));
		guest.send("writing", "y", "騎士");
		// φ before the name marks a typing member, and the alias follows the handle after a slash.
		waitFor(() -> members().contains("φ|ゲスト/騎士|"));
		guest.send("chat", "ゲスト", "一行目\n二行目");
		waitFor(() -> logText().contains("ゲスト：一行目\n二行目\r\n"));
		guest.send("logout", "ゲスト");
		waitFor(() -> logText().contains("ゲスト さんがログアウトしました。"));
		waitFor(() -> !members().contains("ゲスト"));
	}

	@Test
	public void aUserEntryWithTooFewFieldsIsSkipped() {
		// The first entry has too few comma-separated fields and is dropped. The second entry
		// still shows: its id, name and alias give the row |名前|騎士.
		form.setUsers(new String[] {"壊れた", "id,名前,騎士"}, null);
		waitFor(() -> members().contains("|名前|騎士"));
	}

	@Test
	public void withoutAHandleOrAnAddressNothingStarts() {
		String name = conf.getName();
		String url = conf.getUrl();
		try {
			conf.setName("");
			// With an empty name, both startServer and login refuse. With the name set back and
			// the address empty, login refuses for the missing address.
			client.startServer();
			waitFor(() -> statusBarShows("接続失敗です。先にあなたの名前を指定してください。"));
			assertFalse(client.login());
			conf.setName(name);
			conf.setUrl("");
			assertFalse(client.login());
			waitFor(() -> statusBarShows("接続失敗です。先にサーバのアドレスを指定してください。"));
		} finally {
			conf.setName(name);
			conf.setUrl(url);
		}
	}

	@Test
	public void theSettingsDialogStoresTheBasicAndCardGamePages() throws Exception {
		int port = conf.getPort();
		// Queued before the blocking menu call. It sets text field 1 to the port 10009 and field 5
		// to 5, stored as the hand size, then presses OK.
		display.timerExec(500, () -> {
			Shell dialog = newestShell();
			find(dialog, Text.class, 1).setText("10009");
			find(dialog, Text.class, 5).setText("5");
			press(dialog, "OK");
		});
		form.menuConfigWidgetSelected(null);
		File file = new File(ConfigLoader.getInstance().getWorkDir(), "chaplet.properties");
		try {
			waitFor(() -> conf.getPort() == 10009);
			Properties stored = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				stored.load(in);
			}
			assertEquals("10009", stored.getProperty("server.port"));
			assertEquals("ホスト", stored.getProperty("user.name"));
			assertEquals("5", stored.getProperty("jp.quadevex.chaplet.nova.numHand"));
			assertEquals("2", stored.getProperty("jp.quadevex.chaplet.nova.numDeck"));
			assertEquals("n", stored.getProperty("jp.quadevex.chaplet.nova.tarot.unuse.-18"));
		} finally {
			// Restores the port and deletes the stored file, so later tests and runs start from
			// the hosting settings.
			conf.setPort(port);
			file.delete();
		}
	}

	private static boolean hasTab(CTabFolder tabs, String name) {
		for (int i = 0; i < tabs.getItemCount(); i++) {
			if (tabs.getItem(i).getText().equals(name)) return true;
		}
		return false;
	}

	@Test
	public void aViewTheGMShowsAsATabIsShownAsATabElsewhereAndAWindowParksWhenClosed() throws Exception {
		Guest guest = new Guest("見学者");
		guest.await("ok/login");
		IPluginView dice = client.getPlugin("jp.quadevex.chaplet.dice").getPluginView();
		form.showAsTabItem(dice);
		CTabFolder tabs = find(form, CTabFolder.class, 0);
		waitFor(() -> hasTab(tabs, "ダイス"));
		// an earlier test's choice may still be on its way
		while (!guest.await("activateplugin")[1].equals("jp.quadevex.chaplet.dice"));
		// Each move records the view's default state: tab here, then window, then none once
		// closing the window returns the view to the form.
		assertEquals("tab", conf.getDefaultViewState(dice));

		form.showAsWindow(dice);
		waitFor(() -> dice.getSWTComponent().getShell() != form.getShell());
		assertFalse(hasTab(tabs, "ダイス"));
		assertEquals("window", conf.getDefaultViewState(dice));
		dice.getSWTComponent().getShell().close();
		waitFor(() -> dice.getSWTComponent().getParent() == form);
		assertEquals("none", conf.getDefaultViewState(dice));
		guest.send("logout", "見学者");
	}

	@Test
	public void twoGMWindowsShowingATabFallQuiet() throws Exception {
		HostSession.flush();
		Guest gm = new Guest("副GM");
		Guest third = new Guest("三人目");
		third.await("ok/login");
		client.callSetGM("副GM");
		gm.await("setgm");
		// Removing every tab makes showing nova as a tab a real change, so it is announced.
		for (CTabItem item : find(form, CTabFolder.class, 0).getItems()) item.dispose();
		form.showAsTabItem(client.getPlugin("jp.quadevex.chaplet.nova").getPluginView());
		gm.await("activateplugin");
		// the other GM window shows the view as a tab on this, and announces it in turn
		gm.send("activateplugin", "jp.quadevex.chaplet.nova");
		third.await("activateplugin");
		third.await("activateplugin");
		// The flushes give any further echo time to arrive. The third member must see exactly the
		// two announcements and no more.
		for (int i = 0; i < 3; i++) HostSession.flush();
		assertNull(third.take("activateplugin"));
		third.send("logout", "三人目");
	}

	@Test
	public void theGMDropDownHandsGMToAMemberWithAnAlias() throws Exception {
		Guest guest = new Guest("次のGM");
		guest.send("writing", "n", "騎士");
		waitFor(() -> members().contains("|次のGM/騎士|"));
		for (int i = 0;; i++) {
			ToolItem[] items = find(form, ToolBar.class, i).getItems();
			if (items.length > 0 && "ゲームマスターを指定します".equals(items[0].getToolTipText())) {
				Event arrow = new Event();
				// The ARROW detail stands for a click on the drop-down arrow, which is what opens
				// the menuSetGM list of members.
				arrow.detail = SWT.ARROW;
				items[0].notifyListeners(SWT.Selection, arrow);
				break;
			}
		}
		for (MenuItem item : form.menuSetGM.getItems()) {
			if (item.getText().equals("次のGM/騎士")) item.notifyListeners(SWT.Selection, new Event());
		}
		// Hides the menu opened above so it does not stay up during later tests.
		form.menuSetGM.setVisible(false);
		assertArrayEquals(new String[] {"setgm", "gm"}, guest.await("setgm"));
	}

	@Test
	public void aFreshWindowKeepsTheMasterMenuDisabledUntilAGMLogsIn() {
		Shell shell = new Shell(display);
		new MainForm(shell, SWT.NONE);
		// Menu bar item 2 holds the master menu. A fresh form with no GM has every item disabled,
		// while the hosting form, whose user is GM, has all of them enabled.
		for (MenuItem item : shell.getMenuBar().getItem(2).getMenu().getItems()) {
			assertFalse(item.getText(), item.isEnabled());
		}
		shell.dispose();
		for (MenuItem item : form.getShell().getMenuBar().getItem(2).getMenu().getItems()) {
			assertTrue(item.getText(), item.isEnabled());
		}
	}

	/**
	 * Posts a real key press and release through the platform's event queue, which reaches the
	 * native save dialog where notifyListeners cannot.
	 */
	private static void post(char character, int keyCode) {
		Event key = new Event();
		key.type = SWT.KeyDown;
		key.character = character;
		key.keyCode = keyCode;
		display.post(key);
		key.type = SWT.KeyUp;
		display.post(key);
	}

	@Test
	public void theFileMenuSavesTheLogToTheChosenFile() throws Exception {
		File file = new File(ConfigLoader.getInstance().getWorkDir(), "menulog.txt");
		file.delete();
		// types the path into the save dialog, which adds the filter's ".txt", and presses Enter
		display.timerExec(1500, () -> {
			for (char c : file.getAbsolutePath().replace(".txt", "").toCharArray()) post(c, 0);
			post('\r', SWT.CR);
		});
		// a dialog still open then is closed, so that the test fails rather than hangs
		Runnable escape = () -> post((char)27, SWT.ESC);
		display.timerExec(8000, escape);
		form.getShell().getMenuBar().getItem(0).getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
		waitFor(() -> file.length() > 0);
		// A negative delay cancels the queued Escape once the file has been written.
		display.timerExec(-1, escape);
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("[SystemMessage：サーバを開始しました。]"));
	}

	@Test
	public void theHostOffersItsPluginsAsPrimaryAndTheChoiceReachesEveryone() throws Exception {
		// Each entry is a String array holding a plugin id and its display name.
		ArrayList list = client.getPluginList();
		assertEquals(2, list.size());
		assertArrayEquals(new String[] {"jp.quadevex.chaplet.dice", "ダイス"}, (String[])list.get(0));
		assertArrayEquals(new String[] {"jp.quadevex.chaplet.nova", "カード"}, (String[])list.get(1));
		Guest guest = new Guest("観客");
		guest.await("ok/login");
		client.setPrimaryPlugin("jp.quadevex.chaplet.nova");
		assertArrayEquals(new String[] {"activateplugin", "jp.quadevex.chaplet.nova"}, guest.await("activateplugin"));
		guest.send("logout", "観客");
	}

	@Test
	public void theLogIsSavedWhole() throws Exception {
		StyledText log = find(form, StyledText.class, 0);
		// Markers at 999, 1000 and the last index would reveal a stretch that was cut or repeated
		// when the 2500 characters were saved.
		char[] text = new char[2500];
		Arrays.fill(text, 'あ');
		text[999] = 'x';
		text[1000] = 'y';
		text[2499] = 'z';
		log.append(new String(text));
		File file = File.createTempFile("log", ".txt");
		TextStore.getInstance().store(log, file.getPath());
		assertEquals(log.getText(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertTrue(log.getText().endsWith(new String(text)));
	}

	@Test
	public void theSubEditorTransfersTheSelectedTextIntoTheMessage() {
		Text message = find(form, Text.class, 1);
		message.setText("");
		display.timerExec(500, () -> {
			Shell editor = newestShell();
			Text text = find(editor, Text.class, 0);
			text.setText("転送する\n二行");
			text.selectAll();
			Event ctrlT = new Event();
			ctrlT.character = '\u0014';
			text.notifyListeners(SWT.KeyDown, ctrlT);
			editor.dispose();
		});
		form.itemOpenSubEditorWidgetSelected(null);
		waitFor(() -> message.getText().equals("転送する\n二行"));
	}

	@Test
	public void theSubEditorStartsOnItsOwn() {
		final boolean[] opened = new boolean[1];
		display.timerExec(500, () -> {
			Shell editor = newestShell();
			press(editor, "転送");
			opened[0] = true;
			editor.dispose();
		});
		// main opens the editor on its own and returns only after the callback has disposed it, so
		// opened is already set by the time it is checked.
		SubEditDialog.main(new String[0]);
		assertTrue(opened[0]);
	}
}
