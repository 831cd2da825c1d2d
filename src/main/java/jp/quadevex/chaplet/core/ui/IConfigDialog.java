package jp.quadevex.chaplet.core.ui;

import java.util.Properties;

import org.eclipse.swt.widgets.Composite;

/**
 * 設定画面を外部に提供するためのインターフェース.
 */
public interface IConfigDialog {
	/**
	 * Configuration上のデータから、ダイアログ部品の初期値を設定する.
	 * @param properties コンフィグ
	 */
	public abstract void setValues(Properties properties);

	/**
	 * 現在のグラフィック上のデータから、コンフィグデータを更新する.
	 * @param properties コンフィグ
	 */
	public abstract void getValues(Properties properties);

	/**
	 * 設定ダイアログのルートコンポーネント取得.
	 * @return ダイアログのルートコンポーネント
	 */	
	public Composite getSWTConponent();

}
