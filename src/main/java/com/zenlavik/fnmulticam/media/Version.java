/*
 * Holds a dotted numeric version string and orders versions part by part as integers, treating
 * missing trailing parts as zero. equals and hashCode follow that ordering, so "1.2" and "1.2.0"
 * are equal and hash alike.
 */
package com.zenlavik.fnmulticam.media;

public class Version implements Comparable {
    private String value;

    /**
     * Only digits separated by single dots are accepted, such as "2" or "1.10.3". Null, empty
     * text, a leading "v" or a trailing dot throw IllegalArgumentException.
     */
    public Version(String value) {
        if(value == null) {
            throw new IllegalArgumentException("Version can not be null");
        } else if(!value.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        } else {
            this.value = value;
        }
    }

    /**
     * Compares numerically, so "1.10" is greater than "1.9"; a null argument counts as smaller and
     * gives 1.
     */
    public int compareVersion(Version version) {
        int result = 0;
        if(version != null) {
            String [] thisParts = this.getValue().split("\\.");
            String [] thatParts = version.getValue().split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);

            for(int i = 0; i < length; ++i) {
                int thisPart = i < thisParts.length ?Integer.parseInt(thisParts[i]):0;
                int thatPart = i < thatParts.length ?Integer.parseInt(thatParts[i]):0;
                if(thisPart < thatPart) {
                    return -1;
                }

                if(thisPart > thatPart) {
                    return 1;
                }
            }

            return result;
        } else {
            return 1;
        }
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * An argument that is not a Version fails the cast with ClassCastException.
     */
    public int compareTo(Object that) {
        return this.compareVersion((Version) that);
    }

    public boolean equals(Object that) {
        boolean result = true;
        if(this != that) {
            if(that == null) {
                result = false;
            } else if(this.getClass() != that.getClass()) {
                result = false;
            } else if(this.compareVersion((Version)that) != 0) {
                result = false;
            }
        }
        return result;
    }

    public int hashCode() {
        String [] parts = this.getValue().split("\\.");
        int end = parts.length;
        // Trailing zero parts are dropped before hashing, so versions equal under compareVersion,
        // like "3.0.0" and "3", hash to the same value.
        while(end > 0 && Integer.parseInt(parts[end - 1]) == 0) {
            --end;
        }
        int result = 1;
        for(int i = 0; i < end; ++i) {
            result = 31 * result + Integer.parseInt(parts[i]);
        }
        return result;
    }
}
