/*
 * Shows a newly drawn scene card, joining the two parts of the message with a full-width colon.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.core.client.ClientAction;

/**
 * 
 * 新しいシーンカードが引かれたときに使用されます。
 * シーンカード表示部にカードを設定します。
 *
 */
public class SceneAction extends ClientAction {
	public ActionResult messageRecieved(String[] message) {
		// Only the second part is written to the system log, while the view gets both parts.
		appendSystemLog("シーンカード：" + message[2]);
		((NovaClientPlugin)getPlugin()).getNovaView().setSceneCard(message[1] + "：" + message[2]);
		return ActionResult.OK_NEXT;
	}

	public ActionResult responseRecieved(String[] response) {
		((NovaClientPlugin)getPlugin()).getNovaView().setSceneCard(response[1] + "：" + response[2]);
		return ActionResult.OK_NEXT;
	}
}
