package com.telsalix.sso.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs {@link KerbClient} in a child JVM, since it ends in {@code System.exit},
 * against the stand-in KDC of stubs/.
 */
public class KerbClientTest {

	/**
	 * The stand-in KDC, started once
	 */
	private static SimpleKdcServer kdc;

	/**
	 * The signed-on user's ticket cache, written by the stand-in KDC
	 */
	private static final File CACHE = new File("target/test-krb5cc");

	/**
	 * Starts the stand-in KDC and signs alice on
	 */
	@BeforeClass
	public static void startKdc() throws Exception {
		KerbClientTest.kdc = KdcLauncher.start("EXAMPLE.COM", "alice@EXAMPLE.COM", "perforce/localhost@EXAMPLE.COM", KerbClientTest.CACHE);
	}

	/**
	 * Stops the stand-in KDC
	 */
	@AfterClass
	public static void stopKdc() throws Exception {
		KerbClientTest.kdc.stop();
	}

	/**
	 * Runs KerbClient with the given ticket cache and arguments
	 * 
	 * @return the exit code, then stdout
	 */
	private static String[] run(String cache, String... args) throws Exception {
		// A child JVM with the same Java home and class path, because KerbClient calls
		// System.exit, which would end the test run.
		List<String> command = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), KerbClient.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// Points the child's Kerberos login at the given cache, so a path that does not exist
		// makes the login fail.
		builder.environment().put("KRB5CCNAME", cache);
		// Only stdout is captured; stderr goes to the test's own console so the expected messages
		// stay clean.
		Process process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Reading all of stdout before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return new String[] { String.valueOf(process.waitFor()), out };
	}

	/**
	 * Runs KerbClient as the signed-on user for the given log and service
	 */
	private static String[] ticket(String log, String append, String service) throws Exception {
		// Argument order: log, append flag, realm, domain controller, login config, service
		// principal.
		return KerbClientTest.run(KerbClientTest.CACHE.getPath(), log, append, "EXAMPLE.COM", "localhost", "login.conf", service);
	}

	/**
	 * The job: a Kerberos GSS token for the named service, Base64-encoded
	 */
	@Test
	public void printsServiceTicketInBase64() throws Exception {
		String[] result = KerbClientTest.ticket("NONE", "false", "perforce/localhost@EXAMPLE.COM");
		assertEquals("0", result[0]);
		byte[] token = Base64.getDecoder().decode(result[1]);
		// 0x60 is the tag that opens a GSS-API initial context token.
		assertEquals(0x60, token[0]);
		// ISO-8859-1 maps each byte to one char, so the principal's name can be found in the raw
		// token.
		String text = new String(token, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("perforce") && text.contains("localhost"));
	}

	/**
	 * Missing logging arguments, a wrong count and an empty argument
	 */
	@Test
	public void rejectsIncompleteCommandLines() throws Exception {
		assertArrayEquals(new String[] { "1", "Required logging argument missing" }, KerbClientTest.run(KerbClientTest.CACHE.getPath(), "NONE"));
		// Five arguments after the two logging ones are rejected, so exactly six are expected.
		assertArrayEquals(new String[] { "1", "Invalid command line: got 5 arguments" },
			KerbClientTest.run(KerbClientTest.CACHE.getPath(), "NONE", "false", "a", "b", "c"));
		assertArrayEquals(new String[] { "1", "Domain controller is required argument to this program" },
			KerbClientTest.run(KerbClientTest.CACHE.getPath(), "NONE", "false", "EXAMPLE.COM", "", "login.conf", "perforce/localhost@EXAMPLE.COM"));
	}

	/**
	 * Only the exact flag "true" appends to the log file
	 */
	@Test
	public void logAppendsOnlyForTrue() throws Exception {
		File log = new File("target/test-kerb.log");
		// Starts the log empty so the counts cover only these runs.
		log.delete();
		KerbClientTest.ticket(log.getPath(), "true", "perforce/localhost@EXAMPLE.COM");
		KerbClientTest.ticket(log.getPath(), "true", "perforce/localhost@EXAMPLE.COM");
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.stream().filter("Authenticated as current user"::equals).count());
		assertEquals(2, lines.stream().filter("Got encoded service ticket"::equals).count());
		// Any flag but exactly "true" rewrites the log, leaving one ticket line.
		KerbClientTest.ticket(log.getPath(), "TRUE", "perforce/localhost@EXAMPLE.COM");
		assertEquals(1, Files.readAllLines(log.toPath()).stream().filter("Got encoded service ticket"::equals).count());
	}

	/**
	 * A missing ticket cache fails the login
	 */
	@Test
	public void loginFailurePrintsLoginError() throws Exception {
		String[] result = KerbClientTest.run("target/no-such-krb5cc", "NONE", "false", "EXAMPLE.COM", "localhost", "login.conf", "perforce/localhost@EXAMPLE.COM");
		assertEquals("1", result[0]);
		assertTrue(result[1], result[1].startsWith("Unable to obtain"));
	}

	/**
	 * A ticket request for a service the KDC does not know prints and logs its error, not "null"
	 */
	@Test
	public void unknownServicePrintsKdcError() throws Exception {
		File log = new File("target/test-error.log");
		String[] result = KerbClientTest.ticket(log.getPath(), "false", "nosuch/localhost@EXAMPLE.COM");
		assertEquals("1", result[0]);
		assertTrue(result[1], result[1].contains("Server not found in Kerberos database"));
		// The log is not deleted first; append is "false", so it holds only this run.
		assertTrue(Files.readAllLines(log.toPath()).contains(result[1]));
	}
}
