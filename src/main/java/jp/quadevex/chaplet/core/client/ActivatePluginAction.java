/*
 * Handles a message whose second element is a client plugin id by showing that plugin's view as a
 * tab; an unknown id returns an error result.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;

public class ActivatePluginAction extends ClientAction {

    public ActionResult messageRecieved(String[] message) {
        ClientPlugin plugin = getClient().getPlugin(message[1]);
        if(plugin != null) {
            getMainView().showAsTabItem(plugin.getPluginView());
            return ActionResult.OK_NEXT;
        } else {
            return ActionResult.ERROR;
        }
    }

}
