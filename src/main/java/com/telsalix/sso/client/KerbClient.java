package com.telsalix.sso.client;

import java.security.PrivilegedActionException;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

/**
 * The main client class which reads inputs from command line,
 * uses them to set up Kerberos environment and calls 
 * {@link ServiceTicketGenerator} to obtain a service ticket for
 * the current user, which is written Base64-encoded to stdout.
 */
public class KerbClient {
	
	/**
	 * The Log4j {@link Logger} instance for this class
	 */
	private static Logger logger = null;
	
	/**
	 * A static string containing the literal "NONE"
	 */
	private static final String NO_LOG = "NONE";
	
	/**
	 * A static string containing the literal "true" used for append
	 */
	private static final String LOG_APPEND = "true";
	
	/**
	 * Main method called from command line. Expects following arguments:
	 * <ol>
	 *   <li>Log file, or {@code NONE} for no logging</li>
	 *   <li>Log append flag</li>
	 *   <li>Kerberos realm, for example: {@code CORP.EXAMPLE}</li>
	 *   <li>Domain Controller Key Distribution Center (KDC), for example: {@code dc01.corp.example}</li> 
	 *   <li>Location of the login configuration file</li> 
	 *   <li>Perforce service name</li>
	 * </ol>
	 */
	public static void main(String[] args) {
		// Only the two logging arguments are checked here, so that logging can be set up before
		// the full argument count is validated and any later error can be written to the log.
		if (args.length < 2) {
			System.out.println("Required logging argument missing");
			System.exit(1);
		}
		
		try {
			String logFileArg = args[0];
			String appendLogArg = args[1];
			
			// The match is exact and case-sensitive: "none" would be taken as a file name and a
			// file of that name would be opened.
			if (logFileArg.equals(KerbClient.NO_LOG)) {
				BasicConfigurator.configure(new NullAppender());
			}
			else {
				// Any append value other than the exact string "true" truncates the log file.
				FileAppender appender = new FileAppender(
					new PatternLayout("%m%n"),  // Incoming message only
					logFileArg,
					appendLogArg.equals(KerbClient.LOG_APPEND)
				);
				BasicConfigurator.configure(appender);
			}
			
			// The logger is assigned only after logging is configured; the catch block relies on
			// it still being null to tell a logging setup failure from later ones.
			KerbClient.logger = Logger.getLogger(KerbClient.class.getName());
			
			// The full count of six is checked only now, so an invalid command line is also
			// recorded in the log when one is configured.
			if (args.length != 6) {
				KerbClient.logger.error("Invalid command line: got " + args.length + " arguments");
				System.out.println("Invalid command line: got " + args.length + " arguments");
				System.exit(1);
			}
			
			// Each argument must be non-empty; requiredArg exits the process otherwise instead of
			// returning.
			String realmArg = KerbClient.requiredArg(args[2], "Realm");			
			String domainControllerArg = KerbClient.requiredArg(args[3], "Domain controller");
			String loginConfigArg = KerbClient.requiredArg(args[4], "Login configuration file");
			String serviceNameArg = KerbClient.requiredArg(args[5], "Perforce service name");
			
			// Set system properties for Kerberos
			System.setProperty("java.security.krb5.realm", realmArg);
			// These properties must be set before the LoginContext is created and login runs,
			// since the Kerberos login reads them then.
			System.setProperty("java.security.krb5.kdc", domainControllerArg);
			System.setProperty("java.security.auth.login.config", loginConfigArg);
			KerbClient.logger.debug("Set Kerberos properties");

			// Authenticate as current user
			LoginContext lc = new LoginContext("SignedOnUserLoginContext");
			lc.login();
			KerbClient.logger.info("Authenticated as current user");
			
			// Get a reference to our authenticated identity
			Subject subject = lc.getSubject();

			// Generate service ticket for Perforce service
			byte[] ticket = Subject.doAs(subject, new ServiceTicketGenerator(subject, serviceNameArg));
			KerbClient.logger.info("Got encoded service ticket");
			String encodedString = new Base64().encodeAsString(ticket);
			KerbClient.logger.debug("Service ticket encoded, length: " + encodedString.length());
			
			// Return service ticket on stdout
			System.out.println(encodedString);
			KerbClient.logger.debug("Wrote ticket");

			// Exit normally
			System.exit(0);
		} catch (Exception ex) {
			if (null != KerbClient.logger) {
				// A ticket failure comes wrapped in PrivilegedActionException, whose message is
				// null, so the text logged is the cause's.
				Throwable cause = ex;
				while (cause instanceof PrivilegedActionException) {
					cause = cause.getCause();
				}
				KerbClient.logger.error(cause.getMessage(), ex);
				// The exception message is also printed to stdout, so on failure the caller reads
				// an error text in place of a ticket.
				System.out.println(cause.getMessage());
			}
			else {
				System.out.println("Unexpected error, probably while starting logging system: " + ex.getMessage());
			}
			System.exit(1);
		}
	}
	
	/**
	 * Checks if an argument is null or empty, and if yes
	 * then prints a message and exits since this is an unsupported
	 * use case and shouldn't be considered a NullPointerException sort of case
	 * 
	 * @param arg  The string argument to check
	 * @param name The name of the field 
	 * 
	 * @return the input string arg
	 * 
	 */
	private static String requiredArg(String arg, String name) {
		if (null == arg || arg.length() < 1) {
			KerbClient.logger.error(name + " is required argument to this program");
			System.out.println(name + " is required argument to this program");
			System.exit(1);
		}
		return arg;
	}
}
