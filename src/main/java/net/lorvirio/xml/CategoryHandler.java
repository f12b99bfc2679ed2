/*
 * SAX callbacks that turn locale and category elements into Locale and Category objects, collected
 * in two lists. startElement builds a Locale from its attributes or starts a new Category, and
 * raises a flag for an opening id, title or description element. characters buffers text while one
 * of those flags is set. endElement writes the buffered text into the current Category and appends
 * finished objects to the lists, which the getters then expose.
 */
package net.lorvirio.xml;

import java.util.ArrayList;
import java.util.List;

import net.lorvirio.model.Category;
import net.lorvirio.model.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * 完成对
 *  <category>
        <ID>10</ID>
        <TITLE>Olemlik</TITLE>
        <DESCRIPTION>Inimesed, nende omadused ja suhted.</DESCRIPTION>
    </category>

    <locale id="1" name="Eesti" language="et" /> 标签的解析
 *
 */
public class CategoryHandler extends DefaultHandler{
    private List<Category> categoryList = new ArrayList<>();
    private List<Locale> localeList = new ArrayList<>();
    private boolean lTag;
    private boolean cTag;
    private boolean cId;
    private boolean cTitle;
    private boolean cDescription;
    private StringBuilder builder;
    private Category c;
    private Locale l;


    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("locale")) {
            lTag = true;
            l = new Locale();
            // The id attribute must hold an integer text, otherwise parseInt throws
            // NumberFormatException and parsing stops.
            l.setId(Integer.parseInt(attributes.getValue("id")));
            l.setName(attributes.getValue("name"));
            l.setLanguage(attributes.getValue("language"));
        } else if(localName.equals("category")) {
            cTag = true;
            c = new Category();
        } else if(localName.equals("id")) {
            cId = true;
        } else if(localName.equals("title")) {
            cTitle = true;
        } else if(localName.equals("description")) {
            cDescription = true;
        }

    }
    /**
     * SAX may deliver one element's text in several chunks, so chunks are appended to the buffer
     * rather than assigned.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (cId || cTitle || cDescription) {
            if (builder == null) {
                builder = new StringBuilder();
            }
            builder.append(new String(ch, start, length));
        }
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("category")) {
            // The category takes the id of the most recently started locale, so a locale element
            // must appear before any category end tag.
            c.setLocaleId(l.getId());
            categoryList.add(c);
            cTag = false;
        } else if (localName.equals("id")) {
            cId = false;
            // The id text is parsed as an integer, so surrounding whitespace or non-digits make
            // parseInt throw.
            c.setId(Integer.parseInt(builder.toString()));
        } else if (localName.equals("title")) {
            // an empty element produces no character data
            c.setTitle(builder == null ? "" : builder.toString());
            cTitle = false;
        } else if (localName.equals("description")) {
            c.setDescription(builder == null ? "" : builder.toString());
            cDescription = false;
        } else if (localName.equals("locale")) {
            localeList.add(l);
            lTag = false;
        }
        // Clearing the buffer at every end tag keeps one field's text from running into the next
        // field's value.
        builder = null;
    }

    /**
     * Returns the same list instance the handler fills, so entries appear in document order.
     */
    public List<Category> getCategoryList() {
        return categoryList;
    }
    
    public List<Locale> getLocaleList() {
        return localeList;
    }
}
