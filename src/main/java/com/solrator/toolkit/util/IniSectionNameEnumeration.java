/*
 * Yields the names of a list of IniSection objects in list order, skipping null names; advance
 * always holds the coming name in next, so hasMoreElements only tests it.
 */
package com.solrator.toolkit.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the names of the named sections of an IniFile, in file order.
 */
class IniSectionNameEnumeration implements Enumeration {
  private final Iterator sections;
  private String next;

  IniSectionNameEnumeration(List sections) {
    this.sections = sections.iterator();
    advance();
  }

  /**
   * Clearing next first leaves it null once the iterator runs out, which ends the enumeration.
   */
  private void advance() {
    next = null;
    while (next == null && sections.hasNext()) {
      next = ((IniSection) sections.next()).getName();
    }
  }

  public boolean hasMoreElements() {
    return next != null;
  }

  public Object nextElement() {
    if (next == null) {
      throw new NoSuchElementException();
    }
    String name = next;
    advance();
    return name;
  }
}
