// Stand-in for the Elexis host's UiDesk (display and top shell), written from the plug-in's calls.
package ch.elexis.core.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UiDesk {
	
	public static Display getDisplay(){
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay()
				: Display.getDefault();
	}
	
	/** The workbench window's shell when a workbench runs, else the active or any shell of the display. */
	public static Shell getTopShell(){
		Display d = getDisplay();
		if (d.getThread() != Thread.currentThread()) {
			Shell[] s = new Shell[1];
			d.syncExec(() -> s[0] = getTopShell());
			return s[0];
		}
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchWindow[] all = PlatformUI.getWorkbench().getWorkbenchWindows();
			if (w == null && all.length > 0) {
				w = all[0];
			}
			if (w != null) {
				return w.getShell();
			}
		}
		Shell s = d.getActiveShell();
		Shell[] shells = d.getShells();
		return s != null ? s : shells.length > 0 ? shells[0] : null;
	}
	
	public static void asyncExec(Runnable r){
		getDisplay().asyncExec(r);
	}
}
