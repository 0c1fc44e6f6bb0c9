/*
 * Displays caller-supplied content under a caller-supplied title and message. The content sits in
 * a read-only, wrapping, scrollable text box, and the dialog has a single OK button. The fields
 * are set in the constructor and only read when the dialog area is built.
 */
package ch.syvator.application.imp.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class ShowLicenseDialog extends TitleAreaDialog {
	private String content;
	private String title;
	private String message;
	private StyledText text;

	public ShowLicenseDialog(final Shell parentShell, String title, String message, String content) {
		super(parentShell);
		this.content = content;
		this.title = title;
		this.message = message;
	}

	
	@Override
	protected Control createDialogArea(final Composite parent){
		setTitleImage(ResourceManager.getPluginImage(
				"ch.syvator.application.imp", "rsc/icons/mdlxsTAd.png")); //$NON-NLS-1$  //$NON-NLS-2$
		setTitle(title);
		setMessage(message);

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Wrapping with only a vertical scroll bar makes long lines break instead of scrolling
		// sideways.
		text = new StyledText(container, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		// StyledText.setText throws IllegalArgumentException on null, so content must not be null.
		text.setText(content);
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button, so the dialog returns OK unless the window is closed another way.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
