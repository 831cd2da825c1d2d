/*
 * Relays a chat request to every client, including the sender, after replacing the speaker field
 * with the sender's connection name.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * chatのクライアントからのリクエストのアクション<br>
 * このアクションは発言のメッセージをログに表示させるロジックです
 * 
 * 
 */
public class ChatServerAction extends ServerAction {

    public ChatServerAction(){
    }
    
    /**
     * チャットのメッセージ発行した場合ログに表示させる
     * 
     * @param request リクエスト<br>
     * chat/(ログインユーザ)/(発言内容)
     * 
     * @param proxy
     * @throws IOException
     * @return ActionResult
     */
    public ActionResult execute(String[] request, ClientProxy proxy) throws IOException {
        String[] log = request.clone();
        // The length check lets a bare chat request pass through unchanged, and the clone keeps
        // the caller's request array as it was.
        if(log.length > 1){
            log[1] = proxy.getName();
        }
        sendLog(log);
        return ActionResult.OK_NEXT;
    }
}
