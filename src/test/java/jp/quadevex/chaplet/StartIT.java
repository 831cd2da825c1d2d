/*
 * Starts the program from a settings file written into the work folder named by the
 * jp.sf.chaplet.workdir property. It loads the file, instantiates the plugins, then builds a
 * ChatClient and binds it to a MainForm on a new shell. It checks that the port and the name came
 * from the file, that the plugin menu lists the dice and card plugins, and that every tool item on
 * the first four toolbars has an image.
 */
package jp.quadevex.chaplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import jp.quadevex.chaplet.core.client.ChatClient;
import jp.quadevex.chaplet.core.ui.MainForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;

/**
 * Runs in the run folder that the build leaves, so the plugins come from its jars.
 */
public class StartIT {

	@Test
	public void theWindowOpensWithItsSettingsIconsAndTheRunFoldersPlugins() throws Exception {
		File workDir = new File(System.getProperty("jp.sf.chaplet.workdir"));
		workDir.mkdirs();
		try (Writer writer = new FileWriter(new File(workDir, "chaplet.properties"))) {
			// The name is written as Properties unicode escapes, so seeing 起動 in the first text
			// field proves they were decoded.
			writer.write("user.name=\\u8d77\\u52d5\nserver.port=10123\n");
		}
		// as Main.main and Main.start join the program
		ConfigLoader.getInstance().load();
		ConfigLoader.getInstance().instansiatePlugins();
		ChatClient client = new ChatClient();
		client.init();
		Shell shell = new Shell(new Display());
		MainForm form = new MainForm(shell, SWT.NONE);
		form.setController(client);

		assertEquals(10123, ConfigLoader.getInstance().load().getPort());
		assertEquals("起動", HostSession.find(form, Text.class, 0).getText());
		MenuItem plugins = shell.getMenuBar().getItem(1);
		assertEquals("プラグイン(&P)", plugins.getText());
		assertEquals(2, plugins.getMenu().getItemCount());
		assertEquals("ダイス", plugins.getMenu().getItem(0).getText());
		assertEquals("カード", plugins.getMenu().getItem(1).getText());
		for (int i = 0; i < 4; i++) {
			for (ToolItem item : HostSession.find(form, ToolBar.class, i).getItems()) {
				// The tooltip serves as the assertion message, so a failure names the tool item
				// whose icon is missing.
				assertNotNull(item.getToolTipText(), item.getImage());
			}
		}
	}
}
