/*
 * Adapts an InstallFeaturesJob to IRunnableWithProgress so it can run in a JFace runnable context.
 * run calls the job's run directly with the given monitor and keeps its status; getResult returns
 * null until run has finished.
 */
package ch.syvator.application.imp.runnable;

import ch.syvator.application.imp.internal.InstallFeaturesJob;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class InstallJobRunnableWithProgress implements IRunnableWithProgress {
	private InstallFeaturesJob installJob;
	private IStatus result;
	
	public InstallJobRunnableWithProgress(InstallFeaturesJob installJob){
		this.installJob = installJob;
	}

	@Override
	public void run(IProgressMonitor monitor)
		throws InvocationTargetException, InterruptedException{
		result = installJob.run(monitor);
	}
	
	public IStatus getResult(){
		return result;
	}

}
