package com.solrator.toolkit.util;

import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.utils.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet implements a means for the client to access the
 * Directory through an HTTP connection.
 *
 * The client accesses the servlet by making an HTTP GET message.
 * The content of the parameters indicates what object of the Directory
 * to search and what attribute to look for.
 *
 * @see com.solrator.toolkit.util.HttpDirectoryClient
 */

public class HttpDirectoryServlet extends HttpServlet {

	private boolean 	   debug = false;
	private LdapDirectory directory = null;


    /**
     * Read the initial param values and save it.
     *
     * @param config		information passed by the servlet engine
     */
    public void init(
		ServletConfig config
	) throws ServletException {
		super.init( config );

		String sDebug = getInitParameter( "debug" );
		if( sDebug != null && sDebug.equals( "true" ) ) {
			debug = true;
		}

		if( debug ) {
			System.out.println( "Initializing HttpDirectoryServlet..." );
		}

		String sDirectoryIP   = getInitParameter( "directoryIP" );
        String sDirectoryPort = getInitParameter( "directoryPort" );

		if( sDirectoryIP != null && sDirectoryPort != null ) {
			connectDirectory( sDirectoryIP, sDirectoryPort );
		} else {
			throw new UnavailableException(
				this, "*** COULD NOT CONNECT TO DIRECTORY ***"
			);
		}
    }

	/**
     * Get information about the servlet.
     *
     * @return a string containing information about the servlet
     */
	public String getServletInfo() {
	   return "Entrust Authority(TM) Security Toolkit for the Java(R) " +
			  "Platform Proxy Directory Servlet";
	}


	/**
	 * Process the HTTP Get request. This implementation
	 * writes each attribute value found, Base64 encoded,
	 * as a line of the HTTP response.
	 *
	 * @param request   	act as an encapsultion over the HTTP protocol
	 * @param response       act as an encapsultion over the HTTP protocol
     */
    public synchronized void doGet(
		HttpServletRequest request, HttpServletResponse response
    ) throws ServletException, IOException {

		byte[][] attrVal = null;

		// extract the data content contained in the request

		try {
			String attribute = request.getParameter( "attribute" );
			String b64Dn64   = request.getParameter( "data" );

			// the dn is Base64 encoded for transport

			byte[] b64Dn64Bytes = Util.toASCIIBytes( b64Dn64 );
			byte[] dnBytes = Util.Base64Decode( b64Dn64Bytes );
			String dn = Util.toASCIIString( dnBytes );

			if( debug ) {
				System.out.println( "Received request for " + attribute +
									" at " + dn );
			}

			// retrieve the attribute from the Directory
			attrVal = directory.getAttr(dn, attribute);

			if ( debug && attrVal != null )
				System.out.println("Found attribute in Directory");

			response.setContentType( "text/html" );

			PrintWriter out = response.getWriter();

			// only send the response if there is one
	      	if( attrVal != null ) {
               for (int i = 0; i < attrVal.length; i++) {
				   out.println(new PEMString(Util.toASCIIString(
						   Util.Base64Encode(attrVal[i])))
						   .getPemString());
               }

			}

			out.flush();
			out.close();
		} catch( Exception e ) {
			throw new ServletException( e.getMessage() );
		}
    }

	private void connectDirectory( String hostname, String sPort ) {
		if( debug ) {
			System.out.println(
				"...connecting to Directory at " + hostname + ":" + sPort
			);
		}

	    int nPort = (new Integer( sPort )).intValue();
		directory = new JNDIDirectory(
			hostname, nPort
		);

		return;
	}
}
