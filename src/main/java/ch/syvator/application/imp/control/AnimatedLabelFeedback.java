/*
 * Shows an Eclipse AnimationEngine image cycle on a CLabel. The engine's initialize call takes the
 * background and display from the label's parent, and each showImage call puts one frame on the
 * label. saveStoppedImage and setStoppedImage keep the label's image and put it back around the
 * animation.
 */
package ch.syvator.application.imp.control;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.AnimationEngine;
import org.eclipse.ui.internal.ImageCycleFeedbackBase;

/**
 * 
 * Animated Gif for CLabel
 * 
 * 
 */
public class AnimatedLabelFeedback extends ImageCycleFeedbackBase {
	private CLabel label;

	public AnimatedLabelFeedback(final Shell parentShell, CLabel item,
			Image[] images) {
		super(parentShell, images);
		this.label = item;
	}

	@Override
	public void showImage(final Image image) {
		// A frame that arrives after the label is disposed is dropped instead of touching a
		// disposed widget.
		if (label.isDisposed() == false) {
			label.setImage(image);
		}
	}

	@Override
	public void saveStoppedImage() {
		this.stoppedImage = label.getImage();
	}

	@Override
	public void setStoppedImage(Image image) {
		label.setImage(image);
	}

	@Override
	public void initialize(AnimationEngine engine) {
		this.background = label.getParent().getBackground();
		this.display = label.getParent().getDisplay();
	}

}
