/*
 * Turns a status message into UserStatus entries and hands them to the client's status display.
 */
package jp.quadevex.chaplet.core.client;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.UserStatus;

/**
 * サーバからステータス情報がきとったときの処理をします。
 *
 */
public class StatusAction extends ClientAction {
    
    /**
     * メッセージを受け取ったときの処理をします
     * 
     * @param message サーバからのメッセージ <br>
     * ex) status/(ログインユーザ)/(ログインユーザの状況(y:書き込み中 n:書き込み中ではない))/(ステータス)/(ユーザ2)/(ユーザ2の状況)/(ステータス2)/(ユーザ3)/(ユーザ3の状況)/(ステータス3)
     * 
     */
	public ActionResult messageRecieved(String[] message) {
       // Each user takes three elements after the command. For example, length 7 gives (7-1)/3 = 2
       // users, and integer division drops a trailing partial group.
       UserStatus[] status = new UserStatus[ (message.length -1)/3 ];
       for(int i=0;i<status.length;i++){
           status[i] = new UserStatus();
           status[i].setName(message[i*3+1]);
           status[i].setWriting(message[i*3+2].equals("y"));
           status[i].setStatus(message[i*3+3]);           
       }
       
       showStatus(status);
		
		return ActionResult.OK_NEXT;
	}

}
