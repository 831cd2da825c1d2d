/*
 * Core client plugin that registers the built-in actions by command name, loads other client
 * plugins from the configuration, and drives a MainForm. init creates a ChatConnection whose
 * listener routes each incoming message or ok/ng response to a plugin action first, then to a core
 * action. Outgoing requests such as chat, logout and writing are queued on that connection, so
 * init must run before any of them. The client can also host a ChatServer on a background thread
 * and log in to it once it starts. The form, connection, server and isServer fields are shared
 * across the UI, connection and server threads.
 */
package jp.quadevex.chaplet.core.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import jp.quadevex.chaplet.ActionResult;
import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.Plugin;
import jp.quadevex.chaplet.UserStatus;
import jp.quadevex.chaplet.core.server.ChatServer;
import jp.quadevex.chaplet.core.server.IServerListener;
import jp.quadevex.chaplet.core.server.ServerPlugin;
import jp.quadevex.chaplet.core.ui.IMainView;
import jp.quadevex.chaplet.core.ui.IPluginView;
import jp.quadevex.chaplet.core.ui.MainForm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * クライアントコマンドのファクトリとチャットサーバへの接続管理を行うクラス。
 */
public class ChatClient extends ClientPlugin {
    private MainForm form;
    private ChatConnection connection;
    private ChatServer server;
    private boolean isServer;
    
    /**
     * Plugins keyed by plugin id in a TreeMap, so setView, getPluginAction and destroy visit them
     * in sorted id order.
     */
    private TreeMap pluginMap = new TreeMap();
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Last status array passed to showStatus; null until the first call.
     */
    private UserStatus[] status;
    
    /**
     * Each action is initialised with this client in both roles. The names registered here are
     * matched against the first element of incoming messages and against responses once their
     * three-character prefix is removed.
     */
    public ChatClient(){
        ClientAction[] actions = new ClientAction[]{
            new ChatClientAction(),
            new LoginAction(),
            new LogoutAction(),
            new StatusAction(),
            new ActivatePluginAction(),
            new DisconnectAction(),
            new SetGMAction()
        };
        for(int i = 0; i < actions.length; i++){
            actions[i].init(this, this);
        }
        addAction("chat", actions[0]);
        addAction("login", actions[1]);
        addAction("logout", actions[2]);
        addAction("status", actions[3]);
        addAction("activateplugin", actions[4]);
        addAction("disconnect", actions[5]);
        addAction("setgm", actions[6]);
    }
    
    /**
     * A plugin that fails to load or initialise is logged under its id and skipped, so the others
     * still load. The connection field stays null until this method runs.
     */
    public void init() throws IOException {
        // プラグインをロードする
        Configuration conf = ConfigLoader.getInstance().load();
        Iterator iter = conf.pluginIterator();
        while(iter.hasNext()){
            Plugin plugin = (Plugin)iter.next();
            try {
                ClientPlugin clientPlugin = plugin.getClientPlugin();
                clientPlugin.init(this);
                addPlugin(clientPlugin);
            } catch(Exception e){
                log.error(plugin.getPluginId(), e);
            }
        }
        connection = new ChatConnection();
        connection.addChatListener(new IChatListener(){
            public void messageRecieved(String[] message) {
                // Element 0 of a message is the command name. Both a core and a plugin action are
                // looked up because a plugin action is handed the core one as well.
                ClientAction command = getAction(message[0]);
                ClientAction pluginCommand = getPluginAction(message[0]);
                ActionResult result = ActionResult.NULL;
                // A plugin action takes precedence, and its execution-time object decides how it
                // combines with the core action. With neither, the result stays NULL and the
                // message is ignored.
                if(pluginCommand != null){
                    result = pluginCommand.getExecutionTime().messageRecieved(command, pluginCommand, message);
                } else if(command != null){
                    result = command.messageRecieved(message);
                }
                // Only a DISCONNECT result closes the connection. Every other result is dropped
                // here.
                if(result == ActionResult.DISCONNECT){
                    disconnect();
                }
            }
            public void responseRecieved(String[] response) {
                ConfigLoader.getInstance().load();
                // Responses begin with "ok/" or "ng/", so removing three characters gives the
                // command name; for example "ok/login" becomes "login".
                ClientAction command = getAction(response[0].substring(3));
                ClientAction pluginCommand = getPluginAction(response[0].substring(3));
                ActionResult result = ActionResult.NULL;
                if(pluginCommand != null){
                    result = pluginCommand.getExecutionTime().responseRecieved(command, pluginCommand, response);
                } else if(command != null){
                    result = command.responseRecieved(response);
                }
                if(result == ActionResult.DISCONNECT){
                    disconnect();
                }
            }
            // These callbacks run on the thread that raised them, either the connecting thread or
            // the connection's receive thread.
            public void connectionEstablished(String serverName) {
                form.setStatus("接続中");
                form.setMessage(serverName + " に接続しました。");
            }
            public void connectionClosed() {
                form.setStatus("");
                form.setMessage("サーバとの接続を閉じました。");
                form.setLoginOK(false);
            }
            public void connectionClosedByError() {
                form.setStatus("");
                form.setMessage("サーバとの通信が切れました。");
                form.setLoginOK(false);
            }
            public void errorOccured() {
                form.setStatus("エラー！");
                form.setMessage("エラーが発生しました。詳細はログファイルを確認してください。");
            }
        });
    }
    
