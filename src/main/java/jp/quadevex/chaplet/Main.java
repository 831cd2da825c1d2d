/*
 * Starts the client: loads the configuration, instantiates the plugins, initialises a ChatClient,
 * then shows the SWT main window and runs its event loop until the window closes. Closing the
 * window destroys the client and saves the configuration; after the loop the client logs out and
 * the process exits.
 */
package jp.quadevex.chaplet;

import java.io.IOException;

import jp.quadevex.chaplet.core.client.ChatClient;
import jp.quadevex.chaplet.core.ui.MainForm;

import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Main
{
	private ChatClient ctl;
	private MainForm form;

	public static void main(String[] args)
	{
		Main main = new Main();
		
		try
		{
			// getInstance here also performs the first load, which instansiatePlugins depends on.
			ConfigLoader.getInstance().load();
			ConfigLoader.getInstance().instansiatePlugins();

			main.ctl = new ChatClient();
			main.ctl.init();
			
			main.start();
			
			// Reached even if the window failed, because start catches its own exceptions.
			System.exit(0);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void start()
	{
		try
		{
			Display display = new Display();
			 
			// Shellを生成する
			Shell shell = new Shell(display);
			shell.setText("Chaplet Platform");
			 
			shell.addShellListener(new ShellListener()
			{
				public void shellClosed(ShellEvent e)
				{
					ctl.destroy();
					Configuration conf = ConfigLoader.getInstance().load();
					try
					{
						ConfigLoader.getInstance().store(conf);
					}
					catch(IOException ex)
					{
						LogFactory.getLog(Main.class).error("save config", ex);
					}
				}
				
				public void shellDeactivated(ShellEvent e){}
				public void shellActivated(ShellEvent e){}
				public void shellDeiconified(ShellEvent e){}
				public void shellIconified(ShellEvent e){}
			});
			
			// MainFormを生成する
			form = new MainForm(shell, SWT.NONE);
			form.setController(ctl);
			 
			// 表示のためにレイアウトを設定しておく
			shell.setLayout(new FillLayout());
			// Sizes the shell so that its client area matches the form's size.
			Rectangle shellBounds = shell.computeTrim(0, 0, form.getSize().x, form.getSize().y);
			shell.setSize(shellBounds.width, shellBounds.height);
			 
			// 表示する
			shell.open();
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch()) display.sleep();
			}
			display.dispose();
			
			// Runs after the window is gone and after destroy in shellClosed.
			ctl.logout();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
