package com.solrator.toolkit.util;

/**
 * One line of an IniFile section: a key with its value and an optional trailing comment, or a
 * whole-line comment (no key, no value).
 */
class IniEntry {
  private final String key;
  private String value;
  private final String comment;

  /** A whole-line comment. */
  IniEntry(String comment) {
    this(null, null, comment);
  }

  IniEntry(String key, String value, String comment) {
    this.key = key;
    this.value = value;
    this.comment = comment;
  }

  String getKey() {
    return key;
  }

  String getValue() {
    return value;
  }

  void setValue(String value) {
    this.value = value;
  }

  String getComment() {
    return comment;
  }

  /** An entry with no key is a comment line. */
  boolean isComment() {
    return key == null;
  }

  boolean hasComment() {
    return comment != null;
  }
}
