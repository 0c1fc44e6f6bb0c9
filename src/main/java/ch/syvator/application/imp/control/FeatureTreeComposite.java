/*
 * Builds a filterable checkbox tree of available categories and their features, with name, price
 * and license columns. The constructor wires the content and check-state provider, the label
 * provider, a text filter fed by the search field, and a fixed filter that hides internal entries.
 * updateInput then loads categories in a background job and hands them to the tree on the UI
 * thread. The viewer is held in a static field, so the static updateFeature can refresh a row
 * without a reference, and each new composite replaces the viewer that every instance reaches.
 * Unchecking a licensed feature asks to cancel its license instead of changing the tree state.
 */
package ch.syvator.application.imp.control;

import ch.elexis.core.data.activator.CoreHub;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.internal.ACLContribution;
import ch.syvator.application.imp.internal.RemoveLicenseJob;
import ch.syvator.application.imp.model.CategoryElement;
import ch.syvator.application.imp.model.FeatureElement;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.application.imp.view.Messages;
import ch.syvator.licenses.LicenseType;

import com.ibm.icu.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class FeatureTreeComposite extends Composite {
	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * The name filters match by substring, so any category or feature whose name merely contains
	 * one of these strings is hidden too. Explicit ids are compared case-insensitively against the
	 * full unit id.
	 */
	private static final String INVISIBLE_NAME = "[invisible]";
	private static final String[] FILTER_CATEGORIES = new String[] {
		INVISIBLE_NAME,
		"Elexis 3 Kern", "elexis_3_core",
		"syvator_3_core", "Syvator 3 Kern"
	};
	private static final String[] FILTER_FEATURES =
		new String[] {
			INVISIBLE_NAME,
			"Developer Resources"
		};
	private static final String[] FILTER_EXPLICIT_FEATURE_ID =
		new String[] {
			"ch.elexis.base.ch.feature.feature.group",
			"ch.docbox.elexis.feature.feature.group"
		};
	
	private Text filterTxt;
	private FeatureTreeLabelFilter labelFilter;
	/**
	 * This field is static so updateFeature can reach the viewer without a reference; each
	 * constructor overwrites it.
	 */
	private static CheckboxTreeViewer viewerTree;
	
	public FeatureTreeComposite(Composite parent, int style){
		super(parent, style);
		setLayout(new GridLayout());
		
		labelFilter = new FeatureTreeLabelFilter();
		
		filterTxt = new Text(this, SWT.BORDER | SWT.SEARCH);
		filterTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filterTxt.setMessage("filter");
		filterTxt.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e){
				// Each keystroke rebuilds the search pattern and refreshes the whole tree, which
				// re-runs both filters.
				labelFilter.setSearchText(filterTxt.getText());
				viewerTree.refresh();
				
			}
		});
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		TreeColumnLayout tcl_composite = new TreeColumnLayout();
		composite.setLayout(tcl_composite);
		viewerTree = new CheckboxTreeViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		Tree tree = viewerTree.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		TreeViewerColumn column = new TreeViewerColumn(viewerTree, SWT.NONE);
		TreeColumn treeColumn = column.getColumn();
		// Column weights of 55/20/20/5 share the spare width. The last, untitled column has a
		// 16-pixel minimum and cannot be resized.
		tcl_composite.setColumnData(treeColumn, new ColumnWeightData(55, 200, true));
		treeColumn.setText(Messages.FeatureTree_Name);
		
		column = new TreeViewerColumn(viewerTree, SWT.NONE);
		treeColumn = column.getColumn();
		tcl_composite.setColumnData(treeColumn, new ColumnWeightData(20, 100, true));
		treeColumn.setText(Messages.FeatureTree_Price);
		
		column = new TreeViewerColumn(viewerTree, SWT.NONE);
		treeColumn = column.getColumn();
		tcl_composite.setColumnData(treeColumn, new ColumnWeightData(20, 100, true));
		treeColumn.setText(Messages.FeatureTree_License);
		
		column = new TreeViewerColumn(viewerTree, SWT.NONE);
		treeColumn = column.getColumn();
		tcl_composite.setColumnData(treeColumn, new ColumnWeightData(5, 16, false));
		
		FeatureTreeContentProvider contentProvider = new FeatureTreeContentProvider();
		// One provider instance serves both roles, so the check states it reports come from the
		// installed-feature map it builds when the input is set.
		viewerTree.setCheckStateProvider(contentProvider);
		viewerTree.setContentProvider(contentProvider);
		viewerTree.setComparator(new ViewerComparator());
		
		viewerTree.setLabelProvider(new FeatureTreeLabelProvider());
		viewerTree.addCheckStateListener(new FeatureTreeCheckStateListener());
		viewerTree.addFilter(labelFilter);
		
		// hide internal categories and features
		viewerTree.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element){
				if (element instanceof CategoryElement) {
					for (String filter : FILTER_CATEGORIES) {
						if (((CategoryElement) element).getName().contains(filter))
							return false;
					}
					return true;
				} else if (element instanceof FeatureElement) {
					FeatureElement fe = (FeatureElement) element;
					for (String filter : FILTER_FEATURES) {
						if (fe.getName().contains(filter)) {
							return false;
						}
					}
					for (String filter : FILTER_EXPLICIT_FEATURE_ID) {
						IInstallableUnit iu = fe.getIU();
						if (iu != null && iu.getId().equalsIgnoreCase(filter)) {
							return false;
						}
					}
				}
				return true;
			}
		
		});
		
		// The input arrives asynchronously, so the tree stays empty until the job finishes.
		updateInput();
	}
	
	private void updateInput(){
		Job updatejob = new Job("Updating Repository") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor){
				
				Collection<IInstallableUnit> categories =
					ProvisioningComponent.getProvisioner().getAvailableCategories();
				
				final ArrayList<CategoryElement> categoryElements =
					new ArrayList<CategoryElement>();
				
				// Groups units by offering each one to the existing elements in order; the first
				// element whose addCategory accepts it wins. Otherwise a new element, named after
				// the unit's name property, is created and seeded with that unit.
				for (IInstallableUnit category : categories) {
					boolean added = false;
					for (CategoryElement categoryElement : categoryElements) {
						if (categoryElement.addCategory(category)) {
							added = true;
							break;
						}
					}
					if (!added) {
						CategoryElement categoryElement =
							new CategoryElement(category.getProperty(IInstallableUnit.PROP_NAME));
						categoryElement.addCategory(category);
						categoryElements.add(categoryElement);
					}
				}
				
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run(){
						// The job may finish after the composite has been closed; this check stops
						// setInput from running on a disposed viewer.
						if (isDisposed()) {
							return;
						}
						viewerTree.setInput(categoryElements);
						// not enabled if no access rights
						if (CoreHub.acl.request(ACLContribution.ACL_CHANGE_IMPABO)) {
							viewerTree.getControl().setEnabled(true);
						} else {
							viewerTree.getControl().setEnabled(false);
						}
						if (SyvatorDesk.isDemo()) {
							viewerTree.getControl().setEnabled(false);
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		updatejob.schedule();
	}
	
	public CheckboxTreeViewer getViewer(){
		return viewerTree;
	}
	
	public static void updateFeature(final FeatureElement element){
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run(){
				// Posting through asyncExec lets this be called from any thread. The update is
				// skipped once the tree control has been disposed.
				if (viewerTree.getControl().isDisposed()) {
					return;
				}
				viewerTree.update(element, null);
			}
		});
	}
	
	private class FeatureTreeCheckStateListener
		implements ICheckStateListener {
		
		@Override
		public void checkStateChanged(CheckStateChangedEvent event){
			// Only unchecks of features are handled; checking a box has no action here. The check
			// mark is restored at once because removal goes through license cancellation, not
			// through the tree state.
			if (!event.getChecked()) {
				Object element = event.getElement();
				if (element != null && element instanceof FeatureElement) {
					event.getCheckable().setChecked(element, true);
					
					FeatureElement fe = (FeatureElement) element;
					// There is nothing to cancel when the feature has no license or its license is
					// already CANCELLED.
					if (fe.getLicense() == null) {
						return;
					}
					if (fe.getLicense().getLicenseType().equals(LicenseType.CANCELLED)) {
						return;
					}
					
					// The dialog names the feature and the date on which the subscription would
					// end for its license type.
					String endDate =
						sdf.format(RemoveLicenseJob.calculateEndOfAboLifetimeDate(fe.getLicense()
							.getLicenseType()));
					
					boolean okayCancel =
						MessageDialog.openConfirm(
							viewerTree.getControl().getShell(),
							Messages.RemoveLicenseDialog_Query,
							NLS.bind(Messages.RemoveLicenseDialog_QueryBody, fe, endDate));
					if (okayCancel) {
						try {
							RemoveLicenseJob licenseJob =
								new RemoveLicenseJob(fe.getInstalledIU().getId());
							licenseJob.schedule();
							// join blocks the UI thread until the removal job finishes, so the row
							// update below shows the new license state.
							licenseJob.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					viewerTree.update(element, null);
				}
			}
		}
		
	}
	
}
