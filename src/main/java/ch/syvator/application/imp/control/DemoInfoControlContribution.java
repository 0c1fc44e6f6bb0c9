/*
 * Supplies a workbench window toolbar control that shows a demo-version icon only when
 * SyvatorDesk.isDemo() is true. Clicking the icon runs the workbench command that shows demo
 * version information. Outside demo mode it still returns an empty composite, so the contribution
 * keeps its slot but shows no content.
 */
package ch.syvator.application.imp.control;

import ch.syvator.application.SyvatorDesk;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoInfoControlContribution extends WorkbenchWindowControlContribution {

	private Composite composite;
	private Label label;
	private static Logger log = LoggerFactory.getLogger(DemoInfoControlContribution.class);
	
	@Override
	protected Control createControl(Composite parent){
		// The composite is kept across calls and rebuilt only when it is absent or disposed. When
		// a live composite already exists, the new parent is ignored and the label is added to the
		// existing composite.
		if (composite == null) {
			composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new FillLayout());
		} else if (composite.isDisposed()) {
			composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new FillLayout());
		}
		if (SyvatorDesk.isDemo()) {
			label = new Label(composite, SWT.NONE);
			Image pluginImage = ResourceManager.getPluginImage("ch.syvator.application.imp", "rsc/icons/demoVersion.png");
			label.setImage(pluginImage);
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e){
					super.mouseDown(e);
					// The command is looked up through the workbench command service at click
					// time. executeWithChecks throws if the command is undefined, disabled or has
					// no handler; those failures are only logged, so the click then has no visible
					// effect.
					IServiceLocator serviceLocator = PlatformUI.getWorkbench();
					ICommandService commandService =
						(ICommandService) serviceLocator.getService(ICommandService.class);
					Command command =
						commandService.getCommand("ch.syvator.application.imp.command.ShowDemoVersionInformation");
					try {
						command.executeWithChecks(new ExecutionEvent());
					} catch (ExecutionException | NotDefinedException | NotEnabledException
							| NotHandledException e1) {
						log.error("", e1);
					}
				}
			});
		}
		return composite;
	}
	
}
