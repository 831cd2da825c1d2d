/*
 * Only the server owner may pass the master role to the logged-in user named in request[1]. The
 * new master is sent "gm". When the owner is not the current master, the current master is first
 * sent "nogm".
 */
package jp.quadevex.chaplet.core.server;

import java.io.IOException;

import jp.quadevex.chaplet.ActionResult;

/**
 * GMを設定するアクションです。<br>
 */
public class SetGMAction extends ServerAction {

	public ActionResult execute(String[] request, ClientProxy proxy)
			throws IOException {
		//実行権限があるかチェック
		if (this.isOwner(proxy.getName())) {
			//ユーザがログインしているかチェック
			if (this.getUserManager().getUser(request[1]) != null) {
				//GMを変更するユーザが現在のGMかどうかチェック
				if (this.getUserManager().getMasterName().equals(proxy.getName())) {

					// If the owner is already the master and names themself, nothing changes and
					// nothing is sent.
					if (!proxy.getName().equals(request[1])) {
						//	GM権限をユーザにセット
						getUserManager().setMasterName(request[1]);

						//新しくGMとなったユーザにGM権限のメッセージを送信
						ClientProxy currentUserProxy = getServer().getProxy(
								request[1]);
						currentUserProxy.sendMessage(new String[] {
								request[0], "gm" });
					}
				} else {
					//現在GMのユーザに権限解除のメッセージを送信
					ClientProxy prevUserProxy = getServer().getProxy(
							this.getUserManager().getMasterName());
					prevUserProxy.sendMessage(new String[] {
							request[0], "nogm" });

					//	GM権限をユーザにセット
					getUserManager().setMasterName(request[1]);

					//新しくGMとなったユーザにGM権限のメッセージを送信
					ClientProxy currentUserProxy = getServer().getProxy(
							request[1]);
					currentUserProxy.sendMessage(new String[] {
							request[0], "gm" });
				}
			}
		}

		// OK_NEXT is returned even when a check fails, so the chain continues either way.
		return ActionResult.OK_NEXT;
	}

}
