package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class EditTextIme extends TextInputEditText {

	/**
	 * Interface definition for a callback to be invoked for key events
	 * before they are handled by the input method.
	 */
	public interface KeyPreImeListener {
		/**
		 * Called for a key event before it reaches the input method.
		 *
		 * @param keyCode the key code of the event
		 * @param event the KeyEvent object
		 */
		void onKey(int keyCode, KeyEvent event);		
	}
	
	private KeyPreImeListener onImeListener;
	
	public EditTextIme(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) 
	{
		if(onImeListener != null) {
			onImeListener.onKey(keyCode, event);
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setOnImeListener(KeyPreImeListener onImeListener) {
		this.onImeListener = onImeListener;
	}
	
}
