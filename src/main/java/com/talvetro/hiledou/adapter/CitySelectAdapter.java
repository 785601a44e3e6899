/*
 * Lists province or city entries, each a map with "name" and "code" keys, and drives a two-step
 * pick inside CitySelectActivity. The activity holds all shared state: its isEntrySelectCity flag
 * decides what a tap means, and its province and city fields collect the choices. In the first
 * step a tap stores the province and hands its code back to the activity. In the second step a tap
 * stores the city and returns both names as the activity's result.
 */
package com.talvetro.hiledou.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.CitySelectActivity;

import java.util.HashMap;
import java.util.List;

public class CitySelectAdapter extends BaseAdapter {
	private String TAG = CitySelectAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private final CitySelectActivity context;
	private List<HashMap<String, String>> myList;

	public CitySelectAdapter(CitySelectActivity context,
			List<HashMap<String, String>> myList) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.myList = myList;
	}

	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.province_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// A map without a "name" or "code" key yields null here. Both values are final so that the
		// click listener below can capture them.
		final String privince =((HashMap<String, String>)(getItem(position))).get("name");
		final String code =((HashMap<String, String>)(getItem(position))).get("code");
		holder.setData(privince,position);
		// The listener is replaced on every bind, so a recycled row always acts on the entry now
		// shown in it rather than the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//城市选择
				if(!context.isEntrySelectCity){
					// In the province step the tapped name is kept on the activity and its code is
					// passed to initCitySelect. Nothing is returned yet.
					context.province = privince;
					context.initCitySelect(code);
				}
				else{					
					// In the city step the province field still holds the earlier tap. Both names
					// leave under the "province" and "city" keys with result code 3, which the
					// caller must match.
					context.city = privince;
					Log.i(TAG, "position:"+position+" privince:"+context.province+" city:"+context.city);
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("province", context.province);
					b.putString("city", context.city);
					intent.putExtras(b);	
					context.setResult(3, intent);
					context.finish();
				}					
			}
		});

		return convertView;
	}

	class Holder {
		TextView cityName;

		public Holder(View view) {
			cityName = (TextView) view.findViewById(R.id.provinceName);
		}

		public void setData(String city, int pos) {
			cityName.setText(city);
		}
	}
}
