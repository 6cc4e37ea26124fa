/*
 * Recognizes handler fields for the phone handler. The number is read from either a <param>
 * element or a <number> element inside <params>. canParse screens the XML with regexes before any
 * parsing happens. registerFields attaches SAX end-text listeners that write the element's text
 * into the field being built.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndTextElementListener;

import java.util.regex.Pattern;

public class TelephoneFieldParser extends HandlerFieldParser<TelephoneField>
{
	private static final String PARAMS = "params";
    private static final String PARAM = "param";
	private static final String TELEPHONE = "phone";
    private static final String NUMBER = "number";
    private static final String TAG = "TelephoneFieldParser";

	private EndTextElementListener getNumberListener(final TelephoneField field)
	{
		return new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					field.number = body;
				}
			};
	}

    private EndTextElementListener getParamListener(final TelephoneField field)
    {
        return new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                field.number = body;
            }
        };
    }

    private boolean numberInParam(String fieldXml)
    {
        // Needs non-empty text between the tags and matches case-insensitively anywhere in the
        // XML. For example, "<param>555</param>" matches but "<param></param>" alone does not.
        Pattern matcher = Pattern.compile(String.format("<%s>.+</%s>", PARAM, PARAM), Pattern.CASE_INSENSITIVE);
        boolean matches = matcher.matcher(fieldXml).find();
        return matches;
    }

    private boolean numberInParams(String fieldXml)
    {
        // Needs a non-empty <number> element inside <params>, and the .* parts allow other
        // elements around it.
        Pattern matcher = Pattern.compile(String.format("<%s>.*<%s>.+</%s>.*</%s>", PARAMS, NUMBER, NUMBER, PARAMS), Pattern.CASE_INSENSITIVE);
        boolean matches = matcher.matcher(fieldXml).find();
        return matches;
    }

    @Override
    public Boolean canParse(String fieldXml) {

        // Fields for other handlers are rejected before the regexes run.
        if(!isHandler(fieldXml, TELEPHONE)) return false;

        boolean includesExtensionProperties = super.canParse(fieldXml);
        boolean includesParams = numberInParam(fieldXml);
        boolean includesParam = numberInParams(fieldXml);

        // Accepted only when the base handler check passes and the number appears in at least one
        // of the two layouts.
        boolean validFormat = includesExtensionProperties && (includesParams || includesParam);

        return validFormat;
    }

    @Override
    protected void parseXml(String fieldXml) {
        super.parseXml(fieldXml);
    }

	@Override
	protected void registerFields()
	{
		super.registerFields();
		
		// The <number> listener is scoped to the <params> child of root, while the <param>
		// listener is registered without that parent. If both elements are present, the one that
		// ends last sets the number.
		Element paramsElement = root.getChild(PARAMS);
		registerEndTextElementListener(paramsElement, NUMBER, getNumberListener(field));
        registerEndTextElementListener(PARAM, getParamListener(field));
	}
	
	@Override
	protected TelephoneField createField()
	{
		return new TelephoneField();
	}
	
	@Override
	public String getIdentity() {
		return TAG;
	}
}
