/*
 * Wraps a Gson-exposed observable list that starts null; init creates it on demand, and getItem
 * returns null while the list is missing or the index is past its end.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;

public class ItemList<T> {
	
	@Expose
	public ObservableArrayList<T> items;
	
	public ItemList() {
		items = null;
	}

	public T getItem(int index) {
		if (items != null && items.size() > index)
			return items.get(index);
		return null;
	}
	
	public void init() {
		if (items == null)
			items = new ObservableArrayList<T>();
	}
	
}
