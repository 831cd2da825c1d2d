/*
 * Removes one numbered hand of the sender through HandManager.removeHandOf, answering ok/ plus the
 * number on success or ng/ plus the number otherwise.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class RemoveCharacterAction extends ServerAction {
    public ActionResult execute(String[] request, ClientProxy proxy) throws IOException {
        // request
        // [0] command
        // [1] hand no

        try {
            NovaServerPlugin plugin = (NovaServerPlugin)getPlugin();
            int handNo = Integer.parseInt(request[1]);

            boolean res = plugin.getHandManager().removeHandOf(proxy.getName(), handNo);
            // Success replies, calls sendStatus and returns OK_NEXT at once; a false result or a
            // non-numeric number falls through to the ng reply and ERROR.
            if (res) {
                // response
                // [0] command
                // [1] hand no
                String[] message = new String[]{"ok/" + request[0], request[1]};
                proxy.sendMessage(message);
                sendStatus();
                return ActionResult.OK_NEXT;
            }
        } catch (NumberFormatException ignore) {}

        // error
        // [0] command
        // [1] hand no
        String[] message = new String[] {"ng/" + request[0], request[1]};
        // The ng reply echoes request[1] as received, even when it was not a number.
        proxy.sendMessage(message);
        return ActionResult.ERROR;
    }
}
