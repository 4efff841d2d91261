/*
 * Shows one row per renter object in a JSONArray, with name, phone and the phone number's location
 * text, plus three actions. The edit button forwards the row position to the hosting Context,
 * which must implement EditSingleRenterListener because the constructor casts it. The dial and
 * message areas build phone intents from the row's phone field. Each getView call inflates a new
 * row, so no view state carries between rows.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitra.R;
import com.ixvitra.activity.addressbook.EditSingleRenterListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenterInfoAdapter extends BaseAdapter{

	private Context context;
	private JSONArray jsonArray;
	private EditSingleRenterListener editSingleRenterListener;
	public RenterInfoAdapter(Context context,JSONArray jsonArray){
		this.context=context;
		this.jsonArray=jsonArray;
		editSingleRenterListener = (EditSingleRenterListener)context;
		
	}
	@Override
	public int getCount() {
		
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		
		// Always null, so rows are identified only by position, as in the edit callback.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_renter_info, null);
		final Button mEditRenterButton=(Button)view.findViewById(R.id.click_to_edit_renter_btn); 
		final TextView mRenterName= (TextView)view.findViewById(R.id.item_renter_name);
		final TextView mRenterPhone= (TextView)view.findViewById(R.id.item_renter_phone);
		final TextView mPhoneNumAddress= (TextView)view.findViewById(R.id.item_renter_phone_detail);
        mEditRenterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editSingleRenterListener.onEditButtonClick(position);
				
			}
		});
        
        
		JSONObject obj = jsonArray.optJSONObject(position);
		mRenterName.setText(obj.optString("name"));
		mRenterPhone.setText(obj.optString("phone"));
		String mPhoneNumString = obj.optString("mobile_address");
		// optString returns an empty string for a missing key, so that case shows blank text.
		if (!mPhoneNumString.isEmpty()&&mPhoneNumString!=null) {
			mPhoneNumAddress.setText(mPhoneNumString);
		}else {
			mPhoneNumAddress.setText("");
		}
		
		LinearLayout phoneLinearLayout = (LinearLayout)view.findViewById(R.id.renter_info_dial);
		// Each dial area takes its row position as its view id.
		phoneLinearLayout.setId(position);
		phoneLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mPhoneNum = "";
				try {
					// The number is read again at click time. If the lookup fails it stays empty.
					mPhoneNum  = jsonArray.getJSONObject(position).getString("phone");
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				Intent mDialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mPhoneNum));
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				mDialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mDialIntent);
			}
		});
		LinearLayout messageLinearLayout = (LinearLayout)view.findViewById(R.id.renter_info_send_message);
		messageLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mPhoneNum = "";
				try {
					mPhoneNum  = jsonArray.getJSONObject(position).getString("phone");
				} catch (JSONException e) {	
					e.printStackTrace();
				}
				Uri smsToUri = Uri.parse("smsto:"+mPhoneNum);
				// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the phone
				// number.
				Intent messageIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
				context.startActivity(messageIntent);
			}
		});
		return view;
	}


}
