/*
 * Wraps a Volley queue created per instance. setRequest builds one StringRequest whose form
 * parameters come from the supplied map, and addToRequestQueue tags and enqueues it; nothing is
 * sent before that call. cancelPendingRequests cancels queued requests carrying the given tag.
 */
package com.ixvitra.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class HttpRequest {
	private static final String TAG = HttpRequest.class.getSimpleName();

	private Context mContext;
	private RequestQueue mRequestQueue;
	private StringRequest mRequest;
	private String mTag;
	private Map<String, String> mData;

	public HttpRequest(Context context) {
		mContext = context;
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext);
	}

	public void setRequest(int method, String url, Map<String, String> data, Response.Listener<String> listener,
						   Response.ErrorListener errorListener, String tag) {
		mData = data;
		// getParams reads the field mData when Volley asks for it. A later setRequest on this
		// instance therefore changes the parameters of an earlier request that has not yet been
		// sent.
		mRequest = new StringRequest(method, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				return mData;
			}
		};
		mTag = tag;
	}

	public void addToRequestQueue() {
		if(mRequest != null) {
			// A null or empty tag falls back to the class name, so
			// cancelPendingRequests("HttpRequest") cancels requests queued without a tag.
			mRequest.setTag(TextUtils.isEmpty(mTag) ? TAG : mTag);
			Log.d(TAG, mRequest.getUrl());
			mRequestQueue.add(mRequest);
		}
	}

	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null)
			mRequestQueue.cancelAll(tag);
	}
}
