/*
 * Reads a debug flag and the directory host and port from init parameters when the servlet loads,
 * builds an HttpDirectoryServletEngine from them, and passes each GET request to that engine. init
 * must run before doGet, because the engine field stays null until then.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpDirectoryServlet extends HttpServlet {

  protected boolean m_debug = false;
  protected HttpDirectoryServletEngine httpDirectoryServletEngine = null;

  private static TraceLog traceLog =
    TraceLogFactory.getInstance().
      getTraceLogInstance("com.solrator.toolkit.util.HttpDirectoryServlet",
      "HttpDirectoryServlet");

  /**
  * init method is called when servlet is loaded into servlet engine and before it can
  * start servicing requests.
  */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String pDebug = getInitParameter("debug");
    // Only the exact string "true" turns debug on; a missing parameter or any other value leaves
    // it off.
    if ( (pDebug != null) && (pDebug.equals("true")) ) {
      m_debug = true;
    }
    if (m_debug || traceLog.isFinerTraceEnabled()) {
      traceLog.trace("Initializing HttpDirectoryServlet...");
    }
    String directoryIP = getInitParameter("directoryIP");
    String directoryPort = getInitParameter("directoryPort");
    // The parameters are passed as read and may be null.
    httpDirectoryServletEngine = new HttpDirectoryServletEngine(this, directoryIP, directoryPort);
  }

  /**
   * Runs only the base class setup; unlike init, it reads no parameters and builds no engine.
   */
  public void config(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public String getServletInfo() {
    return "Entrust Authority(TM) Security Toolkit for the Java(R) Platform Proxy Directory Servlet";
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    try {
      httpDirectoryServletEngine.doGet(request, response);
      return;
    } catch (Exception e) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new ServletException(e.getMessage());
    }
  }

}
