/*
 * A handler field that carries a phone number. copy builds a new TelephoneField, and copyTo adds
 * the number on top of the handler fields copied by the superclass.
 */
package com.lanmetra.thechurchapp.dataObjects;

public class TelephoneField extends HandlerField
{
	public String number;

	protected void copyTo(TelephoneField other) {
		super.copyTo(other);
		other.number = this.number;
	}

	@Override
	public String toString()
	{
		String value = String.format("%s Number: %s", super.toString(), this.number);
		return value;
	}

	@Override
	public TelephoneField copy() {
		TelephoneField mine = new TelephoneField();
		this.copyTo(mine);
		return mine;
	}
}
