/*
 * Supplies categories as roots and their features as children to the tree viewer, and derives
 * check and gray states from which features are installed. inputChanged must run before any check
 * query, because it loads the installed-feature map those queries consult.
 */
package ch.syvator.application.imp.control;

import ch.syvator.application.imp.model.CategoryElement;
import ch.syvator.application.imp.model.FeatureElement;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class FeatureTreeContentProvider implements ITreeContentProvider, ICheckStateProvider{

	private static Object[] emptyArray = new Object[0];
	private Collection<CategoryElement> categories;
	/**
	 * Maps installed features by name and is rebuilt on every input change. Matching is by
	 * FeatureElement name, not by unit id.
	 */
	private HashMap<String, IInstallableUnit> installed;

	public FeatureTreeContentProvider(){
	}

	@Override
	public void dispose(){
	// nothing to dispose
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput){
		categories = (Collection<CategoryElement>) newInput;
		installed =
			ProvisioningComponent.getFeatureNameHashMap(ProvisioningComponent
				.getProvisioner().getInstalledFeatures());
	}

	@Override
	public Object[] getElements(Object inputElement){
		if (categories == null) {
			return emptyArray;
		}
		return categories.toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement){
		if (parentElement instanceof CategoryElement) {
			return ((CategoryElement) parentElement).getFeatures().toArray();
		}
		return emptyArray;
	}

	@Override
	public Object getParent(Object element){
		return null;
	}

	@Override
	public boolean hasChildren(Object element){
		// Every category is reported as having children, even when its feature list is empty.
		// Features are leaves, and getParent always returns null.
		if (element instanceof CategoryElement) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isChecked(Object element){
		if (element instanceof CategoryElement) {
			// A category is checked when at least one of its features is installed.
			for (Object object : getChildren(element)) {
				FeatureElement featureElement = (FeatureElement) object;
				if (installed.containsKey(featureElement.getName())) {
					return true;
				}
			}
			return false;
		} else if (element instanceof FeatureElement) {
			FeatureElement featureElement = (FeatureElement) element;
			return installed.containsKey(featureElement.getName());
		}
		return false;
	}

	@Override
	public boolean isGrayed(Object element){
		if (element instanceof CategoryElement) {
			boolean checked = false;
			boolean notchecked = false;
			// A category is grayed only when it is mixed. For example, with two features where one
			// is installed and one is not, both flags are set and the method returns true. If all
			// or none are installed, it returns false.
			for (Object object : getChildren(element)) {
				FeatureElement featureElement = (FeatureElement) object;
				if (installed.containsKey(featureElement.getName())) {
					checked = true;
				} else if (!installed.containsKey(featureElement.getName())) {
					notchecked = true;
				}
			}
			if (checked && notchecked) {
				return true;
			}
			return false;
		}
		return false;
	}

}
