/*
 * Builds an install view: a feature tree above a detail pane in a vertical sash, and under them a
 * check box for the update-on-exit preference and an apply button. Checking or unchecking a
 * feature in the tree moves its installable unit between two pending lists, which are the only
 * state shared between the tree listener and the apply action. Apply drops units that are already
 * installed, asks for confirmation, runs the install job in a progress dialog and then offers a
 * workbench restart. The preference is read from and written to the plugin's instance-scope node.
 */
package ch.syvator.application.imp.view;

import ch.elexis.core.data.activator.CoreHub;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.control.FeatureDetailComposite;
import ch.syvator.application.imp.control.FeatureTreeComposite;
import ch.syvator.application.imp.dialog.ConfirmInstallTitleAreaDialog;
import ch.syvator.application.imp.internal.ACLContribution;
import ch.syvator.application.imp.internal.Constants;
import ch.syvator.application.imp.internal.InstallFeaturesJob;
import ch.syvator.application.imp.model.CategoryElement;
import ch.syvator.application.imp.model.FeatureElement;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.application.imp.runnable.InstallJobRunnableWithProgress;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceAboView extends ViewPart {
	
	private static Logger logger = LoggerFactory.getLogger(ServiceAboView.class);
	
	private FeatureTreeComposite treeComposite;
	private FeatureDetailComposite detailComposite;
	/**
	 * Pending changes; the add methods remove a unit from the other list first and never add it
	 * twice, so each unit sits in at most one of the two lists.
	 */
	private List<IInstallableUnit> installingUnits = new ArrayList<IInstallableUnit>();
	private List<IInstallableUnit> uninstallingUnits = new ArrayList<IInstallableUnit>();
	/**
	 * Read for the check box's initial state and rewritten each time the box is toggled.
	 */
	private IEclipsePreferences instancePref =
		InstanceScope.INSTANCE.getNode(Constants.PLUGIN_ID);
	private SashForm sashForm;
	
	public ServiceAboView(){}
	
	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		sashForm = new SashForm(composite, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sashForm.setLayout(new GridLayout());
		
		treeComposite = new FeatureTreeComposite(sashForm, SWT.NONE);
		treeComposite.setLayoutData(GridData.FILL_BOTH);
		// Only FeatureElement items change the pending lists; checking a category or other element
		// is ignored here.
		treeComposite.getViewer().addCheckStateListener(event -> {
			Object element = event.getElement();
			boolean state = event.getChecked();
			if (element instanceof FeatureElement) {
				if (state) {
					addInstallFeature((FeatureElement) element);
				} else {
					addUninstallFeature((FeatureElement) element);
				}
			}
		});
		detailComposite = new FeatureDetailComposite(sashForm, SWT.NONE);
		// Weights 2 and 1 give the tree two thirds of the sash height and the detail pane one
		// third.
		sashForm.setWeights(new int[] {
			2, 1
		});
		// The detail pane follows the first selected element: a feature or a category is shown,
		// and anything else, or an empty selection, clears it.
		treeComposite.getViewer()
			.addSelectionChangedListener(event -> {
				IStructuredSelection selection =
					(IStructuredSelection) treeComposite.getViewer().getSelection();
				if (!selection.isEmpty()) {
					Object feature = selection.getFirstElement();
					if (feature instanceof FeatureElement) {
						detailComposite.setFeature((FeatureElement) feature);
						return;
					} else if (feature instanceof CategoryElement) {
						detailComposite.setCategory((CategoryElement) feature);
						return;
					}
				} // selection is empty or holds neither a feature nor a category
					detailComposite.setFeature(null);
			});
		Composite btnComposite = new Composite(composite, SWT.NONE);
		btnComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		btnComposite.setLayout(new GridLayout(3, false));
		Button checkUpdatesBtn = new Button(btnComposite, SWT.CHECK);
		checkUpdatesBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		checkUpdatesBtn.setText(Messages.ServiceAboView_InstallUpdatesOnExit);
		// Defaults to true when the preference has never been stored.
		checkUpdatesBtn.setSelection(instancePref.getBoolean(Constants.PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN, true));
		checkUpdatesBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				instancePref.putBoolean(Constants.PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN, ((Button) e.widget).getSelection());
				try {
					// Flushing writes the value at once; if that fails the error is only logged,
					// and the node keeps the new value though it may not be persisted.
					instancePref.flush();
				} catch (BackingStoreException se) {
					logger.error(Messages.ServiceAboView_ErrorStoringPreference, se);
				}
			}
		});
		Button applyBtn = new Button(btnComposite, SWT.PUSH);
		applyBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		applyBtn.setText(Messages.ServiceAboView_Apply);
		applyBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				doInstallation();
			}
		});
		// The ACL check runs first and the demo check after it, so demo mode always wins and
		// leaves the button disabled even for users with the right.
		if (CoreHub.acl.request(ACLContribution.ACL_CHANGE_IMPABO)) {
			applyBtn.setEnabled(true);
		} else {
			applyBtn.setEnabled(false);
		}
		// always disabled in demo mode
		if (SyvatorDesk.isDemo()) {
			applyBtn.setEnabled(false);
		}
	}
	
	private void doInstallation(){
		// remove installing units which are already installed
		installingUnits = removeInstalled(installingUnits);

		// With nothing to install or uninstall, no dialog is shown at all.
		if (installingUnits.isEmpty() && uninstallingUnits.isEmpty()) {
			return;
		}
		ConfirmInstallTitleAreaDialog dlg = new ConfirmInstallTitleAreaDialog(getSite().getShell(),
			installingUnits, uninstallingUnits);
		if (dlg.open() == Status.OK) {
			InstallFeaturesJob job = new InstallFeaturesJob(installingUnits, uninstallingUnits);
			InstallJobRunnableWithProgress progress = new InstallJobRunnableWithProgress(job);
			try {
				// Runs the job forked off the UI thread and not cancelable; on either exception
				// the error is logged and the result check below still runs.
				new ProgressMonitorDialog(getSite().getShell()).run(true, false, progress);
			} catch (InvocationTargetException e) {
				logger.error(Messages.ServiceAboView_ErrorInstalling, e);
			} catch (InterruptedException e) {
				logger.error(Messages.ServiceAboView_ErrorInstalling, e);
			}
			// The restart prompt appears only when the runnable's result is the OK_STATUS instance
			// itself, since this is a reference comparison.
			if (progress.getResult() == Status.OK_STATUS) {
				if (MessageDialog.openConfirm(getSite().getShell(),
					Messages.ServiceAboView_Restart,
					Messages.ServiceAboView_RestartQuestion)) {
					PlatformUI.getWorkbench().restart();
				}
			}
		}
	}
	
	/**
	 * Removes all installing units that are already installed.
	 * 
	 * @param installingUnits list of units to install
	 * @return list of units to install, with units removed which are already installed
	 */
	private List<IInstallableUnit> removeInstalled(List<IInstallableUnit> installingUnits){
		List<IInstallableUnit> ret = new ArrayList<IInstallableUnit>();
		HashMap<String, IInstallableUnit> installed =
			ProvisioningComponent.getFeatureNameHashMap(
				ProvisioningComponent.getProvisioner().getInstalledFeatures());
		// Units are matched by their PROP_NAME value against the keys of the map built from
		// installed features, not by version; if a unit with name "X" is already installed, any
		// unit named "X" is dropped, whatever its version.
		for (IInstallableUnit toInstall : installingUnits) {
			if (!installed.containsKey(toInstall.getProperty(IInstallableUnit.PROP_NAME))) {
				ret.add(toInstall);
			}
		}
		return ret;
	}
	
	@Override
	public void setFocus(){
		treeComposite.setFocus();
	}
	
	/**
	 * @param feature
	 */
	private void addInstallFeature(FeatureElement feature){
		// Undoes a pending uninstall of the same unit before queuing it for install.
		if (uninstallingUnits.contains(feature.getIU())) {
			uninstallingUnits.remove(feature.getIU());
		}
		if (!installingUnits.contains(feature.getIU())) {
			installingUnits.add(feature.getIU());
		}
	}
	
	/**
	 * @param feature
	 */
	private void addUninstallFeature(FeatureElement feature){
		// Undoes a pending install of the same unit before queuing it for uninstall.
		if (installingUnits.contains(feature.getIU())) {
			installingUnits.remove(feature.getIU());
		}
		if (!uninstallingUnits.contains(feature.getIU())) {
			uninstallingUnits.add(feature.getIU());
		}
	}
}
