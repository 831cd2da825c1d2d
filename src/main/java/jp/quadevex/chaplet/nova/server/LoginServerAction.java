/*
 * Answers a player's login. If the player already has a hand in the plugin's HandManager, it is
 * sent back as one nova:status message; a player with no hand gets a new empty one and no message.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class LoginServerAction extends ServerAction {
    public ActionResult execute(String[] request, ClientProxy proxy) throws IOException {

        HandManager handManager = ((NovaServerPlugin)getPlugin()).getHandManager();
        Hand hand = handManager.getHandOf(proxy.getName());
        if (hand != null) {
            // The message holds the command, the card count of hand 0, those cards and the plot
            // count, then each plot's number, card count and cards; for example hand 0 [A,B] and
            // plot 1 [C] give nova:status,2,A,B,1,1,1,C.
            ArrayList list = new ArrayList();
            list.add("nova:status");

            // ログイン時にキャラクタ状態を送信します。
            String[] card = hand.getHand(0);
            list.add(String.valueOf(card.length));
            for (int i = 0; i < card.length; i++) {
                list.add(card[i]);
            }

            // プロットの送信

            int[] plotNos = hand.getPlotNoList();
            list.add(String.valueOf(plotNos.length));

            for (int i = 0; i < plotNos.length; i++) {
                String[] plot = hand.getHand(plotNos[i]);
                list.add(String.valueOf(plotNos[i]));

                list.add(String.valueOf(plot.length));
                for (int j = 0; j < plot.length; j++) {
                    list.add(plot[j]);
                }
            }

            String[] message = (String[])list.toArray(new String[list.size()]);
            proxy.sendMessage(message);
        } else {
            // hand の初期化
            handManager.addHandOf(proxy.getName());
        }
        return ActionResult.OK_NEXT;
    }
}
