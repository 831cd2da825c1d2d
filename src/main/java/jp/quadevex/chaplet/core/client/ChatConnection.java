/*
 * Holds one socket to the chat server and two threads started by connect. The sender drains a
 * queue filled by sendMessage and writes each request as lines followed by a "." line. The
 * receiver reads requests and passes each to every listener, as a response when it starts with
 * "ok/" or "ng/" and as a message otherwise. The logined flag and the object's monitor are shared
 * by both threads. After the link drops, connect must be called again.
 */
package jp.quadevex.chaplet.core.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quadevex.chaplet.NetUtil;

import org.apache.commons.logging.LogFactory;

/**
 * サーバへの接続を行うクラス。
 * 接続中のサーバとの通信が切れた場合、サーバに接続し直すには
 * 改めてconnect()からやり直さなければならない。
 * @see jp.quadevex.chaplet.core.client.IChatListener
 */
public class ChatConnection {
    
    private Socket socket;
    private BufferedWriter writer;
    private BufferedReader reader;
    /**
     * A copy-on-write list lets listeners be added or removed while a receive or notify loop is
     * iterating.
     */
    private List listenerList = new CopyOnWriteArrayList();
    
    /**
     * FIFO of outgoing String[] requests, guarded by this object's monitor. sendMessage appends to
     * it and the sender removes from the front, so requests go out in the order they were queued,
     * including any queued before connect.
     */
    private LinkedList runList = new LinkedList();
    /**
     * Set only after the login lines have been flushed. It is cleared by the receiver when the
     * stream ends or a SocketException occurs.
     */
    private boolean logined = false;
    private Thread mainThread;
    
    public ChatConnection() {
    }
    
    /**
     * サーバへの接続を開始します。
     * @param host 接続先ホスト名
     * @param port ポート番号
     * @param userName ログインを行うユーザ名
     * @throws IOException
     */
    public void connect(String host, int port, String userName) throws IOException {
        socket = new Socket(host, port);
        writer = NetUtil.getWriter(socket);
        reader = NetUtil.getReader(socket);
        // The login handshake is three lines: "login", the user name, then "." as the terminator.
        writer.write("login"); writer.newLine();
        writer.write(userName); writer.newLine();
        writer.write('.'); writer.newLine();
        writer.flush();
        logined = true;
        
        mainThread = new Thread(new Runnable(){
            public void run(){
                mainLoop();
            }
        }, "client-messageLoop");
        Thread recieveThread = new Thread(new Runnable(){
            public void run(){
                recieveLoop();
            }
        }, "client-recieveLoop");
        
        // Both threads start after logined is true; their loops would otherwise exit immediately.
        mainThread.start();
        recieveThread.start();
        
        notifyConnect(host);
    }
    
    /**
     * Waits on the monitor while the queue is empty. A request {"chat","Taro","hi"} is written as
     * three lines followed by a "." line.
     */
    private void mainLoop(){
        while(logined){
            String[] request = null;
            synchronized(this){
                while(runList.size() == 0){
                    try {
                        // メッセージが追加されるまで待つ
                        wait();
                    } catch(InterruptedException e){
                        // The interrupt sent by close lands here and ends the wait even though the
                        // queue is still empty.
                        break;
                    }
                }
                // This is reached either with a queued request or after an interrupt. It stops the
                // thread once the connection is no longer logged in.
                if(logined == false){
                    return;
                }
                // After an interrupt the queue may still be empty, so there is nothing left to
                // send.
                if(runList.size() == 0){
                    return;
                }
                request = (String[])runList.removeFirst();
                notifyAll();
            }
            if(request == null){
                return;
            }
            try {
                for(int i = 0; i < request.length; i++){
                    NetUtil.writeLine(writer, request[i]);
                }
                writer.write('.'); writer.newLine();
                writer.flush();
            } catch(Exception e){
                LogFactory.getLog(this.getClass()).error(request[0], e);
                notifyErrorOccured();
            }
        }
    }
    
