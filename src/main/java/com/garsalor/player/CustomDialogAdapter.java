/*
 * Shows each dialog choice as a row that pairs options[i] as the label with imgs[i] as the icon,
 * and inflates a new dialogoption view on every getView call instead of reusing convertView.
 */
package com.garsalor.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogAdapter extends ArrayAdapter<String> {
	
	String[] options;
	int[] imgs;
	public CustomDialogAdapter(Context context, int options_id, String[] options, int[] imgs) {
		super(context, options_id, options);
		this.options = options;
		this.imgs = imgs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater flater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowview = flater.inflate(R.layout.dialogoption, null);
		TextView txtTitle = (TextView) rowview.findViewById(R.id.tlabel);
		ImageView imageView = (ImageView) rowview.findViewById(R.id.iIcon);
		txtTitle.setText(options[position]);
		// imgs must be at least as long as options, or this line throws
		// ArrayIndexOutOfBoundsException for the later rows.
		imageView.setImageResource(imgs[position]);
		return rowview;
	};
}
