/*
 * Collects feature-group units that share a display name and exposes the greatest of them, its
 * installed counterpart, its license and a price. The installed unit is queried from the
 * provisioner once and cached. The price is fetched from the MIS connector on a shared thread
 * pool, and the background task stores it and then asks FeatureTreeComposite to refresh this
 * element.
 */
package ch.syvator.application.imp.model;

import ch.elexis.core.jdt.Nullable;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.control.FeatureTreeComposite;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.licenses.License;
import ch.syvator.licenses.SyvatorLicense;
import ch.rgw.tools.Money;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

public class FeatureElement {

	private HashSet<IInstallableUnit> features = new HashSet<IInstallableUnit>();
	private String name;
	private String id;

	private Money price;

	private boolean installedLoaded = false;
	private IInstallableUnit installedIU;

	/**
	 * Shared by all instances; idle threads are reused between price loads.
	 */
	private static Executor executor = Executors.newCachedThreadPool();

	private class LoadPriceRunnable implements Runnable {
		private FeatureElement element;

		public LoadPriceRunnable(FeatureElement element){
			this.element = element;
		}

		@Override
		public void run(){
			// Runs off the caller's thread; callers see the result only through setPrice and the
			// following tree refresh.
			float val = MisConnector.getInstance().getPriceForProductByCode(getIU().getId());
			element.setPrice(val);
			FeatureTreeComposite.updateFeature(element);
		}

	}

	public FeatureElement(String name){
		this.name = name;
	}

	public FeatureElement(String name, String id){
		this.name = name;
		this.id = id;
	}

	public boolean addFeature(IInstallableUnit iu){
		// Units that are not feature groups, or whose name differs, are rejected with false.
		if(QueryUtil.isGroup(iu)) {
			String iuName = iu.getProperty(IInstallableUnit.PROP_NAME);
			if(iuName.equals(this.name)) {
				features.add(iu);
				return true;
			}
		}
		return false;
	}

	public String getName(){
		if(!features.isEmpty()){
			return this.name;
		}else{
			return "?";
		}
	}

	@Override
	public String toString(){
		return this.getName();
	}

	public String getId(){
		return id;
	}

	@Nullable
	public IInstallableUnit getIU(){
		// Reverse natural order puts the greatest unit first; an empty set yields null.
		IInstallableUnit[] unsorted = features.toArray(new IInstallableUnit[0]);
		Arrays.sort(unsorted, Collections.reverseOrder());
		return (unsorted.length > 0) ? unsorted[0] : null;
	}

	public License getLicense(){
		SyvatorLicense lic = SyvatorDesk.getSyvatorUserLicense(FeatureElement.class);
		if(lic != null && getIU() != null) {
			List<License> singleLicenses = lic.getLicense();
			for(License singleLicense : singleLicenses) {
				// A license entry matches when its id equals the id of the greatest unit.
				if(singleLicense.getId().equals(this.getIU().getId())) {
					return singleLicense;
				}
			}
		}
		return null;
	}

	public boolean isInstalled(){
		// The lookup is cached even when it finds nothing, so a feature not installed at that time
		// keeps being reported as not installed.
		if(!installedLoaded) {
			loadInstalled();
		}

		if(installedIU != null) {
			return true;
		}
		return false;
	}

	public IInstallableUnit getInstalledIU(){
		if(!installedLoaded) {
			loadInstalled();
		}
		return installedIU;
	}

	private void loadInstalled(){
		installedIU =
			ProvisioningComponent.getProvisioner().getInstalledFeature(this.getIU());
		installedLoaded = true;
	}

	public String getPriceAsync(){
		// Returns an empty string until the background load sets a price; each call made meanwhile
		// submits another load.
		if(price == null) {
			loadPrice();
			return "";
		} else {
			// A negative price is shown as an empty string.
			if(price.isNegative()) {
				return "";
			}
			return price.toString() + " CHF";
		}
	}

	public void setPrice(float val){
		price = new Money(val);
	}

	private void loadPrice(){
		executor.execute(new LoadPriceRunnable(this));
	}
}
