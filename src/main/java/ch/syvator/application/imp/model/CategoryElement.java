/*
 * Groups category units that share one display name and builds, on first request, the feature
 * entries listed under them. getFeatures asks the provisioner for each category's latest features
 * and merges features with equal names into one FeatureElement. The list is cached, so every
 * category should be added before the first call.
 */
package ch.syvator.application.imp.model;

import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class CategoryElement {
	private HashSet<IInstallableUnit> categories = new HashSet<IInstallableUnit>();
	private String name;

	ArrayList<FeatureElement> features;

	public CategoryElement(String name){
		this.name = name;
	}

	/**
	 * Keeps the unit only if its name property equals this element's name; a unit without a name
	 * property throws NullPointerException.
	 */
	public boolean addCategory(IInstallableUnit iu){
		String iuName = iu.getProperty(IInstallableUnit.PROP_NAME);
		if(iuName.equals(this.name)) {
			categories.add(iu);
			return true;
		}
		return false;
	}

	public ArrayList<FeatureElement> getFeatures(){
		// Built once only; categories added afterwards are not reflected.
		if(features == null) {
			features = new ArrayList<FeatureElement>();

			boolean added;
			for(IInstallableUnit category : categories) {
				Collection<IInstallableUnit> categoryFeatures =
					ProvisioningComponent.getProvisioner().getLatestFeaturesForCategory(category);
				for(IInstallableUnit categoryFeature : categoryFeatures) {
					added = false;
					// Each existing entry is tried first, so same-named features from several
					// categories end up in one entry.
					for(FeatureElement f : features) {
						if(f.addFeature(categoryFeature)) {
							added = true;
							break;
						}
					}

					if(!added) {
						FeatureElement featureElement = new FeatureElement(
							categoryFeature.getProperty(IInstallableUnit.PROP_NAME),
							categoryFeature.getId());
						featureElement.addFeature(categoryFeature);
						features.add(featureElement);
					}
				}
			}
		}
		return features;
	}

	public String getName(){
		if(!categories.isEmpty()){
			return this.name;
		}else{
			return "?";
		}
	}

	public IInstallableUnit getIU(){
		IInstallableUnit[] unsorted = categories.toArray(new IInstallableUnit[0]);
		// Reverse natural order puts the greatest unit first; with no category added, index zero
		// throws ArrayIndexOutOfBoundsException.
		Arrays.sort(unsorted, Collections.reverseOrder());
		return unsorted[0];
	}

	@Override
	public String toString(){
		return this.getName();
	}

}
