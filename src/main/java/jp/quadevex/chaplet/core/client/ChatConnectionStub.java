/*
 * Manual test of ChatConnection. It connects to localhost on port 10001 under a fixed user name
 * and prints every line of each received message and response. It then queues five identical chat
 * requests followed by a logout.
 */
package jp.quadevex.chaplet.core.client;

import java.io.IOException;

/**
 * ChatConnectionのテスト用クラス。
 */
public class ChatConnectionStub {

    public static void main(String[] args){
        
        try {
            ChatConnection client = new ChatConnection();
            client.connect("localhost", 10001, "ゴン太くん");
            
            // The listener is added after connect, so it never receives connectionEstablished and
            // misses anything dispatched before it is registered.
            client.addChatListener(new IChatListener(){
                public void messageRecieved(String[] message) {
                    for(int i = 0; i < message.length; i++){
                        System.out.println(message[i]);
                    }
                }
                public void responseRecieved(String[] response) {
                    for(int i = 0; i < response.length; i++){
                        System.out.println(response[i]);
                    }
                }
                public void connectionEstablished(String serverName) {
                }
                public void connectionClosed() {
                }
                public void connectionClosedByError(){
                }
                public void errorOccured() {
                }
            });
            for(int i = 0; i < 5; i++){
                String[] message = new String[]{
                    "chat", "ゴン太くん", "こんにちは"
                };
                client.sendMessage(message);
            }
            
            String[] message = new String[]{"logout", "ゴン太くん"};
            // The logout is queued last, so the sender writes it after the five chats.
            client.sendMessage(message);
            
        } catch(IOException e){
            e.printStackTrace();
        }
        
    }
    
}
