/*
 * Declares a plugin view that shows dice roll results, which can be appended, and sets and reads
 * dice rule strings.
 */
package jp.quadevex.chaplet.dice.ui;

import jp.quadevex.chaplet.core.ui.IPluginView;

public interface IDiceView extends IPluginView {
    public void setRoleResult(String[] results, boolean append);

    public void setDiceRule(String[] rules);

    public String[] getDiceRule();

}
