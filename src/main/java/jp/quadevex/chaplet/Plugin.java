/*
 * Describes one plugin from a jar manifest and, once instansiate runs, holds its client and server
 * objects. instansiate creates both from the class names through their no-argument constructors.
 * Until it succeeds the getters return null, and if only the server class fails, the client is
 * already set.
 */
package jp.quadevex.chaplet;

import jp.quadevex.chaplet.core.client.ClientPlugin;
import jp.quadevex.chaplet.core.server.ServerPlugin;

public class Plugin
{
	private String pluginId;
	private String version;
	private String clientName;
	private String serverName;
	private ClientPlugin clientPlugin;
	private ServerPlugin serverPlugin;
	private String name;
	private boolean primary;
	
	/**
	 * Takes serverName before clientName, matching ConfigLoader's call.
	 */
	public Plugin(String id, String name, String version,
		String serverName, String clientName, boolean primary)
	{
		this.pluginId = id;
		this.version = version;
		this.serverName = serverName;
		this.clientName = clientName;
		this.name = name;
		this.primary = primary;
	}
	
	public void instansiate()
		throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		this.clientPlugin = (ClientPlugin)Class.forName(clientName).newInstance();
		this.serverPlugin = (ServerPlugin)Class.forName(serverName).newInstance();
	}
	
	public ClientPlugin getClientPlugin()
	{
		return this.clientPlugin;
	}
	
	public String getPluginId()
	{
		return this.pluginId;
	}
	
	public boolean isPrimary()
	{
		return this.primary;
	}
	
	public ServerPlugin getServerPlugin()
	{
		return this.serverPlugin;
	}
	
	public String getVersion()
	{
		return this.version;
	}
	
	public String getName()
	{
		return this.name;
	}
}
