package jp.quadevex.chaplet;

/**
 * Exposes a plugin's id, version and name as read-only strings.
 */
public interface IPluginSpec
{
	public String getPluginId();
	public String getVersion();
	public String getPluginName();
}
