/*
 * Updates the caller's writing flag and alias from the request, then calls the server's
 * sendStatus.
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * 書き込み中かどうかの状態を更新し、ステータスを送信するサーバーアクションです。<br>
 */
public class WritingServerAction extends ServerAction {

	public ActionResult execute(String[] request, ClientProxy proxy) throws IOException {
		User user = getUserManager().getUser(proxy.getName());
		// Only "y" sets the flag. A third element sets the alias, and any other length clears it,
		// so {name, "n"} clears both.
		user.setWriting(request[1].equals("y"));
		if (request.length == 3) {
			user.setAlias(request[2]);
		} else {
			user.setAlias(null);
		}
		sendStatus();

		return ActionResult.OK_NEXT;
	}

}
