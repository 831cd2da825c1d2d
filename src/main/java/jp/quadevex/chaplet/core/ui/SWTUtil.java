package jp.quadevex.chaplet.core.ui;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * SWT helpers shared by the forms.
 */
public class SWTUtil {

	/**
	 * The control's font at the given height. The caller disposes it.
	 */
	public static Font createSizedFont(Control control, int height) {
		FontData[] data = control.getFont().getFontData();
		for (int i = 0; i < data.length; i++) {
			data[i].setHeight(height);
		}
		return new Font(control.getDisplay(), data);
	}

	public static void setFontRecursive(Control control, Font font) {
		control.setFont(font);
		if (control instanceof Composite) {
			Control[] children = ((Composite)control).getChildren();
			for (int i = 0; i < children.length; i++) {
				setFontRecursive(children[i], font);
			}
		}
	}

	/**
	 * Disposes the controls under the given one, deepest first, skipping those already disposed.
	 */
	public static void disposeRecursive(Control control) {
		if (control instanceof Composite) {
			Control[] children = ((Composite)control).getChildren();
			for (int i = 0; i < children.length; i++) {
				disposeRecursive(children[i]);
				if (!children[i].isDisposed()) {
					children[i].dispose();
				}
			}
		}
	}
}
