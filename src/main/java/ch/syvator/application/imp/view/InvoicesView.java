/*
 * Lists the user's invoices in a five-column table and opens an invoice's PDF on double click.
 * `init`, which the workbench calls before `createPartControl`, fetches invoices through the user
 * connector from `MisConnector` into the `WritableList` `invoices`. `createPartControl` then
 * attaches that list to the table through an `ObservableListContentProvider`, so later changes to
 * the list appear without resetting the input. Load and download errors go to the Eclipse status
 * log and to slf4j.
 */
package ch.syvator.application.imp.view;

import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.Invoice;

import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.view.provider.InvoicesTableLabelProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.statushandlers.StatusManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoicesView extends ViewPart {
	
	private static Logger log = LoggerFactory.getLogger(InvoicesView.class);
	private Table table;
	/**
	 * Backing list for the table, typed to `Invoice`; `init` fills it and
	 * `ObservableListContentProvider` observes it.
	 */
	private WritableList invoices = new WritableList(new ArrayList<>(), Invoice.class);
	/**
	 * Connector fetched once at construction; `init` and the double-click handler both use it.
	 */
	private RedmineConnector userConnector = MisConnector.getInstance().getUserConnector();
	private TableViewer tableViewer;
	private ObservableListContentProvider cp;
	
	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// `TableColumnLayout` needs column data for every column. Each of the five gets weight 20,
		// a minimum of 100 pixels and is resizable, so they share the width equally.
		TableColumnLayout tcl_composite = new TableColumnLayout();
		composite.setLayout(tcl_composite);
		
		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		// Double click opens the PDF of each selected invoice.
		table.addMouseListener(new MouseDoubleClickFetchInvoiceAdapter());
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		cp = new ObservableListContentProvider();
		
		TableViewerColumn tableViewerColumnInvoiceNumber = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnInvoicenumber = tableViewerColumnInvoiceNumber.getColumn();
		tcl_composite.setColumnData(tblclmnInvoicenumber, new ColumnWeightData(20, 100, true));
		tblclmnInvoicenumber.setText("Nummer");
		
		TableViewerColumn tableViewerColumnInvoiceDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnInvoicedate = tableViewerColumnInvoiceDate.getColumn();
		tcl_composite.setColumnData(tblclmnInvoicedate, new ColumnWeightData(20, 100, true));
		tblclmnInvoicedate.setText("Datum");
		
		TableViewerColumn tableViewerColumnDueDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDuedate = tableViewerColumnDueDate.getColumn();
		tcl_composite.setColumnData(tblclmnDuedate, new ColumnWeightData(20, 100, true));
		tblclmnDuedate.setText("F\u00e4llig am");
		
		TableViewerColumn tableViewerColumnAmount = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnAmount = tableViewerColumnAmount.getColumn();
		tcl_composite.setColumnData(tblclmnAmount, new ColumnWeightData(20, 100, true));
		tblclmnAmount.setText("Betrag");
		
		TableViewerColumn tableViewerColumnStatus = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnStatus = tableViewerColumnStatus.getColumn();
		tcl_composite.setColumnData(tblclmnStatus, new ColumnWeightData(20, 100, true));
		tblclmnStatus.setText("Status");
		
		tableViewer.setLabelProvider(new InvoicesTableLabelProvider());
		tableViewer.setContentProvider(cp);
		// The input is set after the content provider, since `setInput` hands the list to that
		// provider.
		tableViewer.setInput(invoices);
		
	}
	
	@Override
	public void setFocus() {
		table.setFocus();
	}
	
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		try {
			// Clearing first keeps a repeated `init` from duplicating rows.
			invoices.clear();
			// These two statuses are passed as the filter to `getAllInvoicesFiltered`.
			Invoice.Status[] filterStatus = new Invoice.Status[] {
				Invoice.Status.ABGEBROCHEN, Invoice.Status.ENTWURF
			};
			// On any listed exception the list stays empty, and the view still opens with an empty
			// table.
			invoices.addAll(userConnector.getAllInvoicesFiltered(filterStatus).getInvoices());
		} catch (JAXBException | RedmineMessageException | RedmineConnectionException e) {
			Status status =
				new Status(IStatus.ERROR, "ch.syvator.application.imp", "Error loading data " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getLocalizedMessage(),
					e);
			StatusManager.getManager().handle(status, StatusManager.LOG);
			log.error("Error loading view data", e);
		}
	}
	
	/**
	 * Downloads each selected invoice into a new temp file and opens it with the platform's
	 * associated program. The loop sits inside the `try`, so a failure on one row stops the rows
	 * after it.
	 */
	private class MouseDoubleClickFetchInvoiceAdapter extends MouseAdapter {
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			Table table = (Table) e.getSource();
			TableItem[] tableItems = table.getSelection();
			try {
				for (TableItem ti : tableItems) {
					Invoice invoice = (Invoice) ti.getData();
					// `createTempFile` yields a unique name in the default temp directory, such as
					// `invoice_<random digits>.pdf`; the `.pdf` suffix lets `Program.launch` find
					// the associated viewer.
					File invoiceTempFile = File.createTempFile("invoice_", ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
					invoice.getPdfDocument(userConnector, invoiceTempFile);
					log.debug("Invoice " + invoice.getNumber() + " stored in " //$NON-NLS-1$ //$NON-NLS-2$
						+ invoiceTempFile.getAbsolutePath());
					
					Program.launch(invoiceTempFile.getAbsolutePath());
				}
			} catch (IOException | JAXBException | RedmineMessageException
					| RedmineConnectionException ex) {
				Status status =
					new Status(IStatus.ERROR, "ch.syvator.application.imp", "Error fetching invoice " //$NON-NLS-1$ //$NON-NLS-2$
						+ ex.getLocalizedMessage(),
						ex);
				StatusManager.getManager().handle(status, StatusManager.LOG);
				log.error("Error fetching invoice ", ex);
			}
		}
	}
}
