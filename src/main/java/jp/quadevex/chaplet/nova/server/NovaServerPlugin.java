/*
 * Server plugin for the nova commands. It owns one HandManager, one CardManager and one
 * TarotManager, and the registered actions reach them through the getters after casting
 * getPlugin(). init loads tarot and card data, builds the actions, binds each to this plugin and
 * the server, and maps them to command names. Saved state passes through setProperties and
 * getProperties, which hand the same Properties object to all three managers in turn. The two
 * sendPluginStatus methods resend the scene card and a player's hand 0.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;
import java.util.Properties;

import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;
import jp.quadevex.chaplet.core.server.ServerPlugin;
import jp.quadevex.chaplet.core.server.User;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NovaServerPlugin extends ServerPlugin {
    private Log log = LogFactory.getLog(getClass());

    private HandManager handManager = new HandManager();
    private CardManager cardManager = new CardManager();
    private TarotManager tarotManager = new TarotManager();

    /**
     * Gives the hand's own string form, or an empty string for a user who has no hand yet.
     */
    public String getUserStatus(User user) {
        Hand hand = handManager.getHandOf(user.getName());
        if (hand != null) {
            return hand.handString();
        } else {
            return "";
        }
    }

    /**
     * Reloads tarot and card data without registering the actions again; TarotManager.init
     * rebuilds its list, so the current scene number goes back to none.
     */
    public void reload() throws Exception {
        tarotManager.init();
        cardManager.init();
    }

    public void init() throws Exception {
        tarotManager.init();
        cardManager.init();

        ServerAction[] actions = new ServerAction[] {
                new LoginServerAction(),
                new LogoutServerAction(),
                new FeedAction(),
                new HandToPileAction(),
                new AddCharacterAction(),
                new PlotToPileAction(),
                new ReactionAction(),
                new RemoveCharacterAction(),
                new SceneAction(),
                new ToPlotAction(),
                new YamabikiAction(),
                new GiveCardAction(),
                new ExchangePlotAction()
        };
        // Each action must be bound by init before use, since the actions read the managers
        // through getPlugin().
        for (int i = 0; i < actions.length; i++) {
            actions[i].init(server, this);
        }
        // Array positions and command names are matched by hand, so adding or reordering an action
        // means changing both lists together.
        addAction("login", actions[0]);
        addAction("logout", actions[1]);
        addAction("nova:feed", actions[2]);
        addAction("nova:handtopile", actions[3]);
        addAction("nova:addchara", actions[4]);
        addAction("nova:plottopile", actions[5]);
        addAction("nova:reaction", actions[6]);
        addAction("nova:delchara", actions[7]);
        addAction("nova:scene", actions[8]);
        addAction("nova:toplot", actions[9]);
        addAction("nova:yamabiki", actions[10]);
        addAction("nova:givecard", actions[11]);
        addAction("nova:exchange", actions[12]);
    }

    /**
     * @return Returns the cardManager.
     */
    public CardManager getCardManager() {
        return cardManager;
    }

    /**
     * @return Returns the handManager.
     */
    public HandManager getHandManager() {
        return handManager;
    }

    /**
     * @return Returns the tarotManager.
     */
    public TarotManager getTarotManager() {
        return tarotManager;
    }

    public void setProperties(Properties properties) {
        cardManager.setProperties(properties);
        handManager.setProperties(properties);
        tarotManager.setProperties(properties);
    }

    public void getProperties(Properties properties) {
        cardManager.getProperties(properties);
        handManager.getProperties(properties);
        tarotManager.getProperties(properties);
    }

    /**
     * Runs the scene action with a two-element request, which takes its resend branch; that branch
     * never touches the proxy, so null can be passed.
     */
    public void sendPluginStatus() {
        // シーン通過を伝える
        try {
            // 引数付きなので、新しいタロットは引かずに現在のシーンカードを送る。
            this.getAction("nova:scene").execute(new String[]{"nova:scene", "no"}, null);
        } catch (IOException e) {
            log.error("scene", e);
        }
    }

    public void sendPluginStatus(ClientProxy proxy) {
        // 手札のステータスを送る
        Hand hand = getHandManager().getHandOf(proxy.getName());
        if (hand == null) {
            // ロードした状態に手札のないユーザには、ログイン時と同じく空の手札を作る
            getHandManager().addHandOf(proxy.getName());
            hand = getHandManager().getHandOf(proxy.getName());
        }
        // Hand 0 is sent as ok/nova:feed followed by its cards, so cards [A,B] give
        // ok/nova:feed,A,B.
        String[] cards = hand.getHand(0);

        String[] res = new String[cards.length + 1];
        res[0] = "ok/nova:feed";

        for (int i = 0; i < cards.length; i++) {
            res[i+1] = cards[i];
        }
        proxy.sendMessage(res);
    }

    /**
     * pluginのIDを返します。
     */
    public String getPluginId() {
        return "jp.quadevex.chaplet.nova";
    }

}
