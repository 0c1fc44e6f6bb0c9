/*
 * Supplies the text and images for each column of a tree of categories and features. Column 0
 * holds the name, column 1 the price, column 2 the license state as a colored bullet plus a trial
 * or cancellation date, and column 3 an up arrow when the repository unit is newer than the
 * installed one. The installed version comes from the provisioner, and the remote version comes
 * from the feature's own unit. A single date format field is shared by every row.
 */
package ch.syvator.application.imp.control;

import ch.elexis.core.ui.icons.Images;
import ch.syvator.application.imp.model.CategoryElement;
import ch.syvator.application.imp.model.FeatureElement;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.licenses.License;
import ch.syvator.licenses.LicenseType;

import java.text.DateFormat;
import java.util.Locale;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class FeatureTreeLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {
	/**
	 * Built once from the default locale and reused for every license end date, so all rows use
	 * the same short date style.
	 */
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

	
	public String getText(Object element){
		if (element instanceof CategoryElement) {
			CategoryElement ce = (CategoryElement) element;
			return ce.getName();
		} else if (element instanceof FeatureElement) {
			FeatureElement fe = (FeatureElement) element;
			return fe.getName();
		}
		
		// Any element that is neither a category nor a feature is shown as a question mark.
		return "?";
	}

	public String getCurrentLocalVersion(Object element){
		if (element instanceof FeatureElement) {
			FeatureElement fe = (FeatureElement) element;
			IInstallableUnit iu = ProvisioningComponent.getProvisioner().getInstalledFeature(fe.getIU());
			// Gives an empty string when the provisioner finds no installed unit for the feature's
			// unit, so a feature that is not installed shows a blank local version.
			return iu != null ? iu.getVersion()+"" : "";
		}
		return "";
	}
	
	public String getCurrentRemoteVersion(Object element){
		if (element instanceof FeatureElement) {
			FeatureElement fe = (FeatureElement) element;
			IInstallableUnit iu = fe.getIU();
			return iu.getVersion() + "";
		}
		return "";
	}
	

	@Override
    public Image getColumnImage(Object element, int columnIndex){
		switch (columnIndex) {
		case 0:
		case 1:	
			return null;
		case 2:
			if (element instanceof CategoryElement)
				return null;
			if(element instanceof FeatureElement){
				License license = ((FeatureElement) element).getLicense();
				if (license == null) return null;				
				LicenseType licenseType = license.getLicenseType();
				// Licensed and cancelled both get a green bullet, and trial gets a yellow one; any
				// other type breaks out of the switch and gets no image.
				if ((licenseType == LicenseType.LICENSED) || (licenseType == LicenseType.CANCELLED)) {
					return Images.IMG_BULLET_GREEN.getImage();
				} else if (licenseType == LicenseType.TRIAL) {
					return Images.IMG_BULLET_YELLOW.getImage();
				}				
			}
			break;
		case 3:
			if(element instanceof FeatureElement){
				FeatureElement fe = (FeatureElement) element;
				if(fe.isInstalled()) {
					IInstallableUnit currentRemote = fe.getIU();
					// A positive result means the repository unit orders after the installed one,
					// for example remote 1.2.0 against installed 1.1.0, which shows the arrow;
					// equal or older units show nothing.
					if( currentRemote.compareTo(fe.getInstalledIU()) > 0){
					// there is an update available
						return Images.IMG_ARROWUP.getImage();
					}
				}
			}

		}
		return null;
	}
	
	@Override
    public String getColumnText(Object element, int columnIndex) {
		switch(columnIndex) {
		case 0:
			return getText(element);
		case 1:
			if(element instanceof FeatureElement){
				return ((FeatureElement)element).getPriceAsync();
			}
		case 2:
			if (element instanceof FeatureElement ) {
				License license = ((FeatureElement)element).getLicense();
				if ((license != null) && (license.getEndOfLicense() != null)) {
					LicenseType lt = license.getLicenseType();
					// Only trial and cancelled licenses with an end date produce text, with the
					// end date in the short local format; other types and licenses without an end
					// date leave the cell empty.
					switch(lt) {
					case TRIAL:
						return "(Test bis " + df.format(license.getEndOfLicense().toGregorianCalendar().getTime()) + ")";
					case CANCELLED:
						return "(Gek\u00fcndigt per " + df.format(license.getEndOfLicense().toGregorianCalendar().getTime()) + ")";
					}
				}
			}
		}
		return "";
	}

}
