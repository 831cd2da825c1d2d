package jp.quadevex.chaplet.core.server;

import jp.quadevex.chaplet.IConnectionListener;

/**
 * Serverのイベントを受け取るリスナー。
 * 
 * 
 */
public interface IServerListener extends IConnectionListener {
	/**
	 * サーバーのスタートが完了したことを通知します。
	 */
	public void serverStarted();

	/**
	 * サーバーのスタートに失敗したことを通知します。
	 */
	public void failedToStartServer();

	/**
	 * サーバーが接続を許可しなくなったことを通知します。
	 */
	public void serverStopped();
}
