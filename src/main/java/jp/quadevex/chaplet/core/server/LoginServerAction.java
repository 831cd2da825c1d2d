/*
 * Logs in the name given in request[1] and replies ok/login, or ng/login if that name is already
 * taken. When the caller is an admin, the reply also carries the caller's name.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * ログインを処理するServerActionです。<br>
 * 
 */
public class LoginServerAction extends ServerAction {
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		proxy.setName(request[1]);
		if (this.getUserManager().login(proxy.getName())) {
			if (isAdmin(proxy.getName())) {
				proxy.sendMessage(new String[] { "ok/login",
						proxy.getName() });
			} else {
				proxy.sendMessage(new String[] { "ok/login" });
			}
			// On success, any plugin action for the same request runs first. The request is then
			// logged with the caller passed along, and status is refreshed. The chain ends with
			// OK_STOP.
			executeChild(request, proxy);

			this.sendLog(request, proxy);

			this.sendStatus();
		} else {
			proxy.sendMessage(new String[] { "ng/login" });
			return ActionResult.ERROR;
		}

		return ActionResult.OK_STOP;
	}
}
