/*
 * Creates InvoicesView on a plain shell and checks the two invoice rows its table shows. It then
 * double-clicks the first row and finds the PDF that this writes to the temp directory.
 */
package ch.syvator.application.imp.view;

import static org.junit.Assert.*;

import ch.syvator.application.imp.TestFixture;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewSite;
import org.junit.Test;

public class InvoicesViewTest {
	
	private static List<File> pdfs(){
		// Lists temp files named invoice_*.pdf. Comparing the list before and after the double
		// click finds the new file, whatever exact name the view gives it.
		return Arrays.asList(new File(System.getProperty("java.io.tmpdir"))
			.listFiles((d, n) -> n.startsWith("invoice_") && n.endsWith(".pdf")));
	}
	
	@Test
	public void listsOpenInvoicesAndSavesThePdfOnDoubleClick() throws Exception{
		TestFixture.reset();
		InvoicesView view = new InvoicesView();
		// The proxy answers every call with null, so any site method that the view calls with a
		// primitive return type would fail with a NullPointerException.
		view.init((IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {IViewSite.class}, (p, m, a) -> null), null);
		Shell shell = new Shell(TestFixture.display);
		try {
			view.createPartControl(shell);
			Table table = (Table) TestFixture.controls(shell).stream()
				.filter(c -> c instanceof Table).findFirst().get();
			assertEquals(2, table.getItemCount());
			// Columns joined with "|": number, two dates, amount and status. The second invoice
			// has no second date, which gives an empty cell between the two bars.
			String[] rows = {"R-2024-0101|15.01.2024|14.02.2024|240.00 CHF|Bezahlt",
				"R-2025-0042|10.01.2025||390.00 CHF|Gesendet"};
			for (int r = 0; r < 2; r++) {
				TableItem item = table.getItem(r);
				String row = item.getText(0);
				for (int c = 1; c < 5; c++) {
					row += "|" + item.getText(c);
				}
				assertEquals(rows[r], row);
			}
			List<File> before = pdfs();
			table.setSelection(0);
			// Sent straight to the table's listeners. Row 0 was selected just before, so the new
			// PDF is expected to carry R-2024-0101.
			table.notifyListeners(SWT.MouseDoubleClick, new Event());
			File pdf = pdfs().stream().filter(f -> !before.contains(f)).findFirst().get();
			String text = new String(Files.readAllBytes(pdf.toPath()));
			// Deleted before the assertion, so a failing check does not leave the file behind in
			// the temp directory.
			pdf.delete();
			assertTrue(text.startsWith("%PDF") && text.contains("R-2024-0101"));
		} finally {
			shell.dispose();
		}
	}
}
