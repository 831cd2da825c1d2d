/*
 * Sets or clears the reaction mark of one plotted card through Hand.toReaction. On success it
 * echoes the request with an ok/ prefix and calls sendStatus.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class ReactionAction extends ServerAction {

    /**
     * request
     * [0] command [required]
     * [1] 0-origin plot num [required]
     * [2] card [required]
     * [3] action [required]
     *
     * response
     * [0] command [required]
     * [1] 0-origin plot num [required]
     * [2] card [required]
     * [3] action [required]
     */
    public ActionResult execute(String[] request, ClientProxy proxy)
    throws IOException {
        try {
            HandManager manager = ((NovaServerPlugin)getPlugin()).getHandManager();
            Hand hand = manager.getHandOf(proxy.getName());
            int protNo = Integer.parseInt(request[1]);
            // Only the exact action value _ counts as a reaction; any other string passes false.
            boolean isReaction = request[3].equals("_");

            boolean res = hand.toReaction(protNo, request[2], isReaction);
            // When toReaction returns false nothing is sent and OK_NEXT is still returned; only an
            // unparsable plot number gives ERROR.
            if (res) {
                String[] message = new String[] {"ok/" + request[0], request[1], request[2], request[3]};
                proxy.sendMessage(message);
                sendStatus();
            }

            return ActionResult.OK_NEXT;
        } catch (NumberFormatException e) {
            return ActionResult.ERROR;
        }
    }
}
