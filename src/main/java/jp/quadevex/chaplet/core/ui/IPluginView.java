/*
 * Defines the view side of a client plugin: its SWT root Composite, display name and ID, plus
 * setters for login state, GM mode and its controlling ClientPlugin.
 */
package jp.quadevex.chaplet.core.ui;

import jp.quadevex.chaplet.core.client.ClientPlugin;

import org.eclipse.swt.widgets.Composite;

public interface IPluginView {

	public void setLoginOK(boolean pLoginOK);

	public String getPluginName();

	
	/**
	 * プラグインのViewオブジェクトを返す.
	 * @return SWTコンポーネントオブジェクト
	 */
	public Composite getSWTComponent();

	/**
	 * プラグインで指定されるプラグインID.
	 * @return ID文字列
	 */
	public String getPluginId();

	/**
	 * GM用／GM用じゃないを設定する.
	 * @param gmFlag
	 */
	public void setGM(boolean gmFlag);
	
	public void setController(ClientPlugin controllerPlugin);

}
