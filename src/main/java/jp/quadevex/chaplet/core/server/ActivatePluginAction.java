/*
 * Lets an admin announce a plugin the server knows. On success the activateplugin line goes to
 * every client except the sender. Otherwise only the sender gets an ng/activateplugin reply, and
 * ERROR is returned.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * プラグインを動的に読み込みます
 * 
 *
 */
public class ActivatePluginAction extends ServerAction {

	/**
	 * @see jp.quadevex.chaplet.core.server.ServerAction#execute(java.lang.String[], jp.quadevex.chaplet.core.server.ClientProxy)
	 */
	public ActionResult execute(String[] request, ClientProxy proxy) throws IOException {
		if(isAdmin(proxy.getName())){
			ServerPlugin target = getServer().getPlugin(request[1]);
			if(target != null){
				String res[] = {"activateplugin", request[1]};

				sendLog(res, proxy);
				return ActionResult.OK_NEXT;
			}
		}
		
		// Reached both for a non-admin sender and for an unknown plugin id.
		String res[] = {"ng/activateplugin", request[1]};
		proxy.sendMessage(res);
		return ActionResult.ERROR;
	}

}
