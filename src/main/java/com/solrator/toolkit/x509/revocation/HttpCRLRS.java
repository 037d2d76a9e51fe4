/*
 * Downloads a CRL over HTTP from the first distribution point URL that uses the http scheme and
 * returns data that parses as a CRL. Each attempt opens a new HttpURLConnection with caching off.
 * It sends GET with receiveTimeout as both connect and read timeout, requires a 200 response,
 * reads the whole body into memory and parses it. Any failure moves on to the next distribution
 * point. A null default directory is treated as offline, and HTTP is then skipped as well.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;

public final class HttpCRLRS extends RevocationStore {
    /**
     * Time limit in ms for connecting, for each read and for the whole download. Always at least
     * 1.
     */
    private int receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;
    private static final int BUFFER_SIZE = 4096;


    protected String getName() {
        return "HTTP revocation store";
    }

    protected GeneralName getCrlsByType(Collection crls, RevocationListKind kind, GeneralNames distPoints) {
        if (m_validationInfo.getDirectory() == null) {
            if (log.isBasicTraceEnabled()) {
                trace("No Directory (user is offline); HTTP based revocation store will not be searched for CRLs");
            }
            return null;
        }
        for (Enumeration names = distPoints.getNames(); names.hasMoreElements();) {
            GeneralName distPoint = (GeneralName)names.nextElement();
            if (distPoint.getType() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            URL url = null;
            try {
                url = new URL((String)distPoint.getName());
            } catch (MalformedURLException e) {
                continue;
            }
            // Only the http scheme is used, in any letter case; https and other schemes are
            // skipped.
            if (!"http".equalsIgnoreCase(url.getProtocol())) {
                continue;
            }
            if (log.isBasicTraceEnabled()) {
                trace(new StringBuffer().append("CRL Distribution point name represents an HTTP URL '").append(url).append("'").toString());
            }
            HttpURLConnection httpConnection = null;
            try {
                httpConnection = (HttpURLConnection)url.openConnection();
            } catch (IOException e) {
                if (log.isBasicTraceEnabled()) {
                    traceException("Unable to create a connection to the HTTP URL", e);
                }
                continue;
            } catch (ClassCastException e) {
                continue;
            }
            httpConnection.setRequestProperty("accept", "application/pkix-crl, application/octet-stream, text/plain, text/html, text/*, application/*");
            httpConnection.setUseCaches(false);
            httpConnection.setConnectTimeout(receiveTimeout);
            httpConnection.setReadTimeout(receiveTimeout);
            try {
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
            } catch (IOException e) {
                if (log.isBasicTraceEnabled()) {
                    traceException("Unable to open a connection to the HTTP URL", e);
                }
                continue;
            }
            byte xfer[] = null;
            try {
                int responseCode = httpConnection.getResponseCode();
                // A non-200 status is raised as an IOException so it takes the same trace-and-skip
                // path as a read error.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException(new StringBuffer().append("The http request 'GET' request was not accepted: ").append(responseCode).append(" ").append(httpConnection.getResponseMessage()).toString());
                }
                InputStream inFromServer = httpConnection.getInputStream();
                ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                byte chunk[] = new byte[HttpCRLRS.BUFFER_SIZE];
                // The read timeout bounds each read only, so this start time caps the total
                // download. The check runs after each chunk. With a 10000 ms limit, a chunk
                // arriving 10001 ms after the start aborts the download, even if more data keeps
                // flowing.
                long now = System.currentTimeMillis();
                do {
                    long timeout = 0L;
                    int bytesread = 0;
                    if ((bytesread = inFromServer.read(chunk)) == -1) {
                        break;
                    }
                    bufferStream.write(chunk, 0, bytesread);
                    if ((timeout = System.currentTimeMillis() - now) > receiveTimeout) {
                        throw new IOException(new StringBuffer().append("Timeout occured: A complete response was not received after ").append(receiveTimeout).append(" milliseconds of attempting to ").append("receive one").toString());
                    }
                } while (true);
                bufferStream.flush();
                xfer = bufferStream.toByteArray();
                bufferStream.close();
                inFromServer.close();
            } catch (IOException e) {
                if (log.isBasicTraceEnabled()) {
                    traceException("An error occurred while loading the CRL from the HTTP URL distribution point", e);
                }
                continue;
            } finally {
                // Runs on success and on failure, so each attempt releases its connection.
                httpConnection.disconnect();
            }

            InternalX509CRL crl = null;
            try {
                // The whole body is parsed as a single CRL. Data that is not a CRL skips this
                // distribution point.
                crl = new InternalX509CRL(xfer);
            } catch (CRLException e) {
                if (log.isBasicTraceEnabled()) {
                    traceException("An error occurred while loading the CRL from the HTTP URL distribution point; the data retrieved does not represent an X.509 CRL", e);
                }
                continue;
            }
            crls.add(crl);
            // Later distribution points are not contacted once one succeeds.
            return distPoint;
        }

        return null;
    }

    /**
     * Values below 1 become 1, which keeps 0 out of the URLConnection timeouts, where 0 means
     * waiting without limit.
     */
    public void setReceiveTimeout(int timeout) {
        if (timeout < 1) {
            receiveTimeout = 1;
        } else {
            receiveTimeout = timeout;
        }
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public HttpCRLRS(ValidationInfo validationInfo) {
        super(validationInfo);
    }

    String getLogPrefix() {
        return "HttpCRLRS";
    }

}
