package ch.syvator.application.imp.command;

import ch.elexis.core.ui.UiDesk;
import ch.syvator.application.imp.dialog.DemoVersionInformationDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Opens the demo version information; may be called off the UI thread.
 */
public class ShowDemoVersionInformation extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event){
		UiDesk.asyncExec(() -> new DemoVersionInformationDialog(UiDesk.getTopShell()).open());
		return null;
	}
}
