/*
 * Adapts a BaseList of models to an ArrayAdapter. getCount and getItem read the wrapped list
 * instead of the ArrayAdapter's own storage, which this constructor leaves empty. getView inflates
 * item_base, tags it with an empty ViewHolder and binds no data, leaving subclasses to override it
 * with real rows.
 */
package com.pelsavan.wideovox.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belrato.core.BaseList;
import com.belrato.core.BaseModel;
import com.pelsavan.wideovox.R;

@SuppressWarnings("rawtypes")
public class BaseAdapter<E extends BaseList<? extends BaseModel>> extends ArrayAdapter<BaseModel> {
    /** List of data models */
    protected E          list      = null;
    /** Inflater */
    protected LayoutInflater        inflater  = null;

    public BaseAdapter(Context context, E list) {
        super(context, R.layout.item_base);
        this.list = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BaseModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_base, null);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);
        }
        else {
            // A recycled view reads back the holder stored at inflation and is returned unchanged.
            viewHolder = (ViewHolder)view.getTag();
        }

        return view;
    }

    /** Get the list for the adapter */
    public E getList() {
        return list;
    }

    /** Utility for stock a view holder */
    public static class ViewHolder {

    }
}
