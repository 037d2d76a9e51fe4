/*
 * Counts every SAX warning, error and fatal error reported during a DOM parse and, per severity,
 * decides whether parsing stops by rethrowing the exception or carries on. The decision reads an
 * IXSILInit property on each report, so changing the property takes effect on the next report.
 * getErrorCount exposes the running total, which includes reports that were swallowed.
 */
package com.solrator.toolkit.xml.util;

import iaik.ixsil.init.IXSILInit;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
  SAX ErrorHandler for DOMUtils e.g.

  Reports warning/errors based on the setting of properties DOMUtils.ErrorHandler,"reportWarnings"

  @see org.xml.sax.ErrorHandler

*/

class DOMUtilsErrorHandler implements ErrorHandler {

  private final DocumentParserBase documentParser;

  private int errorCount;

  /**
   * Rethrows e only when the property value is "true" in any letter case. If reading the property
   * throws, e is rethrown as well. Otherwise the report is swallowed and the parser continues.
   */
  private void rethrowIfEnabled(String property, SAXParseException e)
  throws SAXException {
    try {
      String value = IXSILInit.getInitProperty(property);
      if (value!=null && value.toLowerCase().equals("true")) throw e;
    }
    catch (Exception ex) {
      // trap exceptions of trying to get parser property
      throw e;
    }
  }

  private String location (SAXParseException e) {
    StringBuffer buf = new StringBuffer();
    String systemId = e.getSystemId();
    if (systemId != null) {
      int i = systemId.lastIndexOf('/');
      if (i != -1)
        systemId = systemId.substring(i + 1);
      buf.append(systemId);
    }
    buf.append(':');
    buf.append(e.getLineNumber());
    buf.append(':');
    buf.append(e.getColumnNumber());
    return buf.toString();
  }

  public int getErrorCount() {
    return errorCount;
  }

  public void fatalError (SAXParseException e) throws SAXException {
    // Counted before the property check, so the count rises even when the exception is thrown.
    errorCount++;
    rethrowIfEnabled("DOMUtils.ErrorHandler.reportFatalErrors",e);
  }

  public void error (SAXParseException e) throws SAXException {
    errorCount++;
    rethrowIfEnabled("DOMUtils.ErrorHandler.reportErrors",e);
  }

  public void warning (SAXParseException e) throws SAXException {
    errorCount++;
    rethrowIfEnabled("DOMUtils.ErrorHandler.reportWarnings",e);
  }

  DOMUtilsErrorHandler(DocumentParserBase jaxParserBase) {
    this.documentParser=jaxParserBase;
    errorCount=0;
  }

}
