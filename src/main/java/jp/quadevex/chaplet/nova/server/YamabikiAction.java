/*
 * Draws the next card from the plugin's CardManager and passes the command, the invoker's name and
 * the card to sendLog; the invoker gets no separate reply.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

/**
 * 山引きをします。
 */
public class YamabikiAction extends ServerAction {

    /**
     * request
     * [0] command
     *
     * response
     * [0] command
     * [1] invoker
     * [2] card
     */
    public ActionResult execute(String[] request, ClientProxy invoker) throws IOException {
        String card = ((NovaServerPlugin)getPlugin()).getCardManager().next();

        String[] log = new String[] {request[0], invoker.getName(), card};
        sendLog(log);

        return ActionResult.OK_NEXT;
    }
}
