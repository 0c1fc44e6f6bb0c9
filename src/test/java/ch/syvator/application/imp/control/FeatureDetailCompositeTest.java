package ch.syvator.application.imp.control;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.syvator.application.imp.model.FeatureElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class FeatureDetailCompositeTest {
	
	@Test
	public void showsTheProductDescriptionWithImage() throws Exception{
		reset();
		Shell shell = new Shell(display);
		try {
			FeatureDetailComposite detail = new FeatureDetailComposite(shell, SWT.NONE);
			Browser browser = (Browser) controls(shell).stream().filter(c -> c instanceof Browser)
				.findFirst().get();
			FeatureElement feature = new FeatureElement("Tarmed Abrechnung", TARMED);
			assertTrue(feature.addFeature(provisioner.getFeatureInAllAvailableFeatures(TARMED)));
			detail.setFeature(feature);
			// The browser's content arrives later, so the test pumps events until a heading
			// appears.
			waitUntil(() -> browser.getText().contains("<h3"));
			String html = browser.getText();
			assertTrue(html, html.contains("Abrechnung nach <strong>Tarmed</strong>"));
			assertTrue(html, html.contains("<img")
				&& html.contains(mis.getUrl() + "/attachments/download/5/tarmed.svg"));
		} finally {
			// The shell is disposed even on failure, so later tests never find it open.
			shell.dispose();
		}
	}
}
