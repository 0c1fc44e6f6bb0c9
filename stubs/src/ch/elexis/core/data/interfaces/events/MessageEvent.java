// Stand-in for the Elexis host's message events: shows and logs the message, written from the plug-in's calls.
package ch.elexis.core.data.interfaces.events;

import org.eclipse.jface.dialogs.MessageDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.elexis.core.ui.UiDesk;

public class MessageEvent {
	private static final Logger log = LoggerFactory.getLogger(MessageEvent.class);
	
	public static void fireError(String title, String message){
		log.error("{}: {}", title, message);
		UiDesk.asyncExec(() -> MessageDialog.openError(UiDesk.getTopShell(), title, message));
	}
	
	public static void fireInformation(String title, String message){
		log.info("{}: {}", title, message);
		UiDesk.asyncExec(() -> MessageDialog.openInformation(UiDesk.getTopShell(), title, message));
	}
}
