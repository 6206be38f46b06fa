/*
 * Mutable record with public fields. CgiParser gives entries from text replies an empty attribute
 * map and entries from XML replies the element's attributes.
 */
package com.zenlavik.common;

import java.util.HashMap;

/**
 * One entry of a camera's Config.cgi reply: a dotted name, its value and, for XML replies, the
 * attributes of its element.
 */
public class CgiEntry {
    public String name;
    public String value;
    public HashMap<String, String> attributes;

    public CgiEntry(String name, String value, HashMap<String, String> attributes) {
        this.name = name;
        this.value = value;
        this.attributes = attributes;
    }
}
