/*
 * Holds one place's title, coordinates, address lines and extra field items, and derives display
 * text and a Google Maps link from them. LocationParser fills an instance through the setters and
 * add methods, and LocationDetailController reads it back to build its detail screen and
 * directions. Instances travel between components as a Parcelable. They sort by distance from the
 * device, falling back to title order. Lat/lng of exactly zero counts as "no position", so
 * validity then depends on having at least one address line.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.util.LocationHelper;
import com.lanmetra.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Location implements Comparable<Location>, Parcelable {

	private static final String TAG = "Location";
	
	//Parcelable logic
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		public Location[] newArray(int size) {
			return new Location[size];
		}
	};

	@Expose
    public String title;
	@Expose
	private double latitude;
	@Expose
	private double longitude;
	@Expose
	private ArrayList<String> address;
	@Expose
	private ArrayList<FieldItem> items;

    private Drawable mapPin = null;

	/**
	 * The format takes exactly three address lines. Missing lines become "" and trim() strips the
	 * separators they leave at the end.
	 */
	private String getFormattedAddress(String format) {
		return String.format(format, getAddressLine(1), getAddressLine(2), getAddressLine(3)).trim();
	}
		
	public void addAddressLine(String addressLine) {
		this.address.add(addressLine);
	}
	
	public void addFieldItems(List<FieldItem> items) {
		this.items.addAll(items);
	}

	/**
	 * Lines are 1-based. Asking past the end or hitting a stored null yields "" rather than null.
	 * For example, with two lines, getAddressLine(3) is "".
	 */
	public String getAddressLine(int line) {
		String addressLine = null;
		int index = line - 1;
		
		if (index < this.address.size()) {
			addressLine = this.address.get(index);
		}
		
		return addressLine == null ? "" : addressLine;
	}
		
	/**
	 * Lines are joined by single spaces. Lines "12 Main St" and "Springfield" give "12 Main St
	 * Springfield " before the trim removes the trailing space.
	 */
	public String getCompleteAddress() {
		return getFormattedAddress("%s %s %s");
	}
	
	/**
	 * Lines are joined by platform line separators. Returns null instead of an empty string, so
	 * callers can test for absence directly.
	 */
	public String getDisplayAddress() {
		String displayAddress = getFormattedAddress("%s%n%s%n%s");
		return StringUtils.isNotEmpty(displayAddress) ? displayAddress : null;
	}
	
	/**
	 * Title and address are stacked on separate lines when both exist. Otherwise whichever one
	 * exists is returned, or null when neither does.
	 */
	public String getFormattedDescription() {
		String description;
		String displayAddress = getDisplayAddress();

        boolean hasTitle = StringUtils.isNotEmpty(this.title);
        boolean hasDisplayAddress = StringUtils.isNotEmpty(displayAddress);

		if (hasTitle && hasDisplayAddress) {
			description = String.format("%s%n%s", this.title, displayAddress);
		} else if (hasTitle) {
			description = this.title;
		} else if (hasDisplayAddress) {
			description = displayAddress;
		} else {
			description = null;
		}
		
		return description;
	}
	
	/**
	 * Picks one of four URL shapes. With a current device fix it requests directions from the
	 * device to this place; without one it runs a plain search. Each shape adds the stored
	 * coordinates only when hasPosition() holds.
	 */
	public Uri getGoogleMapsUri() {
		String uri = null;

        android.location.Location location = LocationHelper.getInstance().getLocation(null);

		if (location != null) {
			if (hasPosition()) {
				// Locale.US keeps %f using a '.' decimal separator, so the coordinates stay
				// parseable in the query string.
				uri = String.format(Locale.US, "%s?saddr=%f,%f&daddr=%s&sll=%f,%f", "http://maps.google.com/maps",
						location.getLatitude(), location.getLongitude(),
						URLEncoder.encode(getCompleteAddress()),
						this.latitude, this.longitude);
			} else {
				uri = String.format(Locale.US, "%s?saddr=%f,%f&daddr=%s", "http://maps.google.com/maps",
						location.getLatitude(), location.getLongitude(),
						URLEncoder.encode(getCompleteAddress()));
			}
		} else {
			if (hasPosition()) {
				uri = String.format(Locale.US, "%s?q=%s&ll=%f,%f&z=16", "http://maps.google.com/maps",
						URLEncoder.encode(getCompleteAddress()),
						this.latitude, this.longitude);
			} else {
				uri = String.format("%s?q=%s&z=16", "http://maps.google.com/maps",
						URLEncoder.encode(getCompleteAddress()));
			}
		}
		 
		 Log.d(TAG, "Google Maps Uri: " + uri);
		 
		 return uri != null ? Uri.parse(uri) : null;
	}
	
	public List<FieldItem> getItems() {
		return this.items;
	}
	
	public double getLatitude() {
		return this.latitude;
	}
	
	public double getLongitude() {
		return this.longitude;
	}

    public Drawable getMapPin() {
        return this.mapPin;
    }
	
	public boolean hasAddress() {
		return !this.address.isEmpty();
	}
	
	/**
	 * A coordinate of exactly 0 is treated as unset, which is also the value left when the parser
	 * never saw latitude or longitude.
	 */
	public boolean hasPosition() {
		return this.latitude != 0 && this.longitude != 0;
	}
	
	public boolean isValid() {
		return hasPosition() || hasAddress();
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

    public void setMapPin(Drawable mapPin) {
        this.mapPin = mapPin;
    }
	
	public Location() {
        this.address = new ArrayList<String>();
		this.items = new ArrayList<FieldItem>();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other corrupts every field after the change.
	 */
	private Location(Parcel in) {
		this.title = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.address = in.createStringArrayList();
		this.items = new ArrayList<FieldItem>();
		in.readTypedList(this.items, FieldItem.CREATOR);
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeStringList(this.address);
		dest.writeTypedList(items);
	}

    /**
     * A non-negative distance from LocationHelper orders places nearest first, using the
     * difference cast to int. A negative distance falls back to title order, or equality when
     * either title is null.
     */
    @Override
    public int compareTo(Location another) {

        float thisDistance = LocationHelper.getDistance(this);

        if (thisDistance >= 0) {
            return (int) (thisDistance - LocationHelper.getDistance(another));
        } else if (this.title != null && another.title != null) {
            return this.title.compareTo(another.title);
        } else {
            return 0;
        }

    }

}
