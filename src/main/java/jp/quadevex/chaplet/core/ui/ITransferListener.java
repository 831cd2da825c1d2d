package jp.quadevex.chaplet.core.ui;

/**
 * テキストの転送を受け取る機能を持つリスナー.
 */
public interface ITransferListener {

    /**
     * テキストが転送された時.
     * @param pText 転送されたテキスト
     */
    public void textTransfered(String pText);

}
