/*
 * Handles logout by returning OK_NEXT and doing nothing else, so the player's hand and plots stay
 * in HandManager for the next login.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

public class LogoutServerAction extends ServerAction {

    /**
     * プロットはログアウト後も残すので、データの
     * 初期化はしません。
     */
    public ActionResult execute(String[] request, ClientProxy proxy)
        throws IOException {
        return ActionResult.OK_NEXT;
    }
}
