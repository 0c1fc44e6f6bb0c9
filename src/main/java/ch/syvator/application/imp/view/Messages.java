/*
 * Eclipse NLS message class: the static block loads the properties bundle named by `BUNDLE_NAME`
 * and assigns each public static `String` field the value of the key with the same name. Field
 * names must therefore match the keys exactly. Renaming a field without renaming its key breaks
 * that lookup, and the field gets a placeholder text instead. One bundle serves the texts for
 * views, dialogs and jobs across the application.
 */
package ch.syvator.application.imp.view;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle, resolved through the class loader to `messages.properties` and its
	 * locale variants in the view package.
	 */
	private static final String BUNDLE_NAME = "ch.syvator.application.imp.view.messages"; //$NON-NLS-1$
	/**
	 * Each field is filled once, when the class is first loaded; reading it before then is not
	 * possible, because using the class triggers the static initializer.
	 */
	public static String AccountDetailsView_grpHauptkontakt_text;
	public static String AccountDetailsView_lblBenutzername_text;
	public static String AccountDetailsView_lblVorname_text;
	public static String AccountDetailsView_lblNachname_text;
	public static String AccountDetailsView_lblEmail_text;
	public static String AccountDetailsView_grpUnternehmensdaten_text;
	public static String AccountDetailsView_lblAdresse_text;
	public static String AccountDetailsView_lblRechnungsadresse_text;
	public static String AccountDetailsView_lblTelefon_text;
	public static String AccountDetailsView_lblLoadingInfo_text;
	/**
	 * Fields with other class prefixes read from the same bundle, so their keys must also exist in
	 * it.
	 */
	public static String ServiceAboView_InstallUpdatesOnExit;
	public static String ServiceAboView_ErrorStoringPreference;
	public static String ServiceAboView_InstallAllLicensedFeatures;
	public static String ServiceAboView_Apply;
	public static String ServiceAboView_ErrorInstalling;
	public static String ServiceAboView_Restart;
	public static String ServiceAboView_RestartQuestion;
	public static String ReloadAccountData_ErrorDataReference;
	public static String ReloadAccountData_ErrorServerDataReferenceMsg;
	public static String LaunchSyvatorSupport_CopyingFiles;
	public static String LaunchSyvatorSupport_NoSupportAvailable;
	public static String LaunchSyvatorSupport_OnlyWindowsAndMacSupported;
	public static String FeatureDetail_FeatureInfo;
	public static String FeatureTree_Name;
	public static String FeatureTree_Price;
	public static String FeatureTree_License;
	public static String FeatureTree_Until;
	public static String ConfirmInstallDialog_Message;
	public static String ConfirmInstallDialog_Title;
	public static String ConfirmInstallDialog_InstallFeatures;
	public static String ConfirmInstallDialog_UninstallFeatures;
	public static String LicenseRetrievalDialog_Message;
	public static String LicenseRetrievalDialog_MessageExplain;
	public static String LicenseRetrievalDialog_Title;
	public static String LicenseRetrievalDialog_Username;
	public static String LicenseRetrievalDialog_Password;
	public static String UsageConditionAcceptanceDialog_Message;
	public static String UsageConditionAcceptanceDialog_Title;
	public static String UsageConditionAcceptanceDialog_Print;
	public static String UsageConditionAcceptanceDialog_Agree;
	public static String UsageConditionAcceptanceDialog_Decline;
	public static String DemoVersionInformationDialog_Message;
	public static String DemoVersionInformationDialog_Title;
	public static String CreateLicenseJob_Creating;
	public static String RemoveLicenseDialog_Query;
	public static String RemoveLicenseDialog_QueryBody;
	public static String RemoveLicenseJob_Removing;
	public static String UpdateJob_NoUpdates;
	public static String UpdateJob_NoUpdatesAvailable;
	public static String UpdateJob_CheckForUpdates;
	public static String UpdateJob_Updating;
	public static String InvoicesView_Nr;
	public static String InvoicesView_Date;
	public static String InvoicesView_Due;
	public static String InvoicesView_Total;
	public static String InvoicesView_State;
	public static String LicenseRetrievalTitleAreaDialog_button_text;
	public static String LicenseRetrievalTitleAreaDialog_demoButton_text;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor: the class only carries static fields and is never instantiated.
	 */
	private Messages() {
	}
}
