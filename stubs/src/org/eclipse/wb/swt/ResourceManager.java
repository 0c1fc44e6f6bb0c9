// Stand-in for WindowBuilder's ResourceManager: plug-in images and URLs, written from the plug-in's calls.
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManager {
	private static final Logger log = LoggerFactory.getLogger(ResourceManager.class);
	private static final Map<String, Image> images = new HashMap<>();
	
	/** The file from the named bundle when OSGi runs, else from the class path; null when not found. */
	public static URL getPluginImageURL(String symbolicName, String path){
		if (FrameworkUtil.getBundle(ResourceManager.class) != null) {
			Bundle b = Platform.getBundle(symbolicName);
			return b == null ? null : b.getEntry(path);
		}
		// Outside OSGi this stub falls back to the class loaders, while WindowBuilder's
		// ResourceManager looks for the path only in the named bundle.
		URL url = ResourceManager.class.getClassLoader().getResource(path);
		ClassLoader ctx = Thread.currentThread().getContextClassLoader();
		return url == null && ctx != null ? ctx.getResource(path) : url;
	}
	
	public static Image getPluginImage(String symbolicName, String path){
		URL url = getPluginImageURL(symbolicName, path);
		if (url == null) {
			return null;
		}
		synchronized (images) {
			Image img = images.get(url.toString());
			if (img == null || img.isDisposed()) {
				try (InputStream in = url.openStream()) {
					img = new Image(Display.getDefault(), in);
					images.put(url.toString(), img);
				} catch (Exception e) {
					log.warn("No image from " + url + ": " + e);
					return null;
				}
			}
			return img;
		}
	}
}
