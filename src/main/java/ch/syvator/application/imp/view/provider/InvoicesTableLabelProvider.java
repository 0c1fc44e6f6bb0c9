/*
 * Supplies the text for an invoice table with five columns: number, creation date, due date,
 * amount with a currency suffix, and status name; every element is cast to Invoice.
 */
package ch.syvator.application.imp.view.provider;

import at.medevit.redmine.rest.model.Invoice;

import com.ibm.icu.text.SimpleDateFormat;

import java.util.Date;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class InvoicesTableLabelProvider extends LabelProvider implements ITableLabelProvider {
	
	/**
	 * Dates appear as two-digit day, two-digit month and four-digit year, separated by dots.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
	
	@Override
	public Image getColumnImage(Object element, int columnIndex){
		return null;
	}

	
	@Override
	public String getColumnText(Object element, int columnIndex){
		Invoice invoice = (Invoice) element;
		switch (columnIndex) {
		case 0:
			return invoice.getNumber();
		case 1:
			return sdf.format(invoice.getCreated_on());
		case 2:
			Date due_date = invoice.getDue_date();
			// A missing due date gives an empty cell instead of a format call on null.
			return due_date != null ? sdf.format(due_date) : ""; //$NON-NLS-1$
		case 3:
			// The amount is shown in its own string form followed by " CHF".
			return new StringBuilder().append(invoice.getAmount()).append(" CHF").toString();
		case 4:
			return invoice.getStatus().getName();
		default:
			break;
		}
		// Column indexes outside 0 to 4 give an empty string.
		return ""; //$NON-NLS-1$
	}
	
	
}
