/*
 * Holds one share action read from a sheet: a handler name plus a body, a raw URL or both. The
 * parser fills it field by field, checks it, copies it and clears it for reuse.
 */
package com.lanmetra.util.actionsheet;

import com.lanmetra.util.StringUtils;

public class ShareAction
{
	private String body = null;
	private String handler = null;
	private String rawUrl = null;
	
	public String getBody()
	{
		return body;
	}
	
	public String getHandler()
	{
		return handler;
	}
	
	public String getRawUrl()
	{
		return rawUrl;
	}
	
	/**
	 * True only when a handler is set and at least one of body or raw URL is non-empty.
	 */
	public boolean isComplete()
	{
		return StringUtils.isNotEmpty(handler) && (StringUtils.isNotEmpty(body) || StringUtils.isNotEmpty(rawUrl));
	}
	
	public void clear()
	{
		body = null;
		handler = null;
		rawUrl = null;
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
	
	public void setHandler(String handler)
	{
		this.handler = handler;
	}
	
	public void setRawUrl(String rawUrl)
	{
		this.rawUrl = rawUrl;
	}
	
	public ShareAction() {}
	
	public ShareAction(ShareAction copy)
	{
		body = copy.getBody();
		handler = copy.getHandler();
		rawUrl = copy.getRawUrl();
	}
}
