/*
 * Builds small zip archives in temp files and unpacks them with ZipHelper.uncompressZipFile. It
 * checks the unpacked file contents, that progress is reported, and that an entry whose path leads
 * out of the target directory is refused with an IOException mentioning "outside".
 */
package ch.syvator.application.imp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ZipHelperTest {
	
	/**
	 * Takes name and content in alternating arguments. A null content writes an entry with no
	 * data, which is how the directory entry db/ is made. With an odd count, the last name has no
	 * content and the loop throws ArrayIndexOutOfBoundsException.
	 */
	private File zip(String... namesAndContents) throws IOException{
		File file = File.createTempFile("demoDB", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				if (namesAndContents[i + 1] != null) {
					out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return file;
	}
	
	@Test
	public void unpacksFoldersAndFilesWithProgress() throws IOException{
		File target = Files.createTempDirectory("unzip").toFile();
		// A one-element array, so the anonymous monitor can add to it; a local int could not be
		// changed from inside the anonymous class.
		int[] worked = new int[1];
		// Holds a directory entry, a file inside that directory and a file at the top level, so
		// both folder creation and nested paths are exercised.
		try (ZipFile zf = new ZipFile(zip("db/", null, "db/demo.h2.db", "daten", "readme.txt", "hallo"))) {
			ZipHelper.uncompressZipFile(zf, target, new NullProgressMonitor() {
				@Override
				public void worked(int work){
					worked[0] += work;
				}
			});
		}
		assertEquals("daten", new String(Files.readAllBytes(new File(target, "db/demo.h2.db").toPath())));
		assertEquals("hallo", new String(Files.readAllBytes(new File(target, "readme.txt").toPath())));
		// Only requires some work to be reported, not any particular total.
		assertTrue(worked[0] > 0);
	}
	
	@Test
	public void refusesAnEntryOutsideTheTarget() throws IOException{
		File target = Files.createTempDirectory("unzip").toFile();
		try (ZipFile zf = new ZipFile(zip("../evil.txt", "x"))) {
			ZipHelper.uncompressZipFile(zf, target, new NullProgressMonitor());
			fail("entry outside the target unpacked");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("outside"));
		}
		// ../evil.txt would resolve into the target's parent directory, so the file must not exist
		// there after the refusal.
		assertFalse(new File(target.getParentFile(), "evil.txt").exists());
	}
}