    /**
     * サーバに対して接続します。
     */
    public synchronized boolean login() {
        // Both the server address and the user name must be non-empty before connecting. The port
        // is the configured one, which the hosted server also binds.
        Configuration conf = ConfigLoader.getInstance().load();
        // 接続先URL
        if(conf.getUrl() == null || conf.getUrl().length() == 0){
            form.setMessage("接続失敗です。先にサーバのアドレスを指定してください。");
            return false;
        }
        // ユーザ名
        if(conf.getName() == null || conf.getName().length() == 0){
            form.setMessage("接続失敗です。先にあなたの名前を指定してください。");
            return false;
        }
        try {
            // connect starts the connection's send and receive threads. The login result itself
            // arrives later as an ok/ng response.
            connection.connect(conf.getUrl(), conf.getPort(), conf.getName());
            return true;
        } catch(Exception e){
            form.setMessage("サーバ " + conf.getUrl() + " への接続に失敗しました。");
            log.error("login", e);
        }
        return false;
    }
    
    /**
     * Closes the connection, then writes the logout line under the configured name. The form is
     * checked first because this can run after the window has been disposed.
     */
    private void disconnect(){
        connection.close();
        Configuration conf = ConfigLoader.getInstance().load();
        if(!form.isDisposed()){
            form.appendSystemLog(conf.getName()+" さんがログアウトしました。");
            form.setLoginOK(false);
        }
    }
    
    /**
     * Work runs on a new thread, so the caller is never blocked. The method returns false at once
     * whatever the outcome. A hosting client stops its server, clearing isServer first. Any other
     * client queues a logout request with its configured name.
     */
    public synchronized boolean logout() {
        Thread thread = new Thread(new Runnable(){
            public void run(){
                try {
                    if(isServer){
                        isServer = false;
                        server.stop();
                    } else {
                        Configuration conf = ConfigLoader.getInstance().load();
                        connection.sendMessage(new String[]{
                            "logout", conf.getName()
                        });
                    }
                } catch(Exception e){
                    log.error("logout", e);
                }
            }
        });
        thread.start();
        return false;
    }
    
    /**
     * The sender name is built from the configured name. With name "Taro" and subName "Guard",
     * handleVisible true gives "Taro/Guard" and false gives "Guard". A null or empty subName
     * leaves "Taro". The request is queued as {chat, name, message}, and failures are only logged.
     */
    public synchronized void chat(String subName, String message, boolean handleVisible) {
        try {
            Configuration conf = ConfigLoader.getInstance().load();
            String name = conf.getName();
            if(subName != null && subName.length() > 0){
                if(handleVisible){
                    name += "/" + subName;
                } else {
                    name = subName;
                }
            }
            connection.sendMessage(new String[]{
                "chat", name, message
            });
        } catch(Exception e){
            log.error("chat", e);
        }
    }
    
    /**
     * GMモードであるかどうかを調べます。
     * @return GMモードの場合はtrue
     */
    public boolean isGM(){
        Configuration conf = ConfigLoader.getInstance().load();
        return conf.isGM();
    }
    
