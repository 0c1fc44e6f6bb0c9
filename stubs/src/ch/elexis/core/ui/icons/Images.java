// Stand-in for the Elexis host's image registry: three placeholder images drawn in code.
package ch.elexis.core.ui.icons;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

import ch.elexis.core.ui.UiDesk;

public enum Images {
	IMG_BULLET_GREEN(new RGB(0, 170, 0), true), IMG_BULLET_YELLOW(new RGB(230, 200, 0), true),
	IMG_ARROWUP(new RGB(30, 90, 200), false);
	
	private final RGB color;
	private final boolean circle;
	private Image image;
	
	Images(RGB color, boolean circle){
		this.color = color;
		this.circle = circle;
	}
	
	/** A 12x12 filled circle or an upward arrow, created once on the display. */
	public synchronized Image getImage(){
		if (image == null || image.isDisposed()) {
			ImageData d = new ImageData(12, 12, 8, new PaletteData(new RGB(255, 255, 255), color));
			d.transparentPixel = 0;
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 12; x++) {
					boolean on = circle ? (x - 5.5) * (x - 5.5) + (y - 5.5) * (y - 5.5) <= 30
							: (y < 6 && Math.abs(x - 5.5) <= y + 0.5) || (y >= 6 && x >= 4 && x <= 7);
					d.setPixel(x, y, on ? 1 : 0);
				}
			}
			image = new Image(UiDesk.getDisplay(), d);
		}
		return image;
	}
}
