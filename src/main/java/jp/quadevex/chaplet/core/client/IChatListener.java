package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.IConnectionListener;

/** 
 * <b>チャットに追加するリスナクラスの実装元</b>
 * 
 *
 */
public interface IChatListener extends IConnectionListener {

	/**
	 * 接続が確立したときに呼ばれます
	 * 
	 * @param ver バージョン
	 */
	public abstract void connectionEstablished(String ver);
	
	/**
	 * 接続が閉じられたときに呼ばれます
	 */
	public abstract void connectionClosed();
	
	/**
	 * 会話中に発生したメッセージに対する処理をします
	 * 
	 * @param message メッセージ (message[0]はコマンドに対応しています）
	 */
	public abstract void messageRecieved(String[] message);

	/**
	 * コマンドの実行結果がレスポンスに返って来たときの処理をします
	 * 
	 * @param response レスポンス (reponse[0]は実行されたコマンドに対応しています)
	 */
	public abstract void responseRecieved(String[] response);
}
