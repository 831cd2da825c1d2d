/*
 * Defines the base for client-side handlers of server messages and command responses, plus the
 * Time strategies that chain a parent handler with a child handler. A subclass overrides
 * messageRecieved or responseRecieved. Both default to OK_NEXT, which tells a strategy to run the
 * other handler too; any other result ends the chain and is returned. getExecutionTime picks the
 * strategy, PARENT_FIRST by default. init must be called first, because the view and status
 * helpers reach the client through the stored reference.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.UserStatus;
import jp.quadevex.chaplet.core.ui.IMainView;

/** 
 * <b>クライアントで特定の受信したメッセージに対してとるアクション</b>
 * <p>
 * このクラスは サーバからのレスポンスそれぞれに対するクライアントでのアクションを規定したクラス（抽象）です
 *
 */
public abstract class ClientAction {

	/**
	 * Set only by init; getMainView, showStatus and the append helpers dereference it, so they
	 * need init to have run with a non-null client.
	 */
	private ChatClient client;
	private ClientPlugin plugin;
	
	/**
	 * Strategy deciding how a parent action and a child action are combined for one incoming
	 * message or response; each strategy is a shared constant with no state.
	 */
	public static abstract class Time{

		/**
		 * Responseをうけとったときの振る舞いを返します
		 * 
		 * @param superAction 親
		 * @param thisAction 自分自身
		 * @param response レスポンス結果
		 * @return レスポンスをうけとったときの振る舞い
		 */ 
		public abstract ActionResult responseRecieved(ClientAction superAction, ClientAction thisAction, String[] response);
		
		/**
		 * Messageをうけとったときの振る舞いを返します
		 * 
		 * @param superAction 親
		 * @param thisAction 自分自身
		 * @param message サーバからの受け取ったメッセージ
		 * @return メッセージをうけとったときの振る舞い
		 */ 
		public abstract ActionResult messageRecieved(ClientAction superAction, ClientAction thisAction, String[] message);
		
	}
	
	/**
	 * 親の処理を先に実行して、自分自身の処理が続けて呼ばれる場合の実行順
	 */
	public final static Time PARENT_FIRST = new Time(){

			// Example: the parent returns OK_NEXT and the child returns ERROR, so ERROR is
			// returned; the parent returns ERROR, so the child is never called; with both actions
			// null the result is NULL.
			public ActionResult responseRecieved(ClientAction superAction, ClientAction thisAction, String[] response) {
				if(superAction != null){
					ActionResult ret = superAction.responseRecieved(response);
					if(ret == ActionResult.OK_NEXT && thisAction != null){
						return thisAction.responseRecieved(response);
					}
					return ret;
				}else{
					if(thisAction != null){
						return thisAction.responseRecieved(response);
					}
					return ActionResult.NULL;
				}
			}

			public ActionResult messageRecieved(ClientAction superAction, ClientAction thisAction, String[] message) {
				if(superAction != null){
					ActionResult ret = superAction.messageRecieved(message);
					if(ret == ActionResult.OK_NEXT && thisAction != null){
						return thisAction.messageRecieved(message);
					}
					return ret;
				}else{
					if(thisAction != null){
						return thisAction.messageRecieved(message);
					}
					return ActionResult.NULL;
				}
			}
	};
	
	/**
	 * 自分自身の処理を先に実行して、親の処理が続けて呼ばれる場合の実行順
	 */
	public final static Time CHILD_FIRST = new Time(){

			// Same as PARENT_FIRST with the roles swapped: the parent runs only when the child
			// returns OK_NEXT, and a null child lets the parent run alone.
			public ActionResult responseRecieved(ClientAction superAction, ClientAction thisAction, String[] response) {
				if(thisAction != null){
					ActionResult ret = thisAction.responseRecieved(response);
					if(ret == ActionResult.OK_NEXT && superAction != null){
						return superAction.responseRecieved(response);
					}
					return ret;
				}else{
					if(superAction != null){
						return superAction.responseRecieved(response);
					}
					return ActionResult.NULL;
				}
			}

			public ActionResult messageRecieved(ClientAction superAction, ClientAction thisAction, String[] message) {
				if(thisAction != null){
					ActionResult ret = thisAction.messageRecieved(message);
					if(ret == ActionResult.OK_NEXT && superAction != null){
						return superAction.messageRecieved(message);
					}
					return ret;
				}else{
					if(superAction != null){
						return superAction.messageRecieved(message);
					}
					return ActionResult.NULL;
				}
			}
	};
	
