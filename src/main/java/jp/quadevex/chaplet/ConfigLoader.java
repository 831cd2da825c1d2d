/*
 * Reads client settings from chaplet.properties in a work directory, finds plugin descriptors in
 * jar manifests in the current directory, and writes settings back. One eager instance holds a
 * Configuration that getInstance fills on first use. load returns that object, instansiatePlugins
 * creates the plugins' classes and store saves it, so getInstance must run first.
 */
package jp.quadevex.chaplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigLoader
{
	private static ConfigLoader instance = new ConfigLoader();
	
	private Configuration conf;
	private ArrayList pluginList = new ArrayList();
	
	private static Log log = LogFactory.getLog(ConfigLoader.class);
	
	private ConfigLoader()
	{
	}
	
	/**
	 * While conf is null, each call tries to load again; an exception is only logged, so callers
	 * can get an instance whose load returns null.
	 */
	public static ConfigLoader getInstance()
	{
		if (instance.conf == null)
		{
			try
			{
				instance.conf = instance.loadInternal();
			}
			catch(Exception ex)
			{
				log.error("error", ex);
			}
		}
		
		return instance;
	}
	
	/**
	 * A missing name or url becomes an empty string. A missing or non-numeric server.port, for
	 * example "abc", falls back to 10001, because parseInt also throws NumberFormatException on
	 * null.
	 */
	private Configuration loadInternal() throws IOException
	{
		InputStream inStream = null;
			
		File workDir = getWorkDir();
		try
		{
			inStream = new FileInputStream(workDir.getAbsolutePath() + File.separator + "chaplet.properties");
			Properties prop = new Properties();
			prop.load(inStream);
			inStream.close();
			
			conf = new Configuration();
			
			conf.setSessionId(prop.getProperty("user.sessionId"));
			conf.setName(prop.getProperty("user.name"));
			if (conf.getName() == null) conf.setName("");
			conf.setUrl(prop.getProperty("server.url"));
			if (conf.getUrl() == null) conf.setUrl("");
			
			try
			{
				conf.setPort(Integer.parseInt(prop.getProperty("server.port")));
			}
			catch(NumberFormatException ex)
			{
				conf.setPort(10001);
			}
			
			conf.setProperties(prop);
		}
		catch(FileNotFoundException ex)
		{
			conf = new Configuration();
			Properties prop = new Properties();
			
			conf.setProperties(prop);
		}
		
		conf.pluginList = loadPlugins();
		
		return conf;
	}
	
	public Configuration load()
	{
		return conf;
	}
	
	/**
	 * Writes the typed fields into the Configuration's own Properties, changing that object too.
	 * Null fields keep their earlier values, the port is always written, and the file is rewritten
	 * whole.
	 */
	public synchronized void store(Configuration conf) throws IOException
	{
		File workDir = getWorkDir();
		String fileName = workDir.getAbsolutePath() + File.separator + "chaplet.properties";
		
		Properties prop = conf.getProperties();
		if (conf.getSessionId() != null)
			prop.setProperty("user.sessionId", conf.getSessionId());
		if (conf.getName() != null)
			prop.setProperty("user.name", conf.getName());
		if (conf.getUrl() != null)
			prop.setProperty("server.url", conf.getUrl());
		prop.setProperty("server.port", String.valueOf(conf.getPort()));
		
		FileOutputStream outStream = new FileOutputStream(fileName);
		try
		{
			prop.store(outStream, null);
		}
		catch(IOException ex)
		{
			throw ex;
		}
		finally
		{
			outStream.close();
		}
	}
	
	/**
	 * Uses jp.sf.chaplet.workdir if set, else .chaplet under user.home, creating only the last
	 * directory level; returns null when it can neither find nor create it.
	 */
	public File getWorkDir()
	{
		String workdir = System.getProperty("jp.sf.chaplet.workdir");
		if (workdir == null)
			workdir = System.getProperty("user.home") +
		System.getProperty("file.separator") + ".chaplet";
		
		File file = new File(workdir);
		if (file.exists() || file.mkdir())
			return file;
		else
		{
			log.error("cannot create workdir : " + workdir);
			return null;
		}
	}

	/**
	 * Creates an empty file when absent, so a first read gets an empty stream.
	 */
	public InputStream openConfigFileForRead(String fileName) throws IOException
	{
		File file = new File(getWorkDir(), fileName);
		
		if (file.exists() || file.createNewFile())
			return new FileInputStream(file);
		else
			throw new IOException(fileName + " is not found and not failed to creat.");
	}
	
	public InputStream openSystemFileForRead(String fileName) throws IOException
	{
		File file = new File("."+ File.separator + fileName);
		
		if (file.exists() || file.createNewFile())
			return new FileInputStream(file);
		else
			throw new IOException(fileName + " is not found and not failed to creat.");
	}

	/**
	 * A jar counts only if its manifest's "plugin" section gives plugin-id, plugin-name,
	 * plugin-version, client and server. primary means exactly "yes", and any exception on one jar
	 * is logged and that jar skipped.
	 */
	ArrayList loadPlugins()
	{
		ArrayList list = new ArrayList();
		
		File systemDir = new File(System.getProperty("user.dir"));
		File[] files = systemDir.listFiles(new FilenameFilter()
			{public boolean accept(File dir, String name){return name.endsWith(".jar");}});
		
		for (int i = 0; i < files.length; i++)
		{
			try (JarFile file = new JarFile(files[i]))
			{
				Manifest mf = file.getManifest();
				Attributes attr = mf.getAttributes("plugin");
				if (attr != null)
				{
					String id = attr.getValue("plugin-id");
					String name = attr.getValue("plugin-name");
					String ver = attr.getValue("plugin-version");
					String cl = attr.getValue("client");
					String sl = attr.getValue("server");
					String primary = attr.getValue("primary");
					if (id != null && name != null && ver != null
						&& cl != null && sl != null)
					{
						Plugin plugin = new Plugin(id, name, ver, sl, cl,
							primary != null && primary.equals("yes"));
						list.add(plugin);
					}
				}
			}
			catch(Exception ex)
			{
				log.error("pluginLoader", ex);
			}
		}
		
		return list;
	}
	
	/**
	 * A plugin that fails to instantiate is logged and the rest still run.
	 */
	void instansiatePlugins()
	{
		for (Iterator iter = conf.pluginIterator(); iter.hasNext();)
		{
			Plugin plugin = (Plugin)iter.next();
			try
			{
				plugin.instansiate();
			}
			catch(Exception ex)
			{
				log.error("ConfigLoader", ex);
			}
		}
	}
}
