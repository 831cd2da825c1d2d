/*
 * Lets an admin make request[1] the server's primary plugin and broadcasts an activateplugin
 * message through sendLog.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * プライマリプラグインを設定し、他のクライアントに報告するアクションです。<br>
 */
public class SetPrimaryPluginAction extends ServerAction {

	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		String[] response;

		//管理者かチェック
		if (isAdmin(proxy.getName())) {
			//変更が成功したかチェック
			if (getServer().setPrimaryPlugin(request[1])) {
				response = new String[] { "activateplugin", request[1] };

				sendLog(response);

				return ActionResult.OK_NEXT;
			}
		}

		// Reached both when the caller is not an admin and when the server rejects the plugin.
		// Only the caller is told, and the chain ends with ERROR.
		response = new String[] { "ng/primaryplugin", request[1] };

		proxy.sendMessage(response);

		return ActionResult.ERROR;
	}
}
