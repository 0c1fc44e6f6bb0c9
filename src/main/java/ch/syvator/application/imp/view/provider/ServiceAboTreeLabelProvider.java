/*
 * Labels a tree of p2 installable units, each element cast to IInstallableUnit: column 0 shows the
 * unit's name and a category icon for category units, and column 1 shows the version for
 * non-category units only.
 */
package ch.syvator.application.imp.view.provider;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.ResourceManager;

public class ServiceAboTreeLabelProvider extends LabelProvider implements ITableLabelProvider {
	
	@Override
	public Image getColumnImage(Object element, int columnIndex){
		switch (columnIndex) {
		case 0:
			IInstallableUnit iu = (IInstallableUnit) element;
			// The bundled icon is loaded only for category units in column 0; other units and
			// columns fall through to the superclass image.
			if (QueryUtil.isCategory(iu)) {
				return ResourceManager.getPluginImage(
					"ch.syvator.application.imp", "rsc/icons/e_show_categories.gif"); //$NON-NLS-1$
			}
			break;
		default:
			break;
		}
		return super.getImage(element);
	}
	
	@Override
	public String getColumnText(Object element, int columnIndex){
		IInstallableUnit iu = (IInstallableUnit) element;
		
		switch (columnIndex) {
		case 0:
			return iu.getProperty(IInstallableUnit.PROP_NAME);
		case 1:
			// Category units get an empty version cell.
			return !QueryUtil.isCategory(iu) ? iu.getVersion().toString() : ""; //$NON-NLS-1$
		default:
			break;
		}
		// Columns other than 0 and 1 get null text.
		return null;
	}
	
}
