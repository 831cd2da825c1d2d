/*
 * Client side of the card game plugin. init registers one handler per "nova:" command, and the
 * request methods send string arrays whose first element is that command, with arguments after it.
 * Replies and broadcasts come back to the handler registered under the same name, and each handler
 * updates the single NovaForm, which is returned here as the SWT component, the INovaView and the
 * IPluginView. initSWT must run before any handler touches the view, because the form field is
 * null until then.
 */
package jp.quadevex.chaplet.nova.client;

import jp.quadevex.chaplet.core.client.ClientAction;
import jp.quadevex.chaplet.core.client.ClientPlugin;
import jp.quadevex.chaplet.core.ui.IConfigDialog;
import jp.quadevex.chaplet.core.ui.IPluginView;
import jp.quadevex.chaplet.nova.ui.INovaView;
import jp.quadevex.chaplet.nova.ui.NovaConfigDialog;
import jp.quadevex.chaplet.nova.ui.NovaForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * クライアント側のプラグインです。
 *
 */
public class NovaClientPlugin extends ClientPlugin {

	/**
	 * 
	 * NovaPluginのSwtコンポーネントを保持しておく場所です。
	 */
	private NovaForm swtForm;

	/**
	 * ゲームのために追加する行動を登録します。
	 */
	public void init() {
		// Each command name below is paired with an array slot, so this order and the indexes in
		// the addAction calls must change together.
		ClientAction[] actions = {
				new AddCharacterAction(),
				new FeedAction(),
				new HandToPileAction(),
				new PlotToPileAction(),
				new ReactionAction(),
				new RemoveCharacterAction(),
				new SceneAction(),
				new ToPlotAction(),
				new YamabikiAction(),
				new SetStatusAction(),
				new GiveCardAction(),
				new ExchangePlotAction()
		};
		for(int i=0; i<actions.length; i++) {
			// Handlers get the controller and this plugin before they are registered, so
			// getPlugin() in a handler returns this object.
			actions[i].init(getController(), this);
		}
		addAction("nova:addchara", actions[0]);
		addAction("nova:feed", actions[1]);
		addAction("nova:handtopile", actions[2]);
		addAction("nova:plottopile", actions[3]);
		addAction("nova:reaction", actions[4]);
		addAction("nova:delchara", actions[5]);
		addAction("nova:scene", actions[6]);
		addAction("nova:toplot", actions[7]);
		addAction("nova:yamabiki", actions[8]);
		addAction("nova:status", actions[9]);
		addAction("nova:givecard", actions[10]);
		addAction("nova:exchange", actions[11]);
	}

	/**
	 * コンポーネントの初期化を行います。
	 * NovaFormを生成して初期化します。
	 */
	public void initSWT(Composite parent) {
		swtForm = new NovaForm(parent, SWT.NONE);
		// The form starts hidden, and its controller is set to this plugin.
		swtForm.setVisible(false);
		swtForm.setController(this);
	}

	/**
	 * SWTコンポーネントを返します。
	 * NovaFormが返ります。
	 */
	public Composite getSWTComponent(){
		return swtForm;
	}

	/**
	 * NovaFormをINovaViewとして返します。
	 */
	public INovaView getNovaView() {
		return swtForm;
	}

	/**
	 * カードを補充します。
	 */
	public void feedHand() {
		getConnection().sendMessage(new String[]{"nova:feed"});
	}

	/**
	 * 手札から捨て札へカードを移動します。
	 */
	public void handToPile(String card, boolean hidden) {
		String[] message = null;
		// The optional "hidden" token is added as a third element only when it is requested.
		if(hidden) {
			message = new String[]{"nova:handtopile", card, "hidden"};
		} else {
			message = new String[]{"nova:handtopile", card};
		}
		getConnection().sendMessage(message);
	}

	/**
	 * 次のシーンカードを引きます。
	 */
	public void nextScene() {
		getConnection().sendMessage(new String[]{"nova:scene"});
	}

	/**
	 * プロットを追加します。
	 */
	public void addCharacter() {
		getConnection().sendMessage(new String[]{"nova:addchara"});
	}

	/**
	 * 指定したプロットを削除します。
	 */
	public void removeCharacter(int index) {
		// The plot number is sent as decimal text, and the handlers read it back with
		// Integer.parseInt.
		getConnection().sendMessage(new String[]{"nova:delchara", String.valueOf(index)});
	}

	/**
	 * 山札からカードを引きます。
	 */
	public void yamabiki() {
		getConnection().sendMessage(new String[]{"nova:yamabiki"});
	}

	/**
	 * 手札からプロットへカードを移動します。
	 */
	public void handToProt(String card, int protno) {
		getConnection().sendMessage(new String[]{"nova:toplot", String.valueOf(protno), card});
	}

	/**
	 * プロットから捨て札へカードを移動します。
	 */
	public void protToPile(String card, int protno, boolean hidden) {
		String[] message = null;
		if(hidden) {
			// Message order is the plot number, then the card, then the optional "hidden" token.
			message = new String[]{"nova:plottopile", String.valueOf(protno), card, "hidden"};
		} else {
			message = new String[]{"nova:plottopile", String.valueOf(protno), card};
		}		
		getConnection().sendMessage(message);
	}

	/**
	 * プロットのカードのリアクション状態を設定します。
	 */
	public void toReaction(String card, int protno, boolean isReaction) {
		// "_" turns the reaction state on and "|" turns it off; ReactionAction treats every value
		// other than "_" as off.
		getConnection().sendMessage(new String[]{"nova:reaction", String.valueOf(protno), card, isReaction?"_":"|"});
	}

	/**
	 * カードを入れ替えます。
	 */
	public void exchange(String handCard, String plotCard, int plotNo) {
		// The order is the plot number, then the card from the hand, then the card from the plot.
		getConnection().sendMessage(new String[]{"nova:exchange", String.valueOf(plotNo), handCard, plotCard});
	}

	/**
	 * カードを渡します。
	 */
	public void giveCard(String card, String user) {
		// The recipient comes before the card.
		getConnection().sendMessage(new String[]{"nova:givecard", user, card});
	}

	public IPluginView getPluginView() {
		return swtForm;
	}

	public String getPluginId() {
		return "jp.quadevex.chaplet.nova";
	}

	/**
	 * Config表示対象のDialogを返します。
	 */
	public IConfigDialog initConfigDialog(Composite parent) {
		// A new dialog is created on each call.
		return new NovaConfigDialog(parent, SWT.NONE);
	}
}
