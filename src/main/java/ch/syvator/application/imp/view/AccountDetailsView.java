/*
 * Shows the signed-in account's details: a header that switches between the organisation name, a
 * loading indicator and an error message, plus two groups of read-only labels for user and company
 * data. The labels are filled by data binding from `WritableValue` holders obtained from
 * `SyvatorUserData`, so whatever code sets those values also updates this view. `init` runs the
 * reload command when no user is set yet. `createPartControl` then builds the widgets, binds them
 * and registers a listener on the loading flag that picks the header page. `dispose` removes that
 * listener, because the flag is obtained from `SyvatorUserData` rather than created by this view.
 */
package ch.syvator.application.imp.view;

import at.medevit.redmine.rest.model.Contact;
import at.medevit.redmine.rest.model.User;

import ch.syvator.application.imp.control.LoadingComposite;
import ch.syvator.application.imp.model.SyvatorUserData;
import ch.syvator.application.imp.view.converter.NewlineToCommaConverter;
import ch.syvator.application.imp.view.converter.StringListToCommaStringConverter;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.PojoProperties;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class AccountDetailsView extends ViewPart {
	
	/**
	 * Context returned by `initDataBindings`; it holds every label binding created there.
	 */
	private DataBindingContext m_bindingContext;
	/**
	 * Master value holding a `User`, whose login, firstname, lastname and mail properties feed the
	 * user labels; it is fetched at construction, before `init` tests it for null.
	 */
	private WritableValue misUser = SyvatorUserData.getMisUser();
	/**
	 * Master value holding a `Contact`, whose address, first_name and phones properties feed the
	 * company labels and the header.
	 */
	private WritableValue misMainContact = SyvatorUserData.getMisMainContact();
	/**
	 * Read by the loading listener as a `Boolean`; a change event on it is what switches the
	 * header page.
	 */
	private WritableValue currentlyLoading = SyvatorUserData.getCurrentlyLoading();
	
	/**
	 * Taken from the workbench when the view object is constructed; used only in `init` to run the
	 * reload command.
	 */
	private IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(
			IHandlerService.class);

	private Label lblUSERNAME;
	private Label lblNAME;
	private Label lblFAMILYNAME;
	private Label lblEMAIL;
	private Label lblADDRESS;
	private Label lblORGANISATIONNAME;
	private Composite stackComposite;
	private Composite compositeHeaderLoading;
	private Composite compositeHeaderInfo;
	private Composite compositeHeaderError;
	/**
	 * Shows exactly one of the three header composites, the one set as `topControl`.
	 */
	private StackLayout headerStack;
	private Label lblTELEPHONE;
	/**
	 * Kept in a field so that `dispose` can remove the same listener instance that was added.
	 */
	private IChangeListener loadingListener;

	@Override
	public void createPartControl(Composite parent){		
		parent.setLayout(new GridLayout(1, false));
				
		// Parent of the three header pages; the `StackLayout` makes only one of them visible at a
		// time.
		stackComposite = new Composite(parent, SWT.NONE);
		stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		headerStack = new StackLayout();
		stackComposite.setLayout(headerStack);
		
		compositeHeaderInfo = new Composite(stackComposite, SWT.NONE);
		compositeHeaderInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		compositeHeaderInfo.setLayout(new GridLayout(1, false));
				
		compositeHeaderError = new Composite(stackComposite, SWT.NONE);
		compositeHeaderError.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		compositeHeaderError.setLayout(new GridLayout(2, false));
		
		// Page shown while `currentlyLoading` is true.
		compositeHeaderLoading = new LoadingComposite(stackComposite, SWT.NONE);

		lblORGANISATIONNAME = new Label(compositeHeaderInfo, SWT.NONE);
		lblORGANISATIONNAME.setFont(SWTResourceManager.getFont("Lucida Grande", 12, SWT.BOLD));
		lblORGANISATIONNAME.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblErrorIcon = new Label(compositeHeaderError, SWT.NONE);
		lblErrorIcon.setImage(ResourceManager.getPluginImage("ch.syvator.application.imp", "rsc/icons/exclamation-red-frame.png"));
		
		// Declared final because the anonymous loading listener writes the error text into it.
		final Label lblERROR = new Label(compositeHeaderError, SWT.NONE);
		lblERROR.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				
		// Shows the info page first, before any loading change event arrives.
		headerStack.topControl = compositeHeaderInfo;
		
		Group grpMainContact = new Group(parent, SWT.NONE);
		grpMainContact.setLayout(new GridLayout(2, false));
		grpMainContact.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpMainContact.setText(Messages.AccountDetailsView_grpHauptkontakt_text);
		
		Label lblUsername = new Label(grpMainContact, SWT.NONE);
		lblUsername.setText(Messages.AccountDetailsView_lblBenutzername_text);
		
		lblUSERNAME = new Label(grpMainContact, SWT.NONE);
		lblUSERNAME.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				
		Label lblName = new Label(grpMainContact, SWT.NONE);
		lblName.setText(Messages.AccountDetailsView_lblVorname_text);
		
		lblNAME = new Label(grpMainContact, SWT.NONE);
		lblNAME.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblFamilyname = new Label(grpMainContact, SWT.NONE);
		lblFamilyname.setText(Messages.AccountDetailsView_lblNachname_text);
		
		lblFAMILYNAME = new Label(grpMainContact, SWT.NONE);
		lblFAMILYNAME.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblEmail = new Label(grpMainContact, SWT.NONE);
		lblEmail.setText(Messages.AccountDetailsView_lblEmail_text);
		
		lblEMAIL = new Label(grpMainContact, SWT.NONE);
		lblEMAIL.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Group grpCompanyData = new Group(parent, SWT.NONE);
		grpCompanyData.setLayout(new GridLayout(2, false));
		grpCompanyData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpCompanyData.setText(Messages.AccountDetailsView_grpUnternehmensdaten_text);
		
		Label lblAddress = new Label(grpCompanyData, SWT.NONE);
		lblAddress.setText(Messages.AccountDetailsView_lblAdresse_text);
		
		lblADDRESS = new Label(grpCompanyData, SWT.BORDER);
		lblADDRESS.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblTelephone = new Label(grpCompanyData, SWT.NONE);
		lblTelephone.setText(Messages.AccountDetailsView_lblTelefon_text);
		
		lblTELEPHONE = new Label(grpCompanyData, SWT.NONE);
		// Unlike the other value labels, this one does not grab extra horizontal space.
		lblTELEPHONE.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		// Must run after all value labels exist, because `initDataBindings` observes the label
		// fields directly and would otherwise receive nulls.
		m_bindingContext = initDataBindings();
		
		// The listener is stored in the field in the same expression so that `dispose` can
		// unregister it.
		currentlyLoading.addChangeListener(loadingListener = new IChangeListener() {
			@Override
			public void handleChange(ChangeEvent event){
				// The flag must hold a non-null `Boolean`; unboxing a null value here would throw
				// a `NullPointerException`.
				boolean loading = (Boolean) currentlyLoading.getValue();
				if (loading) {
					headerStack.topControl = compositeHeaderLoading;
				} else {
					// Once loading has finished, the error state decides the page. When it is set,
					// the exception's localized message is shown on the error page; otherwise the
					// info page is shown.
					if (SyvatorUserData.isErrorOnLoading()) {
						Exception e = SyvatorUserData.getErrorStatus();
						lblERROR.setText("Verbindungsfehler: " + e.getLocalizedMessage());
						headerStack.topControl = compositeHeaderError;
						
					} else {
						headerStack.topControl = compositeHeaderInfo;
					}
				}
				// Changing `topControl` has no effect until a layout pass runs. `layout(true,
				// true)` lays out the stack and its descendants, and `update` repaints at once.
				stackComposite.layout(true, true);
				stackComposite.update();
			}
		});
		
	}
	
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		
		// Reloads only when no user is present, so reopening the view reuses data that is already
		// loaded. A command failure is logged rather than thrown, so the view still opens.
		if(misUser.getValue() == null) {
			try {
				handlerService.executeCommand("ch.syvator.application.imp.command.ReloadAccountData", null);
			} catch (ExecutionException | NotDefinedException | NotEnabledException
					| NotHandledException e) {
				Status status =
						new Status(IStatus.ERROR, "ch.syvator.application.imp",
								"Error on command execution ch.syvator.application.imp.command.ReloadAccountData", e);
				StatusManager.getManager().handle(status, StatusManager.LOG);
			}
		}
	}

	@Override
	public void dispose(){
		currentlyLoading.removeChangeListener(loadingListener);
		super.dispose();
	}
	
	@Override
	public void setFocus(){
		lblUSERNAME.setFocus();
	}
	
	/**
	 * Binds each label's text one-way to a property of whatever object `misUser` or
	 * `misMainContact` currently holds. Because `observeDetail` is used, replacing the master
	 * value re-reads the property. With the target-to-model policy `POLICY_NEVER`, the labels
	 * never write back, and a null model-to-target strategy means default conversion.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		IObservableValue observeTextLblUSERNAMEObserveWidget = WidgetProperties.text().observe(
				lblUSERNAME);
		IObservableValue redmineUserLoginObserveDetailValue =
				PojoProperties.value(User.class, "login", String.class).observeDetail(misUser);
		bindingContext.bindValue(observeTextLblUSERNAMEObserveWidget,
			redmineUserLoginObserveDetailValue,
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
		IObservableValue observeTextLblNAMEObserveWidget = WidgetProperties.text().observe(lblNAME);
		IObservableValue redmineUserFirstnameObserveDetailValue =
				PojoProperties.value(User.class, "firstname", String.class).observeDetail(misUser);
		bindingContext.bindValue(observeTextLblNAMEObserveWidget,
			redmineUserFirstnameObserveDetailValue,
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
		IObservableValue observeTextLblFAMILYNAMEObserveWidget = WidgetProperties.text().observe(
				lblFAMILYNAME);
		IObservableValue redmineUserLastnameObserveDetailValue =
				PojoProperties.value(User.class, "lastname", String.class).observeDetail(misUser);
		bindingContext.bindValue(observeTextLblFAMILYNAMEObserveWidget,
			redmineUserLastnameObserveDetailValue,
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
		IObservableValue observeTextLblEMAILObserveWidget = WidgetProperties.text().observe(lblEMAIL);
		IObservableValue redmineUserMailObserveDetailValue =
				PojoProperties.value(User.class, "mail", String.class).observeDetail(misUser);
		bindingContext.bindValue(observeTextLblEMAILObserveWidget,
			redmineUserMailObserveDetailValue,
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
		IObservableValue observeTextLblADDRESSObserveWidget = WidgetProperties.text().observe(
				lblADDRESS);
		// The nested path reads the contact's address and then that address's full_address.
		IObservableValue redmineMainContactAddressObserveDetailValue =
				PojoProperties.value(Contact.class, "address.full_address", String.class)
						.observeDetail(misMainContact);
		UpdateValueStrategy neverUpdateStrategy = new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER);
		UpdateValueStrategy convertStrategy = new UpdateValueStrategy();
		convertStrategy.setConverter(new NewlineToCommaConverter());
		// Argument order is target-to-model first and model-to-target second, so the converter
		// applies only when model text is pushed into the label.
		bindingContext.bindValue(observeTextLblADDRESSObserveWidget,
			redmineMainContactAddressObserveDetailValue,
			neverUpdateStrategy,
			convertStrategy);
		IObservableValue observeTextLblORGANISATIONNAMEObserveWidget =
				WidgetProperties.text().observe(lblORGANISATIONNAME);
		// The header's organisation name comes from the contact's first_name property.
		IObservableValue redmineMainContactFirst_nameObserveDetailValue =
				PojoProperties.value(Contact.class, "first_name", String.class).observeDetail(
					misMainContact);
		bindingContext.bindValue(observeTextLblORGANISATIONNAMEObserveWidget,
			redmineMainContactFirst_nameObserveDetailValue,
			new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
		IObservableValue observeTextLblTELEPHONEObserveWidget = WidgetProperties.text().observe(
				lblTELEPHONE);
		// Phones are observed as a `List`; the label cannot show a list directly, so
		// `StringListToCommaStringConverter` in the model-to-target strategy turns it into text.
		IObservableValue misMainContactPhonesObserveDetailValue =
				PojoProperties.value(Contact.class, "phones", List.class).observeDetail(misMainContact);
		UpdateValueStrategy updateStrategy2 = new UpdateValueStrategy();
		UpdateValueStrategy convertStrategy2 = new UpdateValueStrategy();
		convertStrategy2.setConverter(new StringListToCommaStringConverter());
		bindingContext.bindValue(observeTextLblTELEPHONEObserveWidget,
			misMainContactPhonesObserveDetailValue,
			updateStrategy2, convertStrategy2);
		return bindingContext;
	}
}
