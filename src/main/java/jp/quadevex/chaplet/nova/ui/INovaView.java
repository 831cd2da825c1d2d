package jp.quadevex.chaplet.nova.ui;

import jp.quadevex.chaplet.core.ui.IPluginView;

/**
 * Card-game view operations added on top of the core plugin view. Cards are codes such as "H5",
 * "JK", or "H5_" for a reaction card.
 */
public interface INovaView extends IPluginView {
    /**
     * Shows a plot; a null card list stands for an empty plot.
     */
    public void addProt(int protNo, String[] prot);

    /**
     * Moves a card from the hand onto the plot.
     */
    public void moveToProt(int protNo, String card);

    /**
     * Takes a card off the plot.
     */
    public void removeFromProt(int protNo, String card);

    public void setHand(String[] hand);

    public void removeProt(int protNo);

    public void setSceneCard(String scene);

    /**
     * Replaces card with newCard in the plot, and shows the hand again.
     */
    public void exchangeProt(int protNo, String card, String newCard);

    /**
     * The array the view holds, not a copy.
     */
    public String[] getHand();
}
