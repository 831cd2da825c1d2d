/*
 * Shows the card game's settings as a two-column grid of captions and text fields, followed by one
 * checkbox for each tarot card that can be left out, and copies them between the form and a
 * Properties object. setValues fills the form and shows defaults for missing keys. getValues
 * writes every field back under the same PREFIX keys, so a setValues followed by getValues writes
 * all keys even when the source lacked them.
 */
package jp.quadevex.chaplet.nova.ui;

import java.util.Properties;

import jp.quadevex.chaplet.core.ui.IConfigDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 設定画面のカード機能のページ。サーバになったときに CardManager, HandManager, TarotManager が
 * 読む項目を設定します。
 */
public class NovaConfigDialog extends Composite implements IConfigDialog {
	/**
	 * Every key this page reads and writes starts with this, e.g. numDeck is stored as
	 * jp.quadevex.chaplet.nova.numDeck.
	 */
	private static final String PREFIX = "jp.quadevex.chaplet.nova.";
	/**
	 * The tarot cards that TarotManager.init can leave out.
	 */
	private static final String[] UNUSE = {"-1", "-7", "-9", "-18"};

	private Text txtNumDeck;
	private Text txtNumJoker;
	private Text txtNumHand;
	private Text txtTarotFile;
	/**
	 * Parallel to UNUSE: chkUnuse[i] is the checkbox for UNUSE[i].
	 */
	private Button[] chkUnuse = new Button[UNUSE.length];

	public NovaConfigDialog(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	public void initGUI() {
		this.setLayout(new GridLayout(2, false));
		txtNumDeck = createText("デッキの数");
		txtNumJoker = createText("ジョーカーの枚数");
		txtNumHand = createText("手札の枚数");
		txtTarotFile = createText("タロットのファイル");
		Label label = new Label(this, SWT.NONE);
		label.setText("使わないタロット");
		// The checkboxes sit in a nested row, so together they fill the grid's second column
		// beside the caption.
		Composite compUnuse = new Composite(this, SWT.NONE);
		compUnuse.setLayout(new RowLayout());
		for (int i = 0; i < UNUSE.length; i++) {
			chkUnuse[i] = new Button(compUnuse, SWT.CHECK);
			chkUnuse[i].setText(UNUSE[i]);
		}
	}

	/**
	 * Adds a caption in the first column and a stretching text field in the second, keeping the
	 * two-column grid in step.
	 */
	private Text createText(String caption) {
		Label label = new Label(this, SWT.NONE);
		label.setText(caption);
		Text text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	/**
	 * Missing keys show the values the server falls back to.
	 */
	public void setValues(Properties properties) {
		txtNumDeck.setText(properties.getProperty(PREFIX + "numDeck", "2"));
		txtNumJoker.setText(properties.getProperty(PREFIX + "numJoker", "2"));
		txtNumHand.setText(properties.getProperty(PREFIX + "numHand", "4"));
		txtTarotFile.setText(properties.getProperty(PREFIX + "tarotFile", "tarot.txt"));
		for (int i = 0; i < UNUSE.length; i++) {
			// Only the value "y" checks a box; a missing key or any other value leaves it clear,
			// e.g. no tarot.unuse.-7 key leaves "-7" unchecked.
			chkUnuse[i].setSelection("y".equals(properties.getProperty(PREFIX + "tarot.unuse." + UNUSE[i])));
		}
	}

	public void getValues(Properties properties) {
		properties.setProperty(PREFIX + "numDeck", txtNumDeck.getText());
		properties.setProperty(PREFIX + "numJoker", txtNumJoker.getText());
		properties.setProperty(PREFIX + "numHand", txtNumHand.getText());
		properties.setProperty(PREFIX + "tarotFile", txtTarotFile.getText());
		for (int i = 0; i < UNUSE.length; i++) {
			// Every unused-tarot key is written, with "n" for clear boxes, so getValues always
			// sets all eight keys.
			properties.setProperty(PREFIX + "tarot.unuse." + UNUSE[i], chkUnuse[i].getSelection() ? "y" : "n");
		}
	}

	public Composite getSWTConponent() {
		return this;
	}
}
