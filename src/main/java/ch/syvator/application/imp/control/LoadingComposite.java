/*
 * Builds a composite with a two-column grid that shows a loading message in a CLabel beside a
 * spinner image. An AnimationEngine, started in the constructor, cycles the image on that label
 * through AnimatedLabelFeedback.
 */
package ch.syvator.application.imp.control;

import ch.syvator.application.imp.view.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.AnimationEngine;
import org.eclipse.wb.swt.ResourceManager;

public class LoadingComposite extends Composite {
	private Image spinnerImage = ResourceManager.getPluginImage(
			"ch.syvator.application.imp",
			"rsc/icons/animated/ui-progress-bar-indeterminate.gif");
	/**
	 * The feedback cycles through this array, which holds only the spinner image.
	 */
	private Image[] images = { spinnerImage };
	private AnimationEngine animation;

	public LoadingComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		this.setLayout(gridLayout);

		// Info Text
		CLabel lblDatenWerdenGeladen = new CLabel(this, SWT.SHADOW_NONE);
		lblDatenWerdenGeladen.setText(Messages.AccountDetailsView_lblLoadingInfo_text);
		lblDatenWerdenGeladen.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 1, 1));
		// Setting the first image here means the label shows the spinner before the engine
		// delivers any frame.
		lblDatenWerdenGeladen.setImage(images[0]);
		
		AnimatedLabelFeedback feedback = new AnimatedLabelFeedback(parent.getShell(), lblDatenWerdenGeladen, images);
		// The engine is scheduled as soon as the widget is built, so the label animates from its
		// first display.
		animation = new AnimationEngine(feedback, -1, 100);
		animation.schedule();
		
	}
}