	/**
	 * 自分自身の処理のみ呼ばれる場合の実行順
	 */
	public final static Time CHILD_ONLY = new Time(){

			// The parent is ignored, so thisAction has to be non-null here.
			public ActionResult responseRecieved(ClientAction superAction, ClientAction thisAction, String[] response) {
				return thisAction.responseRecieved(response);
			}

			public ActionResult messageRecieved(ClientAction superAction, ClientAction thisAction, String[] message) {
	    		return thisAction.messageRecieved(message);
			}
	};
	
	/**
	 * 自分自身の処理では親が処理を実行するまでは待つ場合の実行順
	 */
	public final static Time WAIT_FOR_PARENT_CALL = new Time(){

			// Only the parent is called; this strategy never runs the child, so superAction has to
			// be non-null.
			public ActionResult responseRecieved(ClientAction superAction, ClientAction thisAction, String[] response) {
				return superAction.responseRecieved(response);
			}

			public ActionResult messageRecieved(ClientAction superAction, ClientAction thisAction, String[] message) {
	    		return superAction.messageRecieved(message);
			}
	};
	
	/**
	 * このクラスの実行順を返します
	 * @return 実行順
	 */
	public Time getExecutionTime(){
		return PARENT_FIRST;
	}
	
	/**
	 * 初期化します
	 * 
	 * @param client クライアント（接続元）
	 * @param plugin プラグイン
	 */
	public void init(ChatClient client, ClientPlugin plugin){
		this.client = client;
		this.plugin = plugin;
	}
	
	/**
	 * プラグインを返します
	 * @return プラグイン
	 */
	public ClientPlugin getPlugin(){
		return plugin;
	}
	
	/**
	 * サーバからのメッセージを受け取ったときの処理をします
	 * 
	 * @param message 受け取ったメッセージ
	 * @return ActionResult
	 */
	public ActionResult messageRecieved(String[] message) {
		// Returning OK_NEXT by default lets a subclass that handles only responses stay
		// transparent in a chain.
		return ActionResult.OK_NEXT;
	}
	
	/**
	 * サーバからのレスポンスを受け取ったときの処理をします
	 * 
	 * @param response 受け取ったレスポンス（サーバ側で実行したcommandに対するレスポンス)
	 * @return ActionResult
	 */
	public ActionResult responseRecieved(String[] response) {
		return ActionResult.OK_NEXT;
	}
		
	/**
	 * メインウインドウを返します
	 */
	public IMainView getMainView(){
		return client.getView();
	}
	
	/**
	 * ユーザのステータスを表示します
	 * 
	 * @param status ユーザのステータス
	 */
	public void showStatus(UserStatus[] status){
		client.showStatus(status);
	}
	
	/**
	 * Chat画面にログを表示します
	 * 
	 * @param log 追加するログ
	 */
	public void appendLog(String[] log){
		client.getView().appendLog(log);
	}

	/**
	 * ログに表示します
	 * 
	 * @param log 追加するログ
	 */
	public void appendSystemLog(String log){
		client.getView().appendSystemLog(log);
	}

	/**
	 * プラグインの機能ログに表示します
	 * 
	 * @param log 追加するログ
	 */
	public void appendFunctionLog(String pluginId, String functionId, String log){
		client.getView().appendFunctionLog(pluginId, functionId, log);
	}
	
    /**
     * Package-private access to the client, used by same-package actions such as SetGMAction;
     * returns null before init.
     */
    ChatClient getClient(){
        return client;
    }
	
}
