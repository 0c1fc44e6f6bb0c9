/*
 * Command handler whose execute calls SyvatorDesk.updateLicenseFile directly and returns null,
 * ignoring the event and keeping no state.
 */
package ch.syvator.application.imp.command;

import ch.syvator.application.SyvatorDesk;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Refreshes the user licence through the host.
 */
public class FetchCurrentLicense extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event){
		SyvatorDesk.updateLicenseFile();
		return null;
	}
}
