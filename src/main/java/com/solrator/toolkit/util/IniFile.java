package com.solrator.toolkit.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * This class is used to read and write INI files.
 * The format of an INI file is
 * [Section1]<br>
 * key1=value1<br>
 * key2=value2<br>
 * ...<br>
 * ;comment<br>
 * <p>
 * [Section2]<br>
 * key3=value3<br>
 * key4=value4<br>
 * ...<br>
 * <p>
 * This class provides methods to read and write to and from an INI file.
 * Further, it allows to retrieve entries from the INI file referring to their section name,
 * or to enumerate through the section names.
 */
public class IniFile {
  private List sections;

  /**
   * Shared by every instance: each constructor overwrites it only when the system property is set,
   * so it keeps the last value any constructor saw.
   */
  static boolean caseSensitive;
  
  public static final String DEFAULT_ENCODING = "UTF-8";
  

  /**
   * Creates a new, empty IniFile
   */
  public IniFile() {
    super();
    sections = new LinkedList();
    
    // Any value other than "true" (in any case) turns case sensitivity off. An absent property
    // leaves the previous setting in place.
    String caseSens =
      System.getProperties().getProperty("com.solrator.toolkit.util.IniFile.CaseSensitive");
    if(caseSens != null) {
      caseSensitive = caseSens.equalsIgnoreCase("true");
    }
  }

  /**
   * Creates a new <code>IniFile</code> from the given <code>fileName</code>.
   * @param fileName A <code>String</code> containing the name of the INI file, either relative or absolute path
   * @exception FileNotFoundException If the <code>fileName</code> does not refer to a valid file.
   */
  public IniFile(String fileName) throws FileNotFoundException {
    super();
    sections = new LinkedList();
    
    String caseSens =
      System.getProperties().getProperty("com.solrator.toolkit.util.IniFile.CaseSensitive");
    if(caseSens != null) {
      caseSensitive = caseSens.equalsIgnoreCase("true");
    }
  
    FileInputStream stream = new FileInputStream(fileName);
    // readStream closes the stream through its reader, so the close below only catches what
    // remains. A failure there is ignored because the contents are already read.
    readStream(stream);
    try {
      stream.close();
    } catch (IOException e) {}
  }
  
  /**
   * Creates a new <code>IniFile</code> from the given <code>InputStream</code>.
   * @param stream An <code>InputStream</code> containing the contents of an INI file
   */
  public IniFile(InputStream stream) {
    super();
    sections = new LinkedList();

    String caseSens =
      System.getProperties().getProperty("com.solrator.toolkit.util.IniFile.CaseSensitive");
    if(caseSens != null) {
      caseSensitive = caseSens.equalsIgnoreCase("true");
    }
    
    readStream(stream);
  }

  
  
  /**
   * Gets the value of the entry associated with the given <code>key</code> in the given <code>section</code>.
   * If the <code>key</code> or <code>section</code> could not be found in the INI file,
   * an empty <code>String</code> is returned.
   * @param section The name of the section to search the <code>key</code> in
   * @param key The name of the key to retrieve the value for
   * @return The value associated with <code>key</code>
   */
  public synchronized String getString(String section, String key) {
    return getString(section, key, "");
  }
  
  /**
   * Gets the value of the entry associated with the given <code>key</code> in the given <code>section</code>.
   * If the <code>key</code> or <code>section</code> could not be found in the INI file,
   * <code>defaultValue</code> is returned.
   * @param section The name of the section to search the <code>key</code> in
   * @param key The name of the key to retrieve the value for
   * @param defaultValue The value returned if no entry was found
   * @return The value associated with <code>key</code>
   */
  public synchronized String getString(String section, String key, String defaultValue) {
    // Lookup never creates a section. Section names match without regard to case, and the first
    // section with a matching name wins.
    IniSection iniSection = findSection(section, false);
    String value = null;
    if (iniSection != null) {
      value = iniSection.getValue(key);
    }
    if(value == null) {
      return defaultValue;
    } else {
      return value;
    }
  }
  
  /**
   * Gets the <code>int</code> entry associated with the given <code>key</code> in the given <code>section</code>.
   * This entry must be provided in the INI file in the ASCII representation of an <code>int</code>.
   * If the <code>key</code> or <code>section</code> could not be found in the INI file,
   * an <code>int</code> with the value of <code>0</code> is returned.
   * @param section The name of the section to search the <code>key</code> in
   * @param key The name of the key fromn which the value should be retrieved
   * @return The <code>int</code> value associated with <code>key</code>
   */
  public synchronized int getInt(String section, String key) {
    return getInt(section, key, 0);
  }
  
