/*
 * Holds an immutable name and value used as a form field in multipart posts. The name must be
 * non-null, while the value may be null. toString and equals depend on that non-null name.
 */
package com.obvotra.components.download;

/**
 * Name value pair for posts
 */
public class NameValuePair implements Cloneable{

    /** Name. */
    private final String name;

    /** Value. */
    private final String value;

    public NameValuePair(final String name, final String value) {
        // Rejecting a null name lets toString and equals dereference it without checks.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        int len = this.name.length();
        if (this.value != null) {
            // Reserves room for "=" and the value, so name "a" and value "bc" give capacity 4 for
            // "a=bc".
            len += 1 + this.value.length();
        }
        StringBuffer buffer = new StringBuffer(len);
        buffer.append(this.name);
        if (this.value != null) {
            buffer.append("=");
            buffer.append(this.value);
        }
        return buffer.toString();
    }

    /**
     * Equality compares names only, so ("a","1") equals ("a","2").
     */
    public boolean equals(final Object object) {
        boolean result = false;
        if (object != null) {
            if (this == object) {
                result = true;
            } else {
                if (object instanceof NameValuePair) {
                    NameValuePair that = (NameValuePair) object;
                    result = this.name.equals(that.name);
                }
            }
        }
        return result;
    }

    /**
     * The field-by-field copy shares the same immutable strings.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
