package jp.quadevex.chaplet.core.ui;

import jp.quadevex.chaplet.UserStatus;
import jp.quadevex.chaplet.core.client.ChatClient;

/**
 * ChatClientのGUI部分のインターフェース.
 */
public interface IMainView extends IPluginView {
    /**
     * コントローラを設定する.
     * @param pController ChatClient
     */
    public void setController(ChatClient pController);

    /**
     * DBOardからログが来たことを知らせる.
     * @param pLogStr 受け取ったデータ文字列の配列
     */
    public void appendLog(String[] pLogStr);

    /**
     * システムログを表示する.
     * @param pSystemLog システムログ文字列
     */
    public void appendSystemLog(String pSystemLog);

    /**
     * Function ログを表示する.
     * @param sourceUser 送信元ユーザー
     * @param destUser 送信先ユーザー
     * @param function Function文字列
     */
    public void appendFunctionLog(String sourceUser, String destUser, String function);

    /**
     * ログインの成功を知らせる.
     */
    public void setLoginOK(boolean success);

    /**
     * ユーザーのステータスをリスト上に表示する.
     * @param users ユーザーの配列
     */
    public void showStatus(UserStatus[] users);

    /**
     * ステータスラベルに文字列を設定する.
     * @param status ステータスラベルに表示する文字列
     */
    public void setStatus(String status);

    /**
     * メッセージラベルに文字列を設定する.
     * @param message メッセージラベルに表示する文字列
     */
    public void setMessage(String message);

    /**
     * プラグインのUIを追加する.
     * @param plugin プラグインのView部分
     */
    public void addPluginView(IPluginView plugin);

    /**
     * プラグインをタブアイテムとして表示する.
     * @param plugin プラグインView
     */
    public void showAsTabItem(IPluginView plugin);

    /**
     * プラグインを別のウインドウとして表示する.
     * @param plugin View
     */
    public void showAsWindow(IPluginView plugin);

    /**
     * 表示しているユーザーリストのうち選択されているもの.
     */
    public String getSelectedUser();

}
