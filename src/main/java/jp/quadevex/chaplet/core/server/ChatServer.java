/*
 * Runs the chat server. init loads the configured plugins and registers the core command actions
 * that execute dispatches on by lines[0]; main calls it before loop. loop binds and accepts
 * sockets on its own thread and wraps each socket in a ClientProxy kept in proxyList. That list is
 * what sendLog and sendStatus broadcast to, and what execute and removeProxy shrink. A plugin
 * action for a command is combined with the core action through its Time strategy, with the
 * primary plugin searched first. Lifecycle and error events go to the registered listeners, and
 * save and load persist this server's and the primary plugin's properties.
 */
package jp.quadevex.chaplet.core.server;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.Plugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>メッセージなどのログを管理し、ログをクライアントに配信するクラスです</b>
 * <p>
 * このサーバは<br>
 * login/(ログインユーザ名)<br>
 * logout/(ログアウトしたユーザ名)<br>
 * chat/(メッセージを発言したユーザの名前)/(そのユーザが発言したメッセージ)<br>
 * writing/(メッセージ投稿中のユーザの名前)/(true:書き込み中,false書き込み終了)<br>
 * のログをクライアントに配信します<br>
 * ので<br>
 * このクラスは、ログインユーザ名、ログアウトしたユーザ名、発言したユーザの名前、メッセージ系のログを配信します<br>
 * <br>
 * プラグインはここに追加して利用することになります
 * 
 */
public class ChatServer extends ServerPlugin {

    private UserManager userManager;
    /**
     * A copy-on-write list, so broadcasts and lookups that iterate it are not broken when the
     * accept thread or another thread adds or removes proxies at the same time.
     */
    private List proxyList;
    
    private ServerSocket serverSocket;
    private ArrayList listenerList;
    /**
     * Null until setPrimaryPlugin succeeds. When set, it supplies each user's status text, is
     * searched first for plugin actions, and takes part in save and load.
     */
    private ServerPlugin primaryPlugin;

	private Log log = LogFactory.getLog( getClass() );
    
    /**
     * A TreeMap keyed by plugin id, so getPluginAction, reload and getPluginIterator visit plugins
     * in ascending id order.
     */
    private TreeMap pluginMap;
    private String owner;

