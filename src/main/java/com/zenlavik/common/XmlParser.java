/*
 * Flattens an XML string into a list with one node for each closed element that still has pending
 * text; each tag is the dot-joined path from the root. Returns null on a parse error or unbalanced
 * tags. For <a><b>x</b></a> the result is a single node "a.b" with value "x".
 */
package com.zenlavik.common;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    public static ArrayList<XmlNode> parseXml(String xmlStr) {
        ArrayList<XmlNode> nodes = null;
        try {
            nodes = new ArrayList<>();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmlStr));
            int eventId = parser.getEventType();
            ArrayList<String> stack = new ArrayList<>();
            String value = null;
            HashMap<String, String> attrs = null;
            // True between a start tag and the next end tag, so only text directly inside the
            // latest opened element is captured.
            boolean isContent = false;
            while (eventId != XmlPullParser.END_DOCUMENT) {
                switch (eventId) {
                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        stack.add(tag);
                        attrs = new HashMap<>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        isContent = true;
                        // Starting value at "" means an empty element still yields a node, with an
                        // empty value.
                        value = "";
                        break;
                    }
                    case XmlPullParser.TEXT:
                        if (isContent)
                            value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG: {
                        String tag = parser.getName();
                        isContent = false;
                        // An end tag that does not match the top of the stack is ignored and
                        // leaves the stack non-empty, which fails the check after the loop.
                        if (stack.size() > 0 && stack.get(stack.size() - 1).equals(tag)) {
                            // value is null after a child has been emitted. In the example,
                            // closing "a" therefore adds no node, and any text after a child's end
                            // tag is dropped.
                            if (value != null) {
                                String tagExplanded = "";
                                for (String t : stack) {
                                    tagExplanded += (tagExplanded.equals("") ? t : ("." + t));
                                }
                                // attrs belongs to the most recently opened element, which is the
                                // one being closed whenever a node is added.
                                nodes.add(new XmlNode(tagExplanded, value, attrs));
                                value = null;
                            }
                            stack.remove(stack.size() - 1);
                        }
                        break;
                    }
                }
                eventId = parser.next();
            }
            if (stack.size() != 0)
                throw new XmlPullParserException("Tag count error");
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            nodes = null;
        }
        return nodes;
    }
}
