/*
 * A single static call turns a reply body into a list of entries in reply order. It picks the XML
 * or the line format from the first non-blank character.
 */
package com.zenlavik.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a camera's Config.cgi reply. A text reply has the error code on its first line, given as
 * the entry "FNCgiErrorCode", then one "Name=Value" per line; lines without '=' (such as "OK") are
 * skipped. A reply that starts with '<' is an XML file list, read through XmlParser.
 */
public class CgiParser {
    public static ArrayList<CgiEntry> parse(String body) {
        if (body == null || body.trim().isEmpty()) {
            // Returns null, not an empty list, for a missing or blank reply, and again below when
            // the XML cannot be parsed.
            return null;
        }
        ArrayList<CgiEntry> entries = new ArrayList<>();
        if (body.trim().startsWith("<")) {
            ArrayList<XmlNode> nodes = XmlParser.parseXml(body.trim());
            if (nodes == null) {
                return null;
            }
            for (XmlNode node : nodes) {
                entries.add(new CgiEntry(node.tag, node.value, node.attrs));
            }
            return entries;
        }
        // Accepts both "\r\n" and "\n" line ends.
        String[] lines = body.split("\r?\n");
        entries.add(new CgiEntry("FNCgiErrorCode", lines[0].trim(), new HashMap<String, String>()));
        for (int i = 1; i < lines.length; i++) {
            int pos = lines[i].indexOf('=');
            // pos > 0 also skips a line starting with '='. Only the first '=' splits, so a value
            // may contain more, e.g. "A.b = 1" gives name "A.b" and value "1".
            if (pos > 0) {
                entries.add(new CgiEntry(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim(), new HashMap<String, String>()));
            }
        }
        return entries;
    }
}
