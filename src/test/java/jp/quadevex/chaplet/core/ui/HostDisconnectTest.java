/*
 * Hosts as ホスト with one guest and then logs the host out. The guest is disconnected, the log
 * reports that the server has ended, and the login flag clears. After that, choosing a primary
 * plugin only shows a status-bar notice, because no server is running. Exit must fire the shell's
 * Close event before disposing the form, and the listener records that event.
 */
package jp.quadevex.chaplet.core.ui;

import static jp.quadevex.chaplet.HostSession.client;
import static jp.quadevex.chaplet.HostSession.form;
import static jp.quadevex.chaplet.HostSession.logText;
import static jp.quadevex.chaplet.HostSession.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.HostSession;
import jp.quadevex.chaplet.HostSession.Guest;

import org.eclipse.swt.SWT;
import org.junit.Test;

public class HostDisconnectTest {

	@Test
	public void theHostsDisconnectStopsTheServerAndExitThenClosesAtOnce() throws Exception {
		HostSession.host("ホスト");
		Guest guest = new Guest("ゲスト");
		guest.await("ok/login");
		client.logout();
		guest.await("disconnect");
		waitFor(() -> logText().contains("サーバを終了しました。"));
		assertFalse(ConfigLoader.getInstance().load().isLogin());
		form.menuSetPrimaryPluginWidgetSelected(null);
		waitFor(() -> HostSession.statusBarShows("プライマリプラグインはサーバになったときだけ選択できます。"));

		// Main saves the settings when the shell is closed, not when it is only disposed.
		final boolean[] closed = new boolean[1];
		form.getShell().addListener(SWT.Close, e -> closed[0] = true);
		form.menuExitWidgetSelected(null);
		assertTrue(closed[0]);
		assertTrue(form.isDisposed());
	}
}
