/*
 * Adapts a settings handler's rows into a list, picking a layout per row style and binding each
 * row so that edits flow back into the row's settings: text fields write string settings as the
 * user types, and switches write boolean settings. The handler's itemsEnabled flag is the shared
 * state. The master switch flips it and refreshes the list, which dims the other rows and sets
 * whether their switches can be clicked. An icon-style header row comes first unless the adapter
 * is hosted by a SettingsActivity.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushRegistration;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.EditTextIme;
import com.lanmetra.widgets.HeaderView;

import java.util.List;

@SuppressWarnings("unchecked")
public class SettingsAdapter<T> extends BaseArrayAdapter<T> {
	
	//Fields
	private Context					context = null;
	private SettingsHandler			settingsHandler = null;

	//Constructors
    public SettingsAdapter(Context context, View.OnClickListener onClick, int resource, SettingsHandler settingsHandler) {	
    	// The handler's tableRows list is handed to the base adapter through an unchecked cast,
    	// and no header is passed when the context is a SettingsActivity.
    	super(context, onClick, resource, (List<? extends T>) settingsHandler.tableRows, (context instanceof SettingsActivity) ? null : settingsHandler.header);
   		this.context = context;
    	this.settingsHandler = settingsHandler;
    }
 
    
	//Private Methods
	private int getRowLayout(SettingsRow row) {
		// A null row falls back to NONE, so it gets the plain settings_row layout through the
		// default branch.
		SettingsRow.Style style = (row != null) ? row.style : SettingsRow.Style.NONE;
		
		switch(style){
			case TEXT_INPUT:
				return R.layout.settings_text_input;
				
			case HEADER:
				return R.layout.settings_row_header;

			case SWITCH:
				return R.layout.settings_toggle_row;
				
			default:
				return R.layout.settings_row;
		}
	}
	
	private void addToggleSwitch(final SettingsRow row, View view) {
		if(row != null && row.setting instanceof BooleanSetting) {
			final BooleanSetting booleanSetting = ((BooleanSetting)row.setting);

			ViewGroup switchContainer = (ViewGroup) view.findViewById(R.id.setting_control_container);

			// Wrapping the context in an AppCompat theme lets the SwitchCompat find the theme
			// attributes it needs.
			ContextThemeWrapper toggleContext = new ContextThemeWrapper(getContext() , com.lanmetra.thechurchapp.resources.R.style.Theme_AppCompat_Light_DarkActionBar);
			SwitchCompat toggleSwitch = new SwitchCompat(toggleContext);

			// A recycled row view may still hold the switch from an earlier bind, so that switch
			// is removed before the new one is added; otherwise the row would show two switches.
			View oldSwitch = (switchContainer != null) ? switchContainer.findViewById(R.id.toggle_switch) : null;
			if (oldSwitch != null) switchContainer.removeView(oldSwitch);
			if (switchContainer != null) switchContainer.addView(toggleSwitch);
			
			toggleSwitch.setFocusable(false);
			toggleSwitch.setId(R.id.toggle_switch);

			// The master switch stays clickable at all times, and other switches are clickable
			// only while itemsEnabled is true.
			if(booleanSetting.featureType != Setting.FeatureType.MASTER) {
				toggleSwitch.setClickable(settingsHandler.itemsEnabled);
				toggleSwitch.setFocusable(!settingsHandler.itemsEnabled);
			}

			// The initial state is set before any listener is attached, so it does not count as a
			// user change.
			toggleSwitch.setChecked(((BooleanSetting)row.setting).getBooleanValue());

			toggleSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Every toggle updates the setting in memory, but only the master setting is
					// saved here.
					booleanSetting.setBooleanValue(isChecked);
					
					if(booleanSetting.featureType == Setting.FeatureType.MASTER) {
						booleanSetting.saveValue();
						
						//go ahead a register for the key of whichever push notification handler maps to this feature
						if(isChecked && booleanSetting.appKey != null) {
							// find the associated push notification handler for this key?
							AppHandler assHandler = settingsHandler.getAssociatedAppHandler();
							// A push token is requested only when an associated handler exists, is
							// not yet registered and supports push notifications.
							if(assHandler != null && !PushRegistration.isRegistered(assHandler) && assHandler.supportsPushNotifications()) {
								PushRegistration.requestToken(assHandler);
							}
						}
						
						settingsHandler.itemsEnabled = isChecked;
						// Rebinding every row applies the new dimming and clickability and
						// relabels the master row On or Off.
						notifyDataSetChanged();
					} 
				}
					
			});
		}
	}
	
	private void bindRowViews(SettingsRow row, View view){  	
		Setting setting = row.setting;
		
		//special case for master setting

		if(setting != null && setting.featureType == Setting.FeatureType.MASTER) 
			row.setName(context.getResources().getString( (settingsHandler.itemsEnabled) ? R.string.on : R.string.off));
		
		// Before this switch runs, the master row's name has been replaced with the On or Off
		// string, so the default branch shows the current state.
		switch (row.style) {
		case TEXT_INPUT:
			final int[] textRes = new int[2];
			textRes[0] = R.id.row_name;
			textRes[1] = R.id.row_alt;

			// At most two string settings are bound: the first to row_name and the second to
			// row_alt. For example, three settings bind only two, and null settings bind none.
			int count = Math.min(textRes.length, (row.settings != null) ? row.settings.size() : 0); 

			for(int i = 0; i < count; i++) {
				final StringSetting textSetting = ((StringSetting)row.settings.get(i));
				final EditTextIme et = (EditTextIme) view.findViewById(textRes[i]);
				// The old watcher is kept as a tag keyed by the field's id and removed before new
				// text is set, so a recycled field cannot write this row's text into the previous
				// row's setting.
				TextWatcher oldWatcher = (TextWatcher) et.getTag(textRes[i]);
				if (oldWatcher != null) et.removeTextChangedListener(oldWatcher);

				ViewUtils.setText(view, textRes[i], textSetting.getStringValue(), false);

				et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Returning false after hiding the keyboard lets the default Done handling
						// still run.
						if(actionId == EditorInfo.IME_ACTION_DONE){
							InputMethodManager imm = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							et.clearFocus();
						}
						return false;
					}});

				et.setOnImeListener(new EditTextIme.KeyPreImeListener(){
					@Override
					public void onKey(int keyCode, KeyEvent event) {
						// The && checks bind before ||, so focus clears on a back-key release or
						// an enter-key press.
						if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
								event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
							et.clearFocus();
							
						}
					}});

				TextWatcher watcher = new TextWatcher(){
					@Override public void afterTextChanged(Editable s) {}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					// Each keystroke writes the whole text into the setting, which is not saved
					// here.
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
						textSetting.setStringValue(s.toString());
					}
				};
				et.setTag(textRes[i], watcher);
				et.addTextChangedListener(watcher);
			}
			
			break;

		default:
			ViewUtils.setText(view, R.id.row_name, row.getName(), true);
			// When sapPropertyKey is set, the alt text comes from the current instance's constant
			// of that name instead of the row's alternative.
			ViewUtils.setText(view, R.id.row_alt, StringUtils.isNotEmpty(row.sapPropertyKey) ? ApplicationInstance.getCurrentInstance().getConstant(row.sapPropertyKey) : row.getAlternative(), true);
			break;
		}
	}
	
	private void bindThumbnail(SettingsRow row, View view) {
		ImageView thumbnail = (ImageView) view.findViewById(R.id.row_thumbnail);
		
		if(thumbnail != null){
			// The image key is chosen for the thumbnail's layout width. When there is no key, the
			// row_indicator is hidden and the thumbnail is left untouched.
			String imageKey = row.getOptimalKey(thumbnail.getLayoutParams().width, 0, null);
			if (imageKey != null)
				thumbnail.setImageBitmap(LocalCache.getCachedBitmap(imageKey, thumbnail.getLayoutParams().width));
			else
				view.findViewById(R.id.row_indicator).setVisibility(View.GONE);
		}
	}

	
	//BaseArrayAdapter Methods
	@Override
	public View createItemView(ViewGroup parent, int layoutResourceId) {
		// The view is not attached to the parent here because the list attaches it itself.
		return LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
	}
	
	@Override
    public int getItemViewType(int position) {
		//subtract one for header
		if(position == 0 && headerViewEnabled())
			return 1; //header type
		
		// View types are layout resource ids, with 1 reserved for the header, and the position is
		// shifted by the base adapter's item offset.
		SettingsRow row = settingsHandler.tableRows.get(position - itemIndexOffset());
		
		return getRowLayout(row);
	}
	
	@Override
	protected void bindItemView(int position, View view, T item) {
		super.bindItemView(position,view,item);

		SettingsRow row = settingsHandler.tableRows.get(position);
		
		//special case for master setting
		if(row.setting != null) {
			if(row.setting.featureType != Setting.FeatureType.MASTER){
				// Non-master rows are drawn fully opaque while items are enabled and at 25% alpha
				// otherwise, and the master row gets its own background colour instead.
				ViewUtils.setAlpha(view, (settingsHandler.itemsEnabled) ? 1f : .25f);
			} else {
				view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.settings_row_master_background));
			}
		}
		
		bindRowViews(row, view);
		bindThumbnail(row, view);
		addToggleSwitch(row, view);
	}
	
	@Override
	protected boolean headerViewEnabled(){
		// A header exists and uses the ICON style only when this returns true.
		return getHeader() != null && getHeader().getStyle() == Header.HeaderStyle.ICON;
	}
	
	@Override
	protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
		HeaderView.HeaderViewBuilder builder = new HeaderView.HeaderViewBuilder(getContext());
		
		// Builds the header from settings_icon_header and binds the header into its header_content
		// view.
		return builder
			.setTargetViewId(R.id.header_content)
			.setHeader(getHeader())
			.setLayoutId(R.layout.settings_icon_header)
			.build();
	}
	
	//Public Methods
	public void setSwitchChecked(View view, boolean check) {
		// Rows without a switch are ignored, and a real state change fires the switch's change
		// listener just as a tap would.
		SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.toggle_switch);
		if(toggle != null)
			toggle.setChecked(check);
	}	
}
