/*
 * Asks the user to confirm a provisioning change by listing, in two tables, the names of the units
 * to install and to uninstall. Each table and its heading are created only when their list is
 * non-null and non-empty. If both lists are empty, the dialog shows just the title area and the
 * buttons. After open returns, callers read getResult to learn which button closed the dialog.
 */
package ch.syvator.application.imp.dialog;

import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmInstallTitleAreaDialog extends TitleAreaDialog {
private static Logger log = LoggerFactory.getLogger(ConfirmInstallTitleAreaDialog.class);
	
	/**
	 * Id of the button that was pressed. It stays 0 if the dialog is closed without pressing a
	 * button, for example through the window's close box.
	 */
	private int result;
	/**
	 * Each viewer stays null when its list is null or empty, because it is only created inside
	 * createDialogArea.
	 */
	private TableViewer installViewer, uninstallViewer;
	/**
	 * The lists are held by reference and are only read, never changed, by this dialog.
	 */
	private List<IInstallableUnit> install, uninstall;

	public ConfirmInstallTitleAreaDialog(Shell parentShell, List<IInstallableUnit> install, List<IInstallableUnit> uninstall) {
		super(parentShell);
		this.install = install;
		this.uninstall = uninstall;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage(
				"ch.syvator.application.imp", "rsc/icons/mdlxsTAd.png")); //$NON-NLS-1$  //$NON-NLS-2$
		setMessage("Sollen folgende Features installiert bzw. deinstalliert werden?"); //$NON-NLS-1$
		setTitle("Features installieren/deinstallieren"); //$NON-NLS-1$
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		//Installation features
		if((install == null) || (install.isEmpty())){
			//nothing to do here
		}else{
			Label lblInstall = new Label(container, SWT.NONE);
			lblInstall.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			lblInstall.setText("Installieren der Features");
			
			installViewer = new TableViewer(container, SWT.BORDER);
			Table installTable = installViewer.getTable();
			installTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			installViewer.setContentProvider(new ArrayContentProvider());
			installViewer.setLabelProvider(new LabelProvider(){
				@Override
				public String getText(Object element){
					if (element instanceof IInstallableUnit){
						IInstallableUnit iu = (IInstallableUnit) element;
						// The row label is the unit's name property rather than its id.
						return iu.getProperty(IInstallableUnit.PROP_NAME);
					}
					return "?";
				}
			});
			installViewer.setInput(install);
			
		}
		
		//Uninstallation features
		if((uninstall == null) || (uninstall.isEmpty())){
			//nothing to do here
		}else{
			Label lblUninstall = new Label(container, SWT.NONE);
			lblUninstall.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			lblUninstall.setText("Deinstallieren der Features");
			
			uninstallViewer = new TableViewer(container, SWT.BORDER);
			Table uninstallTable = uninstallViewer.getTable();
			uninstallTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			uninstallViewer.setContentProvider(new ArrayContentProvider());
			uninstallViewer.setLabelProvider(new LabelProvider(){
				@Override
				public String getText(Object element){
					if (element instanceof IInstallableUnit){
						IInstallableUnit iu = (IInstallableUnit) element;
						return iu.getProperty(IInstallableUnit.PROP_NAME);
					}
					return "?";
				}
			});
			uninstallViewer.setInput(uninstall);
		}
		
		// Lays out the whole shell and all its children so the tables created above are sized
		// before the dialog is shown.
		area.getShell().layout(true, true);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		// Cancel is not the default button, so Enter confirms the change.
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId){
		super.buttonPressed(buttonId);
		// The id is stored after super has handled the press and closed the dialog. Because it is
		// kept in a field, it can still be read after close.
		result = buttonId;
	}

	public int getResult(){
		return result;
	}
}
