/*
 * Writes the characters of an SWT Text or StyledText widget to a file, reading them from the
 * widget in blocks of up to 1000. Both public store methods use the same loop and differ only in
 * the widget type. The file is opened with FileWriter, so the platform default encoding applies
 * and any existing file is overwritten.
 */
package jp.quadevex.chaplet.core.ui;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Text;

public class TextStore {
	
	/**
	 * テキストストア用のクラス
	 *
	 */
	public static TextStore getInstance() {
		// Each call returns a new instance; no state is kept between calls.
		return new TextStore();		
	}
	
	/**
	 * An empty widget writes nothing, but the file is still created or truncated.
	 */
	public void store(StyledText text, String fileName) throws IOException {
		FileWriter fileWriter = new FileWriter(fileName);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(fileWriter);
			int max = text.getCharCount();
			// getText takes an inclusive end offset. For 2500 characters, it writes 0..999, then
			// 1000..1999, then 2000..2499, because 2500 > 3000 is false on the last pass.
			for (int i = 0; i < max; i += 1000) {					
				if (max > i + 1000 ) {
					writer.write(text.getText(i, i + 999));
				} else {
					writer.write(text.getText(i, max - 1));
				}
				
			}
		} catch (IOException e) {
			// The exception is rethrown, and the finally block still closes the writer, which also
			// closes the FileWriter.
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}		
	}
	
	/**
	 * Uses the same chunking and closing as the StyledText overload; the SubEditDialog save button
	 * calls this one.
	 */
	public void store(Text text, String fileName) throws IOException {
		FileWriter fileWriter = new FileWriter(fileName);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(fileWriter);
			int max = text.getCharCount();
			for (int i = 0; i < max; i += 1000) {					
				if (max > i + 1000 ) {
					writer.write(text.getText(i, i + 999));
				} else {
					writer.write(text.getText(i, max - 1));
				}				
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}		
	}	
	
	private class HTMLTextStore extends TextStore {
		
		HTMLTextStore() {
			
		}
		
		public void store(StyledText text, String fileName) throws IOException{
			FileWriter fileWriter = new FileWriter(fileName);
			BufferedWriter writer = null;
			int currentStyle = SWT.NORMAL;
			text.getDisplay().getSystemColor(SWT.COLOR_BLACK);
			try {
				writer = new BufferedWriter(fileWriter);
				writer.write("<html><body>");						
				int max = text.getCharCount();
				for (int i = 0; i < max; i++) {
					StyleRange range = text.getStyleRangeAtOffset(i);
					if (range.fontStyle != currentStyle) {

						switch (range.fontStyle) {
						case SWT.BOLD:

							break;
						case SWT.ITALIC:

							break;
						default:

						}
					}
					writer.write(text.getText(i, i + 1000));
				}
			} catch (IOException e) {
				throw e;
			} finally {
				if (writer != null) {
					writer.close();
				}
			}				

		}
		
	}

}
