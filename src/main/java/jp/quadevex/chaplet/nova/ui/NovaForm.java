/*
 * Shows the card game's hand, plots and scene card, and turns button presses into requests on
 * NovaClientPlugin. Updates arrive through the INovaView methods, which queue their change through
 * showChange. The queued task runs on the display thread, applies the change to plotMap or the
 * scene label, then rebuilds the hand list and plot tree from hand and plotMap. The hand array is
 * replaced on the calling thread, while plot changes happen only inside the queued task. Button
 * handlers read the hand card by list index into hand, and the plot and card from the data of the
 * tree items.
 */
package jp.quadevex.chaplet.nova.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import jp.quadevex.chaplet.ConfigLoader;
import jp.quadevex.chaplet.core.client.ClientPlugin;
import jp.quadevex.chaplet.nova.NovaUtil;
import jp.quadevex.chaplet.nova.client.NovaClientPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * カード機能の画面。手札、プロット、シーンカードを表示し、カード機能の要求を送ります。
 */
public class NovaForm extends Composite implements INovaView {
	private List lstHand;
	/**
	 * Top-level items hold a plot number as Integer data; their children hold a card code as
	 * String data.
	 */
	private Tree treePlot;
	private Label lblScene;
	private Button btnFeed;
	private Button btnYamabiki;
	private Button btnHandToPile;
	private Button btnGive;
	/**
	 * Read by the discard buttons of both the hand and the plot groups.
	 */
	private Button chkHidden;
	private Button btnAddPlot;
	private Button btnRemovePlot;
	private Button btnToPlot;
	private Button btnPlotToPile;
	private Button btnReaction;
	private Button btnExchange;
	private Button btnScene;
	/**
	 * Set by setController; every request goes through it.
	 */
	private NovaClientPlugin controller;

	/**
	 * The hand as last given; getHand returns this very array.
	 */
	private String[] hand = new String[0];
	/**
	 * Plot number to the ArrayList of its cards, in plot number order. Only the display thread
	 * touches it.
	 */
	private TreeMap plotMap = new TreeMap();

