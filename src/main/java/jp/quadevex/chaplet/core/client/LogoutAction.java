/*
 * Writes a system log line naming the user in message[1] when a logout message arrives, then lets
 * the chain continue with OK_NEXT.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;

/**
 * ログアウトしたことを表示するクラスです
 *
 */
public class LogoutAction extends ClientAction {

    /**
     * 初期化します
     */
    public LogoutAction(){
        super();
    }
    
	  
    /**
     * メッセージを受け取ったときの処理をします
     * 
     * @param message 受け取ったメッセージ<br>
     * logout/(ログアウトユーザ名)
     * 
     */
    public ActionResult messageRecieved(String[] message) {
        appendSystemLog(message[1] + " さんがログアウトしました。");
		
		return ActionResult.OK_NEXT;
	}
}
