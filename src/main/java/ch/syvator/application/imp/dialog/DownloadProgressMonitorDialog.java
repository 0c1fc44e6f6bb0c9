/*
 * Downloads a URL into a file while a progress dialog is shown. The inner runnable first opens a
 * connection only to learn the content length and starts the task with it. It then streams the
 * body into the file in chunks, reporting each chunk's byte count as work. The public run(fork,
 * cancelable) wraps the dialog's own runner and turns its exceptions into a logged false.
 */
package ch.syvator.application.imp.dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProgressMonitorDialog extends ProgressMonitorDialog {
	
	private static Logger log = LoggerFactory.getLogger(DownloadProgressMonitorDialog.class);
	/**
	 * Read buffer of 64 KiB per chunk.
	 */
	private static final int BUFFER_SIZE = 65536;
	private File destinationFile;
	private URL sourceURL;
	private String titleMessage;
	private DownloadRunnableWithProgress runnable;

	public DownloadProgressMonitorDialog(Shell topShell, File destination, URL source, String message) {
		super(topShell);
		destinationFile = destination;
		sourceURL = source;
		titleMessage = message;
		runnable = new DownloadRunnableWithProgress();
	}
	
	/**
	 * @return whether the file was downloaded completely
	 */
	public boolean run(boolean fork, boolean cancelable){
		try {
			run(fork, cancelable, runnable);
			// True whenever the runnable completes without throwing.
			return true;
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("", e);
		}
		return false;
	}
	
	private class DownloadRunnableWithProgress implements IRunnableWithProgress {
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try{
				
				URLConnection conn = sourceURL.openConnection();
				conn.connect();
				// This is -1 when the server sends no length. Since IProgressMonitor.UNKNOWN is
				// also -1, the progress is then shown as indeterminate.
				int totalSize = conn.getContentLength();
				
				monitor.beginTask(titleMessage, totalSize);
				
				// The URL is opened a second time to read the body; the first connection only
				// supplied the length.
				try (InputStream inputStream = sourceURL.openStream();
						FileOutputStream fos = new FileOutputStream(destinationFile)) {
					byte[] buffer = new byte[DownloadProgressMonitorDialog.BUFFER_SIZE];
					int read = 0;
					while((read = inputStream.read(buffer)) != -1){
						fos.write(buffer, 0, read);
						// Reporting each chunk's size means the work adds up to totalSize once the
						// whole body is written.
						monitor.worked(read);
					}
				}
				monitor.done();
			}catch(IOException e){
				// Wraps I/O failures so the dialog's runner rethrows them as
				// InvocationTargetException, which the outer run logs and maps to false.
				throw new InvocationTargetException(e);
			}
		}
		
	}

}
