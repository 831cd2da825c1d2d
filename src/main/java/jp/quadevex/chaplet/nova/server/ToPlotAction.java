/*
 * Puts cards from a player's hand into a numbered plot through Hand.toProt, then echoes the
 * request back with an ok/ or ng/ prefix.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

/**
 * 手札をプロットにします。
 */
public class ToPlotAction extends ServerAction {

    /**
     * request
     * [0] command [required]
     * [1] hand no [required]
     * [2] card [optional]
     * [3] card [optional]
     * ...
     *
     * response
     * [0] command [required]
     * [1] hand no [required]
     * [2] card [optional]
     * [3] card [optional]
     * ...
     */
    public ActionResult execute(String[] request, ClientProxy proxy)
        throws IOException {

        try {
            int protNo = Integer.parseInt(request[1]);
            HandManager manager = ((NovaServerPlugin)getPlugin()).getHandManager();
            Hand hand = manager.getHandOf(proxy.getName());

            // The cards are every request element after the plot number, so [nova:toplot, 2, X, Y]
            // gives plot 2 and cards [X, Y], and a two-element request gives an empty array.
            String[] card = new String[request.length - 2];
            for (int i = 0; i < card.length; i++) {
                card[i] = request[i + 2];
            }

            boolean res = hand.toProt(card, protNo);
            if (res) {
                // The prefix is written into the request array itself, which is then sent as the
                // reply, so the caller's array is changed.
                request[0] = "ok/" + request[0];
                proxy.sendMessage(request);
                sendStatus();

                return ActionResult.OK_NEXT;
            }

        } catch (NumberFormatException ignore) {}

        request[0] = "ng/" + request[0];
        proxy.sendMessage(request);
        return ActionResult.ERROR;

    }
}
