// Stand-in for the Syvator application that starts the workbench (application ch.syvator.application.app).
package ch.syvator.stub.app;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.syvator.application.SyvatorDesk;

public class HostApplication implements IApplication {
	private static final Logger log = LoggerFactory.getLogger(HostApplication.class);
	
	@Override
	public Object start(IApplicationContext context) throws Exception{
		Display display = PlatformUI.createDisplay();
		try {
			try {
				Platform.getBundle("ch.syvator.application.imp")
					.loadClass("ch.syvator.application.imp.internal.StartupHandler")
					.getMethod("setShowDemoVersionInformation", boolean.class)
					.invoke(null, SyvatorDesk.isDemo());
			} catch (Exception e) {
				log.warn("Demo flag not handed to the plug-in", e);
			}
			int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId(){
					return "ch.syvator.application.imp.perspective";
				}
				
				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
					IWorkbenchWindowConfigurer configurer){
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public void preWindowOpen(){
							getWindowConfigurer().setInitialSize(new Point(1280, 800));
							getWindowConfigurer().setShowCoolBar(true);
							getWindowConfigurer().setTitle("Syvator");
						}
					};
				}
			});
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}
	
	@Override
	public void stop(){
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbench wb = PlatformUI.getWorkbench();
		Display d = wb.getDisplay();
		d.syncExec(() -> {
			if (!d.isDisposed()) {
				wb.close();
			}
		});
	}
}
