/*
 * Renders a list of fields as rows, each with an optional key label, a value, a disclosure
 * indicator and a separator. getView reuses or inflates a row, picks a setup routine by the
 * field's runtime subtype, then adds the separator. Because rows are recycled, each setup resets
 * what an earlier field may have changed: key visibility, indicator visibility, value gravity and
 * the click listener. Telephone, email, directions and handler fields get listeners that dial,
 * open an email chooser, view the field's URI or load a navigation handler.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

public class OtherFieldsAdapter extends ArrayAdapter<Field>
{
	private static final String TAG = "OtherFieldsAdapter";
	private static final int LAYOUT = R.layout.otherfields_row;
	private static final int ROW_SEPARATOR = R.id.row_separator;
    private static final int DIRECTIONS_FIELD_TEXT = R.string.directions_field_text;

  	/**
  	 * Taken once from the list passed to the constructor and used only to find the last row.
  	 */
  	private int numberOfItems = 0;
	
	public OtherFieldsAdapter(Context context, List<Field> objects)
	{
		super(context, LAYOUT, objects);
		numberOfItems = objects.size();
	}

	private void showSeparatorIfNotLastRow(View row, int position) {
		// Example: with three fields, positions 0 and 1 show a separator and position 2 does not.
		boolean isNotLastRow = position < numberOfItems - 1;
		if(isNotLastRow) {
			View rowSeparator = row.findViewById(ROW_SEPARATOR);
			rowSeparator.setVisibility(View.VISIBLE);
			int separatorColor = ApplicationInstance.getThemePalette().getBlockAccentColor();
			// The line uses the contrast color of the theme's block accent, with an alpha factor
			// of 0.8.
			rowSeparator.setBackgroundColor(ColorUtils.withAlpha(ColorUtils.getContrastColor(separatorColor), 0.8f));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Field field = getItem(position);
		View row = inflateViewIfViewIsNull(convertView);
		setupFieldRow(row, field);
		showSeparatorIfNotLastRow(row, position);
		
		return row;
	}

	private void setupFieldRow(View row, Field field) {
		// getItem returns a Field, so the overload is chosen at compile time; these checks cast to
		// the subtype so the matching setupRow runs, with the base version for anything else.
		if(field instanceof TelephoneField) {
			setupRow(row, (TelephoneField)field);
		}else if(field instanceof EmailField) {
			setupRow(row, (EmailField)field);
		}else if(field instanceof DirectionsField) {
			setupRow(row, (DirectionsField)field);
		}else if(field instanceof HandlerField) {
			setupRow(row, (HandlerField)field);
		}
		else
		{
			setupRow(row, field);
		}
	}

	private View inflateViewIfViewIsNull(View row) {
		if(row == null)
		{
			// Inflated without a parent; a recycled convertView is reused as is, which is why
			// every setup routine resets its state.
			row = ViewUtils.inflate(LAYOUT, null, getContext());
		}
		return row;
	}

	private View.OnClickListener getDirectionsClickListener(final DirectionsField field)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Starts whichever activity handles viewing the field's URI.
				Intent i = new Intent(Intent.ACTION_VIEW, field.getUri());
				getContext().startActivity(i);
			}
		};
	}
	
	private View.OnClickListener getEmailClickListener(final EmailField field)
	{
		return new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
		        	Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        	// EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in
		        	// one.
		        	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { field.address });
		        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, field.subject);
		        	emailIntent.putExtra(Intent.EXTRA_TEXT, field.body);
		        	emailIntent.setType("plain/text");
		        	String message = getContext().getString(R.string.email_chooser);
		        	getContext().startActivity(Intent.createChooser(emailIntent, message));
				}
			};
	}
	
	private View.OnClickListener getHandlerClickListener(final HandlerField field)
	{
		return new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NavigationItem navigationItem = field.getNavigationItem();
					// A handler field without a navigation item does nothing when tapped.
					if (navigationItem != null)
					{
                        NavigationHandler.loadHandler(TAG, navigationItem.getNavigationHandler(), getContext());
					}
				}
			};
	}
	
	private View.OnClickListener getTelephoneClickListener(final TelephoneField field)
	{
		return new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppUtil.dialPhoneNumber(getContext(), field.number);
				}
			};
	}
	
	private void hideDisclosureIndicator(View row)
	{
		ImageView disclosureIndicator = (ImageView)row.findViewById(R.id.row_indicator);
		disclosureIndicator.setVisibility(View.GONE);
	}
	
	private void setKeyValue(View row, String key, String value)
	{ 
		TextView keyView = (TextView)row.findViewById(R.id.row_key);
		TextView valueView = (TextView)row.findViewById(R.id.row_value);

		keyView.setVisibility(View.VISIBLE);
		// Shown here because value-only and plain named rows hide it.
		row.findViewById(R.id.row_indicator).setVisibility(View.VISIBLE);
		// A directions row stores the view's original gravity in its tag; restoring it here undoes
		// the centering when that view is recycled for a key/value row.
		if(valueView.getTag() instanceof Integer)
		{
			valueView.setGravity((Integer)valueView.getTag());
		}
		// Keys are always shown in lower case.
		keyView.setText(key.toLowerCase());
		valueView.setText(value);
		
		ColorPalette colorPalette = ApplicationInstance.getThemePalette();
		ViewUtils.setTextColor(keyView, colorPalette.secondaryAccent);
		ViewUtils.setTextColor(valueView, colorPalette.primaryAccent);
	}
	
	private void setValueOnly(View row, String value)
	{
		TextView keyView = (TextView)row.findViewById(R.id.row_key);
		TextView valueView = (TextView)row.findViewById(R.id.row_value);

		// Hiding both the key and the indicator marks the row as value-only.
		keyView.setVisibility(View.GONE);
		valueView.setText(value);
		
		hideDisclosureIndicator(row);
		
		ColorPalette colorPalette = ApplicationInstance.getThemePalette();
		ViewUtils.setTextColor(valueView, colorPalette.primaryAccent);
	}
	
	private void setupRow(View row, DirectionsField field)
	{
        Log.d(TAG, "Directions Field: " + field.toString());
		
		setValueOnly(row, getContext().getString(DIRECTIONS_FIELD_TEXT));

        ColorPalette palette = ApplicationInstance.getThemePalette();
        // Uses a color that contrasts with the secondary accent, in place of the primary accent
        // that setValueOnly applied.
        int textColor = ColorUtils.getContrastColor(palette.secondaryAccent);
		TextView valueView = (TextView)row.findViewById(R.id.row_value);
		// The gravity is saved only the first time, so a view already centred is never recorded as
		// centred.
		if(valueView.getTag() == null)
		{
			valueView.setTag(valueView.getGravity());
		}
		valueView.setGravity(Gravity.CENTER);
		valueView.setTextColor(textColor);
		
		row.setOnClickListener(getDirectionsClickListener(field));
	}
	
	private void setupRow(View row, EmailField field)
	{
		Log.d(TAG, "Email Field: " + field.toString());
		
		setKeyValue(row, field.name, field.address);
		
		row.setOnClickListener(getEmailClickListener(field));
	}
	
	private void setupRow(View row, HandlerField field)
	{
        String fieldName = field.name;
		// A null or empty name shows only the value; either way the row stays tappable.
		if(fieldName == null || fieldName.equals(""))
		{
			setValueOnly(row, field.value);
		}
		else
		{
			setKeyValue(row, field.name, field.value);
		}
		
		row.setOnClickListener(getHandlerClickListener(field));
	}
	
	private void setupRow(View row, Field field)
	{
        Log.d(TAG, "Field: " + field.toString());
		// Clears any listener left by a tappable field that used this view before.
		row.setOnClickListener(null);
		
		String fieldName = field.name;
        if(fieldName == null || fieldName.equals(""))
		{
			setValueOnly(row, field.value);
		}
		else
		{
			setKeyValue(row, field.name, field.value);
			// A named plain field is not tappable, so the indicator that setKeyValue made visible
			// is hidden again.
			hideDisclosureIndicator(row);
		}
	}
	
	private void setupRow(View row, TelephoneField field)
	{
		Log.d(TAG, "Telephone Field: " + field.toString());
		
		// The number is shown as the value beside the name.
		setKeyValue(row, field.name, field.number);

		row.setOnClickListener(getTelephoneClickListener(field));
	}
}
