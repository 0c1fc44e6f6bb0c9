/*
 * Asks the user for a username and password. OK checks them with an HTTP Basic request to the MIS
 * location and closes the dialog only on status 200. The constructor starts two background tasks:
 * a connectability check whose result is held in a future, and a runnable that adds dots to the
 * demo button every 700 ms until that future completes. The runnable then enables the demo button,
 * or disables it with a tooltip. Cancel and the demo button close the dialog. The return code is
 * the id of the pressed button, and the getters return the values read on the last OK press.
 */
package ch.syvator.application.imp.dialog;

import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.application.imp.view.Messages;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog asking for credentials to obtain a license
 *
 */
public class LicenseRetrievalTitleAreaDialog extends TitleAreaDialog {
	/**
	 * Runs on the executor, and its Boolean becomes the connected future that the updater polls.
	 */
	class NetworkConnectorCallback implements Callable<Boolean> {
		
		@Override
		public Boolean call() throws Exception {
			return ProvisioningComponent.getProvisioner()
					.updateServiceIsConnectable();
		}
	}
	
	static Logger log = LoggerFactory.getLogger(LicenseRetrievalTitleAreaDialog.class);
	/**
	 * These are filled only when OK is pressed and stay null until then.
	 */
	String username, password;
	private Text txtUsername;
	private Text txtPassword;
	/**
	 * This is assigned in createButtonsForButtonBar, after the constructor has already started the
	 * updater, so the updater checks it for null.
	 */
	Button demoButton;
	Future<Boolean> connected;
	
	public LicenseRetrievalTitleAreaDialog(Shell parentShell){
		super(parentShell);
		ExecutorService executor = Executors.newFixedThreadPool(3);
		connected = executor.submit(new NetworkConnectorCallback());
		// The updater field's initializer runs before the constructor body, so it is already
		// non-null here.
		executor.execute(updater);
		// shutdown refuses further tasks but lets both submitted tasks run to the end.
		executor.shutdown();		
	}
	
	
	@SuppressWarnings("javadoc")
	// Das TitleAreaDialog, welches zum eigentlichen Login Dialog wird
	@Override
	protected Control createDialogArea(Composite parent){
		setTitleImage(ResourceManager.getPluginImage("ch.syvator.application.imp", "rsc/icons/mdlxsTAd.png"));
		setMessage(Messages.LicenseRetrievalDialog_Message);
		setTitle(Messages.LicenseRetrievalDialog_Title);
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite hContainer = new Composite(area, SWT.NONE);
		hContainer.setLayout(new GridLayout(1, false));
		hContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Label lblExplanation = new Label(hContainer, SWT.WRAP);
		GridData gdLabel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdLabel.widthHint = 550;
		lblExplanation.setLayoutData(gdLabel);
		lblExplanation.setText(Messages.LicenseRetrievalDialog_MessageExplain);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Label lblUsername = new Label(container, SWT.NONE);
		lblUsername.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblUsername.setText(Messages.LicenseRetrievalDialog_Username);
		
		txtUsername = new Text(container, SWT.BORDER);
		txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblPassword.setText(Messages.LicenseRetrievalDialog_Password);
		
		txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		area.pack();
		
		return area;
	}

	
	// OK und Cancel Button einfügen
	@SuppressWarnings("javadoc")
	@Override
	protected void createButtonsForButtonBar(Composite parent){
		// The demo button uses CLIENT_ID, which buttonPressed handles by closing the dialog.
		demoButton = createButton(parent, IDialogConstants.CLIENT_ID,
				IDialogConstants.IGNORE_LABEL, false);
		demoButton.setText(Messages.LicenseRetrievalTitleAreaDialog_demoButton_text);
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		Button exitButton =	createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		exitButton.setText(Messages.LicenseRetrievalTitleAreaDialog_button_text);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The return code is set first, so the caller of open sees the id of the pressed button,
		// including CLIENT_ID for the demo button.
		setReturnCode(buttonId);
		switch (buttonId) {
		case IDialogConstants.OK_ID:
			username = txtUsername.getText();
			password = txtPassword.getText();
			
			// If the check fails, the dialog stays open with the error message the check set, and
			// the return skips super.buttonPressed.
			if (checkUsernamePasswordValidity()) {
				super.okPressed();
			}
			return;
		// Cancel falls through into the CLIENT_ID case, so it also reaches close.
		case IDialogConstants.CANCEL_ID :
			super.cancelPressed();
			// falls through
		case IDialogConstants.CLIENT_ID :
			super.close();
			break;
		default:
			break;
		}
		super.buttonPressed(buttonId);
	}

