// Stand-in for WindowBuilder's SWTResourceManager: cached fonts, written from the plug-in's calls.
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Font> fonts = new HashMap<>();
	
	public static synchronized Font getFont(String name, int size, int style){
		String key = name + '|' + size + '|' + style;
		Font f = fonts.get(key);
		// Unlike WindowBuilder's class, this stub recreates a disposed cached font.
		if (f == null || f.isDisposed()) {
			f = new Font(Display.getDefault(), name, size, style);
			fonts.put(key, f);
		}
		return f;
	}
}
