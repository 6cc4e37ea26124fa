/*
 * Registers SAX listeners that read actionsheet/action elements below the given root into one
 * reused ShareAction. When an action element ends and the action is complete, a copy is applied to
 * SharingData according to its handler. The listeners only fire once the caller runs the SAX
 * parse; parse itself only wires them.
 */
package com.lanmetra.util.actionsheet;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

public class ShareActionParser
{
	public static void parse(Element root, final SharingData sharingData)
	{
		final ShareAction action = new ShareAction();
		
		Element actionsheetChild = root.getChild("actionsheet");
		Element actionChild = actionsheetChild.getChild("action");
		
		actionChild.getChild("body").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body)
			{
				action.setBody(body);
			}
		});
		
		actionChild.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String handler)
			{
				action.setHandler(handler);
			}
		});
		
		actionChild.getChild("raw_url").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String rawUrl)
			{
				action.setRawUrl(rawUrl);
			}
		});
		
		actionChild.setEndElementListener(new EndElementListener() {
			@Override public void end()
			{				
				// An incomplete action is not cleared, so its fields carry over into the next
				// action element.
				if (action.isComplete())
				{
					applyAction(sharingData, new ShareAction(action));
					action.clear();
				}
			}
		});
	}
	
	private static void applyAction(SharingData sharingData, ShareAction action)
	{
		if (StringUtils.isNotEmpty(action.getHandler()))
		{
			// defaultShare sets both the default body and URL; htmlShare sets only the HTML body;
			// any other handler is ignored.
			if (action.getHandler().equals("defaultShare"))
			{
				sharingData.setDefaultBody(action.getBody());
				sharingData.setDefaultUrl(action.getRawUrl());
			}
			else if (action.getHandler().equals("htmlShare"))
			{
				sharingData.setHtmlBody(action.getBody());
			}
		}
	}
}
