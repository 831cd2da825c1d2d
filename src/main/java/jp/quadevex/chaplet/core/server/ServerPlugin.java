/*
 * Base for server plugins. Each plugin keeps the server it was given and a map from request names
 * to the ServerAction objects it handles. The lifecycle, save, property and status hooks do
 * nothing by default, so a subclass overrides only what it needs.
 */
package jp.quadevex.chaplet.core.server;

import java.util.HashMap;
import java.util.Properties;

public abstract class ServerPlugin {
	protected ChatServer server;

	/**
	 * Keys are request names. Adding the same name again replaces the earlier action, and an
	 * unknown name yields null from getAction.
	 */
	private HashMap actionMap = new HashMap();

	public ServerPlugin() {
		super();
	}

	/**
	 * Being final, this stores the server reference before the subclass's init hook runs, so the
	 * hook can already use server.
	 */
	public final void init(ChatServer server) throws Exception {
		this.server = server;
		init();
	}

	public void init() throws Exception {
	}

	public void destroy() throws Exception {
	}

	/**
	 * 状態をセーブします。<br>
	 */
	public void save() throws Exception {
	}

	protected void addAction(String name, ServerAction action) {
		actionMap.put(name, action);
	}

	protected void removeAction(String name) {
		actionMap.remove(name);
	}

	protected ServerAction getAction(String name) {
		return (ServerAction) actionMap.get(name);
	}

	/**
	 * 各ユーザの状態を示す文字列を返します。<br>
	 *　nullは返さないでください。<br>
	 * @param user チェックする対象のユーザ
	 * @return ユーザのステータス表示
	 */
	public String getUserStatus(User user) {
		return "";
	}

	/**
	 * サーバのプロパティが設定された時の処理をします。<br>
	 * 各プラグインの設定項目を読み込みます。<br>
	 * @param prop プロパティ
	 */
	public void setProperties(Properties prop) {
	}

	/**
	 *　プラグインの設定項目をプロパティに設定します。<br>
	 * @param prop プロパティ
	 */
	public void getProperties(Properties prop) {
	}

	/**
	 * クライアントにステータスを送信します。<br>
	 */
	public void sendPluginStatus(ClientProxy proxy) {
	}

	/**
	 * 全クライアントにステータスを送信します。<br>
	 */
	public void sendPluginStatus() {
	}

	public abstract String getPluginId();

	/**
	 * プラグインをリロードします。<br>
	 * デフォルトでは、何もしません。<br>
	 * もし対応させたい場合は、これらのメソッドをoverrideしてください。
	 * @throws Exception リロードに失敗
	 */
	public void reload() throws Exception {
	}
}
