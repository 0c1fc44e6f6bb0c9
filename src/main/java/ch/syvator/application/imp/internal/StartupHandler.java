/*
 * Runs once when the workbench reports startup complete, as an OSGi event handler for that topic.
 * handleEvent registers a shutdown listener and may execute the demo-information command. It then
 * schedules two background system jobs: one adds extra p2 repository locations read from the
 * user's MIS project, the other asks the provisioner for available updates. For demo installations
 * it also starts a timer that warns once more than ten patients exist. The static demo-information
 * flag must be set before the event arrives, because it is read only here.
 */
package ch.syvator.application.imp.internal;

import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.CustomField;
import at.medevit.redmine.rest.model.Project;

import ch.elexis.core.ui.UiDesk;
import ch.elexis.data.Patient;
import ch.elexis.data.Query;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.JAXBException;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IServiceLocator;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EventHandler} for the <code>org/eclipse/e4/ui/LifeCycle/appStartupComplete</code>
 * application event.
 * Called on application start, after the first window is opened.
 *
 */
@Component(property = "event.topics=org/eclipse/e4/ui/LifeCycle/appStartupComplete")
public class StartupHandler implements EventHandler {

	private static Logger logger = LoggerFactory.getLogger(StartupHandler.class);
	/**
	 * Read and written only on the UI thread inside the asyncExec runnable; it stops a second
	 * warning dialog from opening while one is still shown.
	 */
	private boolean dialogAlreadyOpen = false;
	public static boolean showDemoVersionInformation = false;

	public static void setShowDemoVersionInformation(boolean showDemoVersionInformation){
		StartupHandler.showDemoVersionInformation = showDemoVersionInformation;
	}
	
	public void handleEvent(Event event){
		logger.info("APPLICATION STARTUP COMPLETE");
		PlatformUI.getWorkbench().addWorkbenchListener(new ShutdownWorkbenchListener());
		
		if (showDemoVersionInformation) {
			IServiceLocator serviceLocator = PlatformUI.getWorkbench();
			ICommandService commandService =
				(ICommandService) serviceLocator.getService(ICommandService.class);
			Command command =
				commandService.getCommand("ch.syvator.application.imp.command.ShowDemoVersionInformation");
			try {
				// Failures to resolve, enable or run the command are only logged, so startup
				// continues.
				command.executeWithChecks(new ExecutionEvent());
			} catch (ExecutionException | NotDefinedException | NotEnabledException
					| NotHandledException e1) {
				logger.error("", e1);
			}
		}
		
		Job addP2Job = new Job("Additional p2 locations") {
			@Override
			protected IStatus run(IProgressMonitor monitor){
				try {
					Project project = MisConnector.getInstance().getProjectForCurrentUser();
					if (project != null) {
						// A missing custom field, or one with an empty value, ends the job with OK
						// and adds nothing.
						CustomField additionalRepo = project.getCustomFieldById("15");
						if (additionalRepo == null) {
							return Status.OK_STATUS;
						}
						String value = additionalRepo.getValue();
						if (value.length() < 1) {
							return Status.OK_STATUS;
						}
						// The field holds semicolon-separated locations; for example "a;b" becomes
						// the list ["a", "b"], which is passed to the provisioner as one batch.
						List<String> locations = Arrays.asList(value.split(";"));
						ProvisioningComponent.getProvisioner()
							.addAdditionalP2RepositoryLocation(locations, monitor);
					} else {
						// No project for the user yields CANCEL_STATUS, as do the MIS and parsing
						// failures caught below after they are logged.
						return Status.CANCEL_STATUS;
					}
				} catch (JAXBException | RedmineMessageException | RedmineConnectionException e) {
					logger.error("Error adding additional p2 location ", e);
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
		};
		addP2Job.setUser(false);
		addP2Job.setSystem(true);
		addP2Job.schedule();
		
		Job job = new Job("Check Repository Job") {
			@Override
			protected IStatus run(IProgressMonitor monitor){
				// The returned updates are not used here, and nothing orders this job after the
				// p2-locations job.
				ProvisioningComponent.getProvisioner().getAvailableUpdates();
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
		
		if (SyvatorDesk.isDemo()) {
			// timer for checking for maximum number of patient datasets
			long _1minute = (1000 * 60);
			long _2minutes = (_1minute * 2);

			TimerTask demoCheckTask = new TimerTask() {
				public void run(){
					// check if the database contains more than 10 patients
					Query<Patient> query = new Query<Patient>(Patient.class);
					// Ten or fewer patients end this tick without a dialog, so eleven is the first
					// count that shows it.
					int size = query.execute().size();

					// Show dialog if patient count exceeds 10
					if (size <= 10) {
						return;
					}
					UiDesk.asyncExec(new Runnable() {
						public void run(){
							String title = "Syvator Demo Version";
							String message =
								"Die Demo Version von Syvator lässt maximal 10 Patienten zu. Sie haben diese Anzahl überschritten.";
							if (!dialogAlreadyOpen) {
								Shell modalShell =
									new Shell(UiDesk.getDisplay(), SWT.APPLICATION_MODAL);
								dialogAlreadyOpen = true;
								// openInformation blocks until dismissed while still dispatching
								// events, so a later tick's runnable can run meanwhile and is
								// skipped by the flag; the temporary modal shell is disposed
								// afterwards.
								MessageDialog.openInformation(modalShell, title, message);
								modalShell.dispose();
								dialogAlreadyOpen = false;
							}
						}
					});
				}
			};
			Timer timer = new Timer();
			// The first check runs after 60000 ms and then every 120000 ms on the Timer's own
			// thread, which is why the dialog is handed to the UI thread through asyncExec.
			timer.scheduleAtFixedRate(demoCheckTask, _1minute, _2minutes);
		}
	}
}