	public NovaForm(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	public void initGUI() {
		// Parked under the main form while hidden, the form takes no room in its GridLayout.
		GridData thisLData = new GridData();
		thisLData.exclude = true;
		this.setLayoutData(thisLData);
		// Two equal columns: the hand group on the left, the plot group on the right, and the
		// scene group spanning both below.
		GridLayout thisLayout = new GridLayout(2, true);
		thisLayout.marginWidth = 0;
		thisLayout.horizontalSpacing = 2;
		this.setLayout(thisLayout);
		this.setSize(420, 320);

		Group grpHand = createGroup("手札");
		lstHand = new List(grpHand, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		lstHand.setLayoutData(createListData());
		btnFeed = createButton(grpHand, "補充");
		btnYamabiki = createButton(grpHand, "山引き");
		btnHandToPile = createButton(grpHand, "捨てる");
		btnGive = createButton(grpHand, "渡す");
		btnGive.setToolTipText("メンバーリストで選んだ人に渡します");
		chkHidden = new Button(grpHand, SWT.CHECK);
		chkHidden.setText("非公開");
		chkHidden.setToolTipText("捨てたカードをログに出さず、手札も引きません");

		Group grpPlot = createGroup("プロット");
		treePlot = new Tree(grpPlot, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		treePlot.setLayoutData(createListData());
		btnAddPlot = createButton(grpPlot, "追加");
		btnRemovePlot = createButton(grpPlot, "削除");
		btnToPlot = createButton(grpPlot, "置く");
		btnToPlot.setToolTipText("手札で選んだカードをプロットに置きます");
		btnPlotToPile = createButton(grpPlot, "捨てる");
		btnReaction = createButton(grpPlot, "反応");
		btnReaction.setToolTipText("リアクションを付けます／外します");
		btnExchange = createButton(grpPlot, "交換");
		btnExchange.setToolTipText("手札で選んだカードと交換します");

		Group grpScene = new Group(this, SWT.NONE);
		grpScene.setText("シーンカード");
		GridData grpSceneLData = new GridData(GridData.FILL_HORIZONTAL);
		grpSceneLData.horizontalSpan = 2;
		grpScene.setLayoutData(grpSceneLData);
		grpScene.setLayout(new GridLayout(2, false));
		lblScene = new Label(grpScene, SWT.NONE);
		// The label takes the spare width, so the next-scene button stays at the right.
		lblScene.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnScene = createButton(grpScene, "次のシーン");
	}

	/**
	 * One of the two columns, with its list across the top and buttons two in a row.
	 */
	private Group createGroup(String text) {
		Group group = new Group(this, SWT.NONE);
		group.setText(text);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setLayout(new GridLayout(2, true));
		return group;
	}

	private GridData createListData() {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		// Preferred size of the list or tree, which the group then grows to fill.
		data.widthHint = 80;
		data.heightHint = 60;
		return data;
	}

	private Button createButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH | SWT.CENTER);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Each button stays disabled until setLoginOK enables it.
		button.setEnabled(false);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// All buttons share this handler, which tells them apart by evt.widget.
				buttonWidgetSelected(evt);
			}
		});
		return button;
	}

	/**
	 * Sends the request of the pressed button, with the hand card and the plot or plot card
	 * selected. A request whose selection is missing is not sent.
	 */
	protected void buttonWidgetSelected(SelectionEvent evt) {
		int handIndex = lstHand.getSelectionIndex();
		// No selection (-1), or an index outside hand, gives null.
		String handCard = (handIndex >= 0 && handIndex < hand.length) ? hand[handIndex] : null;
		TreeItem item = (treePlot.getSelectionCount() > 0) ? treePlot.getSelection()[0] : null;
		// A selected card item resolves to its parent plot; a selected plot item is its own plot.
		TreeItem plotItem = (item != null && item.getParentItem() != null) ? item.getParentItem() : item;
		// Set only when a card rather than a plot is selected, e.g. selecting H5 under plot 2
		// gives the plot 2 item, plotCard "H5" and plotNo 2.
		String plotCard = (item != plotItem) ? (String)item.getData() : null;
		// Stays -1 when nothing in the tree is selected.
		int plotNo = (plotItem != null) ? ((Integer)plotItem.getData()).intValue() : -1;

		// The first four requests need no selection; the others are skipped without notice when
		// the selection they need is missing.
		if (evt.widget == btnFeed) {
			controller.feedHand();
		} else if (evt.widget == btnYamabiki) {
			controller.yamabiki();
		} else if (evt.widget == btnAddPlot) {
			controller.addCharacter();
		} else if (evt.widget == btnScene) {
			controller.nextScene();
		} else if (evt.widget == btnHandToPile && handCard != null) {
			controller.handToPile(handCard, chkHidden.getSelection());
		} else if (evt.widget == btnGive && handCard != null) {
			// The recipient comes from the member list selection in the main view.
			controller.giveCard(handCard, controller.getController().getView().getSelectedUser());
		} else if (evt.widget == btnRemovePlot && plotItem != null) {
			controller.removeCharacter(plotNo);
		} else if (evt.widget == btnToPlot && handCard != null && plotItem != null) {
			controller.handToProt(handCard, plotNo);
		} else if (evt.widget == btnPlotToPile && plotCard != null) {
			controller.protToPile(plotCard, plotNo, chkHidden.getSelection());
		} else if (evt.widget == btnReaction && plotCard != null) {
			// Toggles: a card already marked as a reaction is sent with false, any other card with
			// true.
			controller.toReaction(plotCard, plotNo, !NovaUtil.isReactionCard(plotCard));
		} else if (evt.widget == btnExchange && handCard != null && plotCard != null) {
			controller.exchange(handCard, plotCard, plotNo);
		}
	}

	/**
	 * The view's members are called from the network thread, so the change and the redraw are
	 * handed to the display thread, in the order they were called.
	 */
	private void showChange(final Runnable change) {
		// Skips queueing once the form is disposed; the queued task checks again because disposal
		// can happen before it runs.
		if (isDisposed()) return;
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed()) return;
				// A null change, as from setHand, only redraws.
				if (change != null) {
					change.run();
				}
				// The whole list and tree are rebuilt on every change, which clears any selection
				// in them.
				lstHand.removeAll();
				for (int i = 0; i < hand.length; i++) {
					lstHand.add(NovaUtil.toVisibleStyle(hand[i]));
				}
				treePlot.removeAll();
				// TreeMap keys come in ascending order, so plots show in plot number order.
				for (Iterator iter = plotMap.keySet().iterator(); iter.hasNext();) {
					Integer plotNo = (Integer)iter.next();
					TreeItem plotItem = new TreeItem(treePlot, SWT.NONE);
					plotItem.setText("プロット " + plotNo);
					// buttonWidgetSelected reads this Integer back as the plot number.
					plotItem.setData(plotNo);
					for (Iterator cards = getPlot(plotNo.intValue()).iterator(); cards.hasNext();) {
						String card = (String)cards.next();
						TreeItem cardItem = new TreeItem(plotItem, SWT.NONE);
						cardItem.setText(NovaUtil.toVisibleStyle(card));
						// Keeps the raw code, e.g. "H5_", for requests, while the text shows the
						// visible style.
						cardItem.setData(card);
					}
					// Expanded, so the cards of every plot are visible without a click.
					plotItem.setExpanded(true);
				}
			}
		});
	}

	private ArrayList getPlot(int protNo) {
		// Returns null for a plot number with no entry in plotMap.
		return (ArrayList)plotMap.get(Integer.valueOf(protNo));
	}

	public void addProt(final int protNo, final String[] prot) {
		showChange(new Runnable() {
			public void run() {
				// A fresh list is kept because Arrays.asList alone is fixed-size and tied to the
				// caller's array, and later adds and removes must change only this plot.
				ArrayList cards = new ArrayList();
				if (prot != null) {
					cards.addAll(Arrays.asList(prot));
				}
				// Replaces any plot already stored under this number.
				plotMap.put(Integer.valueOf(protNo), cards);
			}
		});
	}

	public void moveToProt(final int protNo, final String card) {
		// The hand shrinks at once on the calling thread; the plot gains the card only when the
		// queued task runs.
		hand = NovaUtil.removeCard(hand, card);
		showChange(new Runnable() {
			public void run() {
				getPlot(protNo).add(card);
			}
		});
	}

	public void removeFromProt(final int protNo, final String card) {
		showChange(new Runnable() {
			public void run() {
				// Removes only the first card equal to the code.
				getPlot(protNo).remove(card);
			}
		});
	}

	public void setHand(String[] hand) {
		// Keeps the caller's array itself, which getHand hands back.
		this.hand = hand;
		showChange(null);
	}

	public void removeProt(final int protNo) {
		showChange(new Runnable() {
			public void run() {
				// Removing a plot number that is not there changes nothing but still redraws.
				plotMap.remove(Integer.valueOf(protNo));
			}
		});
	}

	public void setSceneCard(final String scene) {
		showChange(new Runnable() {
			public void run() {
				lblScene.setText(scene);
			}
		});
	}

	public void exchangeProt(final int protNo, final String card, final String newCard) {
		showChange(new Runnable() {
			public void run() {
				ArrayList cards = getPlot(protNo);
				// If card is not in the plot, nothing is replaced, but the redraw still shows the
				// hand again.
				int index = cards.indexOf(card);
				if (index >= 0) {
					cards.set(index, newCard);
				}
			}
		});
	}

	public String[] getHand() {
		return hand;
	}

	/**
	 * Requests are enabled while logged in; the scene card only for the GM, as the configuration
	 * says at login.
	 */
	public void setLoginOK(final boolean ok) {
		showChange(new Runnable() {
			public void run() {
				// Every request button except btnScene follows ok.
				Button[] buttons = {btnFeed, btnYamabiki, btnHandToPile, btnGive, btnAddPlot,
						btnRemovePlot, btnToPlot, btnPlotToPile, btnReaction, btnExchange};
				for (int i = 0; i < buttons.length; i++) {
					buttons[i].setEnabled(ok);
				}
				// The scene button also needs the GM flag from the loaded configuration.
				btnScene.setEnabled(ok && ConfigLoader.getInstance().load().isGM());
			}
		});
	}

	public void setGM(final boolean gm) {
		showChange(new Runnable() {
			public void run() {
				// Follows gm alone, whatever the login state, until the next setLoginOK sets it
				// again.
				btnScene.setEnabled(gm);
			}
		});
	}

	public String getPluginName() {
		return "カード";
	}

	public Composite getSWTComponent() {
		return this;
	}

	public String getPluginId() {
		// Needs setController to have been called first.
		return controller.getPluginId();
	}

	public void setController(ClientPlugin controllerPlugin) {
		// Any other kind of ClientPlugin fails this cast with ClassCastException.
		controller = (NovaClientPlugin)controllerPlugin;
	}
}
