/*
 * Runs once after the workbench starts. It registers a shutdown listener and, if the static flag
 * is set, executes the demo-information command. It then schedules two background jobs: one adds
 * the current user's project field "15" entries as extra p2 repositories, the other asks the
 * provisioner for available updates. In demo mode it also starts a timer that counts patients and,
 * above ten, shows a modal notice on the UI thread.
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
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform hook, called by eclipse.
 */
public class StartupHook implements IStartup {
	
	private static Logger log = LoggerFactory.getLogger(StartupHook.class);
	/**
	 * MessageDialog.openInformation runs a nested event loop, so later asyncExec runnables can run
	 * while the dialog is open; this flag makes them skip instead of opening a second dialog.
	 */
	private boolean dialogAlreadyOpen = false;
	
	/**
	 * Read only once, in earlyStartup, so it must be set before that runs to have any effect.
	 */
	public static boolean showDemoVersionInformation = false;

	public void earlyStartup(){
		PlatformUI.getWorkbench().addWorkbenchListener(new ShutdownWorkbenchListener());
		
		if (showDemoVersionInformation) {
			IServiceLocator serviceLocator = PlatformUI.getWorkbench();
			ICommandService commandService =
				(ICommandService) serviceLocator.getService(ICommandService.class);
			
			Command command = commandService
				.getCommand("ch.syvator.application.imp.command.ShowDemoVersionInformation");
			try {
				// Failures are only logged; startup continues with the jobs below.
				command.executeWithChecks(new ExecutionEvent());
			} catch (ExecutionException | NotDefinedException | NotEnabledException
				| NotHandledException e) {
				log.error("", e);
			}
		}
		
		Job addP2Job = new Job("Additional p2 locations") {
			@Override
			protected IStatus run(IProgressMonitor monitor){
				try {
					Project project = MisConnector.getInstance().getProjectForCurrentUser();
					if (project != null) {
						CustomField additionalRepo = project.getCustomFieldById("15");
						if (additionalRepo != null) {
							String value = additionalRepo.getValue();
							// An empty field ends the job with OK without calling the provisioner.
							if (value.length() < 1) {
								// field is empty
								return Status.OK_STATUS;
							}
							
							// Each semicolon-separated entry becomes one location, e.g. "a;b"
							// gives ["a", "b"]; String.split drops trailing empty entries, so
							// "a;b;" also gives two.
							List<String> locations = Arrays.asList(value.split(";"));						
							
							ProvisioningComponent.getProvisioner()
								.addAdditionalP2RepositoryLocation(locations, monitor);
							return Status.OK_STATUS;
						}
						return Status.OK_STATUS;
					}
				} catch (JAXBException | RedmineMessageException | RedmineConnectionException e) {
					log.error("Error adding additional p2 location ", e);
				}
				// Reached when no project is found or one of the caught exceptions was logged;
				// both cases end as CANCEL_STATUS.
				return Status.CANCEL_STATUS;
			}
		};
		// System, non-user jobs run in the background without being shown to the user as progress.
		addP2Job.setUser(false);
		addP2Job.setSystem(true);
		addP2Job.schedule();
		// Scheduled independently of addP2Job, so there is no ordering between the two jobs; the
		// update result is not used here.
		Job job = new Job("Check Repository Job") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor){
				ProvisioningComponent.getProvisioner().getAvailableUpdates();
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
		
		if (SyvatorDesk.isDemo()) {
			long _1minute = 60000;
			long _2minutes = 120000;
			TimerTask demoCheckTask = new TimerTask() {
				@Override
				public void run(){
					// Runs on the Timer thread and loads every patient just to count them; ten or
					// fewer means nothing to show.
					Query<Patient> query = new Query<Patient>(Patient.class);
					List<Patient> patients = query.execute();
					if (patients.size() <= 10) {
						return;
					}
					// SWT widgets may only be created on the UI thread, hence the hand-off via
					// asyncExec.
					UiDesk.asyncExec(new Runnable() {
						@Override
						public void run(){
							final String title = "Syvator Demo Version";
							final String message =
								"Die Demo Version von Syvator lässt maximal 10 Patienten zu. Sie haben diese Anzahl überschritten.";
							if (!dialogAlreadyOpen) {
								// A fresh application-modal shell parents the dialog and is
								// disposed as soon as the dialog closes.
								Shell modalShell =
									new Shell(UiDesk.getDisplay(), SWT.APPLICATION_MODAL);
								dialogAlreadyOpen = true;
								MessageDialog.openInformation(modalShell, title, message);
								modalShell.dispose();
								dialogAlreadyOpen = false;
							}
						}
					});
				}
			};
			Timer timer = new Timer();
			// First check one minute after startup, then every two minutes at a fixed rate.
			timer.scheduleAtFixedRate(demoCheckTask, _1minute, _2minutes);
		}
	}
	
	/**
	 * Control if the demo version information should be shown at startup or not.
	 * 
	 * @param showDemoVersionInformation
	 */
	public static void setShowDemoVersionInformation(boolean showDemoVersionInformation){
		StartupHook.showDemoVersionInformation = showDemoVersionInformation;
	}
}
