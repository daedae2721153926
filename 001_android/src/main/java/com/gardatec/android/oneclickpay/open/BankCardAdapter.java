/*
 * Adapts a list of bank JSON objects to list rows, each row a plain text view showing the object's
 * name field.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bank list rows: each shows the bank's name.
 */
final class BankCardAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<JSONObject> banks;

	BankCardAdapter(Context context, ArrayList<JSONObject> banks) {
		this.context = context;
		this.banks = banks;
	}

	@Override
	public final int getCount() {
		return banks.size();
	}

	@Override
	public final Object getItem(int position) {
		return banks.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a new row gets the text size, colour and
		// padding, so every row keeps the same look.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(context);
			row.setTextSize(18);
			row.setTextColor(0xff5d5d5d);
			row.setPadding(24, 24, 24, 24);
		}
		// optString yields an empty string when a bank has no name field, so such a row shows
		// blank.
		row.setText(banks.get(position).optString("name"));
		return row;
	}
}
