/*
 * Turns XML containing <field> elements into Field objects. Each element is serialized, cleaned by
 * TextCleaner, and offered to the parsers in the order they were registered. The first parser
 * whose canParse accepts the element builds the Field, and elements no parser accepts are dropped.
 * The plain FieldParser is registered after the email, telephone and handler parsers.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.TextCleaner;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OtherFieldsParser
{
	private static final String TAG = "OtherFieldsParser";
	private static final String FIELD = "field";
	private static final String OTHER_FIELDS = "otherfields"; 

	private List<FieldParser> parsers = new ArrayList<FieldParser>();
	
	public OtherFieldsParser()
	{
		// Order matters because parseField stops at the first match. TelephoneFieldParser only
		// accepts XML that its HandlerFieldParser base also accepts, so it has to come before
		// HandlerFieldParser.
		parsers.add(new EmailFieldParser());
		parsers.add(new TelephoneFieldParser());
		parsers.add(new HandlerFieldParser());
		////////////////////////////////////////
		// last parser
		////////////////////////////////////////
		parsers.add(new FieldParser());
	}
	
	public static List<Field> getOtherFields(String otherFieldXml)
	{
		// Whitespace between tags is removed so that indentation does not become text nodes. For
		// example, "<a>\n  <b>" becomes "<a><b>".
		otherFieldXml = otherFieldXml.replaceAll(">\\s*<", "><");
        String otherFields = getOtherFieldsXml(otherFieldXml);
		OtherFieldsParser parser = new OtherFieldsParser();
        List<Field> result = parser.parse(otherFieldXml);
		return result;
	}

    /**
     * Returns the first <otherfields> element as a string. It returns null if there is no such
     * element or the XML fails to parse, and a parse error is logged.
     */
    private static String getOtherFieldsXml(String xml) {
        String result = null;
        try
        {
            Document doc = XmlUtils.parseDocument(xml);
            NodeList nodes = doc.getElementsByTagName(OTHER_FIELDS);
            if(nodes.getLength() > 0)
            {
                result = XmlUtils.nodeToString(nodes.item(0));
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.toString());
        }
        return result;
    }

    private Field parseField(String fieldXml) {
        Field field = null;
        int numParsers = parsers.size();
        // Returns null when no parser accepts the XML, and parse then skips that field.
        for(int i = 0; i < numParsers; i++)
        {
            FieldParser parser = parsers.get(i);
            if(parser.canParse(fieldXml))
            {
                field = parser.parse(fieldXml);
                break;
            }
        }
        return field;
    }
	
	public List<Field> parse(String xml)
	{	
		List<Field> fields = new ArrayList<Field>();
		Document doc = null;
		try
		{
			// XML that cannot be parsed is logged and yields an empty list instead of an
			// exception.
			doc = XmlUtils.parseDocument(xml);
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.toString());
			return fields;
		}
		// Matches <field> elements at any depth, in document order.
		NodeList nodes = doc.getElementsByTagName(FIELD);
		// step through the <field> tags
		for (int i = 0; i < nodes.getLength(); i++) {
			String fieldXml = XmlUtils.nodeToString(nodes.item(i));
			fieldXml = TextCleaner.clean(fieldXml, false);
            Field field = parseField(fieldXml);
            if(field != null)
            {
                fields.add(field);
            }
		}
		return fields;
	}

	public String getIdentity()
	{
		return TAG;
	}
}
