/*
 * A plugin view with no widgets: it only stores the login flag, the GM flag and the controller it
 * is given, and isLoginOK and isGM read the two flags back.
 */
package jp.quadevex.chaplet.mock.client;

import jp.quadevex.chaplet.core.client.ClientPlugin;
import jp.quadevex.chaplet.core.ui.IPluginView;

import org.eclipse.swt.widgets.Composite;

/**
 * 
 * テスト用のIPluginView実装クラス。
 * 受け取った内容を記録するだけで、表示は行いません。
 *
 */
public class MockPluginView implements IPluginView {

	private boolean loginOK;

	private boolean gm;

	private ClientPlugin controller;

	public void setLoginOK(boolean pLoginOK) {
		this.loginOK = pLoginOK;
	}

	public boolean isLoginOK() {
		return loginOK;
	}

	public String getPluginName() {
		// The class's fully qualified name serves as the plugin name.
		return getClass().getName();
	}

	/**
	 * Nothing is shown, so there is no component.
	 */
	public Composite getSWTComponent() {
		return null;
	}

	/**
	 * Throws NullPointerException if setController has not been called first.
	 */
	public String getPluginId() {
		return controller.getPluginId();
	}

	public void setGM(boolean gmFlag) {
		this.gm = gmFlag;
	}

	public boolean isGM() {
		return gm;
	}

	public void setController(ClientPlugin controllerPlugin) {
		this.controller = controllerPlugin;
	}
}
