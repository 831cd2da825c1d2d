package jp.quadevex.chaplet.core.client;

import java.util.HashMap;

import jp.quadevex.chaplet.core.ui.IConfigDialog;
import jp.quadevex.chaplet.core.ui.IPluginView;

import org.eclipse.swt.widgets.Composite;

/** 
 * <b>クライアント側のプラグインの抽象クラス</b>
 * <p>
 * クライアント側でdes,dice,imageなどの各種機能を追加します
 * 
 */
public abstract class ClientPlugin {

    /**
     * Maps an action name to its ClientAction. A second addAction with the same name replaces the
     * earlier action.
     */
    private HashMap actionMap;
    private ChatClient ctl;

    public ClientPlugin(){
        actionMap = new HashMap();
    }
    
    /**
     * 初期化します
     * 
     * @param ctl controller
     */
    public final void init(ChatClient ctl) throws Exception{
        // ctl is stored before the subclass hook runs, so init() overrides can already use
        // getController and getConnection.
        this.ctl = ctl;
        init();
    }
    
    /**
     * サブクラスが初期化するためのメソッドです
     *
     */
    public void init() throws Exception {        
    }
    
    /**
     * SWT関連の画面コンポーネントを初期化します
     * 
     * @param parent 親
     */
    public abstract void initSWT(Composite parent);


    /**
     * プラグインを破棄します
     */
    public void destroy(){        
    }
    

    /**
     * アクションを登録します
     * 
     * @param name アクション名
     * @param action アクション
     */
    protected void addAction(String name, ClientAction action){
        actionMap.put(name, action);
    }

    /**
     * アクションを削除します
     * 
     * @param actionName アクション名
     */
    protected void removeAction(String actionName){
        actionMap.remove(actionName);        
    }

    /**
     * アクションを取得します
     * 
     * @param actionName アクション名
     */
    protected ClientAction getAction(String actionName){
        // Returns null for a name that was never added or has been removed.
        return (ClientAction)actionMap.get(actionName);        
    }

    /**
     * SWTのコンポーネントを取得します
     * 
     * @return SWTコンポーネント
     */
    public abstract Composite getSWTComponent();
    
    /**
     * ControllerのgetterMethod
     * 
     * @return controller
     */
    public ChatClient getController(){
        return ctl;
    }
    
    /**
     * 接続のgetterMethod
     * 
     * @return connection
     */
    protected ChatConnection getConnection(){
        // Throws NullPointerException if called before init(ChatClient).
        return ctl.getConnection();
    }
    
    /**
     * クライアントインタフェースを取得します
     * 
     * @return クライアントインタフェース
     */
    public abstract IPluginView getPluginView();
    
    /**
     * PluginIDを取得します
     * 
     * @return プラグインID
     */
    public abstract String getPluginId();
    
    /**
     * 設定画面を初期化します
     * 
     * @return 設定画面
     */
    public IConfigDialog initConfigDialog(Composite parent){
        // By default there is no config dialog, and callers receive null.
        return null;
    }
    
    /**
     * GMモードに変更します
     * 
     * @param isGM gmモード
     */
    public void setGM(boolean isGM){
        // Delegates to the plugin view, so getPluginView must return non-null by the time GM mode
        // changes.
        getPluginView().setGM(isGM);
    }        
}
