/*
 * Server side of the dice feature. It registers the sum and success-count handlers under the same
 * action IDs the client sends. It owns one DiceManager that both handlers reach through
 * getDiceManager(), so every roll uses the same Random.
 */
package jp.quadevex.chaplet.dice.server;

import jp.quadevex.chaplet.core.server.ServerPlugin;

/**
 * ダイスのサーバサイドプラグイン
 */
public class DiceServerPlugin extends ServerPlugin {

    /**
     * ダイス管理クラスのインスタンス
     */
    private DiceManager diceManager;

    /**
     * コンストラクタ
     */
    public DiceServerPlugin() {
        diceManager = new DiceManager();
    }

    /**
     * プラグインIDを返す
     * 
     * @return プラグインID
     */
    public String getPluginId() {
        return "jp.quadevex.chaplet.dice";
    }

    /**
     * プラグインの初期化を行う
     */
    public void init() throws Exception {
        // Each action is bound to the inherited server reference and to this plugin, which its
        // execute() casts back to reach the DiceManager.
        RoleSumAction sumAction = new RoleSumAction();
        sumAction.init(server, this);
        addAction("dice:rolesum", sumAction);

        RoleCountAction countAction = new RoleCountAction();
        countAction.init(server, this);
        addAction("dice:rolecount", countAction);
    }

    /**
     * ダイス管理クラスのインスタンスを返す
     * 
     * @return ダイス管理クラスのインスタンス
     */
    public DiceManager getDiceManager() {
        return diceManager;
    }
}
