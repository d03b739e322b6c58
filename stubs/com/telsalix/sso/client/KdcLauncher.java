/*
 * Stand-in for the domain controller's Kerberos KDC and for the user's sign-on, for tests
 * and tries only: it runs Apache Kerby's KDC on localhost and writes the user's ticket cache.
 */
package com.telsalix.sso.client;

import java.io.File;
import java.util.UUID;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;

/**
 * Starts a KDC on localhost, TCP and UDP port 88, creates the user's and
 * the service's principals and signs the user on, storing the user's TGT
 * in a ticket cache file.
 */
public class KdcLauncher {

	/**
	 * Starts the KDC and keeps serving. Expects following arguments:
	 * realm, user principal, service principal, ticket cache file.
	 */
	public static void main(String[] args) throws Exception {
		KdcLauncher.start(args[0], args[1], args[2], new File(args[3]));
		System.out.println("KDC for " + args[0] + " serving on localhost:88");
		Thread.currentThread().join();
	}

	/**
	 * Starts the KDC, creates both principals and stores the user's TGT
	 * 
	 * @param realm     Kerberos realm
	 * @param user      User principal, signed on
	 * @param service   Service principal
	 * @param cacheFile Ticket cache file to write the user's TGT to
	 * 
	 * @return the running KDC
	 */
	public static SimpleKdcServer start(String realm, String user, String service, File cacheFile) throws Exception {
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setKdcRealm(realm);
		kdc.setKdcHost("localhost");
		kdc.setAllowUdp(true);
		kdc.setKdcTcpPort(88);
		kdc.setKdcUdpPort(88);
		kdc.init();
		kdc.start();
		String password = UUID.randomUUID().toString();
		kdc.createPrincipal(user, password);
		kdc.createPrincipal(service);
		TgtTicket tgt = kdc.getKrbClient().requestTgt(user, password);
		kdc.getKrbClient().storeTicket(tgt, cacheFile);
		return kdc;
	}
}
