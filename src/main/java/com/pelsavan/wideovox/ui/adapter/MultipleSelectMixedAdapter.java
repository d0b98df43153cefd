/*
 * Shows a sorted, filterable list of contacts and groups, each row with a checkbox, and tracks
 * which items are checked. It keeps two lists. The full base list is sorted once in the
 * constructor. shownList, which the filter replaces, backs getCount and getItem. Check state lives
 * in a map keyed by the items themselves, so it follows an item across filtering and row
 * recycling. Entries are added as false when a row is first bound and dropped in
 * notifyDataSetChanged once their item leaves the full list. getCheckedItems collects the entries
 * set to true.
 */
package com.pelsavan.wideovox.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipleSelectMixedAdapter extends BaseAdapter<MixedList> implements Filterable
{
	//
	// CLASS STATIC CLASS
	//
	public static class ViewHolder 
	{
		public ImageView previewImageView = null;
		
		public ProgressBar progressBar = null;
		
		public TextView nameTextView = null;
		
		public TextView emailTextView = null;
		
		public TextView jobTextView = null;
		
		public  TextView countTextView = null;
		
		public TextView authorTextView = null;
		
		public TextView dateTextView = null;
		
		public CheckBox checkbox = null;
	}
	
	
	//
	// CLASS FIELS
	//
	protected MixedList shownList = null;
	
	/**
	 * As a HashMap, lookups depend on the Mixed items' equals and hashCode.
	 */
	private HashMap<Mixed, Boolean> myChecked  = null;

	
	//
	// CONSTRUCTORS
	//
	public MultipleSelectMixedAdapter(final Context _context, final MixedList _mixedList)
	{
		super(_context, _mixedList);
		// The full list is sorted in place before it is copied, so shownList starts in the same
		// order.
		Collections.sort(list);
		// A separate list, so filter results can replace shownList without changing the full list.
		shownList = new MixedList(list);
		myChecked = new HashMap<Mixed, Boolean>();
	}

	//
	// METHODS
	//
	
	@Override
	public void notifyDataSetChanged() {
		
		// Only shownList is re-sorted here, which also orders fresh filter results.
		Collections.sort(shownList);
		
		// Drop check states of items no longer in the list.
		Iterator<Map.Entry<Mixed, Boolean>> iterator = myChecked.entrySet().iterator();
		while (iterator.hasNext()) {
		    // Pruning checks the full list, not shownList, so items hidden by a filter keep their
		    // check state.
		    if ( !list.contains(iterator.next().getKey()) )
		    	iterator.remove();
		    	
		}
		
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() 
	{
	    return Mixed.TYPE.values().length - 1;
	}
	@Override
	public int getItemViewType(int position) {
		
		Mixed mixed = getItem(position);
	    return mixed.getType().ordinal() ;
	}
	@Override
	public Mixed getItem(int _position) 
	{
		// Positions index the visible list, so position 0 is the first item that passed the
		// filter.
		return shownList.get(_position);
	}
	@Override
	public int getCount()
	{
		return shownList.size();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public MixedList getShownList() {
		return shownList;
	}


	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent)
	{
		ViewHolder viewHolder;
		View similarView = null;
		
		Mixed mixed = getItem(_position);
		
		if (_convertView == null)
		{
			viewHolder = new ViewHolder();
			
			switch(mixed.getType()) 
			{
			case CONTACT:
				_convertView = inflater.inflate(R.layout.item_contact_checkbox, null);
				similarView = _convertView.findViewById(R.id.left_fragment);
				viewHolder.emailTextView = (TextView) similarView.findViewById(R.id.email);
				viewHolder.jobTextView = (TextView) similarView.findViewById(R.id.job);
				break;
				
			case GROUP:
				_convertView = inflater.inflate(R.layout.item_group_checkbox, null);
				similarView = _convertView.findViewById(R.id.left_fragment);
				viewHolder.countTextView = (TextView) similarView.findViewById(R.id.count);
				break;
				
			default:
				_convertView = inflater.inflate(R.layout.item_base, null);
			}
			
			// MIXED VIEW SPECIFIC
			similarView = _convertView.findViewById(R.id.left_fragment);
			viewHolder.previewImageView = (ImageView) similarView.findViewById(R.id.image_preview);
			viewHolder.progressBar = (ProgressBar) similarView.findViewById(R.id.progress_bar);
			viewHolder.nameTextView = (TextView) similarView.findViewById(R.id.name);
			// The checkbox sits in right_fragment, apart from the name and preview.
			similarView = _convertView.findViewById(R.id.right_fragment);
			viewHolder.checkbox = (CheckBox) similarView.findViewById(R.id.checkbox);
			
			// Store the holder with the view.
			_convertView.setTag(viewHolder);
			
		}
		else 
		{
	        viewHolder = (ViewHolder) _convertView.getTag();
	    }
		
		
		String name;
		
		switch(mixed.getType()) {
		case CONTACT:
			Contact contact = (Contact)mixed.get();
			
			name = contact.getName();
			
			String job = contact.getJob();
			if (job == null || job.isEmpty())
				job = "-";
			viewHolder.jobTextView.setText(job);
			
			viewHolder.emailTextView.setText(contact.getEmail());
			
			break;
		case GROUP:
			Group group = (Group)mixed.get();
			name = group.getName();
			viewHolder.countTextView.setText(getContext().getString(R.string.text_contact_detail_group_number,group.getContactCount()));
			
			break;
		default:
			// Other types return early without a name, checkbox or map entry.
			return _convertView;
		}
		
		if (name == null || name.isEmpty())
			name = "-";
		viewHolder.previewImageView.setContentDescription(name);
		viewHolder.nameTextView.setText(name);
	
		boolean myBool = false;
		// A first bind records false, so switchChecked can later find an entry for every item that
		// has been shown.
		if ( myChecked.containsKey(mixed) )
			myBool = myChecked.get(mixed);
		else {
			myChecked.put(mixed, myBool);
		}
		viewHolder.checkbox.setChecked(myBool);
		
		return _convertView;
	}	

	
	@Override
	public Filter getFilter() { 
		 
		Filter filter = new Filter() {

		            @Override
		            protected void publishResults(CharSequence constraint, FilterResults results) {

		            	// Filter calls this on the UI thread, after performFiltering has run on a
		            	// worker thread.
		            	shownList = (MixedList) results.values;
		                notifyDataSetChanged();
		            }

		            @Override
		            protected FilterResults performFiltering(CharSequence constraint) {
		            	
		                FilterResults results = new FilterResults();
		                MixedList FilteredArrList = new MixedList();

		               // If the user didn't type anything, just send everyone.
		               if (TextUtils.isEmpty(constraint))  {
		            	   // An empty query copies the whole list, so clearing the search text
		            	   // restores every item.
		            	   FilteredArrList.addAll(list);
		               } else {

		                 // Otherwise keep the items starting with the query text
		                 for (Mixed mixed: list) {
		                	 // Items are tested in full-list order; the list order is kept, and
		                	 // notifyDataSetChanged then sorts the result.
		                	 if (mixed.startsWith(constraint.toString())) {
				                     FilteredArrList.add(mixed);
		                	 }
		                 }
		                }

		    
		                results.count = FilteredArrList.size();
		                results.values = FilteredArrList;
		                return results;
		            }
		        };
	    
		 return filter;
		 
	}
	
	public final boolean switchChecked(int _position) {

		// The position maps through shownList to the visible item. It relies on getView having
		// stored an entry for that item, and it does not refresh the list.
		boolean newValue = !myChecked.get(getItem(_position));
		myChecked.put(getItem(_position), newValue);
		return newValue;
	}

	/**
	 * Stores the value as given for any item, shown or not, without refreshing.
	 */
	public final boolean setChecked(Mixed mixed, Boolean _value) {

		myChecked.put(mixed, _value);
		return _value;
	}

	public final MixedList getCheckedItems() {
		
		MixedList mixedList = new MixedList();
		// Results follow HashMap iteration order, not list order, and only cover items that are in
		// the map.
		for (Map.Entry<Mixed, Boolean> entry : myChecked.entrySet()) {
			
			if (entry.getValue())
				mixedList.add(entry.getKey());
			
		}
		
		return mixedList;
		
	}

	
	
	/**
	 * Sets every item in the full list, including those hidden by the current filter, then
	 * refreshes the rows.
	 */
	public void checkAll(Boolean _state) {
		
		for (Mixed mixed : list) {

			myChecked.put(mixed, _state);
		}
		
		notifyDataSetChanged();
	}

}
