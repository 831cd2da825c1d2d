/*
 * Client side of the dice feature. It registers reply handlers for sum rolls and success-count
 * rolls, builds the dice form hidden, and turns form requests into messages sent over the plugin's
 * connection. The form's rule strings are loaded from numbered configuration properties when the
 * screen is built. destroy() writes them back under the same numbering, so initSWT() must run
 * before destroy(), getSWTComponent() or getPluginView() have a form to work with.
 */
package jp.quadevex.chaplet.dice.client;

import java.util.ArrayList;
import java.util.Properties;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.core.client.ClientPlugin;
import jp.quadevex.chaplet.core.ui.IPluginView;
import jp.quadevex.chaplet.dice.ui.DiceForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DiceClientPlugin extends ClientPlugin {
	/**
	 * フォーム
	 */
	private DiceForm form;
	
	/**
	 * コントローラの初期化を行う
	 */
	public void init() {
		// Each action is bound to the controller and to this plugin, so its reply handler can
		// reach the form through getPluginView(). The registration keys match the action IDs
		// placed first in the outgoing messages.
		RoleSumAction sumAction = new RoleSumAction();
		sumAction.init(getController(), this);
		addAction("dice:rolesum", sumAction);
		
		RoleCountAction countAction = new RoleCountAction();
		countAction.init(getController(), this);
		addAction("dice:rolecount", countAction);
	}

	/**
	 * 画面の初期化を行う
	 */
	public void initSWT(Composite parent) {
		form = new DiceForm(parent, SWT.NONE);
		form.setVisible(false);
		form.setController(this);
		
		// Reads the keys "<pluginId>.rule.0", ".1" and so on, stopping at the first missing index,
		// so a gap hides every later rule. With no saved rules the form gets an empty array.
		ArrayList ruleList = new ArrayList();
		String ruleKey = getPluginId() + ".rule";
		Properties properties = 
			ConfigLoader.getInstance().load().getProperties();
		
		// destroy() が書いた番号の順に読む
		for(int i = 0; properties.getProperty(ruleKey + "." + i) != null; i++) {
			ruleList.add(properties.getProperty(ruleKey + "." + i));
		}
		form.setDiceRule((String[])ruleList.toArray(
				new String[ruleList.size()]));
	}

	/**
	 * リソースの開放を行う
	 */
	public void destroy() {
		// Relies on initSWT() having created the form.
		String[] rules = form.getDiceRule();
		
		String ruleKey = getPluginId() + ".rule";
		Configuration conf = ConfigLoader.getInstance().load();
		Properties properties = conf.getProperties();
		// Each rule is stored under its index, in the same numbering initSWT() reads, so the next
		// start restores the list in order.
		for(int i = 0; i < rules.length; i++) {
			properties.setProperty(ruleKey + "." + i, rules[i]);
		}
	}

	/**
	 * SWTコンポーネントを返す
	 */
	public Composite getSWTComponent() {
		return form;
	}

	/**
	 * プラグインビューを返す
	 */
	public IPluginView getPluginView() {
		return form;
	}

	/**
	 * プラグインIDを返す
	 * 
	 * @return プラグインID
	 */
	public String getPluginId() {
		return "jp.quadevex.chaplet.dice";
	}

	/**
	 * 加算ロールを行う
	 * 
	 * @param rule ロールを行うロール
	 * @param bonus ロール結果に加算する値
	 * @param prevValue 前回結果
	 * @param numRerole ロール数最大値
	 * @param hidden 非表示ロールのとき true
	 */
	public void roleSum(String rule, int bonus, int prevValue, 
			int numRerole, boolean hidden) {
		// The fields are, in order: action ID, rule, bonus, previous result, roll limit, and
		// "hidden" or "show". The server reads them by position, so the order must match.
		getConnection().sendMessage(
			new String[] {
				"dice:rolesum",
				rule,
				String.valueOf(bonus),
				String.valueOf(prevValue),
				String.valueOf(numRerole),
				hidden ? "hidden" : "show"
			}
		);
	}

	/**
	 * 成功数ロールを行う
	 * 
	 * @param rule ロールを行うロール
	 * @param target 目標値
	 * @param upperRole 目標値よりも高い値を成功とするロールの場合 true
	 * @param prevValue 加算前成功数
	 * @param numRerole ロール数最大値
	 * @param hidden 非表示ロールのとき true
	 */
	public void roleCount(String rule, int target, boolean upperRole, 
			int prevValue, int numRerole, boolean hidden) {
		// The layout matches roleSum, except the target sits at index 2 and "+" (high rolls
		// succeed) or "-" sits at index 3. This pushes the previous count, roll limit and
		// visibility flag one place further.
		String[] message = new String[] {
			"dice:rolecount",
			rule,
			String.valueOf(target),
			upperRole ? "+" : "-",
			String.valueOf(prevValue),
			String.valueOf(numRerole),
			hidden ? "hidden" : "show"
		};
		getConnection().sendMessage(message);
	}
}
