package com.solrator.toolkit.credentials;

import iaik.utils.Util;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a credential entry is for and how it stands: its certificate type, its usage
 * ("Encryption" or "Verification"), whether it is enabled or archived, its priority and its
 * index. Stored in a profile as the 'Other Data' of a key, in the text form
 * "Type=...;Usage=...;Enabled=...;Archived=...;Priority=...;Index=...", only set values written.
 */
final class CertDefinitionInfo {

    private static final String TYPE = "Type";
    private static final String USAGE = "Usage";
    private static final String ENABLED = "Enabled";
    private static final String ARCHIVED = "Archived";
    private static final String PRIORITY = "Priority";
    private static final String INDEX = "Index";
    private static final String PUBLISHED = "Published";
    private static final String NAME = "Name";
    private static final String CERT_TYPE_ID = "CertTypeId";
    private static final String CERT_DEFN_ID = "CertDefnId";
    private static final String STREAM = "Stream";

    private String type;
    private String usage;
    private Boolean enabled;
    private Boolean archived;
    private Integer priority;
    private Integer index;
    private Boolean published;
    private String name;
    private Integer certTypeId;
    private Integer certDefnId;
    private Integer stream;

    CertDefinitionInfo() {
    }

    CertDefinitionInfo(CertDefinitionInfo other) {
        type = other.type;
        usage = other.usage;
        enabled = other.enabled;
        archived = other.archived;
        priority = other.priority;
        index = other.index;
        published = other.published;
        name = other.name;
        certTypeId = other.certTypeId;
        certDefnId = other.certDefnId;
        stream = other.stream;
    }

    /**
     * Parses the text form.
     *
     * @throws ParseException if an item is not "name=value" or a number or flag is malformed
     */
    CertDefinitionInfo(String text) throws ParseException {
        Map<String, String> items = new LinkedHashMap<String, String>();
        int offset = 0;
        for (String item : text.split(";")) {
            if (item.trim().length() > 0) {
                int n = item.indexOf('=');
                if (n <= 0) {
                    throw new ParseException("Malformed item '" + item + "'", offset);
                }
                items.put(item.substring(0, n).trim(), item.substring(n + 1).trim());
            }
            offset += item.length() + 1;
        }
        type = items.get(TYPE);
        usage = items.get(USAGE);
        enabled = toBoolean(items.get(ENABLED));
        archived = toBoolean(items.get(ARCHIVED));
        priority = toInteger(items.get(PRIORITY));
        index = toInteger(items.get(INDEX));
        published = toBoolean(items.get(PUBLISHED));
        name = items.get(NAME);
        certTypeId = toInteger(items.get(CERT_TYPE_ID));
        certDefnId = toInteger(items.get(CERT_DEFN_ID));
        stream = toInteger(items.get(STREAM));
    }

    private static Boolean toBoolean(String s) throws ParseException {
        if (s == null) {
            return null;
        }
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return Boolean.valueOf(s);
        }
        throw new ParseException("Malformed flag '" + s + "'", 0);
    }

    private static Integer toInteger(String s) throws ParseException {
        if (s == null) {
            return null;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new ParseException("Malformed number '" + s + "'", 0);
        }
    }

    /**
     * The text form as ASCII bytes.
     */
    byte[] encode() {
        StringBuffer sb = new StringBuffer();
        append(sb, TYPE, type);
        append(sb, USAGE, usage);
        append(sb, ENABLED, enabled);
        append(sb, ARCHIVED, archived);
        append(sb, PRIORITY, priority);
        append(sb, INDEX, index);
        append(sb, PUBLISHED, published);
        append(sb, NAME, name);
        append(sb, CERT_TYPE_ID, certTypeId);
        append(sb, CERT_DEFN_ID, certDefnId);
        append(sb, STREAM, stream);
        return Util.toASCIIBytes(sb.toString());
    }

    private static void append(StringBuffer sb, String name, Object value) {
        if (value != null) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(name).append('=').append(value);
        }
    }

    String getType() { return type; }
    void setType(String type) { this.type = type; }
    String getUsage() { return usage; }
    void setUsage(String usage) { this.usage = usage; }
    Boolean getEnabled() { return enabled; }
    void setEnabled(Boolean enabled) { this.enabled = enabled; }
    Boolean getArchived() { return archived; }
    void setArchived(Boolean archived) { this.archived = archived; }
    Integer getPriority() { return priority; }
    void setPriority(Integer priority) { this.priority = priority; }
    Integer getIndex() { return index; }
    void setIndex(Integer index) { this.index = index; }

    /** What the key is for: its usage, or for a key without one its type ("Verification"). */
    String getKeyUsage() {
        return usage != null ? usage : type;
    }

    /** A superseded key: one kept only in the key history (archived). */
    boolean isSuperseded() {
        return Boolean.TRUE.equals(archived);
    }

    void setSuperseded(Boolean superseded) {
        archived = superseded;
    }

    /** Whether the certificate is published in the directory, so a store may lack it. */
    boolean isPublished() {
        return Boolean.TRUE.equals(published);
    }

    /** The settings the key was made under: this definition. */
    CertDefinitionInfo getKeySettings() {
        return this;
    }

    /** The key usage bits of the definition: 0x1c for an encryption key, 1 for a signing key. */
    Integer getKeyUsageBits() {
        int bits = ("Encryption".equals(usage) ? 0x1c : 0) | ("Verification".equals(usage) || "Verification".equals(type) ? 1 : 0);
        return bits == 0 ? null : new Integer(bits);
    }

    /** The name of the certificate definition, its type and definition ids, and its key stream. */
    String getCertDefnName() { return name; }
    Integer getCertTypeId() { return certTypeId; }
    Integer getCertDefnId() { return certDefnId; }
    Integer getStream() { return stream; }
}
