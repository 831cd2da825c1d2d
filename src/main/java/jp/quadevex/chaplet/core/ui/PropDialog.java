/*
 * Builds a modal settings dialog with a tree of pages on the left and a stacked detail area on the
 * right, whose first page edits server address, port and handle name. Plugins registered through
 * addPlugin before open() may each contribute a config page, which postInitGUI creates inside the
 * stacked area and keys by plugin name. loadProperties fills the fields and every plugin page from
 * the loaded Configuration, and OK runs saveProperties, which writes them all back and stores the
 * configuration. Selecting a tree item swaps the StackLayout's top control to the matching page.
 */
package jp.quadevex.chaplet.core.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.Configuration;
import jp.quadevex.chaplet.core.client.ClientPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * プロパティのダイアログボックス
 * ここから各プラグインのコンフィグダイアログを呼び出す
 */
public class PropDialog extends Dialog {
	private Text txtUserName;
	private Label lblUserName;
	private Text txtPort;
	private Label lblPort;
	private Text txtServerAddress;
	private Label lblServerAddress;
	private Composite compBasis;
	private Label lblCaption;
	private Composite compShowDetail;
	private Composite compDetail;
	private Tree treePlugin;
	private SashForm sashMain;
	private Button btnCancel;
	private Button btnOK;
	private Composite compButtons;
	private Shell dialogShell;

	/**
	 * Plugins added by addPlugin; read only once, in postInitGUI, so a plugin added after open()
	 * has started gets no page.
	 */
	private ArrayList pluginList = new ArrayList();
	/**
	 * Config pages returned by plugins, in plugin order; loadProperties and saveProperties walk
	 * this list to push values in and pull them out.
	 */
	private ArrayList dialogList = new ArrayList();
	/**
	 * Maps a plugin's display name to its page's root Composite for tree selection; two plugins
	 * with the same name leave only the later page reachable, while both stay in dialogList.
	 */
	private HashMap dialogMap = new HashMap();

	/**
	 * Created in postInitGUI and disposed together with sashMain.
	 */
	private Font font;
	