    /**
     * Stores the form, then for each plugin in id order builds its SWT widgets under the form,
     * registers its view, and opens it according to the configured default state. The view is
     * opened as a tab or a window; any other state leaves it registered but not shown.
     */
    public void setView(MainForm form){
        this.form = form;
        Configuration conf = ConfigLoader.getInstance().load();
        
        Iterator iter = pluginMap.keySet().iterator();
        while(iter.hasNext()){
            String key = (String)iter.next();
            ClientPlugin clientPlugin = (ClientPlugin)pluginMap.get(key);
            clientPlugin.initSWT(form);
            
            form.addPluginView(clientPlugin.getPluginView());
            String state = conf.getDefaultViewState(clientPlugin.getPluginView());
            if(state.equals(Configuration.VIEW_TAB)){
                form.showAsTabItem(clientPlugin.getPluginView());
            } else if(state.equals(Configuration.VIEW_WINDOW)){
                form.showAsWindow(clientPlugin.getPluginView());
            }
        }
    }
    
    /**
     * Queues {writing, y|n}, adding the alias as a third element only when it is non-empty. The
     * method always returns true.
     */
    public boolean writing(boolean w, String alias){
        if(alias == null || alias.length() == 0){
            connection.sendMessage(new String[]{
                "writing", (w) ? "y" : "n"
            });
        } else {
            connection.sendMessage(new String[]{
                "writing", (w) ? "y" : "n", alias
            });
        }
        return true;
    }
    
    /**
     * サーバを開始します。
     */
    public void startServer(){
        // The address is set to the local host before the name is checked, so a later login
        // connects to this machine's server.
        Configuration conf = ConfigLoader.getInstance().load();
        conf.setUrl("127.0.0.1");
        if(conf.getName() == null || conf.getName().length() == 0){
            form.setMessage("接続失敗です。先にあなたの名前を指定してください。");
            return;
        }

        // The server is built and run off the caller's thread. Its serverStarted callback calls
        // login, so the client connects only after the server reports it has started.
        Thread thread = new Thread(new Runnable(){
            public void run(){
                Configuration conf = ConfigLoader.getInstance().load();
                try {
                    server = new ChatServer(conf.getName());
                    server.addServerListener(new IServerListener(){
                        public void serverStarted() {
                            form.appendSystemLog("サーバを開始しました。");
                            login();
                        }
                        public void connectionClosedByError() {
                            form.setMessage("サーバが強制終了しました。サーバの再起動ができます。");
                        }
                        public void errorOccured() {
                            form.setMessage("サーバでエラーが発生しました。");
                        }
                        public void serverStopped() {
                            if(!form.isDisposed()){
                                form.appendSystemLog("サーバを終了しました。");
                                form.setMessage("サーバを終了しました。");
                                form.setStatus("");
                                form.setLoginOK(false);
                            }
                        }
                        public void failedToStartServer() {
                            form.setMessage("サーバの開始に失敗しました。");
                        }
                    });
                    server.init();
                    // 初期状態ではNovaを有効にする
                    server.setPrimaryPlugin("jp.quadevex.chaplet.nova");
                    // isServer is set only after loop() returns without throwing. logout and
                    // getPluginList check this flag.
                    server.loop();
                    isServer = true;
                } catch(Exception e){
                    log.error("startServer", e);
                    form.setMessage("サーバの開始に失敗しました。");
                }
            }
        });
        thread.start();
    }
    
    /**
     * The MainForm created here is also this plugin's SWT component and plugin view.
     */
    public void initSWT(Composite parent) {
        this.form = new MainForm(parent, SWT.NONE);
    }

    public Composite getSWTComponent() {
        return this.form;
    }

    /**
     * The cast requires the view to be a MainForm.
     */
    public void setView(IMainView form){
        this.form = (MainForm)form;
    }
    
    public IMainView getView(){
        return form;
    }
    
    protected ChatConnection getConnection(){
        return this.connection;
    }
    
    public IPluginView getPluginView(){
        return this.form;
    }
    
    /**
     * Runs server.load on a worker thread and expects startServer to have created the server. The
     * success dialog is posted with asyncExec because SWT widgets must be created on the display
     * thread. If load throws, the worker thread ends and no dialog appears.
     */
    public void loadServerSetting(final String fileName){
        Thread thread = new Thread(new Runnable(){
            public void run(){
                server.load(fileName);
                form.getDisplay().asyncExec(new Runnable(){
                    public void run(){
                        MessageBox dialog = new MessageBox(form.getShell());
                        dialog.setText("Chaplet Platform");
                        dialog.setMessage("ロードに成功しました。");
                        dialog.open();
                    }
                });
            }
        });
        thread.start();
    }
    
