/*
 * Announces the scene card from TarotManager in two ways. A request with any extra element resends
 * the current card, while a bare request from a GM draws a new one.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.ChatUtils;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

/**
 * シーン切り替えの通知を送ります。
 */
public class SceneAction extends ServerAction {

    public ActionResult execute(String[] request, ClientProxy proxy)
        throws IOException {

        // The resend is ok/ plus the command and the first two fields of the card line, and it is
        // skipped while no scene card has been drawn.
        if (request.length > 1) {
            String card = ((NovaServerPlugin)getPlugin()).getTarotManager().getSceneCard();
            if (card.length() > 0) {
                String[] tarot = ChatUtils.split(card, ",");
                String[] res = new String[] {"ok/" + request[0], tarot[0], tarot[1]};
                sendLog(res);
            }
            return ActionResult.OK_NEXT;
        }

        if (getUserManager().isGM(proxy.getName())) {
            String card = ((NovaServerPlugin)getPlugin()).getTarotManager().next();
            String tarot[] = ChatUtils.split(card, ",");
            String[] answer = new String[] {request[0], tarot[0], tarot[1]};
            sendLog(answer);
        } else {
            // A non-GM gets ERROR with no message, and the deck is left as it was.
            return ActionResult.ERROR;
        }

        return ActionResult.OK_NEXT;
    }
}
