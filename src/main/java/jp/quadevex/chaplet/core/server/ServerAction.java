/*
 * Base for the handlers of one request type. A request is a String array whose first element names
 * the action, and execute returns an ActionResult that tells the caller whether to go on. init
 * supplies the server and the owning plugin, which the helper methods read, so it must run before
 * execute. The Time strategies combine a parent action and a child action so that the second runs
 * only when the first returns OK_NEXT. executeChild looks up a plugin action under the same
 * request name and runs it.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * Server側のアクションを定義するクラスです。<br>
 * 
 */
public abstract class ServerAction {
	/**
	 * ServerAction実行タイミングのタイプ
	 */
	public abstract static class Time {
		public abstract ActionResult execute(ServerAction parent,
				ServerAction child, String[] request, ClientProxy invoker)
				throws IOException;
	}

	/**
	 * 親クラスのアクションを先に実行。親クラスのアクションがOK_NEXT以外の場合は子クラスのアクションを実行しません。<br>
	 * 親クラスのアクションがnullの場合は、子クラスのアクションを実行します。<br>
	 */
	public static final Time PARENT_FIRST = new Time() {
		public ActionResult execute(ServerAction parent, ServerAction child,
				String[] request, ClientProxy invoker) throws IOException {
			// For example, if the parent returns OK_STOP, the child never runs and OK_STOP is
			// returned. If the parent returns OK_NEXT, the child's result is returned instead.
			if (parent != null) {
				ActionResult result = parent.execute(request, invoker);
				if (result == ActionResult.OK_NEXT && child != null) {
					return child.execute(request, invoker);
				} else {
					return result;
				}
			} else if (child != null) {
				return child.execute(request, invoker);
			} else {
				return ActionResult.NULL;
			}
		}

	};

	/**
	 * 子クラスのアクションを先に実行。子クラスのアクションがOK_NEXT以外の場合は親クラスのアクションを実行しません。<br>
	 * 子クラスのアクションがnullの場合は、親クラスのアクションを実行します。<br>
	 */
	public static final Time CHILD_FIRST = new Time() {
		public ActionResult execute(ServerAction parent, ServerAction child,
				String[] request, ClientProxy invoker) throws IOException {
			if (child != null) {
				ActionResult result = child.execute(request, invoker);
				if (result == ActionResult.OK_NEXT && parent != null) {
					return parent.execute(request, invoker);
				} else {
					return result;
				}
			} else if (parent != null) {
				return parent.execute(request, invoker);
			} else {
				return ActionResult.NULL;
			}
		}
	};

	/**
	 * 子クラスのアクションのみ実行します。<br>
	 * 親クラスのアクションを実行する場合は、子クラスのアクションから親クラスのactionを明示的に呼び出します。<br>
	 */
	public static final Time CHILD_ONLY = new Time() {
		public ActionResult execute(ServerAction parent, ServerAction child,
				String[] request, ClientProxy invoker) throws IOException {
			// The child is called directly, with no null check, so it must not be null. The parent
			// argument is ignored.
			return child.execute(request, invoker);
		}
	};

	/**
	 * 親クラスのアクションを子クラスから明示的に呼び出します。<br>
	 */
	public static final Time WAIT_FOR_PARENT_CALL = new Time() {
		public ActionResult execute(ServerAction parent, ServerAction child,
				String[] request, ClientProxy invoker) throws IOException {
			// Only the parent is called, and it must not be null. The child argument is ignored.
			return parent.execute(request, invoker);
		}
	};

	private ChatServer server;

	private ServerPlugin plugin;

	/**
	 * コンストラクタ
	 */
	public ServerAction() {
		super();
	}

	/**
	 * アクションの実行タイミングのタイプを返します。<br>
	 * @return アクション実行タイミングのタイプ
	 */
	public Time getExecutionTime() {
		// Subclasses override this to pick another Time strategy.
		return PARENT_FIRST;
	}

	public void init(ChatServer server, ServerPlugin plugin) {
		this.server = server;
		this.plugin = plugin;
	}

	/**
	 * アクションを実行します。<br>
	 * １つ目のパラメータはアクションパラメータ、２つ目のパラメータは実行元のクライアントプロキシのインスタンスです。<br>
	 * 返り値でチェーンを継続するかどうかを決めます。
	 * @param request リクエストコマンド
	 * @param proxy 実行元のクライアントプロキシ
	 * @return アクションを継続するかどうか。
	 * @throws IOException IO例外を返すことがあります。
	 */
	public abstract ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException;

	/**
	 *　要求されたリクエストを他のactionに実行させます。<br>
	 * @param request　リクエストコマンド
	 * @param proxy 要求したクライアント
	 * @return　まだチェインが継続されるかどうか
	 * @throws IOException IO例外を返すことがあります。
	 */
	ActionResult executeChild(String[] request, ClientProxy proxy)
			throws IOException {
		// The lookup uses request[0], so a plugin action registered under the same name runs next.
		// With no such action, the result is NULL and nothing else happens.
		ServerAction action = server.getPluginAction(request[0]);
		if (action != null) {
			return action.execute(request, proxy);
		}
		return ActionResult.NULL;
	}

	/**
	 * 全クライアントにログを送信します。<br>
	 * 
	 * @param logs ログ
	 * @throws IOException IO例外を返すことがあります。
	 */
	protected void sendLog(String[] logs) throws IOException {
		server.sendLog(logs);
	}

	protected void sendLog(String[] logs, ClientProxy ignoredProxy)
			throws IOException {
		server.sendLog(logs, ignoredProxy);
	}

	/**
	 * 現在実行されているサーバのインスタンスを返します。<br>
	 * @return 現在実行されているサーバのインスタンス。
	 */
	public ChatServer getServer() {
		return server;
	}

	protected void sendStatus() {
		getServer().sendStatus();
	}

	protected UserManager getUserManager() {
		return getServer().getUserManager();
	}

	public ServerPlugin getPlugin() {
		return plugin;
	}

	/**
	 * True when the name equals the server owner or the current master name. The name must not be
	 * null, since equals is called on it.
	 */
	public boolean isAdmin(String name) {
		if (name.equals(this.getServer().getOwner())
				|| name.equals(this.getUserManager().getMasterName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike isAdmin, the master alone does not qualify here.
	 */
	public boolean isOwner(String name) {
		if (name.equals(this.getServer().getOwner())) {
			return true;
		} else {
			return false;
		}
	}
}
