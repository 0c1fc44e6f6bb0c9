/*
 * Wraps an UpdateJob as an IRunnableWithProgress: run calls the job's run with the supplied
 * monitor on the calling thread and stores the returned status, so getResult yields null before
 * run completes.
 */
package ch.syvator.application.imp.runnable;

import ch.syvator.application.imp.internal.UpdateJob;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class UpdateJobRunnableWithProgress implements IRunnableWithProgress {
	private IStatus result;
	
	private UpdateJob updateJob;
	
	public UpdateJobRunnableWithProgress(UpdateJob updateJob){
		this.updateJob = updateJob;
	}

	@Override
	public void run(IProgressMonitor monitor)
		throws InvocationTargetException, InterruptedException{
		result = updateJob.run(monitor);
	}
	
	public IStatus getResult(){
		return result;
	}
}
