package jp.quadevex.chaplet;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.quadevex.chaplet.core.client.ChatClient;
import jp.quadevex.chaplet.core.client.ChatConnection;
import jp.quadevex.chaplet.core.client.IChatListener;
import jp.quadevex.chaplet.core.server.ChatServer;
import jp.quadevex.chaplet.core.server.IServerListener;
import jp.quadevex.chaplet.core.ui.MainForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Test helper: the program joined as Main joins it, hosting a server on a free port, and guests
 * that talk to it through ChatConnection. Each test class runs in a JVM of its own.
 */
public class HostSession {
	public static Display display;
	public static MainForm form;
	public static ChatClient client;

	/**
	 * Lists the dice and card-game plugins as ConfigLoader lists the run folder's jars, and
	 * instantiates them as Main does.
	 */
	public static Configuration loadPlugins() throws IOException {
		Configuration conf = ConfigLoader.getInstance().load();
		if (conf.pluginList.isEmpty()) {
			// TarotManager would otherwise copy its deck into the current folder.
			conf.setProperty("jp.quadevex.chaplet.nova.tarotFile",
				new File(ConfigLoader.getInstance().getWorkDir(), "tarot.txt").getPath());
			conf.pluginList.add(new Plugin("jp.quadevex.chaplet.dice", "ダイス", "1.0",
				"jp.quadevex.chaplet.dice.server.DiceServerPlugin", "jp.quadevex.chaplet.dice.client.DiceClientPlugin", false));
			conf.pluginList.add(new Plugin("jp.quadevex.chaplet.nova", "カード", "1.0",
				"jp.quadevex.chaplet.nova.server.NovaServerPlugin", "jp.quadevex.chaplet.nova.client.NovaClientPlugin", true));
			ConfigLoader.getInstance().instansiatePlugins();
			conf.setPort(freePort());
		}
		return conf;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Opens the main window as Main.start does, then presses サーバになる with the given handle.
	 */
	public static void host(String name) throws Exception {
		Configuration conf = loadPlugins();
		conf.setName(name);
		display = new Display();
		Shell shell = new Shell(display);
		client = new ChatClient();
		client.init();
		form = new MainForm(shell, SWT.NONE);
		form.setController(client);
		shell.setLayout(new FillLayout());
		shell.open();
		client.startServer();
		waitFor(() -> conf.isLogin());
	}

	/**
	 * A server as ChatServer.main starts one, with the card game as primary plugin as
	 * ChatClient.startServer sets it.
	 */
	public static ChatServer startServer(String owner) throws Exception {
		loadPlugins().setPort(freePort());
		ChatServer server = new ChatServer(owner);
		final boolean[] started = new boolean[1];
		server.addServerListener(new IServerListener() {
			public void serverStarted() { started[0] = true; }
			public void failedToStartServer() {}
			public void serverStopped() {}
			public void connectionClosedByError() {}
			public void errorOccured() {}
		});
		server.init();
		server.setPrimaryPlugin("jp.quadevex.chaplet.nova");
		server.loop();
		waitFor(() -> started[0]);
		return server;
	}

	/**
	 * Runs the display's events, if there is a display, until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			if (display == null || !display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * Runs the events already queued, such as the form's asyncExec calls.
	 */
	public static void flush() {
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) Thread.yield();
		}
	}

	public static <T extends Control> T find(Composite parent, Class<T> type, int index) {
		List<T> found = new ArrayList<T>();
		collect(parent, type, found);
		return found.get(index);
	}

	private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite) {
			for (Control child : ((Composite)control).getChildren()) collect(child, type, found);
		}
	}

	/**
	 * Whether the status bar's message, or any label of the form, shows the text.
	 */
	public static boolean statusBarShows(String message) {
		List<Label> labels = new ArrayList<Label>();
		collect(form, Label.class, labels);
		for (Label label : labels) {
			if (label.getText().equals(message)) return true;
		}
		return false;
	}

	public static String logText() {
		return find(form, StyledText.class, 0).getText();
	}

	/**
	 * The member list, one "mark|name|status" line a row.
	 */
	public static String members() {
		StringBuilder sb = new StringBuilder();
		Table table = find(form, Table.class, 0);
		for (int i = 0; i < table.getItemCount(); i++) {
			sb.append(table.getItem(i).getText(0)).append('|').append(table.getItem(i).getText(1))
				.append('|').append(table.getItem(i).getText(2)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * A client that records every line the server sends it.
	 */
	public static class Guest implements IChatListener {
		public final ChatConnection connection = new ChatConnection();
		private final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());

		public Guest(String name) throws IOException {
			connection.addChatListener(this);
			connection.connect("127.0.0.1", ConfigLoader.getInstance().load().getPort(), name);
		}

		public void send(String... request) {
			connection.sendMessage(request);
		}

		/**
		 * Waits for, and takes, the first line received whose first field is the given one.
		 */
		public String[] await(final String command) {
			final String[][] found = new String[1][];
			waitFor(() -> (found[0] = take(command)) != null);
			return found[0];
		}

		/**
		 * Takes the first line with that first field, or null.
		 */
		public String[] take(String command) {
			synchronized (received) {
				for (Iterator<String[]> iter = received.iterator(); iter.hasNext();) {
					String[] line = iter.next();
					if (line[0].equals(command)) {
						iter.remove();
						return line;
					}
				}
			}
			return null;
		}

		/**
		 * Sends a request that answers only the sender, then returns that answer.
		 */
		public String[] request(String... request) {
			send(request);
			return await("ok/" + request[0]);
		}

		/**
		 * Like ChatClient, a guest that is told to disconnect closes its connection.
		 */
		public void messageRecieved(String[] message) {
			received.add(message);
			if (message[0].equals("disconnect")) connection.close();
		}

		public void responseRecieved(String[] response) { received.add(response); }
		public void connectionEstablished(String ver) {}
		public void connectionClosed() {}
		public void connectionClosedByError() {}
		public void errorOccured() {}
	}
}
