/*
 * Appends every server message and every ok/ng response to the log as received, and returns
 * OK_NEXT.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;

/**
 * サーバで生成されたコマンドを処理するクライアントコマンド。
 * サーバから送られてきたメッセージをログ出力する。
 * <pre>
 * 対応コマンド：chat
 * </pre>
 */
public class ChatClientAction extends ClientAction {

    public ActionResult responseRecieved(String[] response){
        appendLog(response);
        return ActionResult.OK_NEXT;
    }

    public ActionResult messageRecieved(String[] message){
        appendLog(message);
        return ActionResult.OK_NEXT;
    }
    
}
