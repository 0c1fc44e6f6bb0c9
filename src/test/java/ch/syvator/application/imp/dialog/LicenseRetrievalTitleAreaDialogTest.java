/*
 * Drives the licence retrieval dialog without letting it block. Each test opens it with blocking
 * off, finds widgets through controls(), presses buttons by their label, and then checks the error
 * message, the return code and whether the shell closed. The login test changes
 * MisConnector.MIS_LOCATION, a static field that every caller shares: first to a path the server
 * answers with 404, then to a port with no listener. It restores the field in finally, so later
 * tests see the original address.
 */
package ch.syvator.application.imp.dialog;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.syvator.application.imp.mis.MisConnector;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class LicenseRetrievalTitleAreaDialogTest {
	
	private LicenseRetrievalTitleAreaDialog open(){
		LicenseRetrievalTitleAreaDialog dialog = new LicenseRetrievalTitleAreaDialog(null);
		// Without this, open() would run the event loop until the dialog closed, and the test
		// would not get the instance back to work with.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}
	
	private String login(String user, String password){
		LicenseRetrievalTitleAreaDialog dialog = open();
		// Only editable texts are kept and read-only ones are skipped. In the order controls()
		// returns them, index 0 is taken as the user name and index 1 as the password.
		List<Control> texts = controls(dialog.getShell()).stream()
			.filter(c -> c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0)
			.collect(Collectors.toList());
		((Text) texts.get(0)).setText(user);
		((Text) texts.get(1)).setText(password);
		press(dialog.getShell(), "OK");
		String error = dialog.getErrorMessage();
		// only a valid login closes the dialog, with OK; a refused one stays open with its error
		assertEquals(error == null, dialog.getShell() == null);
		assertEquals(IDialogConstants.OK_ID, dialog.getReturnCode());
		dialog.close();
		return error;
	}
	
	@Test
	public void checksTheLoginAtTheMis() throws Exception{
		reset();
		String mis = MisConnector.MIS_LOCATION;
		try {
			assertNull(login("praxis.muster", "geheim"));
			assertEquals("Benutzername oder Kennwort falsch", login("praxis.muster", "falsch"));
			MisConnector.MIS_LOCATION = mis + "/nonexistent";
			assertEquals("Server meldet HTTP Code 404", login("praxis.muster", "geheim"));
			// Binding port 0 lets the system pick a free port. Closing the socket at the end of
			// the block leaves that port with no listener, so the next login fails with an I/O
			// error rather than an HTTP code.
			try (ServerSocket socket = new ServerSocket(0)) {
				MisConnector.MIS_LOCATION = "http://localhost:" + socket.getLocalPort();
			}
			assertTrue(login("praxis.muster", "geheim")
				.startsWith("Ein-/Ausgabe Fehler bei Verbindung: "));
		} finally {
			MisConnector.MIS_LOCATION = mis;
		}
		LicenseRetrievalTitleAreaDialog dialog = open();
		// Once the location is restored, the demo button ends the dialog with CLIENT_ID instead of
		// OK_ID.
		press(dialog.getShell(), "Demo-Version");
		assertEquals(IDialogConstants.CLIENT_ID, dialog.getReturnCode());
	}
	
	@Test
	public void disablesTheDemoButtonWithoutUpdateService() throws Exception{
		reset();
		// Selects an update branch that the test expects the update service not to offer.
		provisioner.setUpdateBranch("fehlt");
		LicenseRetrievalTitleAreaDialog dialog = open();
		Button demo = (Button) controls(dialog.getShell()).stream()
			.filter(c -> c instanceof Button && ((Button) c).getText().startsWith("Demo-Version"))
			.findFirst().get();
		// Polls instead of reading getEnabled() once, since the button may be disabled only after
		// open() has returned.
		waitUntil(() -> !demo.getEnabled());
		assertEquals("Keine Netzwerkverbindung verfügbar", demo.getToolTipText());
		dialog.close();
	}
}
