/*
 * Fetches a certificate revocation list over plain HTTP for a revocation store. getCrlsByType
 * walks the distribution point names and downloads from the first http URL whose content parses as
 * an X.509 CRL. It adds that CRL to the caller's collection and returns the name it came from. The
 * constructor reads the receive timeout once from the user's configuration, and setReceiveTimeout
 * can change it later. Every download uses this value as both its connect and its read timeout.
 * The lookup stops at the first success, so later names are never fetched.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;


public final class HttpCRLRS extends RevocationStore {
    private static final int bufferSize = 4096;

    @Override
    String getLogPrefix() {
        return "HttpCRLRS";
    }

    public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;

    /**
     * Used as both the connect and the read timeout of each download. It is never negative once
     * set through setReceiveTimeout.
     */
    private int receiveTimeout;

    public HttpCRLRS(ValidationInfo v) {
        super(v);
        // A null anywhere in the settings chain (client settings, user or user config) raises
        // NullPointerException, and the catch then falls back to DEFAULT_RECEIVE_TIMEOUT.
        try {
            receiveTimeout = v.getClientSettings().getUser().getUserConfigSettings().getHttpCRLReceiveTimeout();
        } catch (NullPointerException e) {
            receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
        }
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public void setReceiveTimeout(int receiveTimeout) {
        // Negative values are clamped to 0, so -500 becomes 0. Any other value is stored as given
        // and later passed to HttpConnection unchanged.
        if (receiveTimeout < 0) {
            this.receiveTimeout = 0;
        } else {
            this.receiveTimeout = receiveTimeout;
        }
    }

    @Override
    protected GeneralName getCrlsByType(Collection v, CRLType type, GeneralNames names) {
        // A null directory is taken to mean the user is offline. The store then returns null
        // without touching the network.
        if (m_validationInfo.getDirectory() == null) {
            if (LOG.isBasicTraceEnabled()) {
                trace("No Directory (user is offline); HTTP based revocation store will not be searched for CRLs");
            }
            return null;
        }
        for (Enumeration en = names.getNames(); en.hasMoreElements();) {
            GeneralName name = (GeneralName) en.nextElement();
            // Only URI names can hold a URL, so names of every other GeneralName type are skipped.
            if (name.getType() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            InternalX509CRL inipc = null;
            URL crl_url;
            try {
                crl_url = new URL((String) name.getName());
            } catch (MalformedURLException e) {
                continue;
            }
            if (!"http".equalsIgnoreCase(crl_url.getProtocol())) {
                continue;
            }
            if (LOG.isBasicTraceEnabled()) {
                trace("CRL Distribution point name represents an HTTP URL '" + crl_url + "'");
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) crl_url.openConnection();
            } catch (IOException e) {
                if (LOG.isBasicTraceEnabled()) {
                    trace("Unable to create a connection to the HTTP URL", e);
                }
                continue;
            } catch (ClassCastException e) {
                continue;
            } catch (AccessControlException e) {
                if (LOG.isBasicTraceEnabled()) {
                    trace("AccessControlException was thrown with message: " + e.getMessage(), e);
                }
                continue;
            }
            con.setRequestProperty("accept",
                    "application/pkix-crl, application/octet-stream, text/plain, text/html, text/*, application/*");
            // Caching is turned off so that each lookup fetches the current CRL rather than a
            // stored copy.
            con.setUseCaches(false);

            HttpConnection httpCon = new HttpConnection();

            httpCon.setConnectTimeout(getReceiveTimeout());
            httpCon.setReadTimeout(getReceiveTimeout());

            byte[] content = null;

            try {
                content = httpCon.get(con);
            } catch (IOException ioe) {
                LOG.trace("IOException thrown with the following message: " + ioe.getMessage());
                continue;
            } finally {
                // The connection is released whether or not the download succeeded, and this
                // happens before any parsing starts.
                con.disconnect();
            }
            try {
                inipc = new InternalX509CRL(content);
            } catch (CRLException e) {
                if (LOG.isBasicTraceEnabled()) {
                    trace("An error occurred while loading the CRL from the HTTP URL distribution point; "
                            + "the data retrieved does not represent an X.509 CRL", e);
                }
                continue;
            }
            // Only the first CRL that parses is added. Returning its name tells the caller which
            // distribution point supplied it.
            v.add(inipc);
            return name;
        }

        // Null means that no name produced a usable CRL.
        return null;
    }

    @Override
    protected String getName() {
        return "HTTP revocation store";
    }

}