    /**
     * Same pattern as loadServerSetting but calls server.save. The dialog appears only if save
     * returns normally.
     */
    public void saveServerSetting(final String fileName){
        Thread thread = new Thread(new Runnable(){
            public void run(){
                server.save(fileName);
                form.getDisplay().asyncExec(new Runnable(){
                    public void run(){
                        MessageBox dialog = new MessageBox(form.getShell());
                        dialog.setText("Chaplet Platform");
                        dialog.setMessage("セーブに成功しました。");
                        dialog.open();
                    }
                });
            }
        });
        thread.start();
    }
    
    public String getPluginId(){
        return "jp.quadevex.chaplet.core";
    }
    
    /**
     * Returns null when no plugin with that id is loaded.
     */
    public ClientPlugin getPlugin(String pluginId){
        return (ClientPlugin)pluginMap.get(pluginId);
    }
    
    /**
     * A plugin with an id already present replaces the earlier one.
     */
    public void addPlugin(ClientPlugin clientPlugin){
        pluginMap.put(clientPlugin.getPluginId(), clientPlugin);
    }
    
    /**
     * Returns the first action with this name among the plugins, in id order, or null if none has
     * it.
     */
    private ClientAction getPluginAction(String actionName){
        Iterator iter = pluginMap.keySet().iterator();
        while(iter.hasNext()){
            String key = (String)iter.next();
            ClientPlugin plugin = (ClientPlugin)pluginMap.get(key);
            ClientAction action = plugin.getAction(actionName);
            if(action != null) return action;
        }
        return null;
    }
    
    /**
     * Only sends the request. The view switch happens when ActivatePluginAction handles the
     * "activateplugin" message the server sends.
     */
    public void activatePlugin(String pluginId){
        connection.sendMessage(new String[]{
            "activateplugin", pluginId
        });
    }
    
    /**
     * The server's answer is the same "activateplugin" message that activatePlugin causes.
     */
    public void setPrimaryPlugin(String pluginId){
        connection.sendMessage(new String[]{
            "primaryplugin", pluginId
        });
    }
    
    public Iterator pluginIterator(){
        return pluginMap.values().iterator();
    }
    
    /**
     * Any exception is reported on the form and logged. That includes the case where no server has
     * been started, since server is then null.
     */
    public void reload(){
        try {
            this.server.reload();
        } catch(Exception e){
            this.form.setMessage("サーバの設定の再読込に失敗しました。");
            log.error("reload", e);
        }
    }
    
    /**
     * The status array is cached so getStatus can return it later.
     */
    public void showStatus(UserStatus[] status){
        this.status = status;
        form.showStatus(status);
    }
    
    public UserStatus[] getStatus(){
        return status;
    }
    
    public void destroy(){
        Iterator iter = pluginMap.values().iterator();
        while(iter.hasNext()){
            ClientPlugin plugin = (ClientPlugin)iter.next();
            plugin.destroy();
        }
    }
    
    /**
     * The GM flag is written to the configuration, applied to this plugin through super, then
     * pushed to every loaded plugin.
     */
    public void setGM(boolean gm){
        ConfigLoader.getInstance().load().setGM(gm);
        super.setGM(gm);
        Iterator iter = pluginMap.values().iterator();
        while(iter.hasNext()){
            ClientPlugin plugin = (ClientPlugin)iter.next();
            plugin.setGM(gm);
        }
    }
    
    /**
     * Queues a {setgm, name} request. The local GM state changes only through setGM.
     */
    public void callSetGM(String name){
        getConnection().sendMessage(new String[]{
            "setgm", name
        });
    }
    
    /**
     * Returns null unless this client is hosting a server. Each entry is {plugin id, view name}.
     */
    public ArrayList getPluginList(){
        if(isServer && server != null){
            ArrayList list = new ArrayList();
            Iterator iter = server.getPluginIterator();
            while(iter.hasNext()){
                ServerPlugin plugin = (ServerPlugin)iter.next();
                String[] ss = new String[2];
                ss[0] = plugin.getPluginId();
                // The display name comes from the client plugin that has the same id as the server
                // plugin.
                ss[1] = getPlugin(ss[0]).getPluginView().getPluginName();
                list.add(ss);
            }
            return list;
        } else {
            return null;
        }
    }
    
}
