/*
 * Builds a dial intent from a phone number that is either already set or taken from the extras
 * map, under the number key or, failing that, the param key. getIntent and writeToParcel both
 * resolve the number first, so a number still held only in extras is also written to the Parcel
 * after the superclass's data.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class PhoneHandler extends NavigationHandler
{
	// region Fields
	public static final String NUMBER = "number";
	public static final String PARAM = "param";
	
	@Expose public String number = null;
	// endregion
	
	// region Properties
	@Override
	public boolean hasData()
	{
	    return true;
	}
	// endregion
	
	// region Constructors
	public PhoneHandler()
	{
		this.type = HandlerType.Phone;
	}
	// endregion
	
	// region Public methods
	private void parseExtras()
	{
		if (this.number == null) this.number = this.extras.get(NUMBER);
		if (this.number == null) this.number = this.extras.get(PARAM);
	}

	@Override public Intent getIntent(Context context)
	{
		parseExtras();
		
		Intent intent = null;
		if (this.number != null)
		{
			// Ensure that the phone number only has digits.
			this.number = this.number.replaceAll("\\D", "");

			// By now the number holds only digits, e.g. "+1 (555) 010-0199" became "15550100199",
			// and the field keeps that form for later calls.
			intent = new Intent(android.content.Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + this.number));
	    }
		
		return intent;
	}
	// endregion
	
	// region Parcelable
	@Override
    public void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);
		
		this.number = source.readString();
	}

	@Override
    public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		parseExtras();
		
		dest.writeString(this.number);
	}
	// endregion
}
