/*
 * Stand-in for the runtime class of the GUI builder that generated MainForm; no package registry
 * serves it. It holds only the two members MainForm calls: images are loaded from the class path
 * once each, and disposed when the last registered user is disposed.
 */
package com.cloudgarden.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public class SWTResourceManager {

	private static HashMap images = new HashMap();

	private static ArrayList users = new ArrayList();

	public static void registerResourceUser(Widget widget) {
		if (users.contains(widget)) {
			return;
		}
		users.add(widget);
		widget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				users.remove(e.widget);
				if (users.isEmpty()) {
					for (Iterator iter = images.values().iterator(); iter.hasNext();) {
						((Image)iter.next()).dispose();
					}
					images.clear();
				}
			}
		});
	}

	public static Image getImage(String path) {
		Image image = (Image)images.get(path);
		if (image == null) {
			image = new Image(Display.getDefault(),
					SWTResourceManager.class.getClassLoader().getResourceAsStream(path));
			images.put(path, image);
		}
		return image;
	}
}
