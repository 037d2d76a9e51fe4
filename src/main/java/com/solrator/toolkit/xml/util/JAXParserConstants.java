package com.solrator.toolkit.xml.util;

/**
 * Shared by the parser setups. Their validation values are 0 (validate against the DTD or the
 * schemas named), 1 (no validation) and 2 (validate where the document names a grammar).
 */
interface JAXParserConstants {
}
