/*
 * Shows a list of AdapterItems, one row each, and fills each row's name from the wrapped data.
 */
package com.obderix.hishare.artisan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obderix.hishare.R;

import org.teleal.cling.model.meta.Device;

/**
 * A list of renderers: each row shows the renderer's name.
 */
public class CustomArrayAdapter extends ArrayAdapter<AdapterItem> {

	public CustomArrayAdapter(Context context, int resource) {
		// No list is given here, so the adapter starts empty and items are added later.
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.hmd_generic_item, parent, false);
		}
		// A Device row shows its friendly name; any other data shows its string form, and null
		// data shows "null".
		Object data = getItem(position).getData();
		((TextView) convertView.findViewById(R.id.name)).setText(data instanceof Device ? ((Device) data)
				.getDetails().getFriendlyName() : String.valueOf(data));
		return convertView;
	}
}
