package com.solrator.toolkit.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A named section of an IniFile, holding its entries in file order. Keys match without regard to
 * case unless the IniFile is case sensitive.
 */
class IniSection {
  private final IniFile iniFile;
  private final String name;
  private final List entries = new ArrayList();

  IniSection(IniFile iniFile, String name) {
    this.iniFile = iniFile;
    this.name = name;
  }

  String getName() {
    return name;
  }

  Collection getEntries() {
    return entries;
  }

  void addEntry(IniEntry entry) {
    entries.add(entry);
  }

  String getValue(String key) {
    IniEntry entry = findEntry(key);
    return entry == null ? null : entry.getValue();
  }

  /** Replaces the value of an existing key, or adds the key at the end of the section. */
  void putValue(String key, String value) {
    IniEntry entry = findEntry(key);
    if (entry == null) {
      entries.add(new IniEntry(key, value, null));
    } else {
      entry.setValue(value);
    }
  }

  void removeEntry(String key) {
    IniEntry entry = findEntry(key);
    if (entry != null) {
      entries.remove(entry);
    }
  }

  private IniEntry findEntry(String key) {
    Iterator it = entries.iterator();
    while (it.hasNext()) {
      IniEntry entry = (IniEntry) it.next();
      if (!entry.isComment()
          && (IniFile.caseSensitive ? entry.getKey().equals(key) : entry.getKey().equalsIgnoreCase(key))) {
        return entry;
      }
    }
    return null;
  }
}