	private boolean checkUsernamePasswordValidity(){
		URL testConnection = null;
		try {
			testConnection = new URL(
				MisConnector.MIS_LOCATION+"/projects.xml");
			HttpURLConnection connection = (HttpURLConnection) testConnection
				.openConnection();
			
			// The header value is "Basic " followed by Base64 of "user:pass". For example, "a:b"
			// encodes to "YTpi". getBytes uses the platform default charset.
			String httpAuthString = username + ":" + password;
			String base64httpAuthString = new String(
				Base64.encodeBase64(httpAuthString.getBytes()));
			connection.setRequestProperty("Authorization",
				"Basic " + base64httpAuthString);
			connection.connect();
			// Status 200 gives true. Status 401 shows the wrong-credentials message, and any other
			// code is shown with its number, both returning false.
			int retVal = connection.getResponseCode();
			connection.disconnect();		
			switch(retVal){
			case HttpURLConnection.HTTP_OK: return true;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				setErrorMessage("Benutzername oder Kennwort falsch");
				break;
			default:
				setErrorMessage("Server meldet HTTP Code "+retVal);
			}
		} catch (IOException e) {
			log.error("Error in checking username/password for " + testConnection, e);
			setErrorMessage("Ein-/Ausgabe Fehler bei Verbindung: "
					+ e.getMessage());
		}
		return false;
	}
	
	/**
	* @return Eintrag im Feld Benutzername
	*/
	public String getUsername(){
		return this.username;
	}
	
	/**
	 * @return Eintrag im Feld Passwort
	 */
	public String getPassword(){
		return this.password;
	}
	
	@Override
	protected boolean isResizable(){
		return true;
	}
	
	Runnable updater = new Runnable() {
		// This flag is shared between the background loop and the UI-thread runnables. Clearing it
		// stops queued dot updates from changing the text after the final state is set.
		boolean listen = true;
		boolean isConnectable;
		String dots = "";
		String btnText = Messages.LicenseRetrievalTitleAreaDialog_demoButton_text;

		@Override
		public void run() {
			try {
				while (listen) {
					// The button is null until the button bar is created. Changes go through
					// asyncExec because SWT widgets may only be changed on the UI thread.
					if (demoButton != null && !demoButton.isDisposed()) {
						demoButton.getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (listen && !demoButton.isDisposed()) {
									// The dots cycle ".", "..", "...", and then start again at
									// ".".
									if (dots.equals("...")) {
										dots=""; 
									}
									dots+=".";
									demoButton.setText(btnText+dots);
								}
							}
						});
					}
					// The future is polled after each 700 ms sleep, so the loop ends at most one
					// tick after the check finishes.
					Thread.sleep(700L);
					if (connected.isDone()) {
						// get does not block here because isDone is true. An exception from the
						// check shows up as an ExecutionException and goes to the catch, which
						// skips the final button update.
						isConnectable = connected.get();
						listen=false;
					}
				}
				// The final state is set on the UI thread. It restores the label and enables the
				// button if the update service is reachable, and otherwise disables the button and
				// sets the tooltip.
				if (demoButton != null && !demoButton.isDisposed()) {
					demoButton.getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							if (isConnectable) {
								demoButton.setEnabled(true);
								demoButton.setText(Messages.LicenseRetrievalTitleAreaDialog_demoButton_text);
							} else {
								demoButton.setEnabled(false);
								demoButton.setToolTipText("Keine Netzwerkverbindung verfügbar");
							}
						}
					});
				}
			} catch (InterruptedException | ExecutionException e) {
				log.error("Error running connection test or updating demo button", e);
			}
		}
	};
}
