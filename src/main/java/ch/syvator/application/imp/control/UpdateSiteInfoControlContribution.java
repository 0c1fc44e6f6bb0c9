/*
 * Adds a bordered label to a workbench window toolbar that warns in red when the provisioner's
 * update branch is "master". The label shows the branch in upper case together with
 * MisConnector.MIS_LOCATION. For any other branch the composite is hidden. The widgets are kept in
 * fields across calls and are rebuilt only when they are missing or disposed.
 */
package ch.syvator.application.imp.control;

import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class UpdateSiteInfoControlContribution extends WorkbenchWindowControlContribution {
    private Composite composite;
    private Label label;
	
    public UpdateSiteInfoControlContribution() {
    }
    
    public UpdateSiteInfoControlContribution(String id){
        super(id);
    }
 
    @Override
    protected Control createControl(Composite parent) {

        parent.getParent().setRedraw(true);
        
        // Widgets are created on the first call and recreated only after they have been disposed
        // along with an old toolbar; otherwise the existing ones are updated.
        if (composite == null || composite.isDisposed()) {
        composite = new Composite(parent, SWT.BORDER);
        composite.setLayout(new FillLayout());
        label = new Label(composite, SWT.NULL);
        }
        
        // The branch is read again on every call, so the label follows the current setting
        // whenever the toolbar is rebuilt. Because the comparison below is made on the literal, a
        // null branch simply hides the composite.
        String selectedRepo = ProvisioningComponent.getProvisioner().getUpdateBranch();
        
        // UPDATE SITE NOTIFICATION
        if("master".equalsIgnoreCase(selectedRepo)) {

			// Update Site Info Label
        	composite.setVisible(true);
			label.setBackground(label.getDisplay().getSystemColor(SWT.COLOR_RED));
			// Produces text such as " MASTER @ " followed by the location; the leading space pads
			// the text inside the border.
			label.setText(" " + selectedRepo.toUpperCase() + " @ " + MisConnector.MIS_LOCATION);
			label.setToolTipText(" " + selectedRepo.toUpperCase() + " @ " +  MisConnector.MIS_LOCATION);
		
        } else {
        	// make invisible by now
        	composite.setVisible(false);
        }
        
        return composite;
    }
    
}
