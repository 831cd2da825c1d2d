/*
 * Holds user and server settings alongside the raw Properties that ConfigLoader loads and saves.
 * Per-plugin view states live in those Properties as "view.<pluginId>" keys, so store persists
 * them too. The key-based property methods need setProperties to have run first.
 */
package jp.quadevex.chaplet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jp.quadevex.chaplet.core.ui.IPluginView;

public class Configuration
{
	public static final String VIEW_NONE = "none";
	public static final String VIEW_TAB = "tab";
	public static final String VIEW_WINDOW = "window";
	
	private String url;
	private String name;
	/**
	 * Empty by default; ConfigLoader sets it to null when the key is absent from the file.
	 */
	private String sessionId = "";
	private boolean base64 = true;
	private boolean gm;
	private boolean login;
	private String encoding;
	/**
	 * Same 10001 that ConfigLoader falls back to for a bad port.
	 */
	private int port = 10001;
	private Properties properties;
	
	/**
	 * Filled by ConfigLoader with the Plugin descriptors that pluginIterator walks.
	 */
	ArrayList pluginList;
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setSessionId(String onetimePassword)
	{
		this.sessionId = onetimePassword;
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setBase64(boolean base64)
	{
		this.base64 = base64;
	}
	
	public boolean isBase64()
	{
		return base64;
	}
	
	public void setGM(boolean gm)
	{
		this.gm = gm;
	}
	
	public boolean isGM()
	{
		return gm;
	}
	
	public void setLogin(boolean login)
	{
		this.login = login;
	}
	
	public boolean isLogin()
	{
		return login;
	}
	
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	public String getEncoding()
	{
		return encoding;
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public Properties getProperties()
	{
		return properties;
	}

	void setProperties(Properties properties)
	{
		this.properties = properties;
	}
	
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}
	
	/**
	 * Returns the key's previous value, or null if it had none.
	 */
	public Object setProperty(String key, String value)
	{
		return properties.setProperty(key, value);
	}
	
	public void setDefaultViewState(IPluginView plugin, String state)
	{
		properties.setProperty("view." + plugin.getPluginId(), state);
	}
	
	/**
	 * For a plugin id "chat" this reads "view.chat" and returns VIEW_NONE when the key is unset.
	 */
	public String getDefaultViewState(IPluginView plugin)
	{
		String s = properties.getProperty("view." + plugin.getPluginId());
		if (s == null) return VIEW_NONE;
		return s;
	}
	
	public Iterator pluginIterator()
	{
		return pluginList.iterator();
	}
}
