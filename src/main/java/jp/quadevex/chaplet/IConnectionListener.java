package jp.quadevex.chaplet;

/**
 * Notified of errors, including ones that close the connection.
 */
public interface IConnectionListener
{
	void connectionClosedByError();
	void errorOccured();
}
