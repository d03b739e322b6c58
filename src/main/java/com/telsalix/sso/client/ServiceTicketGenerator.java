package com.telsalix.sso.client;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The service login class.
 * 
 * The OID 1.2.840.113554.1.2.2 is used as the mechanism
 * to indicate Kerberos V5 (IETF RFC 1964).
 */
final class ServiceTicketGenerator implements PrivilegedExceptionAction<byte[]> {

	/**
	 * Reference to our current, authenticated identity
	 */
	private final Subject subject;
	
	/**
	 * Name of the Perforce Service for which the
	 * service ticket is requested
	 */
	private final String svcName;
	
	/**
	 * Our own logging instance
	 */
	private final Logger logger;

	/**
	 * Constructor
	 * 
	 * @param subject Current Authenticated user 
	 * @param svcName Perforce Service Name 
	 */
	public ServiceTicketGenerator(Subject subject, String svcName) {
		this.subject = subject;
		this.svcName = svcName;
		this.logger = Logger.getLogger(ServiceTicketGenerator.class.getName());
	}

	/**
	 * The function that is called to actually generate the
	 * service ticket
	 * 
	 * @return byte array of the service ticket
	 */
	@Override
	public byte[] run() throws Exception {
		try {
			final Oid oid = new Oid("1.2.840.113554.1.2.2");
			final GSSManager manager = GSSManager.getInstance();
			// Only the first principal of the subject is used; a subject with no principals throws
			// here and is passed on below.
			final String userAtDomain = subject.getPrincipals().iterator().next().getName();

			logger.info("Authenticating as: " + userAtDomain);
			
			// <userName@REALM>
			final GSSName clientName = manager.createName(userAtDomain, GSSName.NT_USER_NAME);
			
			// Perforce service principal name
			final GSSName serviceName = manager.createName(svcName, null);

			// Create client credentials, valid for 8 hours
			final GSSCredential clientCreds = manager.createCredential(
					clientName, 
					28800,
					oid, 
					GSSCredential.INITIATE_ONLY);
			logger.debug("Created client credentials");

			final GSSContext context = manager.createContext(
					serviceName, 
					oid, 
					clientCreds, 
					GSSContext.DEFAULT_LIFETIME);
			logger.debug("Created service context");

			// First call with an empty input token; the mechanism
			// produces the initial token containing the service ticket.
			final byte[] serviceTicket = context.initSecContext(new byte[]{}, 0, 0);
			logger.info("Created service ticket");

			// The context is disposed before returning; the returned token array is still
			// available to the caller.
			context.dispose();
			return serviceTicket;
		}
		catch(Exception e) {
			// Subject.doAs wraps the failure in a PrivilegedActionException, and the caller's catch
			// handles it as a general Exception.
			throw e;
		}
	}
}
