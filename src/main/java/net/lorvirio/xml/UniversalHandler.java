/*
 * SAX handler that captures the text of elements whose local names are given at construction and
 * maps each name to its captured text. One flag per key marks an open element, text is buffered
 * while any flag is set, and at the next end tag that text is stored under every flagged key. A
 * later match of the same name overwrites the earlier value.
 */
package net.lorvirio.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 具有通用性的 xml 文档解析handler
 * 可以解析一些标签对的值
 *
 */
public class UniversalHandler extends DefaultHandler {
    private String[] keys;
    private boolean[] flags;
    private StringBuilder builder;
    private Map<String, String> values = new HashMap<>();

    public UniversalHandler(String[] search) {
        keys = search;
        // Flags share their indexes with keys, so flags[i] belongs to keys[i].
        flags = new boolean[search.length];
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        for (int i = 0; i < keys.length; i++) {
            if (localName.equals(keys[i])) {
                flags[i] = true;
            }
        }
    }

    /**
     * Returns true as soon as any tracked element is open.
     */
    private boolean isSave() {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                return true;
            }
        }
        return false;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (isSave()) {
            if (builder == null) {
                builder = new StringBuilder();
            }
            builder.append(new String(ch, start, length));
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Any end tag stores the text, not only the key's own. With keys {"a"} and input
        // <a>x<b>y</b></a>, the end of b stores "xy" under a and clears its flag.
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                // an empty element produces no character data
                values.put(keys[i], builder == null ? "" : builder.toString());
                flags[i] = false;
            }
        }
        builder = null;
    }

    /**
     * Returns null for a key that never matched or was not searched for.
     */
    public String getValue(String key){
        return values == null ? null : values.get(key);
    }

}
