package com.belrato.core;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives array item functionality to any class that needs it
 */
public abstract class BaseList<E extends BaseModel> extends ArrayList<E> {
	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1236233474067752176L;

	public BaseList() { super(); }
	/**
	 * getResultItem runs inside the constructor, before any subclass field initialisers have run.
	 */
	public BaseList(JSONObject _json) { this.add(this.getResultItem(_json)); }
	public BaseList(JSONArray _json) {
		int len = _json.length();
		// optJSONObject yields null for entries that are not objects, so getResultItem must accept
		// null.
		for(int i = 0; i < len; i++) this.add(this.getResultItem(_json.optJSONObject(i)));
	}
	public BaseList(BaseList<? extends E> _list) { super(_list); }
	@SuppressWarnings("unchecked")
	public BaseList(final Serializable _serializableExtra) {
		super();
		
		if(_serializableExtra instanceof ArrayList) {
			// Only the first element's type is checked before the unchecked cast. An empty list
			// adds nothing.
			if(((ArrayList<?>)_serializableExtra).size() > 0 && ((ArrayList<?>)_serializableExtra).get(0) instanceof BaseModel)
				this.addAll((ArrayList<E>)_serializableExtra);
		} else if(_serializableExtra instanceof BaseModel)
			this.add((E)_serializableExtra);
	}
	
	protected BaseList<E> getList() { return this; }
	
	// Only logs the call; the list is left unsorted
	public static <T extends Comparable<? super T>> void sort(List<T> arr) {
		Log.d("BaseList", "sort");
	}
	
	/**
	 * Generate the list item
	 * @param _json The JSON data
	 * @return E The generated item  
	 */
	public abstract E getResultItem(JSONObject _json);
}
