/*
 * Builds the initial layout with the editor area hidden and three views: account details placed
 * against the editor area, ServiceAboView beside the account details, and RechnungenView below
 * them.
 */
package ch.syvator.application.imp.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveFactory implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout){
		layout.setEditorAreaVisible(false);

		layout.addView("ch.syvator.application.imp.view.AccountDetailsView", IPageLayout.LEFT,
			0.5f, IPageLayout.ID_EDITOR_AREA);
		
		layout.addView("ch.syvator.application.imp.view.ServiceAboView", IPageLayout.RIGHT,
			0.45f, "ch.syvator.application.imp.view.AccountDetailsView");
		
		layout.addView("ch.syvator.application.imp.view.RechnungenView", IPageLayout.BOTTOM,
				0.50f, "ch.syvator.application.imp.view.AccountDetailsView");
		
	}
}
