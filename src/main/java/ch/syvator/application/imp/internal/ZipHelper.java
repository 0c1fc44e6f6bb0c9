/*
 * Extracts every entry of a zip file into an existing output directory. It reports one progress
 * unit per entry on the given monitor, plus finer sub-progress while copying file contents. Each
 * target path is checked to stay inside the output directory before anything is created.
 */
package ch.syvator.application.imp.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ZipHelper {
	
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Uncompress a ZipFile to a given path on an (existing) folder.
	 * 
	 * @param zf
	 * @param outputDirectory
	 * @throws IOException
	 */
	public static void uncompressZipFile(ZipFile zf, File outputDirectory,
		IProgressMonitor monitor) throws IOException{
		FileSystem fileSystem = FileSystems.getDefault();
		Enumeration<? extends ZipEntry> entries = zf.entries();
		byte[] buf = new byte[BUFFER_SIZE];
		
		monitor.beginTask("Datei wird entpackt...", (int) zf.size());
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory()) {
				// Assume directories are stored parents first then children.
				Path dirPath = fileSystem.getPath(outputDirectory.getAbsolutePath(), entry.getName());
				ensureInsideOutputDirectory(dirPath, outputDirectory, entry);
				Files.createDirectories(dirPath);
				monitor.worked(1);
				continue;
			}
			// This is not robust, just for demonstration purposes.
			SubProgressMonitor spm = new SubProgressMonitor(monitor, 1);
			// Sub-progress counts 64 KiB chunks; a 200 KiB entry gets 3 units, while the copy loop
			// reports one unit per read call.
			int size = (int) (entry.getSize() / BUFFER_SIZE);
			spm.beginTask("Datei wird entpackt...", size);
			InputStream is = zf.getInputStream(entry);
			String uncompressedFileName = outputDirectory + File.separator + entry.getName();
			Path path = fileSystem.getPath(uncompressedFileName);
			ensureInsideOutputDirectory(path, outputDirectory, entry);
			// createFile fails if the file already exists, and its parent directory must already
			// exist from an earlier directory entry.
			Files.createFile(path);
			try (is; FileOutputStream os = new FileOutputStream(uncompressedFileName)) {
				int bytesRead;
				while ((bytesRead = is.read(buf)) != -1) {
					os.write(buf, 0, bytesRead);
					spm.worked(1);
				}
			}
		}
		monitor.done();
	}
	
	// rejects entries whose name would resolve to a location outside the output directory
	private static void ensureInsideOutputDirectory(Path path, File outputDirectory,
		ZipEntry entry) throws IOException{
		Path outputPath = outputDirectory.toPath().toAbsolutePath().normalize();
		// normalize removes ".." segments before the comparison, so an entry "../x" under /out
		// resolves to /x and is rejected; Path.startsWith compares whole name elements, so /out2
		// does not count as inside /out.
		if (!path.toAbsolutePath().normalize().startsWith(outputPath)) {
			throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
		}
	}
}
