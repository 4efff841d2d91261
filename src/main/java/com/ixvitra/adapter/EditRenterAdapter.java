/*
 * Lets the user edit a list of renters, each a JSON object with name and phone, directly in list
 * rows. Each row gets text watchers that write edits back into the shared list and tell the
 * hosting EditRenterActivity whether the edited row is complete. Each row also has a delete icon
 * that collapses the row with an animation before removing its entry. The context must be an
 * EditRenterActivity because the watcher casts it.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvitra.R;
import com.ixvitra.activity.addressbook.EditRenterActivity;
import com.ixvitra.utils.AppLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditRenterAdapter extends BaseAdapter {
	private static final String TAG = EditRenterAdapter.class.getSimpleName();
	private ArrayList<JSONObject> jsonObjects;
	private Context context;
	/**
	 * Point at the editors of whichever row getView built most recently; each row's watchers do
	 * not use them.
	 */
	private EditText mRenterName, mRenterPhone;
	private static boolean hadEditedName = false;
	private static boolean hadEditedPhone = false;
	private ListView listView;
	/**
	 * Collapse animation length in milliseconds.
	 */
	static final int ANIMATION_DURATION = 420;

	public EditRenterAdapter(Context context,
			ArrayList<JSONObject> jsonObjects, ListView listView) {
		this.context = context;
		this.jsonObjects = jsonObjects;
		this.listView = listView;
	}

	@Override

	public int getCount() {
		return jsonObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so each row carries
		// only the watchers added here and none from an earlier position.
		final View view = LayoutInflater.from(context).inflate(
				R.layout.list_item_renter_edit, null);
		mRenterName = (EditText) view.findViewById(R.id.item_renter_name_edit);
		mRenterPhone = (EditText) view
				.findViewById(R.id.item_renter_phone_edit);
		ImageView mDeleteRenter = (ImageView) view
				.findViewById(R.id.del_renter_phone);
		mDeleteRenter.setTag(position);
		JSONObject obj = jsonObjects.get(position);
		// Text is set before the watchers are attached, so filling the fields does not write back
		// or touch the footer. getString throws on a missing key: a row lacking name leaves both
		// fields empty, and one lacking phone leaves only the phone empty.
		try {
			mRenterName.setText(obj.getString("name"));
			mRenterPhone.setText(obj.getString("phone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/**
		 * 租客名字监听
		 */
		mRenterName.addTextChangedListener(new MyTextWatcher(position, "name"));
		/**
		 * 租客号码监听
		 */
		mRenterPhone.addTextChangedListener(new MyTextWatcher(position, "phone"));

		/**
		 * 删除租客
		 */
		mDeleteRenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last remaining renter cannot be deleted; with one row only a toast is shown.
				if (jsonObjects.size() > 1) {
					deleteCell(view, position);
				} else {
					Toast.makeText(context, "至少填写一位租客信息", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return view;
	}

	private class MyTextWatcher implements TextWatcher {
		private int position;
		private String type;

		public MyTextWatcher(int pos, String type) {
			this.position = pos;
			this.type = type;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The row's JSONObject is changed in place, so the set call below stores the same
			// object again.
			JSONObject json = jsonObjects.get(position);
			try {
				if ("name".equals(type)) {
					json.put("name", s.toString());
				} else if ("phone".equals(type)) {
					json.put("phone", s.toString());
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
			jsonObjects.set(position, json);
			EditRenterActivity editRenterActivity = (EditRenterActivity) context;
			// The footer is enabled only when both fields of the edited row are non-empty.
			if (json.optString("name").length() > 0
					&& json.optString("phone").length() > 0) {
				editRenterActivity.setFooterButtonBackground(true);
			} else {
				editRenterActivity.setFooterButtonBackground(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

	}

	/**
	 * The entry is removed only when the collapse ends; notifyDataSetChanged then rebuilds every
	 * row, so the watchers and delete tags get the shifted positions.
	 */
	private void deleteCell(final View v, final int index) {
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override 
			public void onAnimationEnd(Animation animation) { 
				jsonObjects.remove(index);
				notifyDataSetChanged();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		};
		collapse(v, al);
	}

	private void collapse(final View v, Animation.AnimationListener al) {
		// Height measured before shrinking starts; every frame scales down from this value.
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// On the final frame the row is hidden rather than given height 0.
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					AppLog.e(TAG, "interpolatedTime  "+interpolatedTime);
					// Height falls on a cubic curve: for an initial 120 px at time 0.5 it is 120 -
					// 15 = 105, so most of the shrinking happens late.
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime
									* interpolatedTime * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the framework that layout bounds change on each frame.
				return true;
			}
		};

		if (al != null) {
			anim.setAnimationListener(al);
		}
		anim.setDuration(ANIMATION_DURATION);
		v.startAnimation(anim);
	}
}
