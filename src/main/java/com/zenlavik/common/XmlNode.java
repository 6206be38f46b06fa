/*
 * Holds one flattened XML element: its dot-joined tag path, its text and its attributes.
 */
package com.zenlavik.common;

import java.util.HashMap;

public class XmlNode {
    public String tag;
    public String value;
    public HashMap<String, String> attrs;

    public XmlNode(String tag, String value, HashMap<String, String> attrs) {
        this.tag = tag;
        this.value = value;
        this.attrs = attrs;
    }

    @Override
    public String toString() {
        String string;
        // attrs must be non-null; the attribute map is printed only when it has entries.
        if (attrs.size() > 0) {
            string = "tag: " + tag + ", value: " + value + ", attrs: " + attrs.toString();
        } else {
            string = "tag: " + tag + ", value: " + value;
        }
        return string;
    }
}
