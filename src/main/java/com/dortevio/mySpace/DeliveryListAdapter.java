/*
 * Feeds a list of DeliveryItem rows into a list view, reusing recycled row views and filling each
 * row's three text views from the item at that position.
 */
package com.dortevio.mySpace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeliveryListAdapter extends ArrayAdapter<DeliveryItem> {

		private ArrayList<DeliveryItem> items;
	    
	    public DeliveryListAdapter(Context context, int textViewResourceId, ArrayList<DeliveryItem> objects) {
	            super(context, textViewResourceId, objects);
	            // Keeps a reference to the list passed in, so getView reads rows from that same
	            // list by position.
	            this.items = objects;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // Inflates the delivery_list row layout only when no recycled view is offered;
	            // otherwise the recycled row's text views are overwritten below.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.delivery_list, null);
	            }
	            
	            DeliveryItem custom_list_data = items.get(position);
	            
	            // For a null entry the text views are left untouched and the view is returned as
	            // inflated or recycled.
	            if (custom_list_data != null) {
	            	TextView tNum = (TextView) v.findViewById(R.id.textView_num);
	            	TextView tDay = (TextView) v.findViewById(R.id.textView_day);
	            	TextView tFee = (TextView) v.findViewById(R.id.textView_fee);
	            	
	            	tNum.setText(custom_list_data.getNum());
	            	tDay.setText(custom_list_data.getDay());
	            	tFee.setText(custom_list_data.getFee());
	            }
	            return v;
	    }

}
