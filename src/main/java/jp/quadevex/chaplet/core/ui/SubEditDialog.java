/*
 * Shows a dialog with a wrapping multi-line text area above a row of three buttons, and runs its
 * own event loop, so open() returns only after the user closes the shell. One button and a control
 * key in the editor both send the current selection to every registered ITransferListener. The
 * other two buttons append a chosen file's lines to the editor or write the editor's text to a
 * chosen file through TextStore. The preInitGUI and postInitGUI hooks run before the shell is
 * built and just before it is shown. Listeners added after open() returns are never called by that
 * shell.
 */
package jp.quadevex.chaplet.core.ui;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SubEditDialog extends Dialog {
	private Button btnSave;

	private Button btnLoad;

	private Button btnTransfer;

	private Composite compButtons;

	/**
	 * Created in open(), so it is null before then; transfer, load and save all read or write this
	 * widget.
	 */
	Text txtEditor;

	/**
	 * Created in open(); both file dialogs use it as their parent.
	 */
	Shell dialogShell;

	Log log = LogFactory.getLog(getClass());
	
	/**
	 * Holds every listener given to addTransferListener, in insertion order and with duplicates
	 * kept; notifyTransfer casts each entry back to ITransferListener.
	 */
	private ArrayList listenerList = new ArrayList();


	public SubEditDialog(Shell parent, int style) {
		super(parent, style);

	}

	/**
	 * Exceptions thrown while building or running the dialog are printed and not passed to the
	 * caller.
	 */
	public void open() {
		try {
			preInitGUI();

			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM);

			dialogShell.setText(getText());
			dialogShell.setSize(338, 306);
			{
				FormLayout dialogShellLayout = new FormLayout();
				dialogShell.setLayout(dialogShellLayout);

				{
					txtEditor = new Text(dialogShell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
					FormData txtEditorLData = new FormData();
					txtEditorLData.height = 240;
					txtEditorLData.width = 297;
					// Numerators are out of a denominator of 1000, so 0 pins an edge to the left
					// or top of the shell and 1000 pins it to the right or bottom.
					txtEditorLData.left =  new FormAttachment(0, 1000, 0);
					txtEditorLData.right =  new FormAttachment(1000, 1000, 0);
					txtEditorLData.top =  new FormAttachment(0, 1000, 0);
					// The -35 offset leaves a 35-pixel strip at the bottom of the shell for the
					// button row.
					txtEditorLData.bottom =  new FormAttachment(1000, 1000, -35);
					txtEditor.setLayoutData(txtEditorLData);
					txtEditor.setSize(new Point(305, 242));
					txtEditor.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							txtEditorKeyPressed(evt);
						}
					});
				}
				{
					compButtons = new Composite(dialogShell, SWT.NONE);
					// Three equal columns give one cell to each button.
					GridLayout compButtonsLayout = new GridLayout(3, true);
					compButtonsLayout.marginWidth = 5;
					compButtonsLayout.marginHeight = 3;
					compButtonsLayout.numColumns = 3;
					compButtonsLayout.makeColumnsEqualWidth = true;
					compButtonsLayout.horizontalSpacing = 5;
					compButtonsLayout.verticalSpacing = 5;
					FormData compButtonsLData = new FormData();
					compButtonsLData.height = 30;
					compButtonsLData.width = 330;
					compButtonsLData.left =  new FormAttachment(0, 1000, 0);
					compButtonsLData.right =  new FormAttachment(1000, 1000, 0);
					compButtonsLData.bottom =  new FormAttachment(1000, 1000, 0);
					// Attaching the top to the editor with a 5-pixel gap, and the bottom to the
					// shell, makes the button row fill the strip below the editor.
					compButtonsLData.top =  new FormAttachment(txtEditor, 5);
					compButtons.setLayoutData(compButtonsLData);
					compButtons.setSize(new Point(328, 30));
					compButtons.setLayout(compButtonsLayout);
					{
						btnTransfer = new Button(compButtons, SWT.PUSH | SWT.CENTER);
						GridData btnTransferLData = new GridData();
						btnTransfer.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								notifyTransfer();
							}
						});
						btnTransferLData.horizontalAlignment = GridData.CENTER;
						btnTransferLData.widthHint = 60;
						btnTransferLData.heightHint = 22;
						btnTransfer.setLayoutData(btnTransferLData);
						btnTransfer.setText("\u8ee2\u9001");
						btnTransfer.setSize(new Point(60, 22));
					}
					{
						btnLoad = new Button(compButtons, SWT.PUSH | SWT.CENTER);
						GridData btnLoadLData = new GridData();
						btnLoad.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								FileDialog dialog  = new FileDialog(dialogShell, SWT.OPEN);
								String [] ext = {"*.txt", "*.*"};
								dialog.setFilterExtensions(ext);
								String fileName = dialog.open();
								// The dialog returns null when the user cancels, and nothing is
								// read then.
								if (fileName != null) {
									BufferedReader reader = null;
									try {
										
										reader = new BufferedReader(new FileReader(fileName));
										String line = null;
										// readLine strips line endings, so each line gets a CR LF
										// again, including the last one. Text is appended after
										// any existing content, not in place of it.
										while ((line = reader.readLine()) != null) {
											txtEditor.append(line + "\r" + "\n");
										}										
									} catch (IOException e) {
										// A read error is only logged; lines appended before the
										// error stay in the editor.
										log.error("subedit", e);										
									} finally {
										try {
											if (reader != null) {
												reader.close();
											}
										} catch (IOException e) {
											log.error("subedit", e);
										}										
									}
								}
							}
						});
						btnLoadLData.horizontalAlignment = GridData.CENTER;
						btnLoad.setLayoutData(btnLoadLData);
						btnLoad.setText("\u8aad\u307f\u8fbc\u307f...");
					}
					{
						btnSave = new Button(compButtons, SWT.PUSH | SWT.CENTER);
						GridData btnSaveLData = new GridData();
						btnSave.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								FileDialog dialog  = new FileDialog(dialogShell, SWT.SAVE);
								String [] ext = {"*.txt", "*.*"};
								dialog.setFilterExtensions(ext);
								String fileName = dialog.open();
								if (fileName != null) {
									//save
									try {
										TextStore.getInstance().store(txtEditor, fileName);
									} catch (IOException e) {
										log.error("subedit", e);
									}
								}
							}
						});
						btnSaveLData.horizontalAlignment = GridData.CENTER;
						btnSave.setLayoutData(btnSaveLData);
						btnSave.setText("\u4fdd\u5b58...");
					}
				}
			}
			compButtons.layout();
			dialogShell.layout();
			// computeTrim adds the title bar and border to the 338x293 client area, so the final
			// shell is larger than those numbers.
			Rectangle bounds = dialogShell.computeTrim(0, 0, 338, 293);
			dialogShell.setSize(bounds.width, bounds.height);
			postInitGUI();

			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// This loop blocks the caller until the shell is disposed.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public void preInitGUI() {		
	}

	public void postInitGUI() {		
	}

	/**
	 * Opens the dialog on the default display with a new, unshown parent shell.
	 */
	public static void main(String[] args) {
		showGUI();
	}

	public static void showGUI() {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			SubEditDialog inst = new SubEditDialog(shell, SWT.NULL);
			inst.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Called for every key pressed in the editor; only one control character triggers a transfer.
	 */
	protected void txtEditorKeyPressed(KeyEvent evt) {
		// Ctrl+T transfers the selected text
		if (evt.character == '\u0014') {
			notifyTransfer();
		}	 	
	}
	
	/**
	 * Each listener receives the same selected text, in registration order; an empty selection is
	 * passed as an empty string.
	 */
	final void notifyTransfer() {
		Iterator iter = listenerList.iterator();
		while(iter.hasNext()) {
			ITransferListener listener = (ITransferListener) iter.next();
			listener.textTransfered(txtEditor.getSelectionText());			
		}
	}
	
	public void addTransferListener(ITransferListener listener) {
		listenerList.add(listener);
	}
	
	

}
