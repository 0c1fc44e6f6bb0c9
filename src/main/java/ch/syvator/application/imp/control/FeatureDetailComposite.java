/*
 * Shows a product description for a selected feature or category in an embedded browser. Each
 * setter maps the selection to a product code and fetches the product through MisConnector's user
 * connector. prepareForBrowser then renders the product's Textile description, with an optional
 * left-aligned image, into an HTML page that uses a fixed stylesheet. Fetch failures are logged
 * and leave the browser's previous content in place.
 */
package ch.syvator.application.imp.control;

import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.Attachment;
import at.medevit.redmine.rest.model.Product;

import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.model.CategoryElement;
import ch.syvator.application.imp.model.FeatureElement;

import java.io.StringWriter;

import javax.xml.bind.JAXBException;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.mylyn.wikitext.parser.ImageAttributes;
import org.eclipse.mylyn.wikitext.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.parser.builder.HtmlDocumentBuilder;
import org.eclipse.mylyn.wikitext.textile.TextileLanguage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureDetailComposite extends Composite {
	
	private static Logger log = LoggerFactory.getLogger(FeatureDetailComposite.class);
	
	private Browser browser;
	/**
	 * One Textile parser is shared by every render. prepareForBrowser sets a fresh builder on it
	 * just before each parse, so each parse writes only into the document being built for that
	 * call.
	 */
	private MarkupParser textileParser = new MarkupParser(new TextileLanguage());
	private HtmlDocumentBuilder.Stylesheet stylesheet = new HtmlDocumentBuilder.Stylesheet(
		"https://portal.example/stylesheets/application.css");
	
	public FeatureDetailComposite(Composite parent, int style){
		super(parent, style);
		setLayout(new GridLayout());
		
		Group grpFeatureBasicInfo = new Group(this, SWT.NONE);
		grpFeatureBasicInfo.setLayout(new GridLayout(2, false));
		grpFeatureBasicInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFeatureBasicInfo.setText("Service Info");
		
		browser = new Browser(grpFeatureBasicInfo, SWT.BORDER);
		// JavaScript is off, so the page shows only the static HTML built from the product.
		browser.setJavascriptEnabled(false);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}
	
	public void setFeature(FeatureElement feature){
		// A null feature clears the browser. A feature without an installable unit only logs a
		// warning and leaves the shown page unchanged.
		if (feature != null) {
			IInstallableUnit iu = feature.getIU();
			if (iu != null) {
				String id = iu.getId();
				try {
					Product p =
						MisConnector.getInstance().getUserConnector().getProductByCode(id);
					browser.setText(prepareForBrowser(p));
				} catch (RedmineConnectionException | RedmineMessageException | JAXBException e) {
					log.error("Error setting feature to browser ", e);
				}
			} else {
				log.warn("Installable unit for [{}] is null",
					feature.getName() + "/" + feature.getId());
			}
		} else {
			browser.setText("");
		}
	}
	
	public void setCategory(CategoryElement category){
		if (category != null) {
			// The product code is "category." plus the unit id after its first dot, e.g. id
			// "a.b.c" gives "category.b.c". An id without a dot gives indexOf -1 + 1 = 0, so the
			// whole id is kept. A null category does nothing here, whereas setFeature clears the
			// page.
			int pointIndex = category.getIU().getId().indexOf(".") + 1;
			String categoryName =
				"category." + category.getIU().getId().substring(pointIndex);
			try {
				Product p =
					MisConnector.getInstance().getUserConnector().getProductByCode(categoryName);
				browser.setText(prepareForBrowser(p));
			} catch (RedmineConnectionException | RedmineMessageException | JAXBException e) {
				log.error("Error setting feature to browser ", e);
			}
		}
	}
	
	private String prepareForBrowser(Product p){
		if (p == null)
			return "";
		
		StringWriter writer = new StringWriter();
		HtmlDocumentBuilder builder = new HtmlDocumentBuilder(writer);
		
		builder.setTitle(p.getName());
		builder.setBaseInHead(true);
		builder.addCssStylesheet(stylesheet);
		
		// Image lookup failures are swallowed so that the description still renders. The image is
		// emitted before the parsed body, so it sits at the top of the page, aligned left.
		Attachment att = null;
		try {
			Product.Image image = p.getImage();
			if (image != null) {
				att = MisConnector.getInstance().getUserConnector()
					.getAttachmentById(p.getImage().getId());
			}
		} catch (JAXBException | RedmineMessageException | RedmineConnectionException e) {
			// shown without image
		}
		if (att != null) {
			ImageAttributes ia = new ImageAttributes();
			ia.setAlign(ImageAttributes.Align.Left);
			builder.image(ia, att.getContent_url());
		}
		
		// The writer collects the whole HTML document the builder produces during parse, including
		// the title and stylesheet set above.
		textileParser.setBuilder(builder);
		textileParser.parse(p.getDescription());
		return writer.toString();
		
	}
}
