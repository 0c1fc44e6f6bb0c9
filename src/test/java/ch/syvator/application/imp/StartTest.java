package ch.syvator.application.imp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

public class StartTest {
	
	@Test
	public void startScriptOpensTheWorkbenchWithThePlugin() throws Exception{
		File out = File.createTempFile("start", ".log");
		// Standard output and error go into one temporary file, so each poll reads the whole log
		// so far.
		Process p = new ProcessBuilder("../start.sh").redirectErrorStream(true).redirectOutput(out).start();
		String log = "";
		try {
			long end = System.currentTimeMillis() + 120000;
			while (p.isAlive() && !log.contains("APPLICATION STARTUP COMPLETE") && System.currentTimeMillis() < end) {
				Thread.sleep(250);
				log = new String(Files.readAllBytes(out.toPath()));
			}
		} finally {
			// The children are collected before anything is destroyed. Each process first gets a
			// normal destroy and 20 s to exit; on a timeout or any other failure it is killed.
			List<ProcessHandle> all = p.descendants().collect(Collectors.toList());
			all.add(p.toHandle());
			all.forEach(ProcessHandle::destroy);
			for (ProcessHandle h : all) {
				try {
					h.onExit().get(20, TimeUnit.SECONDS);
				} catch (Exception e) {
					h.destroyForcibly();
				}
			}
		}
		// The log is the message, so a failure shows the whole output.
		assertTrue(log, log.contains("APPLICATION STARTUP COMPLETE"));
		assertTrue(log.contains("bind ch.syvator.stub.provisioning.StubProvisioner"));
		// a part that can't be made or fails in createPartControl is logged with its class
		assertFalse(log, log.contains("view.AccountDetailsView") || log.contains("view.ServiceAboView"));
	}
}