	public PropDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Blocks until the shell is disposed. Any exception during setup is only printed, and the
	 * dialog then never appears; its shell is disposed.
	 */
	public void open() {
		try {
			// Hook run before any widget exists; it does nothing here.
			preInitGUI();
			
			Shell parent = getParent();
			// APPLICATION_MODAL blocks input to the application's other shells while this dialog
			// is open.
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM
			| SWT.APPLICATION_MODAL);
			dialogShell.setText(getText());
			{
				sashMain = new SashForm(dialogShell, SWT.HORIZONTAL);
				{
					treePlugin = new Tree(sashMain, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
					treePlugin.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							lstPluginWidgetSelected(evt);
						}
					});
				}
				{
					compDetail = new Composite(sashMain, SWT.NONE);
					// The tree gets 3/10 of the sash width and the detail area 7/10.
					sashMain.setWeights(new int[] {3, 7});
					{
						lblCaption = new Label(compDetail, SWT.BORDER | SWT.CENTER | SWT.SHADOW_OUT);
					}
					{
						compShowDetail = new Composite(compDetail, SWT.NONE);					
						{
							compBasis = new Composite(compShowDetail, SWT.NONE);
							{
								lblServerAddress = new Label(compBasis, SWT.NONE);
							}
							{
								txtServerAddress = new Text(compBasis, SWT.BORDER);
							}
							{
								lblPort = new Label(compBasis, SWT.NONE);
							}
							{
								txtPort = new Text(compBasis, SWT.BORDER);
							}
							{
								lblUserName = new Label(compBasis, SWT.NONE);
							}
							{
								txtUserName = new Text(compBasis, SWT.BORDER);
							}
						}
					}
				}
			}
			{
				compButtons = new Composite(dialogShell, SWT.NONE);
				{
					btnOK = new Button(compButtons, SWT.PUSH | SWT.CENTER);
				}
				{
					btnCancel = new Button(compButtons, SWT.PUSH | SWT.CENTER);
				}
			}

			// Replaces the title set from getText() above.
			dialogShell.setText("接続設定");
			dialogShell.setSize(new Point(462,331));
			{
				FormData sashMainLData = new FormData();
				sashMainLData.height = 281;
				sashMainLData.width = 462;
				// With a denominator of 1000, 0/1000 is the left or top edge and 1000/1000 the
				// right or bottom edge, plus the pixel offset.
				sashMainLData.left =  new FormAttachment(0, 1000, 0);
				sashMainLData.right =  new FormAttachment(1000, 1000, 0);
				sashMainLData.top =  new FormAttachment(0, 1000, 0);
				// Offset -50 stops the sash 50 px above the bottom, leaving room for the 40 px
				// button row and a 10 px gap.
				sashMainLData.bottom =  new FormAttachment(1000, 1000, -50);
				sashMain.setLayoutData(sashMainLData);
				sashMain.setSize(sashMainLData.width, sashMainLData.height);
			}
			FormData lblCaptionLData = new FormData();
			lblCaptionLData.height = 13;
			lblCaptionLData.width = 210;
			lblCaptionLData.left =  new FormAttachment(0, 1000, 10);
			lblCaptionLData.right =  new FormAttachment(1000, 1000, -10);
			lblCaptionLData.top =  new FormAttachment(0, 1000, 5);
			lblCaptionLData.bottom =  new FormAttachment(0, 1000, 20);
			lblCaption.setLayoutData(lblCaptionLData);
			lblCaption.setText("基本設定");
			lblCaption.setSize(lblCaptionLData.width, lblCaptionLData.height);
			final Color lblCaptionbackground = new Color(Display.getDefault(), 255, 255, 255);
			lblCaption.setBackground(lblCaptionbackground);
			{
				FormData compShowDetailLData = new FormData();
				compShowDetailLData.height = 251;
				compShowDetailLData.width = 232;
				compShowDetailLData.left =  new FormAttachment(0, 1000, 5);
				compShowDetailLData.right =  new FormAttachment(1000, 1000, -10);
				// Top at 30 keeps the detail area below the caption label, which spans y 5 to 20.
				compShowDetailLData.top =  new FormAttachment(0, 1000, 30);
				compShowDetailLData.bottom =  new FormAttachment(1000, 1000, 0);
				compShowDetail.setLayoutData(compShowDetailLData);
			}
			{
				compBasis.setSize(new Point(217,251));
				{
					FormData lblServerAddressLData = new FormData();
					lblServerAddressLData.height = 15;
					lblServerAddressLData.width = 80;
					lblServerAddressLData.left =  new FormAttachment(0, 1000, 0);
					lblServerAddressLData.right =  new FormAttachment(0, 1000, 80);
					lblServerAddressLData.top =  new FormAttachment(0, 1000, 5);
					lblServerAddressLData.bottom =  new FormAttachment(0, 1000, 20);
					lblServerAddress.setLayoutData(lblServerAddressLData);
					lblServerAddress.setText("サーバのアドレス");
				}
				{
					FormData txtServerAddressLData = new FormData();
					txtServerAddressLData.height = 12;
					txtServerAddressLData.width = 137;
					// Attached 5 px right of the label, whose right edge is fixed at x=80, so each
					// text field starts at x=85 and stretches to 2 px short of the right edge.
					txtServerAddressLData.left =  new FormAttachment(lblServerAddress, 5);
					txtServerAddressLData.right =  new FormAttachment(1000, 1000, -2);
					txtServerAddressLData.top =  new FormAttachment(0, 1000, 2);
					txtServerAddressLData.bottom =  new FormAttachment(0, 1000, 21);
					txtServerAddress.setLayoutData(txtServerAddressLData);
				}
				{
					FormData lblPortLData = new FormData();
					lblPortLData.height = 15;
					lblPortLData.width = 80;
					lblPortLData.left =  new FormAttachment(0, 1000, 0);
					lblPortLData.right =  new FormAttachment(0, 1000, 80);
					lblPortLData.top =  new FormAttachment(0, 1000, 35);
					lblPortLData.bottom =  new FormAttachment(0, 1000, 50);
					lblPort.setLayoutData(lblPortLData);
					lblPort.setText("サーバのポート");
				}
				{
					FormData txtPortLData = new FormData();
					txtPortLData.height = 12;
					txtPortLData.width = 137;
					txtPortLData.left =  new FormAttachment(lblPort, 5);
					txtPortLData.right =  new FormAttachment(1000, 1000, -2);
					txtPortLData.top =  new FormAttachment(0, 1000, 32);
					txtPortLData.bottom =  new FormAttachment(0, 1000, 51);
					txtPort.setLayoutData(txtPortLData);
				}
				{
					FormData lblUserNameLData = new FormData();
					lblUserNameLData.height = 15;
					lblUserNameLData.width = 80;
					lblUserNameLData.left =  new FormAttachment(0, 1000, 0);
					lblUserNameLData.right =  new FormAttachment(0, 1000, 80);
					lblUserNameLData.top =  new FormAttachment(0, 1000, 65);
					lblUserNameLData.bottom =  new FormAttachment(0, 1000, 80);
					lblUserName.setLayoutData(lblUserNameLData);
					lblUserName.setText("ハンドル");
				}
				{
					FormData txtUserNameLData = new FormData();
					txtUserNameLData.height = 12;
					txtUserNameLData.width = 137;
					txtUserNameLData.left =  new FormAttachment(lblUserName, 5);
					txtUserNameLData.right =  new FormAttachment(1000, 1000, -2);
					txtUserNameLData.top =  new FormAttachment(0, 1000, 62);
					txtUserNameLData.bottom =  new FormAttachment(0, 1000, 81);
					txtUserName.setLayoutData(txtUserNameLData);
				}
				{
					FormLayout compBasisLayout = new FormLayout();
					compBasis.setLayout(compBasisLayout);
					compBasisLayout.marginWidth = 0;
					compBasisLayout.marginHeight = 0;
					compBasisLayout.spacing = 0;
					compBasis.layout();
				}
			}
			{
				// StackLayout shows only topControl; the basic page is shown first, and plugin
				// pages created later in postInitGUI are stacked in the same parent.
				StackLayout compShowDetailLayout = new StackLayout();
				compShowDetail.setLayout(compShowDetailLayout);
				compShowDetailLayout.marginWidth = 0;
				compShowDetailLayout.marginHeight = 0;
				compShowDetailLayout.topControl = compBasis;
				compShowDetail.layout();
			}
			{
				FormLayout compDetailLayout = new FormLayout();
				compDetail.setLayout(compDetailLayout);
				compDetailLayout.marginWidth = 0;
				compDetailLayout.marginHeight = 0;
				compDetailLayout.spacing = 0;
				compDetail.layout();
			}
			{
				FormData compButtonsLData = new FormData();
				compButtonsLData.height = 40;
				compButtonsLData.width = 462;
				compButtonsLData.left =  new FormAttachment(0, 1000, 0);
				compButtonsLData.right =  new FormAttachment(1000, 1000, 0);
				// The button row fills the bottom 40 px of the shell.
				compButtonsLData.top =  new FormAttachment(1000, 1000, -40);
				compButtonsLData.bottom =  new FormAttachment(1000, 1000, 0);
				compButtons.setLayoutData(compButtonsLData);
				compButtons.setSize(new Point(462,40));
			}
			{
				FormData btnOKLData = new FormData();
				btnOKLData.height = 22;
				btnOKLData.width = 173;
				// OK spans 200 to 120 px from the right edge and Cancel 100 to 20, so each button
				// is 80 px wide.
				btnOKLData.left =  new FormAttachment(1000, 1000, -200);
				btnOKLData.right =  new FormAttachment(1000, 1000, -120);
				btnOKLData.top =  new FormAttachment(1000, 1000, -35);
				btnOKLData.bottom =  new FormAttachment(1000, 1000, -10);
				btnOK.setLayoutData(btnOKLData);
				btnOK.setText("OK");
				btnOK.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						btnOKWidgetSelected(evt);
					}
				});
			}
			{
				FormData btnCancelLData = new FormData();
				btnCancelLData.height = 22;
				btnCancelLData.width = 173;
				btnCancelLData.left =  new FormAttachment(1000, 1000, -100);
				btnCancelLData.right =  new FormAttachment(1000, 1000, -20);
				btnCancelLData.top =  new FormAttachment(1000, 1000, -35);
				btnCancelLData.bottom =  new FormAttachment(1000, 1000, -10);
				btnCancel.setLayoutData(btnCancelLData);
				btnCancel.setText("キャンセル");
				btnCancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						btnCancelWidgetSelected(evt);
					}
				});
			}
			{
				FormLayout compButtonsLayout = new FormLayout();
				compButtons.setLayout(compButtonsLayout);
				compButtonsLayout.marginWidth = 0;
				compButtonsLayout.marginHeight = 0;
				compButtonsLayout.spacing = 0;
				compButtons.layout();
			}
			{
				FormLayout dialogShellLayout = new FormLayout();
				dialogShell.setLayout(dialogShellLayout);
				dialogShellLayout.marginWidth = 0;
				dialogShellLayout.marginHeight = 0;
				dialogShellLayout.spacing = 0;
				dialogShell.layout();
			}

			// A Color is an OS resource that widget disposal does not release, so it is freed when
			// the shell goes.
			dialogShell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					lblCaptionbackground.dispose();
				}
			});

			// computeTrim adds the border and title bar so the client area is 462x331; postInitGUI
			// then calls pack(), which resizes the shell again to its preferred size.
			Rectangle bounds = dialogShell.computeTrim(0, 0, 462, 331);
			dialogShell.setSize(bounds.width, bounds.height);
			
			postInitGUI();
			
			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// Runs the event loop; returns only once OK, Cancel or closing the window has disposed
			// the shell.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			
		} catch (Exception e) {
			// Also catches an IOException from loadProperties during postInitGUI.
			e.printStackTrace();
			if (dialogShell != null) dialogShell.dispose();
		}
	}

	/**
	 * コンフィグダイアログ生成の前処理.
	 */
	public void preInitGUI() {
	}
	
	/**
	 * コンフィグダイアログ生成の後処理.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public void postInitGUI() throws FileNotFoundException, IOException{
		dialogShell.pack();
		
		// Always the first item; its text is what lstPluginWidgetSelected compares against, so a
		// plugin named the same would be shadowed by the basic page.
		TreeItem baseItem = new TreeItem (treePlugin, SWT.NONE);
		baseItem.setText("基本設定");
		Iterator iter = pluginList.iterator();
		while(iter.hasNext()) {
			ClientPlugin plugin = (ClientPlugin)iter.next();
			// The page is created as a child of compShowDetail so the StackLayout can switch to
			// it; null means the plugin has no settings and gets no tree item.
			IConfigDialog dialog = plugin.initConfigDialog(compShowDetail);
			if(dialog != null) {
				TreeItem item = new TreeItem (treePlugin, SWT.NONE);
				item.setText(plugin.getPluginView().getPluginName());
				// Which child is actually shown is decided by the StackLayout's topControl on the
				// next layout.
				dialog.getSWTConponent().setVisible(true);
				
				dialogList.add(dialog);
				dialogMap.put(plugin.getPluginView().getPluginName(), dialog.getSWTConponent());
			}
		}
		
		// Must follow the loop so that plugin pages in dialogList also receive their initial
		// values.
		loadProperties();

		// Applied after plugin pages exist so they get the 10-point font too.
		font = SWTUtil.createSizedFont(sashMain, 10);
		SWTUtil.setFontRecursive(dialogShell, font);
		
		sashMain.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent arg0) {
				SWTUtil.disposeRecursive(sashMain);
				font.dispose();
			}
		});
	}

	/**
	 * プロパティファイルをロードし、値を画面に設定する.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public void loadProperties() throws FileNotFoundException, IOException {
		// The configuration is loaded again on each call; a null address or name is shown as an
		// empty string because SWT's Text.setText rejects null.
		ConfigLoader properties = ConfigLoader.getInstance();
		Configuration conf = properties.load();
		
		txtServerAddress.setText(conf.getUrl()!=null?conf.getUrl():"");
		txtUserName.setText(conf.getName()!=null?conf.getName():"");
		txtPort.setText(String.valueOf(conf.getPort()));
		
		// Each page receives the same Properties object held by conf.
		Iterator iter = dialogList.iterator();
		while(iter.hasNext()) {
			IConfigDialog dialog = (IConfigDialog)iter.next();
			dialog.setValues(conf.getProperties());
		}
		
	}
	
	/**
	 * 画面上の値をプロパティに保存する.
	 * @return プロパティを保存したときはtrue, 保存してないときはfalseを返す
	 * @throws IOException 
	 */
	public boolean saveProperties() throws IOException {
		// The port is parsed first, so input such as "80a" or an empty field returns false before
		// anything is loaded or stored; any int, e.g. "70000", parses and is saved as is.
		int port = 0;
		try {
			port = Integer.parseInt(txtPort.getText());
		} catch(NumberFormatException e) {
			/*
			 * portが数字ではない時のエラー
			 */
			return false;
		}

		ConfigLoader properties = ConfigLoader.getInstance();
		// Reloads the stored configuration and overwrites only the shown fields, so keys no page
		// touches keep their stored values.
		Configuration conf = properties.load();

		conf.setUrl(txtServerAddress.getText());
		conf.setName(txtUserName.getText());
		conf.setPort(port);

		// Pages write into conf's Properties in plugin order; if two pages write the same key, the
		// later one wins.
		Iterator iter = dialogList.iterator();
		while(iter.hasNext()) {
			IConfigDialog dialog = (IConfigDialog)iter.next();
			dialog.getValues(conf.getProperties());
		}
			
		// An IOException here propagates to btnOKWidgetSelected, which reports it and closes the
		// dialog.
		properties.store(conf);
		return true;
	}
	
	protected void btnOKWidgetSelected(SelectionEvent evt) {
		try {
			// On false the dialog stays open so the port can be corrected. An IOException is
			// reported, then the dialog closes.
			if(saveProperties() == false) {
				//ポートエラーを発生して表示する
				MessageBox box = new MessageBox(this.getParent(), SWT.ICON_WARNING);
				box.setText("警告");
				box.setMessage("ポート番号が違います。数字を入力してください。");
				box.open();
			} else {
				dialogShell.dispose();
			}
		} catch(IOException e) {
			MessageBox box = new MessageBox(this.getParent(), SWT.ICON_ERROR);
			box.setText("エラー");
			box.setMessage("設定を保存できませんでした。" + e.getMessage());
			box.open();
			dialogShell.dispose();
		}
	}

	/**
	 * Nothing is written before saveProperties, so closing here discards every edit on all pages.
	 */
	protected void btnCancelWidgetSelected(SelectionEvent evt) {
		dialogShell.dispose();
	}

	protected void lstPluginWidgetSelected(SelectionEvent evt) {
		// The tree is SWT.SINGLE, so the selection holds at most one item.
		TreeItem item = treePlugin.getSelection()[0];
		Composite selectedComposite = null;
		// Pages are found by the item's visible text, the same name used as the dialogMap key.
		if(item.getText().equals("基本設定")) {
			selectedComposite = compBasis;
		} else {
			// Null when no page is registered under that name; the shown page and caption then
			// stay unchanged.
			selectedComposite = (Composite)dialogMap.get(item.getText());
		}
		if(selectedComposite != null) {
			lblCaption.setText(item.getText());
			
			StackLayout layout = (StackLayout)compShowDetail.getLayout();
			// Changing topControl and laying out again hides the previous page and shows the
			// chosen one.
			layout.topControl = selectedComposite;
			compShowDetail.layout();
		}
	}

	/**
	 * コンフィグダイアログでコンフィグ設定指すプラグインを登録する.
	 * @param plugin
	 */
	public void addPlugin(ClientPlugin plugin) {
		// Null plugins are ignored; duplicates are not checked, so the same plugin added twice is
		// asked for a page twice.
		if(plugin!=null) {
			pluginList.add(plugin);
		}
	}
}
