/*
 * Exercises the bounded fetchers against servers on this machine. HttpConnection reads a body only
 * up to a byte limit taken from a system property, refuses any answer other than 200 and times out
 * on a socket that accepts but never replies. ConnectionTimer refuses each task still running when
 * its bound passes. LDAPConnection reads an attribute from an LDAP URL with the timeouts of the
 * JNDIDirectory it was given. The silent servers are ServerSockets with a backlog of 1 that are
 * never accepted, so a client connects but no byte ever comes back.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.util.net.ConnectionTimer;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.util.net.LDAPAttributeType;
import com.solrator.toolkit.util.net.LDAPConnection;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import servers.HttpFileServer;

/** Bounded fetches: HttpConnection by size and time, LDAPConnection by the time limits of its directory. */
class NetConnectionLimitsTest {

    /**
     * System property holding HttpConnection's maximum body size; it is set before an instance is
     * constructed.
     */
    static final String MAX = "com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes";

    static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Wraps a URL as the GeneralNames the LDAP lookup takes.
     */
    static GeneralNames at(String url) {
        return new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url));
    }

    @Test
    void httpConnectionFetchesWithinItsSizeAndTimeLimitsAndFailsPastThem() throws Exception {
        // A limit of 4096: the /small body of exactly 4096 bytes passes, so the limit is
        // inclusive, while /big at 8193 bytes fails.
        System.setProperty(MAX, "4096");
        try (HttpFileServer files = new HttpFileServer();
             ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(ServletHost.HOST))) {
            files.put("/small", new byte[4096]);
            files.put("/big", new byte[8193]);
            // The two 1000 arguments bound the waits, so the call to the silent server ends in
            // SocketTimeoutException instead of hanging.
            HttpConnection http = new HttpConnection(1000, 1000);
            assertEquals(4096, http.get(open(files.url("/small"))).length);
            // The error message names the configured limit.
            assertTrue(assertThrows(IOException.class, () -> http.get(open(files.url("/big")))).getMessage()
                .contains("limit of 4096 bytes"));
            // only 200 is taken
            assertTrue(assertThrows(IOException.class, () -> http.get(open(files.url("/none")))).getMessage()
                .contains("404"));
            // a server that never answers
            assertThrows(SocketTimeoutException.class,
                () -> http.get(open("http://" + ServletHost.HOST + ":" + silent.getLocalPort() + "/")));
        } finally {
            // the limit is shared by all instances: put the default back
            System.setProperty(MAX, "2097152");
            // A new instance reads the property again, so the shared limit is back at 2097152
            // before the property is cleared.
            new HttpConnection();
            System.clearProperty(MAX);
        }
    }

    @Test
    void connectionTimerRefusesEveryTaskStillRunningAtItsBound() throws Exception {
        // Released only after the loop, so every task is still blocked when its 20 ms bound
        // passes.
        CountDownLatch never = new CountDownLatch(1);
        // Ten rounds check that each call refuses, not only the first one.
        for (int i = 0; i < 10; i++) {
            assertThrows(IOException.class, () -> new ConnectionTimer().startTimer(20, () -> {
                try {
                    never.await();
                } catch (InterruptedException e) {
                    // done
                }
            }));
        }
        // Lets the tasks that are still blocked return.
        never.countDown();
    }

    @Test
    void ldapConnectionFetchesFromAnLdapUrlAndGivesUpOnASilentServer() throws Exception {
        // Directory shared with HttpDirectoryServletTest, holding its certificate under cn=Dir
        // CA,o=HD.
        InMemoryDirectoryServer ldap = HttpDirectoryServletTest.directory();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(ServletHost.HOST))) {
            // directories made for LDAP URLs take the timeouts of the connection's directory
            JNDIDirectory directory = new JNDIDirectory(ServletHost.HOST, ldap.getListenPort());
            directory.setConnectionTimeout(1000);
            directory.setSearchTimeout(1000);
            LDAPConnection connection = new LDAPConnection(directory, false);
            // Attribute type naming the cACertificate attribute to read.
            LDAPAttributeType ca = new LDAPAttributeType("cACertificate", "CA certificate") { };
            // URL path of the entry; %20 is the encoded space in Dir CA.
            String dn = "/cn=Dir%20CA,o=HD";
            assertArrayEquals(HttpDirectoryServletTest.cert,
                connection.getAttributeByType(ca, at("ldap://" + ServletHost.HOST + ":" + ldap.getListenPort() + dn))[0]);
            long start = System.currentTimeMillis();
            // Against the silent port the lookup gives null rather than throwing.
            assertNull(connection.getAttributeByType(ca, at("ldap://" + ServletHost.HOST + ":" + silent.getLocalPort() + dn)));
            // 5000 ms leaves room above the 1000 ms connection and search timeouts; the assertion
            // fails if the directory made for the URL waits without them.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // true makes the in-memory server close its open client connections as it stops.
            ldap.shutDown(true);
        }
    }
}