  /**
   * Gets the <code>int</code> entry associated with the given <code>key</code> in the given <code>section</code>.
   * This entry must be provided in the INI file in the ASCII representation of an <code>int</code>.
   * If the <code>key</code> or <code>section</code> could not be found in the INI file,
   * or the value is not a valid <code>int</code>, <code>defaultValue</code> is returned.
   * @param section The name of the section to search the <code>key</code> in
   * @param key The name of the key fromn which the value should be retrieved
   * @param defaultValue The value returned if no valid entry was found
   * @return The <code>int</code> value associated with <code>key</code>
   */
  public synchronized int getInt(String section, String key, int defaultValue) {
    // A null default tells a missing key apart from a present one. "12" gives 12, while "", "0x10"
    // or " 7" fall back to defaultValue.
    String value = getString(section, key, null);
    if(value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch(NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns an Enumeration of the names of all sections in this IniFile.
   */
  public synchronized Enumeration getSectionNames() {
    return new IniSectionNameEnumeration(sections);
  }

  /**
   * Returns a Vector of Strings of the section with the specified section name.
   * Those strings are in the form "key=value".
   */  
  public synchronized Vector getSection(String sectionName) {
    // A missing section gives an empty Vector, never null.
    IniSection iniSection = findSection(sectionName, false);
    if (iniSection == null) {
      return new Vector();
    }
    Collection c = iniSection.getEntries();
    Vector sectionVector = new Vector(c.size());
    Iterator it = c.iterator();
    while(it.hasNext()) {
      IniEntry ie = (IniEntry)it.next();
      // Comment entries are left out. Other entries keep their stored order as "key=value" with no
      // spaces.
      if(!ie.isComment()) {
        sectionVector.add(ie.getKey()+"="+ie.getValue());
      }
    }
    return sectionVector;
  }
  
  /**
   * Puts a value (String) into this data structure (at specified section and key)
   */  
  public synchronized boolean putString(String sectionName, String key, String value) {
    // The section is created at the end of the list if absent, so this always returns true.
    IniSection iniSection = findSection(sectionName, true);
    iniSection.putValue(key, value);
    return true;
  }
  
  public synchronized boolean putInt(String sectionName, String key, int value) {
    String stringValue = Integer.toString(value);
    return putString(sectionName, key, stringValue);    
  }
  
  public synchronized boolean putSection(String sectionName, List values) {
    IniSection iniSection = findSection(sectionName, true);
    Iterator i = values.iterator();
    while(i.hasNext()) {
      String value = (String)i.next();
      // The split is at the first '=' and the key is not trimmed, so "a=b=c" stores key "a" with
      // value "b=c". Strings with no '=' are skipped, and a null element throws
      // NullPointerException.
      int offset = value.indexOf('=');
      if(offset != -1) {
        iniSection.putValue(value.substring(0, offset),
                                      value.substring(offset+1, value.length()));
      }
    }
    return true;
  }
  
  /**
   * Removes a specific entry from a section in an IniFile.
   */
  public synchronized void removeEntry(String sectionName, String key) {
    IniSection iniSection = findSection(sectionName, false);
    if (iniSection != null) {
      iniSection.removeEntry(key);
    }
  }
  
  /**
   * Removes a specific section from an IniFile, including all entries in that section.
   */
  public synchronized void removeSection(String sectionName) {
    // Only the first section with that name is removed. The unnamed leading section cannot be
    // removed this way, because findSection skips it.
    IniSection iniSection = findSection(sectionName, false);
    if (iniSection != null) {
      sections.remove(iniSection);
    }
  }
  
  /**
   * Reads the contents of the <code>IniFile</code> from the given <code>reader</code>.
   */
  protected synchronized void readIniFile(BufferedReader reader, String encoding) {
    String line = null;
    int rightBracket;

    String prevLine = null;
    // source holds the raw line as read; prevLine holds the raw line before it. Continuation
    // handling needs the untrimmed text.
    String source = null;
    // the entry line waiting to be added, possibly extended by continuation lines
    String entryLine = null;
    // True while entryLine is a single plain line whose value is trimmed. It is false once
    // continuation lines are appended, and then the joined value is kept verbatim.
    boolean addedEntry = true;

    // Entries that appear before the first header collect in an unnamed section.
    IniSection current = new IniSection(this, null);
    while(true) {
      try {
        prevLine = source;
        line = reader.readLine();
        if(line != null) {
          source = line;
          // A leading U+FEFF is dropped from any line read here when the encoding is UTF-8, so it
          // cannot become part of a key or header.
          if((line.length() > 0) && (encoding.equalsIgnoreCase(DEFAULT_ENCODING))) {
            // in utf-8 a BOM is 3 bytes: 0xEF, 0xBB, 0xBF
            // which are decoded to the U+FEFF character
            if(line.charAt(0) == '\uFEFF') {
              line = line.substring(1);
            }
          }
          line = line.trim();
        }
        // Lines that are empty or hold only whitespace are skipped, and they never end a pending
        // entry.
        while((line != null)&&(line.length() < 1)) {
          if(source.length() > 0) {
             prevLine = source;
          }
          line = reader.readLine();
          if(line != null) {
            source = line;
            line = line.trim();
          }
        }
      } catch (IOException e) {
        // A read error ends parsing at once and is reported to the caller.
        throw new RuntimeException("Error reading INI data", e);
      }
      
      if(line == null) {
        break;
      }
      
      // A header needs a ']' after the '['. The name lies between '[' and the last ']', and any
      // text after it is ignored. A '[' line without ']' is dropped entirely.
      if(line.charAt(0) == '[') {
        rightBracket = line.lastIndexOf(']');
        if (rightBracket > 0) {
          // The pending entry belongs to the old section, so it must be flushed before the section
          // changes.
          if(entryLine != null) {
            current.addEntry(parseEntry(entryLine, addedEntry));
            addedEntry = true;
            entryLine = null;
          }
          // The unnamed leading section is kept only if it has entries. Named sections are kept
          // even when empty. A repeated header adds a second section that name lookups never
          // reach.
          if((current.getName() != null)||((current.getName() == null)&&(current.getEntries().size() > 0))) {
            sections.add(current);
          }
          current = new IniSection(this, line.substring(1, rightBracket));
        }
      } else {
        // A continuation with no pending entry, such as right after a header, is ignored.
        if(line.startsWith("_continue_=")) {
          if(entryLine != null) {
            // On the first continuation, the trimmed entry is swapped for the raw previous line so
            // the value keeps its spaces. The offset 11 is the length of "_continue_=". For
            // example, "k=abc" followed by "_continue_=def" gives "k=abcdef".
            if(addedEntry && prevLine != null) {
              entryLine = prevLine;
            }
            addedEntry = false;
            entryLine = entryLine.concat(source.substring(source.indexOf("_continue_=")+11));
          }
        } else {
          if(entryLine != null) {
            current.addEntry(parseEntry(entryLine, addedEntry));
            addedEntry = true;
          }
          entryLine = line;
        }
      }
    }
    if(entryLine != null) {
      current.addEntry(parseEntry(entryLine, addedEntry));
    }
    if((current.getName() != null)||((current.getName() == null)&&(current.getEntries().size() > 0))) {
      sections.add(current);
    }
  }

  private IniEntry parseEntry(String line, boolean trimVals) {
    String key = null;
    String value = null;
    String comment = null;
    IniEntry entry = null;
    // A line starting with ';' becomes a whole-line comment entry, so the comment survives a
    // write.
    if(line.charAt(0) == ';') {
      value = line.substring(1, line.length());
      entry = new IniEntry(value);
    } else {
      int commentIdx;
      int valueIdx;
      commentIdx = -1;
      int idx = -1;
      // idx is never 0 here, because a leading ';' took the branch above, so charAt(idx-1) stays
      // in range. A ';' preceded by '\' does not start a comment, and the backslash stays in the
      // value.
      while((idx = line.indexOf(';', idx+1)) != -1) {
        if(line.charAt(idx-1) != '\\') {
          commentIdx = idx;
          break;
        }
      }
      valueIdx = line.indexOf('=');

      // Parse entry line
      if (commentIdx == -1) {
        // A line with no '=' and no comment is stored with a null key and the whole line as
        // comment text.
        if (valueIdx == -1) {
          comment = line;
        } else {
          key = line.substring(0, valueIdx).trim();
          if(trimVals) value = line.substring(valueIdx + 1).trim();
          else         value = line.substring(valueIdx + 1);
        }
      } else {
        comment = line.substring(commentIdx + 1);
        String s = line.substring(0, commentIdx);
        // An '=' that appears only after the ';' belongs to the comment, so such a line has no key
        // or value. For example, "k = v ;note" gives key "k", value "v" and comment "note".
        if ((0 <= valueIdx) && (valueIdx < commentIdx)) {
          key = s.substring(0, valueIdx).trim();
          if(trimVals) value = s.substring(valueIdx + 1).trim();
          else         value = s.substring(valueIdx + 1);
        }
      }
      entry = new IniEntry(key, value, comment);
    }
    return entry;
  }
  
  /**
   * Reads <code>IniFile</code> from the given <code>InputStream</code>.
   * @param stream An InputStream containing the contents of an INI file
   */
  public void readStream(InputStream stream) {
    // The system property sets the encoding, and UTF-8 is used when the property is absent.
    String encoding
        = System.getProperty("com.solrator.toolkit.util.IniFile.encoding");
    if(encoding != null) {
      readStream(stream, encoding);
    } else {
      readStream(stream, DEFAULT_ENCODING);
    }
  }
  
  /**
   * Reads <code>IniFile</code> from the given <code>InputStream</code>.
   * @param stream An InputStream containing the contents of an INI file
   */
  public synchronized void readStream(InputStream stream, String encoding) {
    if(encoding == null) encoding = DEFAULT_ENCODING;
    
    // Previous content is discarded before the encoding is checked, so an unsupported encoding
    // leaves this object with no sections.
    sections = new LinkedList();
    BufferedReader reader = null;
    if(Charset.isSupported(encoding)) {
      reader = new BufferedReader(new InputStreamReader(stream,
                                 Charset.forName(encoding)));
    } else {
      throw new RuntimeException("The '"+encoding+"' character encoding is not supported by this JVM");
    }
    readIniFile(reader, encoding);
    try {
      // Closing the reader also closes the caller's stream.
      reader.close();
    } catch (IOException e) {}
  }
  
  /**
   * Writes the <code>IniFile</code> to the given <code>stream</code>.
   * @param stream The stream to write to
   */
  public void writeStream(OutputStream stream) {
    String encoding
        = System.getProperty("com.solrator.toolkit.util.IniFile.encoding");
    if(encoding != null) {
      writeStream(stream, encoding);
    } else {
      writeStream(stream, DEFAULT_ENCODING);
    }    
  }
  
  /**
   * Writes the <code>IniFile</code> to the given <code>stream</code>.
   * @param stream The stream to write to
   */
  public synchronized void writeStream(OutputStream stream, String encoding) {
    PrintWriter writer = null;
    if(encoding == null) encoding = DEFAULT_ENCODING;
    try {
      // Autoflush pushes each println to the stream. The stream is not closed, so the caller still
      // owns it.
      writer = new PrintWriter(new BufferedWriter(
              new OutputStreamWriter(stream, encoding)), true);
    } catch(UnsupportedEncodingException e) {
      throw new RuntimeException("The '"+encoding+"' character encoding is not supported by this JVM");
    }
    Iterator listIt = sections.iterator();
    while (listIt.hasNext()) {
      IniSection current = (IniSection) listIt.next();
      // The unnamed leading section is written without a header.
      if(current.getName() != null) {
        writer.println("[" + current.getName() + "]");
      }
      Collection col = current.getEntries();
      Iterator entryIt = col.iterator();
      while (entryIt.hasNext()) {
        IniEntry entry = (IniEntry) entryIt.next();
        String key = entry.getKey();
        String value = entry.getValue();
        if(entry.isComment()) {
          writer.println(";" + entry.getComment());
        } else if(entry.hasComment()) {
              writer.println(key + "=" + value + " ;" + entry.getComment());
        } else if(value.length() > (71 - key.length())) {
          writer.println(key + "=" + value.substring(0, Math.max(0,(71 - key.length()))));
          int i = Math.max(0,(71 - key.length()));
          while(i < value.length()) {
            writer.println("_continue_="+value.substring(i, i+Math.min(61,(value.length()-i))));
            i += Math.min(61,(value.length()-i));
          }
        } else {
          writer.println(key + "=" + value);
        }
      }
      writer.println("");
    }
  }

  
  
  
  
  /**
   * Returns the <code>IniSection</code> with the given <code>sectionName</code>.
   * If this section does not exist and the parameter <code>create</code> is set to <code>true</code>,
   * the section is created.
   * @param sectionName The name of the section to return / create.
   * @param create If set to <code>true</code>, the section will be created if it does not exist.
   */
  private IniSection findSection(String sectionName, boolean create) {
    // Unnamed sections are skipped, so a null sectionName never matches. With create set, a null
    // name adds another unnamed section.
    Iterator iterator = sections.iterator();
    IniSection next = null;
    boolean found = false;
    while (iterator.hasNext()) {
      next = (IniSection) iterator.next();
      if (next.getName() == null) {
        continue;
      }
      if (next.getName().equalsIgnoreCase(sectionName)) {
        found = true;
        break;
      }
    }

    if (!found) {
      if (create) {
        next = new IniSection(this, sectionName);
        sections.add(next);
      } else {
        next = null;
      }
    }
    return next;
  }
}
