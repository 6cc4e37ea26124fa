/*
 * Turns stored or passed-in e-mail details into an Android intent that opens a chooser of e-mail
 * apps. getIntent first fills any unset address, body or subject from the extras map, then builds
 * a send intent only when an address is known; otherwise it returns null. The three fields also
 * travel through a Parcel after the superclass's data, so the read and write methods must keep the
 * same order.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;

public class EmailHandler extends NavigationHandler
{
	// region Fields
	public static final String SUBJECT = "subject";
	public static final String BODY = "body";
	public static final String PARAM = "param";
	public static final String ADDRESS = "address";
	
	@Expose public String address = null;
	@Expose public String body = null;
	@Expose public String subject = null;
	// endregion
	
	// region Properties
	@Override
    public boolean hasData()
	{
	    return true;
	}
	// endregion
	
	// region Constructors
	public EmailHandler()
	{
		this.type = HandlerType.Email;
	}
	// endregion
	
	// region Public methods
	@Override public Intent getIntent(Context context)
	{
		// Fields already set win over extras, and values pulled from extras stay in the fields, so
		// later calls reuse them.
		if (this.address == null) this.address = this.extras.get(ADDRESS);
		if (this.body == null) this.body = this.extras.get(BODY);
		if (this.subject == null) this.subject = this.extras.get(SUBJECT);
		
		Intent intent = null;
		if (this.address != null)
		{
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { this.address });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.subject);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, this.body);
			intent.setType("plain/text");
			
			// The chooser title is read through the application context, not the context passed
			// in.
			intent = Intent.createChooser(intent, TheChurchApp.getAppContext().getString(R.string.email_chooser));
	    }
		
		return intent;
	}
	// endregion
	
	// region Parcelable
	@Override
    public void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);
		
		this.address = source.readString();
		this.body = source.readString();
		this.subject = source.readString();
		
	}

	@Override
    public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeString(this.address);
		dest.writeString(this.body);
		dest.writeString(this.subject);
	}
	// endregion
}
