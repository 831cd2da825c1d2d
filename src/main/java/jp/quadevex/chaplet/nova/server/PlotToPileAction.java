/*
 * Moves one card out of a player's plot through Hand.removeCard. When that succeeds it confirms to
 * the sender, logs the move unless the request marks it hidden, and calls sendStatus.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.server.ClientProxy;
import jp.quadevex.chaplet.core.server.ServerAction;

/**
 * プロットを山札にもどします。
 */
public class PlotToPileAction extends ServerAction {

    /**
     * request
     *
     * [0] command [required]
     * [1] 0-origin plot num [required]
     * [2] card [required]
     * [3] hidden [optional]
     *
     * response
     *
     * [0] command [required]
     * [1] 0-origin plot num [required]
     * [2] card [required]
     */
    public ActionResult execute(String[] request, ClientProxy proxy)
        throws IOException {
        try {
            HandManager manager = ((NovaServerPlugin)getPlugin()).getHandManager();
            Hand hand = manager.getHandOf(proxy.getName());
            // A non-numeric plot number ends in ERROR through the catch below, with no reply to
            // the client.
            int protNo = Integer.parseInt(request[1]);

            boolean res = hand.removeCard(protNo, request[2]);
            // A false result from removeCard sends no reply, log or status, yet still returns
            // OK_NEXT.
            if (res) {
                // 成功であればレスポンス
                String[] message = new String[] {
                        "ok/" + request[0],
                        request[1],
                        request[2]
                };
                proxy.sendMessage(message);

                // ログを流す
                if (request.length == 3 || ! request[3].equals("hidden")) {
                    String[] log = new String[] {
                            request[0],
                            proxy.getName(),
                            request[2],
                            String.valueOf(hand.getProtOrder(protNo))
                    };
                    sendLog(log);
                }

                // ステータス再配信
                sendStatus();
            }

            return ActionResult.OK_NEXT;
        } catch (NumberFormatException e) {
            return ActionResult.ERROR;
        }
    }
}
