/*
 * Shows an HTML page bundled with the plugin in an embedded browser inside a resizable title-area
 * dialog. A print button asks the page to print itself, and an OK button closes the dialog. The
 * page is read once when the dialog area is built. If reading fails, the error is logged and the
 * browser gets empty content.
 */
package ch.syvator.application.imp.dialog;

import ch.syvator.application.imp.view.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoVersionInformationDialog extends TitleAreaDialog {
	
	private static final Logger log = LoggerFactory.getLogger(DemoVersionInformationDialog.class);
	
	private Browser browser;
	
	public DemoVersionInformationDialog(Shell parentShell) {
		super(parentShell);
		// Adds minimize, maximize and resize to the shell so the browser area can be enlarged.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage(
				"ch.syvator.application.imp", "rsc/icons/mdlxsTAd.png")); //$NON-NLS-1$  //$NON-NLS-2$
		setMessage(Messages.DemoVersionInformationDialog_Message);
		setTitle(Messages.DemoVersionInformationDialog_Title);

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		browser = new Browser(container, SWT.NONE);
		// The page is read synchronously on the UI thread and handed to the browser as a string
		// before the dialog opens.
		browser.setText(loadDemoInformation());
		return area;
	}
	
	
	private String loadDemoInformation(){
		URL demoInformationURL =
			ResourceManager.getPluginImageURL("ch.syvator.application.imp", "rsc/demo/demoInfo.html");
		StringWriter writer = new StringWriter();
		// IOUtils.copy without a charset decodes the bytes with the platform default encoding.
		try (InputStream in = demoInformationURL.openStream()) {
			IOUtils.copy(in, writer);
			return writer.toString();
		} catch (IOException e) {
			log.error("Error displaying demo version information", e);
			return "";
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button printButton = createButton(parent, IDialogConstants.CLIENT_ID, "Drucken", false);
		printButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The browser field is already set here, because JFace builds the dialog area
				// before the button bar.
				browser.execute("javascript:window.print();"); //$NON-NLS-1$
			}
		});
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
	}
	
	@Override
	protected Point getInitialSize(){
		// A fixed 600 by 600 pixel starting size replaces the computed preferred size.
		return new Point(600, 600);
	}

}
