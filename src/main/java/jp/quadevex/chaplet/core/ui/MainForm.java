/*
 * Builds and runs the main chat window: a log pane and message input on the left, a member table
 * above a tab folder of plugin views on the right, a tool bar row on top and a three-label status
 * bar at the bottom. Widget events go to the ChatClient given to setController, and the client
 * calls back through the IMainView methods, which queue their widget work with asyncExec so it
 * runs on the UI thread. Plugin views registered with addPluginView move between the tab folder
 * and their own shells; pluginTabMap and pluginDialogMap record where each one is, and the
 * configuration stores the chosen view state. The constructor runs initGUI, which creates, lays
 * out and wires the widgets and then calls postInitGUI to load the user's name and fonts. A
 * controller must be set before any handler that uses it fires.
 */
package jp.quadevex.chaplet.core.ui;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import jp.quadevex.chaplet.ChatUtils;
import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.Plugin;
import jp.quadevex.chaplet.UserStatus;
import jp.quadevex.chaplet.core.client.ChatClient;
import jp.quadevex.chaplet.core.client.ClientPlugin;

import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Chapletのメインフォーム。
 */
public class MainForm extends org.eclipse.swt.widgets.Composite 
				implements IMainView {
	private Menu menuShowPlugin;
	private MenuItem mitemShowPlugin;
	private MenuItem menuAbout;
	private Menu menuHelpItems;
	private MenuItem menuHelp;
	private MenuItem menuSaveServer;
	private MenuItem menuLoadServer;
	private Button btnSend;
	private Text txtMessage;
	private Button btnRemoveName;
	private Combo cboTempName;
	private Button btnShowName;
	private Text txtName;
	private Label lblName;
	private Composite compInput;
	private StyledText txtLog;
	private SashForm sashText;
	private CTabFolder tabfPlugin;
	private TableColumn colStatus;
	private TableColumn colHandle;
	private TableColumn colWriting;
	private Table tblMember;
	private SashForm sashMember;
	private ToolItem itemOpenSubEditor;
	private ToolBar toolBarEditor;
	private CoolItem coolItemEditor;
	private ToolItem itemSaveLog;
	private ToolBar toolBarLog;
	private CoolItem coolItemLog;
	private ToolItem itemServer;
	private ToolItem itemDisconnect;
	private ToolItem itemConnect;
	private ToolBar toolBarConnection;
	private CoolItem coolItemConnection;
	private CoolBar coolBar;
	/**
	 * True while the message box holds text; txtMessageModifyText flips it only when the box goes
	 * from empty to non-empty or back, so the controller hears about typing once per change rather
	 * than once per key.
	 */
	private boolean isWriting;
	/**
	 * Right-hand status bar label for short notices; setMessage clears it five seconds after each
	 * notice unless the text has changed by then.
	 */
	Label lblMessage;
	private MenuItem menuSeparatorLog;
	private MenuItem menuSave;
	/**
	 * Drop-down tool item whose arrow opens menuSetGM; setLoginOK enables it only for a logged-in
	 * GM, while setGM follows the GM flag alone.
	 */
	ToolItem itemSetGM;
	ToolBar toolBarGM;
	private CoolItem coolItemGM;
	private Label lblUserName;
	private Label lblStatus;
	private Composite statusBar;
	/**
	 * Receives every user action from this form; it is set by either setController overload, and
	 * only the ChatClient overload registers this form as the controller's view.
	 */
	ChatClient controller;
	private MenuItem menuSeparatorConfig;
	private MenuItem menuConfig;
	private SashForm sashMain;
	private MenuItem menuSetPrimaryPlugin;
	private MenuItem menuInit;
	private Menu menuServerItems;
	private MenuItem menuServer;
	private MenuItem menuSeparatorConnect;
	private MenuItem menuDisconnect;
	private MenuItem menuConnect;
	private MenuItem menuExit;
	private Menu menuFileItems;
	private MenuItem menuFile;
	private Menu menuBar;
	/**
	 * Plugin views keyed by their plugin name, so iteration in setLoginOK goes in name order and a
	 * second view with the same name replaces the first here.
	 */
	private TreeMap pluginViewMap;
	/**
	 * Maps each plugin view to the Shell it is shown in; entries are added when a window is filled
	 * and removed when the view goes back to a tab, and a closed shell stays here disposed until
	 * replaced.
	 */
	private HashMap pluginDialogMap;
	/**
	 * Maps each plugin view to its CTabItem; the tab's dispose listener removes the entry when the
	 * tab is closed while its component still exists.
	 */
	private HashMap pluginTabMap;
	/**
	 * Font made in postInitGUI and applied to the whole form; it is disposed by the dispose
	 * listener added there.
	 */
	private Font font;
	/**
	 * Pop-up menu of users for the GM drop-down; it is created in postInitGUI and rebuilt each
	 * time the arrow is clicked.
	 */
	Menu menuSetGM;
	/**
	 * Pop-up menu of the server's plugins, rebuilt on every use of the primary plugin menu item.
	 */
	private Menu menuPrimaryPlugin;
	
	/**
	 * The three plugin maps are created before initGUI so every later call to addPluginView,
	 * showAsTabItem or showAsWindow finds them ready.
	 */
	public MainForm(org.eclipse.swt.widgets.Composite parent, int style) {
		super(parent, style);
		// Registers this form with SWTResourceManager, which supplies the GM tool item's images
		// through getImage.
		SWTResourceManager.registerResourceUser(this);
		this.isWriting = false;
		pluginViewMap = new TreeMap();
		pluginDialogMap = new HashMap();
		pluginTabMap = new HashMap();
		this.initGUI();
	}
	
	/**
	 * Creates every widget first, then sets sizes, images, layout data and listeners, then builds
	 * the menu bar and finally calls postInitGUI. Any exception is printed and ends the setup at
	 * that point, leaving a partly built form. Because GridLayout and the sash forms place
	 * children in creation order, the creation order below fixes the screen order: coolBar,
	 * sashMain and statusBar top to bottom.
	 */
	public void initGUI() {
		try {
			// Empty hook that runs before any widget exists.
			preInitGUI();
			
			coolBar = new CoolBar(this, org.eclipse.swt.SWT.NONE);
			coolItemLog = new CoolItem(coolBar, org.eclipse.swt.SWT.NONE);
			toolBarLog = new ToolBar(coolBar, org.eclipse.swt.SWT.NONE);
			itemSaveLog = new ToolItem(toolBarLog, org.eclipse.swt.SWT.NONE);
			coolItemConnection = new CoolItem(coolBar, org.eclipse.swt.SWT.NONE);
			toolBarConnection = new ToolBar(coolBar, org.eclipse.swt.SWT.NONE);
			itemConnect = new ToolItem(toolBarConnection, org.eclipse.swt.SWT.NONE);
			itemDisconnect = new ToolItem(toolBarConnection, org.eclipse.swt.SWT.NONE);
			itemServer = new ToolItem(toolBarConnection, org.eclipse.swt.SWT.NONE);
			coolItemEditor = new CoolItem(coolBar, org.eclipse.swt.SWT.NONE);
			toolBarEditor = new ToolBar(coolBar, org.eclipse.swt.SWT.NONE);
			itemOpenSubEditor = new ToolItem(toolBarEditor, org.eclipse.swt.SWT.NONE);
			sashMain = new SashForm(this, SWT.NONE);
			sashText = new SashForm(sashMain, org.eclipse.swt.SWT.VERTICAL);
			// The log is read-only and wraps; messages are added only through the append methods
			// further down.
			txtLog = new StyledText(sashText, org.eclipse.swt.SWT.V_SCROLL | org.eclipse.swt.SWT.MULTI | org.eclipse.swt.SWT.WRAP | org.eclipse.swt.SWT.READ_ONLY | org.eclipse.swt.SWT.BORDER);
			compInput = new Composite(sashText, org.eclipse.swt.SWT.NONE);
			// The log gets 8 parts of the left column's height and the input area 2, so in a
			// 432-pixel column the log is about 346 pixels tall.
			sashText.setWeights(new int[] {8, 2});
			lblName = new Label(compInput, org.eclipse.swt.SWT.NONE);
			txtName = new Text(compInput, org.eclipse.swt.SWT.BORDER);
			btnShowName = new Button(compInput, org.eclipse.swt.SWT.TOGGLE | org.eclipse.swt.SWT.CENTER);
			cboTempName = new Combo(compInput, org.eclipse.swt.SWT.BORDER);
			btnRemoveName = new Button(compInput, org.eclipse.swt.SWT.PUSH | org.eclipse.swt.SWT.CENTER);
			txtMessage = new Text(compInput, org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.V_SCROLL | org.eclipse.swt.SWT.WRAP | org.eclipse.swt.SWT.MULTI);
			btnSend = new Button(compInput, org.eclipse.swt.SWT.PUSH | org.eclipse.swt.SWT.CENTER);
			sashMember = new SashForm(sashMain, org.eclipse.swt.SWT.VERTICAL);
			// Left text column to right member column in a 6 to 4 ratio, about 419 and 279 pixels
			// of a 698-pixel width.
			sashMain.setWeights(new int[] {6, 4});
			tblMember = new Table(sashMember, org.eclipse.swt.SWT.SINGLE | org.eclipse.swt.SWT.FULL_SELECTION | org.eclipse.swt.SWT.BORDER);
			colWriting = new TableColumn(tblMember, org.eclipse.swt.SWT.NONE);
			colHandle = new TableColumn(tblMember, org.eclipse.swt.SWT.NONE);
			colStatus = new TableColumn(tblMember, org.eclipse.swt.SWT.NONE);
			tabfPlugin = new CTabFolder(sashMember, org.eclipse.swt.SWT.BORDER);
			// The member table gets 5 parts and the plugin tab folder 14 parts of the right
			// column's height.
			sashMember.setWeights(new int[] {5, 14});
			statusBar = new Composite(this, org.eclipse.swt.SWT.NONE);
			lblUserName = new Label(statusBar, org.eclipse.swt.SWT.BORDER);
			lblStatus = new Label(statusBar, org.eclipse.swt.SWT.BORDER);
			lblMessage = new Label(statusBar, org.eclipse.swt.SWT.BORDER);

			this.setSize(new org.eclipse.swt.graphics.Point(700, 500));
			this.setEnabled(true);
			{
				GridData coolBarLData = new GridData();
				coolBarLData.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
				// The cool bar row keeps a fixed 24-pixel height in the form's one-column grid,
				// while sashMain below grabs the extra space.
				coolBarLData.heightHint = 24;
				coolBar.setLayoutData(coolBarLData);
				coolBar.setSize(698, 24);
			}
			{
				coolItemLog.setControl(toolBarLog);
				coolItemLog.setSize(new org.eclipse.swt.graphics.Point(23, 24));
				coolItemLog.setPreferredSize(new org.eclipse.swt.graphics.Point(23, 24));
				coolItemLog.setMinimumSize(new org.eclipse.swt.graphics.Point(23, 24));
				coolItemLog.setText("coolItem2");
			}
			itemSaveLog.setToolTipText("ログを保存");
			// Images are read from the class path; if a resource is missing the stream is null,
			// the Image constructor throws and the catch at the end reports it. Each image made
			// here is disposed by the listener near the end of initGUI.
			Image itemSaveLogimage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/savelog.gif"));
			itemSaveLog.setImage(itemSaveLogimage);
			itemSaveLog.setSelection(false);
			itemSaveLog.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					itemSaveLogWidgetSelected(evt);
				}
			});
			{
				coolItemConnection.setControl(toolBarConnection);
				coolItemConnection.setPreferredSize(new org.eclipse.swt.graphics.Point(69, 24));
				coolItemConnection.setMinimumSize(new org.eclipse.swt.graphics.Point(69, 24));
			}
			itemConnect.setToolTipText("サーバに接続");
			Image itemConnectimage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/connect.gif"));
			itemConnect.setImage(itemConnectimage);
			itemConnect.setSelection(false);
			Image itemConnectdisabledImage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/connect_d.gif"));
			itemConnect.setDisabledImage(itemConnectdisabledImage);
			itemConnect.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					itemConnectWidgetSelected(evt);
				}
			});
			// Disconnect starts disabled; setLoginOK swaps the enabled state of connect and
			// disconnect on each login change.
			itemDisconnect.setEnabled(false);
			itemDisconnect.setToolTipText("切断");
			Image itemDisconnectimage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/disconnect.gif"));
			itemDisconnect.setImage(itemDisconnectimage);
			itemDisconnect.setSelection(false);
			Image itemDisconnectdisabledImage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/disconnect_d.gif"));
			itemDisconnect.setDisabledImage(itemDisconnectdisabledImage);
			itemDisconnect.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					itemDisconnectWidgetSelected(evt);
				}
			});
			itemServer.setToolTipText("サーバになる");
			Image itemServerimage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/server.gif"));
			itemServer.setImage(itemServerimage);
			itemServer.setSelection(false);
			Image itemServerdisabledImage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/server_d.gif"));
			itemServer.setDisabledImage(itemServerdisabledImage);
			itemServer.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					itemServerWidgetSelected(evt);
				}
			});
			{
				coolItemEditor.setControl(toolBarEditor);
				coolItemEditor.setSize(new org.eclipse.swt.graphics.Point(23, 24));
				coolItemEditor.setPreferredSize(new org.eclipse.swt.graphics.Point(23, 24));
				coolItemEditor.setMinimumSize(new org.eclipse.swt.graphics.Point(23, 24));
				coolItemEditor.setText("coolItem3");
			}
			{
				// The GM cool item is created after the others, so it sits last in the bar; its
				// size is recomputed from its tool bar in postInitGUI.
				coolItemGM = new CoolItem(coolBar, SWT.NONE);
				coolItemGM.setSize(538, 24);
				coolItemGM.setPreferredSize(new Point(24, 22));
				coolItemGM.setMinimumSize(new Point(24, 22));
				coolItemGM.setText("coolItem4");
			}
			{
				toolBarGM = new ToolBar(coolBar, SWT.NONE);
				coolItemGM.setControl(toolBarGM);
				toolBarGM.setSize(525, 24);
				itemSetGM = new ToolItem(toolBarGM, SWT.DROP_DOWN);
				// These two images come from SWTResourceManager and are not in the dispose list
				// below.
				itemSetGM.setImage(SWTResourceManager.getImage("image/gm.gif"));
				itemSetGM.setToolTipText("ゲームマスターを指定します");
				itemSetGM.setHotImage(SWTResourceManager.getImage("image/gm.gif"));
				itemSetGM.addSelectionListener(new SelectionAdapter() {
					// Adds one user entry; the final name is captured by the listener, so each
					// entry keeps the text it was built with.
					private void createUserMenuItem(final Menu menu, final String name) {
						MenuItem item = new MenuItem(menu, SWT.NONE);
						item.setText(name);
						item.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent arg0) {
								// Sends only the part of the shown name before the first "/",
								// which is the handle.
								controller.callSetGM(name.split("/")[0]);
							}
						});
					}

					public void widgetSelected(SelectionEvent evt) {
						// Only a click on the drop-down arrow opens the menu; clicking the button
						// part does nothing.
						if (evt.detail == SWT.ARROW) {
							UserStatus[] status = controller.getStatus();
							if (status == null) return;
							
							// The menu is rebuilt from the current status list on every open, so
							// it always lists the users present now. Each entry shows the display name
							// and hands the handle to callSetGM.
							for (MenuItem item :menuSetGM.getItems()) {
								item.dispose();
							}
							
							for (int i = 0; i < status.length; i++) {
								createUserMenuItem(menuSetGM, status[i].getName());
							}
							
							// Places the menu just below the tool item; the bounds are relative to
							// toolBarGM and must be converted to display coordinates.
							Rectangle rect = itemSetGM.getBounds();
							Point pt = new Point(rect.x, rect.y + rect.height);
							pt = toolBarGM.toDisplay(pt);
							menuSetGM.setLocation(pt.x, pt.y);
							menuSetGM.setVisible(true);
						}
					}
				});
			}
			itemOpenSubEditor.setToolTipText("サブエディタ表示");
			Image itemOpenSubEditorimage = new Image(Display.getDefault(), this.getClass().getClassLoader().getResourceAsStream("image/openeditor.gif"));
			itemOpenSubEditor.setImage(itemOpenSubEditorimage);
			itemOpenSubEditor.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					itemOpenSubEditorWidgetSelected(evt);
				}
			});
			{
				GridData sashMainLData = new GridData();
				sashMainLData.verticalAlignment = org.eclipse.swt.layout.GridData.FILL;
				sashMainLData.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
				sashMainLData.widthHint = -1;
				sashMainLData.heightHint = -1;
				sashMainLData.horizontalIndent = 0;
				sashMainLData.horizontalSpan = 1;
				sashMainLData.verticalSpan = 1;
				sashMainLData.grabExcessHorizontalSpace = true;
				sashMainLData.grabExcessVerticalSpace = true;
				sashMain.setLayoutData(sashMainLData);
				sashMain.setSize(new org.eclipse.swt.graphics.Point(698, 432));
			}
			sashText.setSize(new org.eclipse.swt.graphics.Point(345, 432));
			// One white Color is shared by the log, the name field and the message box, and is
			// disposed once when the form is disposed.
			Color txtLogbackground = new Color(Display.getDefault(), 255, 255, 255);
			txtLog.setBackground(txtLogbackground);
			txtLog.setEditable(false);
			txtLog.setSize(new org.eclipse.swt.graphics.Point(325, 208));
			txtLog.setEnabled(true);
			txtLog.setLayout(null);
			compInput.setSize(new org.eclipse.swt.graphics.Point(345, 217));
			{
				// In the input row, FormAttachment(n, 1000, offset) puts an edge at n/1000 of the
				// composite's size plus offset. With the 345-pixel width set below, the label
				// spans 5 to 60, the name field ends at 157, the toggle spans 160 to 183, the
				// alias combo 187 to 300 and the delete button 305 to 345.
				FormData lblNameLData = new FormData();
				lblNameLData.height = 12;
				lblNameLData.width = 41;
				lblNameLData.left =  new FormAttachment(0, 1000, 5);
				lblNameLData.right =  new FormAttachment(0, 1000, 60);
				lblNameLData.top =  new FormAttachment(0, 1000, 8);
				lblNameLData.bottom =  new FormAttachment(0, 1000, 20);
				lblName.setLayoutData(lblNameLData);
				lblName.setText("ハンドル");
			}
			{
				FormData txtNameLData = new FormData();
				txtNameLData.height = 11;
				txtNameLData.width = 101;
				txtNameLData.left =  new FormAttachment(lblName, 0);
				txtNameLData.right =  new FormAttachment(500, 1000, -15);
				txtNameLData.top =  new FormAttachment(0, 1000, 4);
				txtNameLData.bottom =  new FormAttachment(0, 1000, 22);
				txtName.setLayoutData(txtNameLData);
				// The handle field is display only; postInitGUI and setLoginOK fill it from the
				// configuration.
				txtName.setEditable(false);
				txtName.setSize(new org.eclipse.swt.graphics.Point(89, 11));
				txtName.setToolTipText("あなたの名前です");
				txtName.setBackground(txtLogbackground);
			}
			{
				FormData btnShowNameLData = new FormData();
				btnShowNameLData.height = 22;
				btnShowNameLData.width = 23;
				// The toggle is pinned 12 pixels left and 11 right of the centre, so it stays
				// centred as the row widens.
				btnShowNameLData.left =  new FormAttachment(500, 1000, -12);
				btnShowNameLData.right =  new FormAttachment(500, 1000, 11);
				btnShowNameLData.top =  new FormAttachment(0, 1000, 2);
				btnShowNameLData.bottom =  new FormAttachment(0, 1000, 24);
				btnShowName.setLayoutData(btnShowNameLData);
				btnShowName.setText("／");
				// Starts selected, so messages show both handle and alias until the user turns it
				// off; the selection is passed with every chat call.
				btnShowName.setSelection(true);
				btnShowName.setToolTipText("ハンドルと別名を両方表示します");
				btnShowName.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						btnShowNameWidgetSelected(evt);
					}
				});
			}
			{
				FormData cboTempNameLData = new FormData();
				cboTempNameLData.height = 20;
				cboTempNameLData.width = 89;
				cboTempNameLData.left =  new FormAttachment(500, 1000, 15);
				cboTempNameLData.right =  new FormAttachment(1000, 1000, -45);
				cboTempNameLData.top =  new FormAttachment(0, 1000, 3);
				cboTempNameLData.bottom =  new FormAttachment(0, 1000, 23);
				cboTempName.setLayoutData(cboTempNameLData);
				cboTempName.setToolTipText("別名です");
				// Choosing an alias reports the current typing state under that alias and returns
				// focus to the message box.
				cboTempName.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						cboTempNameWidgetSelected(evt);
					}
				});
				// Enter in the combo adds a new alias; see cboTempNameKeyPressed.
				cboTempName.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent evt) {
						cboTempNameKeyPressed(evt);
					}
				});
				cboTempName.setLayout(null);
			}
			{
				FormData btnRemoveNameLData = new FormData();
				btnRemoveNameLData.height = 22;
				btnRemoveNameLData.width = 40;
				btnRemoveNameLData.left =  new FormAttachment(1000, 1000, -40);
				btnRemoveNameLData.right =  new FormAttachment(1000, 1000, 0);
				btnRemoveNameLData.top =  new FormAttachment(0, 1000, 2);
				btnRemoveNameLData.bottom =  new FormAttachment(0, 1000, 24);
				btnRemoveName.setLayoutData(btnRemoveNameLData);
				btnRemoveName.setText("削除");
				btnRemoveName.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						btnRemoveNameWidgetSelected(evt);
					}
				});
			}
			{
				// The message box fills from 28 pixels down to the bottom and stops 45 pixels
				// short of the right edge, leaving room for the 40-pixel send button.
				FormData txtMessageLData = new FormData();
				txtMessageLData.height = 182;
				txtMessageLData.width = 277;
				txtMessageLData.left =  new FormAttachment(0, 1000, 0);
				txtMessageLData.right =  new FormAttachment(1000, 1000, -45);
				txtMessageLData.top =  new FormAttachment(0, 1000, 28);
				txtMessageLData.bottom =  new FormAttachment(1000, 1000, 0);
				txtMessage.setLayoutData(txtMessageLData);
				// Message entry and the send button start disabled; setLoginOK turns them on after
				// login.
				txtMessage.setEditable(false);
				txtMessage.setSize(new org.eclipse.swt.graphics.Point(277, 182));
				txtMessage.setBackground(txtLogbackground);
				// Every text change, including clearing after a send, reports the writing state
				// through txtMessageModifyText.
				txtMessage.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent evt) {
						txtMessageModifyText(evt);
					}
				});
				// Enter is handled on key release; see txtMessageKeyReleased.
				txtMessage.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent evt) {
						txtMessageKeyReleased(evt);
					}
				});
			}
			{
				FormData btnSendLData = new FormData();
				btnSendLData.height = 189;
				btnSendLData.width = 40;
				btnSendLData.left =  new FormAttachment(1000, 1000, -40);
				btnSendLData.right =  new FormAttachment(1000, 1000, 0);
				btnSendLData.top =  new FormAttachment(0, 1000, 28);
				btnSendLData.bottom =  new FormAttachment(1000, 1000, 0);
				btnSend.setLayoutData(btnSendLData);
				btnSend.setText("発言");
				btnSend.setSize(new org.eclipse.swt.graphics.Point(40, 189));
				btnSend.setEnabled(false);
				btnSend.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						btnSendWidgetSelected(evt);
					}
				});
			}
			// The input row's form layout is set after all form data, with no margins so the
			// attachment offsets are the exact pixel positions.
			FormLayout compInputLayout = new FormLayout();
			compInput.setLayout(compInputLayout);
			compInputLayout.marginWidth = 0;
			compInputLayout.marginHeight = 0;
			compInputLayout.spacing = 0;
			compInput.layout();
			{
				tblMember.setHeaderVisible(true);
				tblMember.setLinesVisible(true);
				tblMember.setSize(new org.eclipse.swt.graphics.Point(330, 192));
			}
			{
				// Column 0 is the narrow writing marker column, 1 the handle and 2 the status;
				// setUsers and showStatus write to these indexes.
				colWriting.setWidth(20);
			}
			{
				colHandle.setText("ハンドル");
				colHandle.setWidth(120);
			}
			{
				colStatus.setWidth(100);
			}
			{
				tabfPlugin.setSize(new org.eclipse.swt.graphics.Point(344, 211));
				tabfPlugin.setLayout(null);
			}
			{
				// The main sash's FillLayout is set after the children exist and then laid out at
				// once.
				FillLayout sashMainLayout = new FillLayout(org.eclipse.swt.SWT.HORIZONTAL);
				sashMain.setLayout(sashMainLayout);
				sashMainLayout.type = org.eclipse.swt.SWT.HORIZONTAL;
				sashMainLayout.marginWidth = 0;
				sashMainLayout.marginHeight = 0;
				sashMainLayout.spacing = 0;
				sashMain.layout();
			}
			{
				// The status bar is 20 pixels high and takes no extra space from the grid.
				GridData statusBarLData = new GridData();
				statusBarLData.verticalAlignment = org.eclipse.swt.layout.GridData.CENTER;
				statusBarLData.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
				statusBarLData.widthHint = -1;
				statusBarLData.heightHint = 20;
				statusBarLData.horizontalIndent = 0;
				statusBarLData.horizontalSpan = 1;
				statusBarLData.verticalSpan = 1;
				statusBarLData.grabExcessHorizontalSpace = false;
				statusBarLData.grabExcessVerticalSpace = false;
				statusBar.setLayoutData(statusBarLData);
				statusBar.setSize(new org.eclipse.swt.graphics.Point(698, 20));
			}
			{
				// The user name label spans 3 to 100 pixels from the left edge.
				FormData lblUserNameLData = new FormData();
				lblUserNameLData.height = 14;
				lblUserNameLData.width = 95;
				lblUserNameLData.left =  new FormAttachment(0, 1000, 3);
				lblUserNameLData.right =  new FormAttachment(0, 1000, 100);
				lblUserNameLData.top =  new FormAttachment(0, 1000, 3);
				lblUserNameLData.bottom =  new FormAttachment(1000, 1000, -1);
				lblUserName.setLayoutData(lblUserNameLData);
				lblUserName.setSize(new org.eclipse.swt.graphics.Point(95, 14));
			}
			{
				FormData lblStatusLData = new FormData();
				lblStatusLData.height = 14;
				lblStatusLData.width = 96;
				// The status label starts 2 pixels after the user name label and ends 100 pixels
				// past that label's right edge, so with the values above it spans about 102 to
				// 200.
				lblStatusLData.left =  new FormAttachment(lblUserName, 2);
				lblStatusLData.right =  new FormAttachment(lblUserName, 100, SWT.RIGHT);
				// Both right labels run from 17.5% to 97.5% of the bar's height, 3 to 19 pixels
				// for the 20-pixel bar.
				lblStatusLData.top =  new FormAttachment(175, 1000, 0);
				lblStatusLData.bottom =  new FormAttachment(975, 1000, 0);
				lblStatus.setLayoutData(lblStatusLData);
				lblStatus.setSize(new org.eclipse.swt.graphics.Point(96, 14));
			}
			{
				FormData lblMessageLData = new FormData();
				lblMessageLData.height = 14;
				lblMessageLData.width = 494;
				// The message label takes the rest of the width from the status label to the right
				// edge.
				lblMessageLData.left =  new FormAttachment(lblStatus, 2);
				lblMessageLData.right =  new FormAttachment(1000, 1000, 0);
				lblMessageLData.top =  new FormAttachment(175, 1000, 0);
				lblMessageLData.bottom =  new FormAttachment(975, 1000, 0);
				lblMessage.setLayoutData(lblMessageLData);
				lblMessage.setSize(new org.eclipse.swt.graphics.Point(494, 14));
			}
			{
				FormLayout statusBarLayout = new FormLayout();
				statusBar.setLayout(statusBarLayout);
				statusBarLayout.marginWidth = 0;
				statusBarLayout.marginHeight = 0;
				statusBarLayout.spacing = 0;
				statusBar.layout();
			}
			// One column, so the cool bar, main sash and status bar stack vertically in creation
			// order.
			GridLayout thisLayout = new GridLayout(1, true);
			this.setLayout(thisLayout);
			thisLayout.marginWidth = 1;
			thisLayout.marginHeight = 1;
			thisLayout.numColumns = 1;
			thisLayout.makeColumnsEqualWidth = true;
			thisLayout.horizontalSpacing = 5;
			thisLayout.verticalSpacing = 1;
			this.layout();
			{
				// The menu bar belongs to the parent shell and replaces any bar it had, so this
				// form expects to own its shell's menus.
				menuBar = new Menu(this.getShell(), SWT.BAR);
				{
					menuFile = new MenuItem(menuBar, SWT.CASCADE);
					menuFileItems = new Menu(menuFile);
					menuFile.setMenu(menuFileItems);
					{
						// Saving the log from the menu uses the same handler as the tool item.
						menuSave = new MenuItem(menuFileItems, SWT.CASCADE);
						menuSave.setText("ログを保存...(&S)");
						menuSave.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								itemSaveLogWidgetSelected(evt);
							}
						});
					}
					{
						menuSeparatorLog = new MenuItem(menuFileItems, SWT.SEPARATOR);
						menuSeparatorLog.setText("menuItem6");
					}
					{
						menuConnect = new MenuItem(menuFileItems, SWT.CASCADE);
					}
					{
						menuDisconnect = new MenuItem(menuFileItems, SWT.CASCADE);
					}
					{
						menuSeparatorConnect = new MenuItem(menuFileItems, SWT.SEPARATOR);
					}
					{
						menuConfig = new MenuItem(menuFileItems, SWT.CASCADE);
					}
					{
						menuSeparatorConfig = new MenuItem(menuFileItems, SWT.SEPARATOR);
					}
					{
						menuExit = new MenuItem(menuFileItems, SWT.CASCADE);
					}
				}
				{
					// The plugin menu starts empty; addPluginView adds one submenu per registered
					// view.
					mitemShowPlugin = new MenuItem(menuBar, SWT.CASCADE);
					menuShowPlugin = new Menu(mitemShowPlugin);					
				}
				{
					// The master menu holds server actions that start disabled and are enabled
					// only for the GM by setLoginOK and setGM.
					menuServer = new MenuItem(menuBar, SWT.CASCADE);
					menuServerItems = new Menu(menuServer);
					{
						menuInit = new MenuItem(menuServerItems, SWT.CASCADE);
					}
					{
						menuSetPrimaryPlugin = new MenuItem(menuServerItems, SWT.CASCADE);
					}
					{
						menuLoadServer = new MenuItem(menuServerItems, SWT.CASCADE);
					}
					{
						menuSaveServer = new MenuItem(menuServerItems, SWT.CASCADE);
					}
				}
				{
					menuHelp = new MenuItem(menuBar, SWT.CASCADE);
					menuHelpItems = new Menu(menuHelp);
					menuAbout = new MenuItem(menuHelpItems, SWT.CASCADE);
				}
				this.getShell().setMenuBar(menuBar);
			}
			{
				menuFile.setText("ファイル(&F)");
			}
			{
				menuConnect.setText("接続");
				menuConnect.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuConnectWidgetSelected(evt);
					}
				});
			}
			{
				// Disconnect starts disabled to match the tool item state before login.
				menuDisconnect.setEnabled(false);
				menuDisconnect.setText("接続を切る");
				menuDisconnect.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuDisconnectWidgetSelected(evt);
					}
				});
			}
			{
				menuConfig.setText("設定...");
				menuConfig.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuConfigWidgetSelected(evt);
					}
				});
			}
			{
				menuExit.setText("終了(&X)");
				menuExit.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuExitWidgetSelected(evt);
					}
				});
			}
			{
				mitemShowPlugin.setText("プラグイン(&P)");
				mitemShowPlugin.setMenu(menuShowPlugin);
			}
			{
				menuServer.setText("マスター(&M)");
				menuServer.setSelection(true);
				menuServer.setMenu(menuServerItems);
			}
			{
				menuInit.setEnabled(false);
				menuInit.setText("全て初期化");
				menuInit.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuInitWidgetSelected(evt);
					}
				});
			}
			{
				menuSetPrimaryPlugin.setEnabled(false);
				menuSetPrimaryPlugin.setText("プライマリプラグインの選択...");
				menuSetPrimaryPlugin.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuSetPrimaryPluginWidgetSelected(evt);
					}
				});
			}
			{
				menuLoadServer.setEnabled(false);
				menuLoadServer.setText("サーバの状態をロード...");
				menuLoadServer.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuLoadServerWidgetSelected(evt);
					}
				});
			}
			{
				menuSaveServer.setEnabled(false);
				menuSaveServer.setText("サーバの状態を保存...");
				menuSaveServer.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuSaveServerWidgetSelected(evt);
					}
				});
			}
			{
				menuHelp.setText("ヘルプ(&H)");
				menuHelp.setMenu(menuHelpItems);
			}
			{
				menuAbout.setText("Chaplet Platformについて...");
				menuAbout.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						menuAboutWidgetSelected(evt);
					}
				});
			}
			
			// Releases the images and colour created with new in this method; widgets do not
			// dispose images or colours they are given.
			this.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					itemSaveLogimage.dispose();
					itemConnectimage.dispose();
					itemConnectdisabledImage.dispose();
					itemDisconnectimage.dispose();
					itemDisconnectdisabledImage.dispose();
					itemServerimage.dispose();
					itemServerdisabledImage.dispose();
					itemOpenSubEditorimage.dispose();
					txtLogbackground.dispose();
				}
			});
			// Runs last because it needs coolBar items, labels and the text field to exist.
			this.postInitGUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty hook called before any widget is created.
	 */
	public void preInitGUI() {
	}
	
	public void postInitGUI() {
		// The empty first entry lets the user fall back to no alias; btnRemoveNameWidgetSelected
		// cannot remove it because it only removes entries with non-empty text.
		cboTempName.add("");
		// The handle comes from the loaded configuration; a null name leaves both fields empty.
		Configuration conf = ConfigLoader.getInstance().load();
		lblUserName.setText(conf.getName() != null ? conf.getName() : "");
		txtName.setText(conf.getName() != null ? conf.getName() : "");
		// Menus built on this control are pop-up menus shown by the GM drop-down and the primary
		// plugin item.
		menuSetGM = new Menu(this);
		menuPrimaryPlugin = new Menu(this);
		// The font is made once and pushed to every child through SWTUtil.setFontRecursive.
		font = SWTUtil.createSizedFont(this, 10);
		setFont(font);
		SWTUtil.setFontRecursive(this, font);
		// The sizes given in initGUI leave no room for the grips and button borders of every
		// platform, so each item is sized to hold its whole tool bar.
		for (CoolItem item : coolBar.getItems()) {
			Point size = item.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
			item.setSize(item.computeSize(size.x, size.y));
		}
		// A second dispose listener, separate from the one in initGUI, frees the font and passes
		// the form to SWTUtil.disposeRecursive.
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				font.dispose();
				SWTUtil.disposeRecursive(MainForm.this);
			}
		});
	}
	
	/**
	 * Standalone launcher: puts a new form in a new shell and runs the event loop until the shell
	 * is disposed.
	 */
	public static void showGUI() {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			new MainForm(shell, SWT.NULL);
			shell.setLayout(new FillLayout());	
			// computeTrim adds the shell's borders and title bar so the client area is 700 by 480.
			Rectangle shellBounds = shell.computeTrim(  0, 0, 700, 480 );
			shell.setSize( shellBounds.width, shellBounds.height);
			
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void menuExitWidgetSelected(SelectionEvent evt) {
		Configuration conf = ConfigLoader.getInstance().load();
		// Asks for confirmation only while logged in; otherwise the shell is closed at once. Closing,
		// unlike disposing, tells the shell listener in Main, which saves the settings.
		if (conf.isLogin()) {
			MessageBox box = new MessageBox(this.getShell(), SWT.OK | SWT.CANCEL
					| SWT.ICON_WARNING);
			box.setText("終了");
			box.setMessage("本当に終了しますか？");
			int ret = box.open();
			if (ret == SWT.OK) {
				this.getShell().close();
			}
		}
		else {
			this.getShell().close();
		}
	}

	/**
	 * login returns false on failure, which is shown in the log as a system message; success is
	 * reported later through setLoginOK.
	 */
	protected void menuConnectWidgetSelected(SelectionEvent evt) {
		if (!controller.login()) {
			appendSystemLog("ログイン失敗です。");
		}
	}
	
	protected void menuDisconnectWidgetSelected(SelectionEvent evt) {
		controller.logout();
	}
	
	/**
	 * The reload is queued with asyncExec, so it runs after this menu event has finished.
	 */
	protected void menuInitWidgetSelected(SelectionEvent evt) {
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				controller.reload();
			}
		});
	}
	
	protected void menuSetPrimaryPluginWidgetSelected(SelectionEvent evt) {
		// Only the host has the server's plugins. Like the GM drop-down, the menu is rebuilt on
		// every open, and each entry sends its plugin id.
		ArrayList list = controller.getPluginList();
		// A null list means this client is not hosting the server; only a status bar notice is
		// shown.
		if (list == null) {
			setMessage("プライマリプラグインはサーバになったときだけ選択できます。");
			return;
		}
		for (MenuItem item : menuPrimaryPlugin.getItems()) {
			item.dispose();
		}
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			// Each entry is a String array with the plugin id at index 0 and its label at index 1.
			final String[] plugin = (String[])iter.next();
			MenuItem item = new MenuItem(menuPrimaryPlugin, SWT.NONE);
			item.setText(plugin[1]);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					controller.setPrimaryPlugin(plugin[0]);
				}
			});
		}
		// The menu opens at the mouse pointer, since a menu bar item has no bounds to place it
		// under.
		menuPrimaryPlugin.setLocation(getDisplay().getCursorLocation());
		menuPrimaryPlugin.setVisible(true);
	}
	
	/**
	 * Builds the settings dialog with each client plugin from the controller; if opening fails, a
	 * notice appears in the status bar and the error is logged.
	 */
	protected void menuConfigWidgetSelected(SelectionEvent evt) {
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				PropDialog dialog = new PropDialog(getShell(), 0);
				for (Iterator iter = controller.pluginIterator(); iter.hasNext();) {
					ClientPlugin element = (ClientPlugin)iter.next();
					dialog.addPlugin(element);
				}
				
				try {
					dialog.open();
				}
				catch (Exception e) {
					setMessage("設定ファイルの読み込みに失敗しました。");
					LogFactory.getLog(getClass()).error("open config", e);
				}
			}
		});
	}

	/**
	 * コントローラをセットします。
	 * @param ctl セットするチャットクライアント。
	 */
	public void setController(ChatClient ctl) {
		// Also registers this form as the controller's view so the controller can call the
		// IMainView methods.
		controller = ctl;
		controller.setView(this);
	}
	
	/**
	 * Ignores an empty box; after a send, clearing the box fires the modify listener, which resets
	 * isWriting and reports writing(false).
	 */
	protected void btnSendWidgetSelected(SelectionEvent evt) {
		String message = txtMessage.getText();
		if (message != null && message.length() > 0) {
			// Passes the alias combo text, the message and whether to show the handle along with
			// the alias.
			controller.chat(cboTempName.getText(), message, btnShowName.getSelection());
			txtMessage.setText("");
		}
	}
	
	protected void menuNextSceneWidgetSelected(SelectionEvent evt) {
		
	}
	
	protected void menuRefreshWidgetSelected(SelectionEvent evt) {
		
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#appendLog(java.lang.String[])
	 */
	public void appendLog(final String[] text) {
		// Expects text[1] to be the speaker and each entry from index 2 on to be one line; text[0]
		// is not shown. For speaker "Taro" the bold range starts at the old end of the log and
		// covers 5 characters, "Taro：".
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				StyleRange range1 = new StyleRange();
				range1.start = txtLog.getText().length();
				range1.length = text[1].length() + 1;
				range1.fontStyle = SWT.BOLD;
				txtLog.append(text[1] + "：");
				txtLog.setStyleRange(range1);
				// Message lines follow the speaker on the same line, each ending in CRLF.
				for (int i = 2; i < text.length; i++) {
					txtLog.append(text[i] + "\r\n");
				}
				// Moving the caret to the end scrolls the log to the newest text.
				txtLog.setSelection(txtLog.getCharCount());
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#setUsers(java.lang.String[], java.lang.String[])
	 */
	public void setUsers(final String[] hands, final String[] writing) {
		// getDisplay fails on a disposed widget, so calls arriving after the form closes are
		// dropped here.
		if (this.isDisposed()) return;
		
		Runnable runnable = new Runnable() {
			public void run() {
				// A null hands array keeps the current rows and only refreshes the writing marks
				// below.
				if (hands != null) {
					tblMember.removeAll();
					for (int i = 0; i < hands.length; i++) {
						// Each entry is split on commas; field 0 identifies the user, field 1 is
						// shown as the handle and any further fields are joined into the status
						// column. Entries with fewer than two fields get no row.
						String[] user = ChatUtils.split(hands[i], ",");
						if (user.length <= 1) continue;
						
						TableItem item = null;
						// The table was just emptied and at most one row is added per entry, so
						// this test holds for every entry and each kept entry gets a new row
						// carrying its fields as data.
						if (tblMember.getItemCount() <= i) {
							item = new TableItem(tblMember, SWT.NULL);
							item.setData(user);
						}
						item.setText(1, user[1]);
						// For fields "away" and "busy" the buffer becomes "away / busy / ", and
						// removing its last two characters drops the final slash and space.
						StringBuffer buffer = new StringBuffer();
						for (int j = 2; j < user.length; j++) {
							buffer.append(user[j]);
							buffer.append(' ');
							buffer.append('/');
							buffer.append(' ');
						}
						if (buffer.length() > 0) {
							buffer.delete(buffer.length() - 2, buffer.length());
						}
						item.setText(2, buffer.toString());
					}
				}
				// Marks with "φ" each row whose stored field 0 equals one of the writing ids, and
				// blanks the rest; a null writing array leaves the marks as they were.
				if (writing != null) {
					for (int i = 0; i < tblMember.getItemCount(); i++) {
						TableItem item = tblMember.getItem(i);
						boolean set = false;
						for (int j = 0; j < writing.length; j++) {
							if (((String[])item.getData())[0].equals(writing[j])) {
								set = true;
								break;
							}
						}
						if (set) {
							item.setText(0, "φ");
						}
						else {
							item.setText(0, "");
						}
					}
				}
			}
		};
		this.getDisplay().asyncExec(runnable);
	}
	
	protected void txtMessageModifyText(ModifyEvent evt) {
		// Only the transition from empty to non-empty sends writing(true), with the current alias.
		if (this.txtMessage.getText().length() > 0 && !this.isWriting) {
			this.isWriting = true;
			this.controller.writing(true, cboTempName.getText());
		}
		else if (this.txtMessage.getText().length() == 0 && this.isWriting) {
			this.isWriting = false;
			this.controller.writing(false, cboTempName.getText());
		}
	}
	
	protected void cboTempNameKeyPressed(KeyEvent evt) {
		// On Enter, an alias already in the list just moves focus to the message box; the
		// comparison is exact text, so the empty alias matches the blank first entry.
		if (evt.character == '\r') {
			for (int i = 0; i < cboTempName.getItemCount(); i++) {
				if (cboTempName.getText().equals(cboTempName.getItem(i))) {
					txtMessage.setFocus();
					return;
				}
			}
			// A new alias is added to the list and the current writing state is sent again under
			// it.
			cboTempName.add(cboTempName.getText());
			this.controller.writing(isWriting, cboTempName.getText());
			txtMessage.setFocus();
		}
	}
	
	protected void btnRemoveNameWidgetSelected(SelectionEvent evt) {
		// Needs a selected entry with non-empty text, so the blank first entry is never removed;
		// after removal the alias is cleared and the writing state is sent with an empty alias.
		if (cboTempName.getSelectionIndex() >= 0 && cboTempName.getText().length() > 0) {
			cboTempName.remove(cboTempName.getSelectionIndex());
			cboTempName.setText("");
			this.controller.writing(isWriting, cboTempName.getText());
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#appendSystemLog(java.lang.String)
	 */
	public void appendSystemLog(final String text) {
		// Dropped when the form is disposed, since getDisplay would fail.
		if (this.isDisposed()) return;
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				StyleRange range1 = new StyleRange();
				// "[SystemMessage：" is 15 characters; starting one past the old end skips the "["
				// and the 14-character length covers "SystemMessage：", shown bold red.
				range1.start = txtLog.getText().length() + 1;
				range1.length = 14;
				range1.fontStyle = SWT.BOLD;
				range1.foreground = getDisplay().getSystemColor(SWT.COLOR_RED);
				txtLog.append("[SystemMessage：");
				txtLog.setStyleRange(range1);
				// The message text and closing bracket stay in the normal style.
				txtLog.append(text + "]\r\n");
				txtLog.setSelection(txtLog.getCharCount());
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#appendFunctionLog(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void appendFunctionLog(final String funcName, final String name, final String text) {
		// Writes "name(func)：text"; the name is bold and the function name bold blue, while the
		// brackets and colon use the normal style.
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				StyleRange range1 = new StyleRange();
				range1.start = txtLog.getText().length();
				// The range covers only the name, not the "(" appended with it.
				range1.length = name.length();
				range1.fontStyle = SWT.BOLD;
				txtLog.append(name + "(");
				txtLog.setStyleRange(range1);
				
				// Starts at the new end of the log, after "name(" has been appended.
				StyleRange range2 = new StyleRange();
				range2.start = txtLog.getText().length();
				range2.length = funcName.length();
				range2.fontStyle = SWT.BOLD;
				range2.foreground = getDisplay().getSystemColor(SWT.COLOR_BLUE);
				txtLog.append(funcName + ")：");
				txtLog.setStyleRange(range2);

				txtLog.append(text + "\r\n");
				txtLog.setSelection(txtLog.getCharCount());
			}
		});
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#setLoginOK(boolean)
	 */
	public void setLoginOK(final boolean ok) {
		// Dropped when the form is disposed, since getDisplay would fail.
		if (this.isDisposed()) return;
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Records the login state in the shared configuration, where the exit menu reads
				// it to decide whether to ask for confirmation.
				Configuration conf = ConfigLoader.getInstance().load();
				// The exit menu asks for confirmation while this is set.
				conf.setLogin(ok);
				menuConnect.setEnabled(!ok);
				menuDisconnect.setEnabled(ok);
				itemConnect.setEnabled(!ok);
				itemDisconnect.setEnabled(ok);
				btnSend.setEnabled(ok);
				txtMessage.setEditable(ok);
				itemServer.setEnabled(!ok);
				// The four master menu items follow the configuration's GM flag whether or not the
				// login succeeded.
				menuLoadServer.setEnabled(conf.isGM());
				menuSaveServer.setEnabled(conf.isGM());
				menuInit.setEnabled(conf.isGM());
				menuSetPrimaryPlugin.setEnabled(conf.isGM());
				// The GM drop-down needs both the GM flag and a live login.
				itemSetGM.setEnabled(conf.isGM() & ok);
				if (ok) {
					lblUserName.setText(conf.getName());
					txtName.setText(conf.getName());
				}
				else {
					// On logout the member list is cleared; the name fields keep their last value.
					tblMember.removeAll();
				}
				
				// Every registered plugin view gets the same login state, in plugin name order.
				for (Iterator iter = pluginViewMap.values().iterator(); iter.hasNext();) {
					IPluginView pluginView = (IPluginView)iter.next();
					pluginView.setLoginOK(ok);
				}
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#showStatus(jp.quadevex.chaplet.UserStatus[])
	 */
	public void showStatus(final UserStatus[] status) {
		// Rebuilds the member table from the status array: "φ" when the user is writing, then the
		// name and the status text.
		Runnable runnable = new Runnable() {
			public void run() {
				// After removeAll the table is empty, so the item-count test below is false for
				// each index and every status gets a new row.
				tblMember.removeAll();
				for (int i = 0; i < status.length; i++) {
					TableItem item = null;
					if (tblMember.getItemCount() > i) {
						tblMember.getItem(i);
					}
					else {
						item = new TableItem(tblMember, SWT.NULL);
					}
					String[] data = new String[] {
						status[i].isWriting() ? "φ" : "",
						status[i].getName(),
						status[i].getStatus()
					};
					item.setText(data);
				}
			}
		};
		this.getDisplay().asyncExec(runnable);
	}
	
	/**
	 * Opens a modeless sub editor each time; text it transfers is queued with asyncExec and
	 * appended to the message box on the UI thread.
	 */
	protected void itemOpenSubEditorWidgetSelected(SelectionEvent evt) {
		SubEditDialog dialog = new SubEditDialog(this.getShell(),
			SWT.DIALOG_TRIM | SWT.MODELESS);
		dialog.addTransferListener(new ITransferListener() {
			public void textTransfered(final String text) {
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						txtMessage.append(text);
					}
				});
			}
		});
		dialog.open();
	}
	
	/**
	 * Same behaviour as the Connect menu item.
	 */
	protected void itemConnectWidgetSelected(SelectionEvent evt) {
		if (!controller.login()) {
			appendSystemLog("ログイン失敗です。");
		}
	}
	
	protected void itemDisconnectWidgetSelected(SelectionEvent evt) {
		controller.logout();
	}
	
	/**
	 * Starting a server is left to the controller; the form's state changes only when the
	 * controller calls back.
	 */
	protected void itemServerWidgetSelected(SelectionEvent evt) {
		controller.startServer();
	}
	
	/**
	 * The save dialog runs from the event queue; cancelling returns null and nothing is written,
	 * and an IOException is logged without telling the user.
	 */
	protected void itemSaveLogWidgetSelected(SelectionEvent evt) {
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterExtensions(new String[] { "*.txt" });
				String name = dialog.open();
				if (name != null) {
					TextStore store = TextStore.getInstance();
					try {
						store.store(txtLog, name);
					}
					catch (IOException e) {
						LogFactory.getLog(MainForm.class).error("item save", e);
					}
				}
			}
		});
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#setController(jp.quadevex.chaplet.core.client.ClientPlugin)
	 */
	public void setController(ClientPlugin ctl) {
		// Unlike the ChatClient overload, this one does not register the form as a view, and a
		// ClientPlugin that is not a ChatClient makes the cast throw ClassCastException.
		controller = (ChatClient)ctl;
	}

	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IPluginView#getPluginName()
	 */
	public String getPluginName() {
		return "Chaplet Platform";
	}
	
	/**
	 * Only the tooltip changes here; the toggle's selection itself is read when a message is sent.
	 */
	protected void btnShowNameWidgetSelected(SelectionEvent evt) {
		if (btnShowName.getSelection()) {
			btnShowName.setToolTipText("ハンドルと別名を両方表示します");
		}
		else {
			btnShowName.setToolTipText("別名だけを表示します");
		}
	}
	
	protected void txtMessageKeyReleased(KeyEvent evt) {
		// Enter without Ctrl sends the message like the send button; Ctrl+Enter does not send.
		if (evt.keyCode == '\r' && (evt.stateMask & SWT.CTRL) == 0) {
			String message = txtMessage.getText();
			if (message != null && message.length() > 0) {
				controller.chat(cboTempName.getText(), message, btnShowName.getSelection());
				txtMessage.setText("");
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IPluginView#getSWTComponent()
	 */
	public Composite getSWTComponent() {
		return this;
	}

	/**
	 * Suggests "chaplet.server" in the configuration's work directory; a cancelled dialog returns
	 * null and nothing is saved.
	 */
	protected void menuSaveServerWidgetSelected(SelectionEvent evt) {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*.server"});
		dialog.setFileName("chaplet.server");
		dialog.setFilterPath(ConfigLoader.getInstance().getWorkDir().getAbsolutePath());
		String name = dialog.open();
		if (name != null) {
			controller.saveServerSetting(name);
		}
	}

	/**
	 * Same dialog defaults as saving; the chosen path is passed to the controller to load.
	 */
	protected void menuLoadServerWidgetSelected(SelectionEvent evt) {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] {"*.server"});
		dialog.setFileName("chaplet.server");
		dialog.setFilterPath(ConfigLoader.getInstance().getWorkDir().getAbsolutePath());
		String name = dialog.open();
		if (name != null) {
			controller.loadServerSetting(name);
		}
	}

	protected void menuAboutWidgetSelected(SelectionEvent evt) {
		// The about text starts with the platform name, followed by one line per configured plugin
		// with its name and version; the box title reuses the menu item's text.
		StringBuffer text = new StringBuffer(getPluginName());
		for (Iterator iter = ConfigLoader.getInstance().load().pluginIterator(); iter.hasNext();) {
			Plugin plugin = (Plugin)iter.next();
			text.append("\n").append(plugin.getName()).append(" ").append(plugin.getVersion());
		}
		MessageBox box = new MessageBox(getShell(), SWT.ICON_INFORMATION);
		box.setText(menuAbout.getText());
		box.setMessage(text.toString());
		box.open();
	}


	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#setStatus(java.lang.String)
	 */
	public void setStatus(final String status) {
		// Dropped when the form is disposed, since getDisplay would fail.
		if (this.isDisposed()) return;
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				lblStatus.setText(status);
			}
		});
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#setMessage(java.lang.String)
	 */
	public void setMessage(final String message) {
		// Dropped when the form is disposed, since getDisplay would fail.
		if (this.isDisposed()) return;
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				lblMessage.setText(message);
				// A separate thread waits five seconds and then queues the clearing on the UI
				// thread, so the UI thread never sleeps. If "A" is shown at 0 s and "B" at 3 s,
				// A's check at 5 s finds "B" and leaves it, and B is cleared at 8 s.
				final Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000 * 5);
						} catch (InterruptedException e) {
						}
						// Skips the clearing when the form was closed during the wait.
						if (!isDisposed()) {
							getDisplay().asyncExec(new Runnable() {
								public void run() {
									// Compares text only, so if the same message is posted twice
									// the first timer clears it.
									if (lblMessage.getText().equals(message)) {
										lblMessage.setText("");
									}
								}
							});
						}
					}
				}, "ui-message");
				thread.start();
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IPluginContainer#addPluginView(jp.quadevex.chaplet.core.ui.IPluginView)
	 */
	public void addPluginView(final IPluginView pluginView) {
		// Registers the view and adds a submenu under the plugin menu offering tab or window
		// display; nothing is shown until one is chosen.
		this.pluginViewMap.put(pluginView.getPluginName(), pluginView);
		MenuItem item = new MenuItem(menuShowPlugin, SWT.CASCADE);
		item.setText(pluginView.getPluginName());
		Menu menu = new Menu(item);
		MenuItem itemTab = new MenuItem(menu, SWT.CASCADE);
		itemTab.setText("タブ表示");
		MenuItem itemWindow = new MenuItem(menu, SWT.CASCADE);
		itemWindow.setText("ウィンドウ表示");
		itemTab.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				showAsTabItem(pluginView);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		itemWindow.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				showAsWindow(pluginView);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		item.setMenu(menu);
	}
	
	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IPluginContainer#activatePluginView(jp.quadevex.chaplet.core.ui.IPluginView)
	 */
	public void activatePluginView(IPluginView pluginView) {
		// Only views that have an entry in pluginDialogMap, that is views shown in a window, are
		// moved to a tab; a view already in a tab or never shown is left as it is.
		for (Iterator iter = this.pluginDialogMap.keySet().iterator(); iter.hasNext();) {
			IPluginView view = (IPluginView)iter.next();
			if (view == pluginView) {
				this.showAsTabItem(pluginView);
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IPluginContainer#showAsTabItem(jp.quadevex.chaplet.core.ui.IPluginView)
	 */
	public void showAsTabItem(final IPluginView pluginView) {
		// Queued on the UI thread; creates a tab for the view unless a live one exists, closes any
		// window the view was in, then selects the tab and records VIEW_TAB.
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				CTabItem tabItem = (CTabItem)pluginTabMap.get(pluginView);
				// Recorded before any change so the GM check at the end can tell whether this view
				// was already the selected tab.
				boolean selected = tabItem != null && tabItem == tabfPlugin.getSelection();
				if (tabItem == null || tabItem.isDisposed()) {
					tabItem = new CTabItem(MainForm.this.tabfPlugin, SWT.CLOSE);
					tabItem.setText(pluginView.getPluginName());
					// When the user closes the tab, the component is moved back under this form so
					// it survives the tab, the map entry is dropped and the view state becomes
					// VIEW_NONE.
					tabItem.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent arg0) {
							// Skips re-parenting when the component itself is already disposed; in
							// that case the map entry is not removed.
							if (!pluginView.getSWTComponent().isDisposed()) {
								pluginView.getSWTComponent().setParent(MainForm.this);
								pluginTabMap.remove(pluginView);
							}
							Configuration conf = ConfigLoader.getInstance().load();
							conf.setDefaultViewState(pluginView, Configuration.VIEW_NONE);
						}
					});
					// The component must be re-parented to the tab folder first, because
					// CTabItem.setControl rejects a control with another parent.
					pluginView.getSWTComponent().setParent(tabfPlugin);
					tabItem.setControl(pluginView.getSWTComponent());
					pluginView.getSWTComponent().setVisible(true);
					pluginView.getSWTComponent().setEnabled(true);
					pluginTabMap.put(pluginView, tabItem);
				}
				// Removing the shell from pluginDialogMap before disposing it means a later
				// showAsWindow builds a fresh window.
				Shell shell = (Shell)pluginDialogMap.remove(pluginView);
				if (shell != null) {
					shell.dispose();
				}
				tabfPlugin.forceFocus();
				pluginView.getSWTComponent().setFocus();
				redraw();
				// With more than one tab, the selection goes to tab 0 first and then to the target
				// tab.
				if (MainForm.this.tabfPlugin.getItemCount() > 1) {
					MainForm.this.tabfPlugin.setSelection(0);
				}
				MainForm.this.tabfPlugin.setSelection(tabItem);
				
				Configuration conf = ConfigLoader.getInstance().load();
				// Only the GM tells the controller which plugin is active, and only when the view was
				// not already the selected tab, so that two GM windows do not bounce the server's
				// announcement back and forth; every client records its own default view state.
				if (conf.isGM() && !selected) {
					controller.activatePlugin(pluginView.getPluginId());
				}
				conf.setDefaultViewState(pluginView, Configuration.VIEW_TAB);
			}
		});
	}

	/**
	 * ウィンドウ表示に切り替えます。
	 * @param pluginView 表示するプラグイン。
	 */
	public void showAsWindow(final IPluginView pluginView) {
		// Queued on the UI thread; if the view's window still exists it is just shown again,
		// otherwise a new shell is built and the view is moved out of its tab.
		this.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// A closed window stays in pluginDialogMap but is disposed, so the isDisposed
				// check makes a new one.
				final Shell shell = (Shell)pluginDialogMap.get(pluginView);
				if (shell == null || shell.isDisposed()) {
					final Display display = Display.getDefault();
					final Shell newShell = new Shell(display);
					newShell.setText(pluginView.getPluginName());
					ShellListener listener = new ShellListener() {
						public void shellActivated(ShellEvent arg0) {
						}
						// On close the component is hidden, disabled and moved back under this
						// form so it is not destroyed with the shell, and the view state becomes
						// VIEW_NONE.
						public void shellClosed(ShellEvent arg0) {
							pluginView.getSWTComponent().setEnabled(false);
							pluginView.getSWTComponent().setVisible(false);
							pluginView.getSWTComponent().setParent(MainForm.this);
							Configuration conf = ConfigLoader.getInstance().load();
							conf.setDefaultViewState(pluginView, Configuration.VIEW_NONE);
						}
						public void shellDeactivated(ShellEvent arg0) {
						}
						public void shellDeiconified(ShellEvent arg0) {
						}
						public void shellIconified(ShellEvent arg0) {
						}
					};
					newShell.addShellListener(listener);
					newShell.setLayout(new FillLayout());
					// Sizes the window so its client area matches the component's current size.
					Point size = pluginView.getSWTComponent().getSize();
					Rectangle shellBounds = newShell.computeTrim(  0, 0, size.x, size.y);
					newShell.setSize(shellBounds.width, shellBounds.height);
					
					CTabItem tabItem = null;
					// Looks for the tab whose control is this component; tabItem is reset to null
					// on each mismatch, so it is null after the loop when no tab matches.
					for (int i = tabfPlugin.getItemCount() - 1; i >= 0; i--) {
						tabItem = tabfPlugin.getItem(i);
						if (tabItem.getControl() == pluginView.getSWTComponent()) {
							break;
						}
						else {
							tabItem = null;
						}
					}
					// Disposing the tab runs its dispose listener right away, moving the component
					// back under this form and setting VIEW_NONE, before the VIEW_WINDOW write
					// below.
					if (tabItem != null) {
						tabItem.dispose();
					}
					// The move into the new shell is queued behind this runnable, so it runs after
					// the tab is gone and the view state is stored; the shell enters
					// pluginDialogMap only at that point, and the final pack sets the shell to the
					// component's preferred size.
					getDisplay().asyncExec(new Runnable() {
						public void run() {
							newShell.setLayout(new FillLayout());
							pluginView.getSWTComponent().setParent(newShell);
							pluginView.getSWTComponent().setEnabled(true);
							pluginView.getSWTComponent().setVisible(true);
							pluginDialogMap.put(pluginView, newShell);								
							Point size = pluginView.getSWTComponent().getSize();
							Rectangle shellBounds = newShell.computeTrim(  0, 0, size.x, size.y );
							newShell.setSize( shellBounds.width, shellBounds.height);
							newShell.pack();
							newShell.open();
						}
					});
					// The shell is shown at once and filled when the queued runnable runs.
					newShell.setVisible(true);
					Configuration conf = ConfigLoader.getInstance().load();
					conf.setDefaultViewState(pluginView, Configuration.VIEW_WINDOW);
				}
				else {
					// An existing window is made visible again without being rebuilt or re-sized.
					shell.setVisible(true);
				}
			}
		});
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IPluginView#getPluginId()
	 */
	public String getPluginId() {
		// The form's plugin id is the controller's.
		return controller.getPluginId();
	}

	protected void cboTempNameWidgetSelected(SelectionEvent evt) {
		this.controller.writing(isWriting, cboTempName.getText());
		txtMessage.setFocus();
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#getSelectedUser()
	 */
	public String getSelectedUser() {
		// Returns the handle in column 1 of the selected row, the display name up to its "/", or
		// null when no row is selected.
		int selection = tblMember.getSelectionIndex();
		if (selection < 0) {
			return null;
		}
		else {
			return tblMember.getItem(selection).getText(1).split("/")[0];
		}
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.chaplet.core.ui.IMainView#setGM(boolean)
	 */
	public void setGM(final boolean gm) {
		// Dropped when the form is disposed, since getDisplay would fail.
		if (isDisposed()) return;
		getDisplay().asyncExec(new Runnable(){
			public void run() { 
				menuLoadServer.setEnabled(gm);
				menuSaveServer.setEnabled(gm);
				menuInit.setEnabled(gm);
				menuSetPrimaryPlugin.setEnabled(gm);
				// Unlike setLoginOK, the GM drop-down here follows the GM flag alone, without the
				// login state.
				itemSetGM.setEnabled(gm);
			}
		});
	}

}
