/*
 * Runs any plugin action for the request, then returns DISCONNECT whatever that action returned.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * ログアウトを処理するServerActionです。<br>
 * 
 */
public class LogoutServerAction extends ServerAction {
	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		this.executeChild(request, proxy);

		return ActionResult.DISCONNECT;

	}
}
