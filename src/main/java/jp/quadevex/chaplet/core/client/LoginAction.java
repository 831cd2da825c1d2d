/*
 * Reports logins in the system log. A response to this client's own login logs the configured
 * name, stores GM mode and marks the view logged in. A login message logs message[1].
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.ConfigLoader;

/**
 * ログインしたことを表示するクラスです
 *
 */
public class LoginAction extends ClientAction {

    /**
     * 初期化します
     */
    public LoginAction(){
    }
    
		  
    /**
     * レスポンスを受け取ったときの処理をします
     * 
     * @param response サーバからのレスポンス<br>
     * login/status/(ログインしたかどうか y:ログイン成功 n:ログイン失敗)/(GM権限のありなし gm/なし)
     * 
     */
	public ActionResult responseRecieved(String[] response) {
        appendSystemLog(ConfigLoader.getInstance().load().getName() + 
                " さんがログインしました。");
        // Any response with more than one element sets GM true, whatever its values; a one-element
        // response sets false.
        ConfigLoader.getInstance().load().setGM(response.length > 1);
        getMainView().setLoginOK(true);
        return ActionResult.OK_NEXT;
	}
	
	/**
	 * メッセージを受け取ったときの処理をします
	 * 
	 * @param message 受け取ったメッセージ<br>
	 * login/(ログインユーザ名)
	 * 
	 */
	public ActionResult messageRecieved(String[] message) {
        appendSystemLog(message[1] + " さんがログインしました。");
		
		return ActionResult.OK_NEXT;
	}	
}