    /**
     * testメソッドです
     * 
     * @param args arguments
     */
    public static void main(String[] args) {
        try{
            // loop returns right after starting its thread, so main ends while the server-loop
            // thread keeps accepting.
            ChatServer server = new ChatServer("RL");
            server.init();
            server.loop();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * 初期化します
     *
     */
    public ChatServer(String masterName){
        userManager = new UserManager();
        proxyList = new CopyOnWriteArrayList();
        listenerList = new ArrayList();

        owner = masterName;
        userManager.setMasterName(owner);
        pluginMap = new TreeMap();
    }
    
    /**
     * 利用するクラスを初期化します
     * 
     * @throws Exception 例外
     */
    public void init() throws Exception{
        ConfigLoader loader = ConfigLoader.getInstance();
        Configuration conf = loader.load();
        
        Iterator iter = conf.pluginIterator();
        while(iter.hasNext()){
            Plugin plugin = (Plugin)iter.next();
            // A plugin whose init throws is logged under its id and never added; the remaining
            // plugins still load.
            try{
                ServerPlugin serverPlugin = plugin.getServerPlugin();
                serverPlugin.init(this);
                
                addPlugin(serverPlugin);
            }catch(Exception ex){
            	log.error( plugin.getPluginId(), ex );
            }            
        }        
        
        ServerAction[] actions = new ServerAction[]{
            new LoginServerAction(),
            new LogoutServerAction(),
            new ChatServerAction(),
            new WritingServerAction(),
			new ActivatePluginAction(),
			new SetGMAction(),
			new SetPrimaryPluginAction()
        };
        
        for(int i=0;i<actions.length;i++){
            // The server is passed as both arguments because ChatServer is itself a ServerPlugin.
            actions[i].init(this, this);
        }
        
        // These keys are the command names that execute matches against lines[0].
        addAction("login",          actions[0]);
        addAction("logout",         actions[1]);
        addAction("chat",           actions[2]);
        addAction("writing",        actions[3]);            
        addAction("activateplugin", actions[4]);
        addAction("setgm",          actions[5]);
        addAction("primaryplugin",  actions[6]);
    }
    
    /**
     * Server用のループです
     *
     */
    public void loop(){
        // Binding and accepting run on the server-loop thread; the outcome is reported only
        // through the listener notifications.
        Thread thread = new Thread(new Runnable(){
			public void run() {
				Socket socket = null;
				ConfigLoader loader = ConfigLoader.getInstance();
		        Configuration conf = loader.load();
		        try{
			        serverSocket = new ServerSocket();
		            // Binds to every local address on the configured port.
		            final InetSocketAddress add = new InetSocketAddress(conf.getPort());
			        serverSocket.bind(add);
					notifyServerStarted();
		        }catch(BindException ex){
					notifyFailedToStartServer();
		            return;
		        }catch(IOException ex){
					log.error("loop", ex);
					notifyErrorOccured();
		            return;
		        }
		        
				try{
					while(true){ 
						socket = serverSocket.accept();
						
						ClientProxy proxy = new ClientProxy();
						proxy.init(ChatServer.this, socket);
						// The proxy is added to the list before start, so it already receives
						// broadcasts when it begins handling its client.
						addProxy(proxy);
						proxy.start();
					}
				}catch(BindException ex){
					log.error("bind", ex);
					notifyErrorOccured();
				}catch(SocketException ex){
					// When stop closes the server socket, accept throws SocketException with the
					// message "socket closed", which is reported as serverStopped; other socket
					// errors are only logged.
					if(ex.getMessage().equalsIgnoreCase("socket closed")){
						notifyServerStopped();
					}else{
						log.error("loop", ex);
					}
			        try {
			        	// 一度も接続を受け付けていない場合はsocketがnullのまま
			        	if(socket != null){
			        		socket.close();
			        	}
						serverSocket.close();
					} catch (IOException e) {
						log.debug("loop", ex);
					}
				}catch(IOException ex){
					log.error("loop", ex);
					notifyErrorOccured();
				}
			}
        }, "server-loop");
       
        thread.start();                
    }
    
    /**
     * ログを配信します
     * 
     * @param logs ログ
     */
    public void sendLog(String[] logs) {
        // A null proxy excludes nobody, so every connected client receives the log.
        sendLog(logs, null);
    }

    /**
     * ログを配信します
     * 
     * @param logs ログ
     * @param proxy 来元
     */
    public void sendLog(String[] logs, ClientProxy proxy) {
        // Broadcasts over a snapshot array, skipping only the given proxy by identity.
        // ActivatePluginAction passes the sender here so that the sender does not get its own line
        // echoed.
        ClientProxy[] proxies = (ClientProxy[])proxyList.toArray(new ClientProxy[proxyList.size()]);
        for(int i=0;i<proxies.length;i++){
            if(proxy == null || proxy != proxies[i]){
                proxies[i].sendMessage(logs);
            }            
        }
    }

    /**
     * ステータスをクライアントに送信します(逐一)
     * 
     * @param proxy 送信するクライアント
     */
    public void sendStatus(ClientProxy proxy) {
        User[] users = userManager.getAllUsers();
        
        // Layout is "status" followed by three elements per user. For example, 2 users give 2*3+1
        // = 7 elements: name, y or n for writing, and status text.
        String[] message = new String[users.length*3+1];
        message[0] = "status";
        for(int i=0;i<users.length;i++){
            message[i*3+1] = users[i].getDisplayName();
            message[i*3+2] = users[i].isWriting() ? "y" : "n";
            // Without a primary plugin the status slots stay null; with one, a null or empty
            // status becomes a single space.
            if(primaryPlugin != null){
                message[i*3+3] = primaryPlugin.getUserStatus(users[i]);
                if(message[i*3+3] == null || message[i*3+3].length() == 0){
                	message[i*3+3] = " ";
                }
            }
        }
        
        proxy.sendMessage(message);
    }
    
    /**
     * ステータスを配信します
     */
    public void sendStatus() {
    	// Rebuilds and sends a separate status message for each proxy in the snapshot.
    	ClientProxy[] proxies = (ClientProxy[])proxyList.toArray(new ClientProxy[proxyList.size()]);
    	for(int i=0;i<proxies.length;i++){
    		sendStatus(proxies[i]);
    	}
    }

    /**
     * クライアントのプロキシを追加します
     * 
     * @param proxy 追加するクライアント
     * @return ポーブールの成否
     */
    public boolean addProxy(ClientProxy proxy) {
        return proxyList.add(proxy);
    }

    /**
     * クライアントのプロキシを削除します
     * 
     * @param proxy 削除するクライアント
     * @return ポーブールの成否
     */
    public boolean removeProxy(ClientProxy proxy) {
        // Only a proxy still in the list triggers logout and a status broadcast. After execute has
        // already removed a proxy on DISCONNECT, a later call returns false and does nothing more.
        if(proxyList.remove(proxy)){
            //LOGIN/LOGOUT関連をここに
            userManager.logout(proxy.getName());
            
            sendStatus();
            
            return true;
        }        
        return false;
    }
    
    /**
     * クライアントのプロキシを取得します
     * 
     * @return 取得するプロキシ（クライアント）
     */
    public Iterator getProxyIterator() {
        return proxyList.iterator();
    }
    
    /**
     * コマンドを実行します<br>
     * （各プラグインからメインに戻り、新しいコマンド「メッセージ投下・書き込み」など）
     * 
     * @param proxy 実行元のプロキシ（クライアント）
     * @param lines 実行するコマンド行
     * @return ポーブールの成否
     * @throws IOException
     */
    public boolean execute(ClientProxy proxy, String[] lines) throws IOException{
        try{
            // Both the core action and a plugin action may exist for the same command name.
            ServerAction command = this.getAction(lines[0]);
            ServerAction pluginCommand = getPluginAction(lines[0]);
            ActionResult ret = ActionResult.NULL;
            
            // A plugin action's Time decides whether and in which order the core action, possibly
            // null, runs with it. An unknown command leaves the result NULL and returns true.
            if(pluginCommand != null){
                ret = pluginCommand.getExecutionTime().execute(command, pluginCommand, lines, proxy);
            }else if(command != null){
                ret = command.execute(lines, proxy);
            }
            
            // On DISCONNECT the sender is removed before sendLog, so the original lines reach only
            // the remaining clients. It is then logged out, told to disconnect, and false is
            // returned.
            if(ret == ActionResult.DISCONNECT){
                proxyList.remove(proxy);
                userManager.logout(proxy.getName());
                proxy.sendDisconnect();
                
                sendLog(lines);
                sendStatus();
				return false;
            }        
            return true;
            
        }catch(Exception ex){
            log.error("execute", ex);
			notifyErrorOccured();
            return true;
        }
    }    
    
    /**
     * プロキシ（クライアント）名を取得します
     * 
     * @param name プロキシ（クライアント）名
     * @return プロキシ
     */
    public ClientProxy getProxy(String name){
        // Returns the first proxy whose name equals the argument, or null when none matches.
        Iterator iter = proxyList.iterator();
        while(iter.hasNext()){
            ClientProxy proxy = (ClientProxy)iter.next();
            if(proxy.getName().equals(name)){
                return proxy;
            }
        }
        return null;
    }
    
    /**
     * 終了するときの処理をします
     * 
     */
    public void stop(){
        // Every proxy is told to disconnect at once. A waiter thread then polls every 3 seconds
        // until proxyList is empty and closes the server socket, which ends the accept loop
        // through the "socket closed" path.
        ClientProxy[] proxies = (ClientProxy[])proxyList.toArray(new ClientProxy[proxyList.size()]);
        
        for(int i=0;i<proxies.length;i++){
            proxies[i].sendDisconnect();
        }
        
        Thread thread = new Thread(new Runnable(){
			public void run() {
				while(proxyList.size() > 0){
                    try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
                try {
					serverSocket.close();
				} catch (IOException e) {
					log.error( "server socket close", e );
				}
			}
        }, "server-waitToDestroyProxies");
        
        thread.start();
    }
    
	/**
	 * サーバリスナを追加します
	 * 
	 * @param listener　サーバリスナ
	 * @return ポーブール
	 */
	public boolean addServerListener(IServerListener listener){
		return listenerList.add(listener);
	}
	
	/**
	 * サーバリスナを削除します
	 * 
	 * @param listener サーバリスナ
	 * @return ポーブール
	 */
	public boolean removeServerListener(IServerListener listener){
		return listenerList.remove(listener);
	}

	/**
	 * サーバが起動しているかどうかを通知します
	 * 
	 */
	private void notifyServerStarted(){
		Iterator iter = listenerList.iterator();
		while(iter.hasNext()){
			IServerListener listener = (IServerListener)iter.next();
			listener.serverStarted();
		}
	}

    /**
     * ユーザーマネージャーを取得します
     * 
     * @return ユーザーマネージャ
     */
    public UserManager getUserManager(){
        return userManager;
    }
    
    /**
     * 管理用プラグインを取得します
     * 
     * @return 管理用プラグイン
     */
    public ServerPlugin getPrimaryPlugin(){
        return primaryPlugin;
    }
    
    /**
     * 管理用プラグインを設定します
     * 
     * @param pluginId 管理用プラグインID
     * @return ポーブール
     */
    public boolean setPrimaryPlugin(String pluginId){
        // An unknown id leaves the current primary plugin unchanged and returns false.
        ServerPlugin serverPlugin = getPlugin(pluginId);
        if(serverPlugin != null){
            primaryPlugin = serverPlugin;
            return true;
        }        
        return false;
    }
    
    /**
     * パケットをファイルに保存します
     * 
     * @param fileName ファイル
     */
    public void save(String fileName){
        Properties properties = new Properties();
        // The server writes first and the primary plugin writes second into the same Properties,
        // so a key both write ends with the plugin's value.
        this.setProperties(properties);
        
        if(this.primaryPlugin != null){
            primaryPlugin.setProperties(properties);
        }
        
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(fileName);
            properties.store(stream, null);
            stream.close();
        } catch (IOException e) {
			log.error( "save", e );
            notifyErrorOccured();
        }
    }
    
    /**
     * ログを読み込みます
     * 
     * @param fileName
     */
    public void load(String fileName){
        Properties properties = new Properties();
        FileInputStream stream = null;
        try {
            // If reading fails, listeners are notified, but the steps below still run with
            // whatever was loaded.
            stream = new FileInputStream(fileName);
            properties.load(stream);
            stream.close();
        } catch (IOException e) {
			notifyErrorOccured();
	        log.error( "save", e );
        }
        
        getProperties(properties);        
        if(this.primaryPlugin != null){
            primaryPlugin.getProperties(properties);
        }
        // After the properties are applied, every client receives fresh user status and then the
        // primary plugin's status.
        this.sendStatus();
        if(primaryPlugin != null){
        	Iterator iter = this.getProxyIterator();
        	while(iter.hasNext()){
        		ClientProxy proxy = (ClientProxy)iter.next();
        		primaryPlugin.sendPluginStatus(proxy);
        	}
            primaryPlugin.sendPluginStatus();
        }
    }
    
    /**
     * プラグインを登録します
     * 
     * @param newPlugin プラグイン
     */
    public void addPlugin(ServerPlugin newPlugin){
        // A plugin with an id already in the map replaces the earlier one.
        pluginMap.put(newPlugin.getPluginId(), newPlugin);
    }
    
    /**
     * プラグインを取得します
     * 
     * @param name プラグイン名
     * @return プラグイン
     */
    public ServerPlugin getPlugin(String name){
        return (ServerPlugin)pluginMap.get(name);
    }

	public String getPluginId() {
		// Fixed id for the core server plugin.
		return  "jp.quadevex.chaplet.core";
	}
	
	// 管理用プラグインのアクションを優先し、なければ登録順に各プラグインを探します
	public ServerAction getPluginAction(String actionName) {				
		if(primaryPlugin != null){
			ServerAction action = primaryPlugin.getAction(actionName);
			if(action != null){
                return action;
			}
		}
		
		// pluginMap is a TreeMap, so the other plugins are searched in ascending id order. The
		// first plugin that has the action wins, and the primary plugin may be visited again here.
		Iterator iter = pluginMap.keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			ServerPlugin plugin = (ServerPlugin)pluginMap.get(key);
			ServerAction action = plugin.getAction(actionName);
			if(action != null){
				return action;
			}			
		}
		return null;
	}

    private void notifyErrorDisconnect(){
		Iterator iter = listenerList.iterator();
		while(iter.hasNext()){
			IServerListener listener = (IServerListener)iter.next();
			listener.connectionClosedByError();
		}
    }
	
	private void notifyServerStopped(){
		Iterator iter = listenerList.iterator();
		while(iter.hasNext()){
			IServerListener listener = (IServerListener)iter.next();
			listener.serverStopped();
		}
	}
	
	private void notifyErrorOccured(){
		Iterator iter = listenerList.iterator();
		while(iter.hasNext()){
			IServerListener listener = (IServerListener)iter.next();
			listener.errorOccured();
		}
	}
    
	private void notifyFailedToStartServer(){
		Iterator iter = listenerList.iterator();
		while(iter.hasNext()){
			IServerListener listener = (IServerListener)iter.next();
			listener.failedToStartServer();
		}		
	}
    
    /**
     * プラグインに読み込み解除の操作をします
     * 
     */
    public void reload() throws Exception{
        // Plugins reload in id order; an exception from one stops the rest and is thrown to the
        // caller.
        Iterator iter = pluginMap.keySet().iterator();
        while(iter.hasNext()){
            String key = (String)iter.next();
            ServerPlugin plugin = (ServerPlugin)pluginMap.get(key);
            plugin.reload();
        }        
    }

    public String getOwner() {
        return owner;
    }
    
    public Iterator getPluginIterator() {
        // Iterates the plugins in ascending id order.
        return pluginMap.values().iterator();
    }
    
}