    // 応答受信ループ
    private void recieveLoop(){
        while(logined && socket != null && socket.isConnected()){
            try {
                // A null or empty request means the stream has ended. logined is cleared, and
                // waiting threads are notified before the loop exits.
                String[] line = NetUtil.getRequest(reader);
                if(line == null || line.length == 0){
                    logined = false;
                    synchronized(this){
                        notifyAll();
                    }
                    break;
                }
                // The full line array, prefix included, is passed to listeners; ChatClient strips
                // the prefix itself.
                if(line[0].startsWith("ok/") || line[0].startsWith("ng/")){
                    // OK/NG処理
                    Iterator iter = listenerList.iterator();
                    while(iter.hasNext()){
                        IChatListener listener = (IChatListener)iter.next();
                        listener.responseRecieved(line);
                    }
                } else {
                    // 通常メッセージ処理
                    Iterator iter = listenerList.iterator();
                    while(iter.hasNext()){
                        IChatListener listener = (IChatListener)iter.next();
                        listener.messageRecieved(line);
                    }
                }
            } catch(SocketException e){
                notifyErrorDisconnect();
                try {
                    socket.close();
                } catch(IOException ie){
                    LogFactory.getLog(this.getClass()).error("recieveLoop", ie);
                    notifyErrorOccured();
                }
                socket = null;
                logined = false;
                break;
            } catch(Exception e){
                LogFactory.getLog(this.getClass()).error("recieveLoop", e);
                notifyErrorOccured();
            }
        }
    }
    
    /**
     * サーバとの接続をクローズします。<br>
     * サーバとの接続をきちんとクローズするために、以下の1～4の処理を行っています。
     * <ol>
     * <li>ソケット経由での送信と受信を止める</li>
     * <li>サーバ側からデータが送られてくるのを待つ</li>
     * <li>サーバとの接続をクローズする</li>
     * <li>接続をクローズしたことを各リスナに通知する</li>
     * </ol>
     */
    public void close(){
        // This has no effect when there is no socket, for example after the receiver has dropped
        // it on a socket error.
        if(socket != null && socket.isConnected()){
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                reader.read();
            } catch(IOException e){
                LogFactory.getLog(this.getClass()).error("close", e);
                notifyErrorOccured();
            } finally {
                try {
                    socket.close();
                } catch(IOException e){
                    LogFactory.getLog(this.getClass()).error("close", e);
                }
            }
            // Interrupting the sender breaks it out of its wait so its thread can return.
            mainThread.interrupt();
            notifyDisconnect();
        }
    }
    
    /**
     * サーバへ送信するメッセージを送信キューに追加します。
     * @param message 送信するメッセージ
     */
    public void sendMessage(String[] message){
        synchronized(this){
            runList.addLast(message);
            notifyAll();
        }
    }
    
    /**
     * The return values follow the List add/remove contracts.
     */
    public boolean addChatListener(IChatListener listener){
        return listenerList.add(listener);
    }
    
    public boolean removeChatListener(IChatListener listener){
        return listenerList.remove(listener);
    }
    
    private void notifyConnect(String serverName){
        Iterator iter = listenerList.iterator();
        while(iter.hasNext()){
            IChatListener listener = (IChatListener)iter.next();
            listener.connectionEstablished(serverName);
        }
    }
    
    private void notifyDisconnect(){
        Iterator iter = listenerList.iterator();
        while(iter.hasNext()){
            IChatListener listener = (IChatListener)iter.next();
            listener.connectionClosed();
        }
    }
    
    private void notifyErrorDisconnect(){
        Iterator iter = listenerList.iterator();
        while(iter.hasNext()){
            IChatListener listener = (IChatListener)iter.next();
            listener.connectionClosedByError();
        }
    }
    
    private void notifyErrorOccured(){
        Iterator iter = listenerList.iterator();
        while(iter.hasNext()){
            IChatListener listener = (IChatListener)iter.next();
            listener.errorOccured();
        }
    }
    
}
