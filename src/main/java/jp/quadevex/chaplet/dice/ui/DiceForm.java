package jp.quadevex.chaplet.dice.ui;

import jp.quadevex.chaplet.core.client.ClientPlugin;
import jp.quadevex.chaplet.dice.client.DiceClientPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * ダイス機能の画面。加算ロールと成功数ロールを要求し、結果の出目と合計を表示します。
 */
public class DiceForm extends Composite implements IDiceView {
	private Combo cboRule;
	private Spinner spnBonus;
	private Spinner spnTarget;
	private Combo cboSuccess;
	private Button chkHidden;
	private Button chkAppend;
	private Spinner spnMaxDice;
	private Button btnSum;
	private Button btnCount;
	private Text txtDice;
	private Label lblTotal;
	private DiceClientPlugin controller;

	/**
	 * The total shown last; a roll added to the last result carries it on.
	 */
	private int total;

	public DiceForm(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	public void initGUI() {
		// Parked under the main form while hidden, the form takes no room in its GridLayout.
		GridData thisLData = new GridData();
		thisLData.exclude = true;
		this.setLayoutData(thisLData);
		this.setLayout(new GridLayout(3, false));
		this.setSize(260, 240);

		createLabel("ダイス");
		cboRule = new Combo(this, SWT.DROP_DOWN | SWT.BORDER);
		cboRule.setToolTipText("例: 2D6, [a]D6:a=3");
		cboRule.setLayoutData(createData(2));

		createLabel("ボーナス");
		spnBonus = new Spinner(this, SWT.BORDER);
		spnBonus.setValues(0, -999, 999, 0, 1, 10);
		chkHidden = new Button(this, SWT.CHECK);
		chkHidden.setText("非公開");
		chkHidden.setToolTipText("結果を自分にだけ表示し、ログに出しません");

		createLabel("目標値");
		spnTarget = new Spinner(this, SWT.BORDER);
		spnTarget.setValues(0, 0, 999, 0, 1, 10);
		cboSuccess = new Combo(this, SWT.READ_ONLY);
		cboSuccess.setItems(new String[] {"以上で成功", "以下で成功"});
		cboSuccess.select(0);

		createLabel("上限");
		spnMaxDice = new Spinner(this, SWT.BORDER);
		spnMaxDice.setValues(0, 0, 999, 0, 1, 10);
		spnMaxDice.setToolTipText("加算するときに振るダイスの上限です。0は上限なしです");
		chkAppend = new Button(this, SWT.CHECK);
		chkAppend.setText("加算");
		chkAppend.setToolTipText("前回の結果に加算します");

		btnSum = new Button(this, SWT.PUSH | SWT.CENTER);
		btnSum.setText("加算ロール");
		btnSum.setLayoutData(createData(2));
		btnSum.setEnabled(false);
		btnSum.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				btnSumWidgetSelected(evt);
			}
		});
		btnCount = new Button(this, SWT.PUSH | SWT.CENTER);
		btnCount.setText("成功数ロール");
		btnCount.setLayoutData(createData(1));
		btnCount.setEnabled(false);
		btnCount.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				btnCountWidgetSelected(evt);
			}
		});

		createLabel("出目");
		txtDice = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		GridData txtDiceLData = createData(2);
		txtDiceLData.verticalAlignment = GridData.FILL;
		txtDiceLData.grabExcessVerticalSpace = true;
		txtDice.setLayoutData(txtDiceLData);

		createLabel("合計");
		lblTotal = new Label(this, SWT.NONE);
		lblTotal.setLayoutData(createData(2));
	}

	private void createLabel(String text) {
		Label label = new Label(this, SWT.NONE);
		label.setText(text);
	}

	private GridData createData(int span) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = span;
		return data;
	}

	protected void btnSumWidgetSelected(SelectionEvent evt) {
		controller.roleSum(addRule(), spnBonus.getSelection(), getPrevValue(), getNumRerole(),
				chkHidden.getSelection());
	}

	protected void btnCountWidgetSelected(SelectionEvent evt) {
		controller.roleCount(addRule(), spnTarget.getSelection(), cboSuccess.getSelectionIndex() == 0,
				getPrevValue(), getNumRerole(), chkHidden.getSelection());
	}

	/**
	 * The rule typed in, which is added to the list of rules unless it is there already.
	 */
	private String addRule() {
		String rule = cboRule.getText().trim();
		if (rule.length() > 0 && cboRule.indexOf(rule) < 0) {
			cboRule.add(rule);
		}
		return rule;
	}

	/**
	 * A fresh roll starts from 0; one added to the last result starts from the total shown.
	 */
	private int getPrevValue() {
		return chkAppend.getSelection() ? total : 0;
	}

	/**
	 * -1 rolls all the dice of the rule; a roll added to the last result may be capped.
	 */
	private int getNumRerole() {
		return (chkAppend.getSelection() && spnMaxDice.getSelection() > 0) ? spnMaxDice.getSelection() : -1;
	}

	/**
	 * results[0] is the total of this roll, results[1] the previous value it adds to, and the rest
	 * the dice. Called from the network thread.
	 */
	public void setRoleResult(final String[] results, final boolean append) {
		if (isDisposed()) return;
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed()) return;
				StringBuffer dice = new StringBuffer(append ? txtDice.getText() : "");
				for (int i = 2; i < results.length; i++) {
					if (dice.length() > 0) {
						dice.append(' ');
					}
					dice.append(results[i]);
				}
				txtDice.setText(dice.toString());
				total = Integer.parseInt(results[0]) + Integer.parseInt(results[1]);
				lblTotal.setText(String.valueOf(total));
			}
		});
	}

	public void setDiceRule(String[] rules) {
		cboRule.setItems(rules);
	}

	public String[] getDiceRule() {
		return cboRule.getItems();
	}

	/**
	 * Rolls are possible only while logged in.
	 */
	public void setLoginOK(final boolean ok) {
		if (isDisposed()) return;
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed()) return;
				btnSum.setEnabled(ok);
				btnCount.setEnabled(ok);
			}
		});
	}

	/**
	 * The dice are the same for the GM and the players.
	 */
	public void setGM(boolean gmFlag) {
	}

	public String getPluginName() {
		return "ダイス";
	}

	public Composite getSWTComponent() {
		return this;
	}

	public String getPluginId() {
		return controller.getPluginId();
	}

	public void setController(ClientPlugin controllerPlugin) {
		controller = (DiceClientPlugin)controllerPlugin;
	}
}
