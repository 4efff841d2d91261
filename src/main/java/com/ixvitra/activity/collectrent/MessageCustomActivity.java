/*
 * Lets the user write one custom message line and add it on the server, change an existing one, or
 * delete it, then closes with a result code for the caller. The caller's "from_where" extra picks
 * the mode: "1" means edit or delete an existing item whose id, content and list position come in
 * the intent, and any other value means a new entry with the delete button hidden. Each action
 * builds a POST through HttpRequest, with this activity as the error listener and an
 * action-specific listener that reads retCode from the JSON reply. On success the activity returns
 * 2 for add, 4 for edit and 3 for delete (with the position), so the list screen can reload or
 * drop the row.
 */
package com.ixvitra.activity.collectrent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.model.User;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCustomActivity extends BaseActivity implements Response.ErrorListener {

    /**
     * Holds whichever of the add, edit or delete requests was built last; all three reuse this
     * field.
     */
    private HttpRequest saveRequest;

    private final static String PARAMS_USER_ID = "user_id";
    private final static String PARAMS_CONTENT = "content";
    private final static String PARAMS_MESSAGE_ID = "message_id";

    private final static String TAG = MessageCustomActivity.class.getSimpleName();

    private EditText mEditText;

    private Button mButton;

    private TextView mTextViewLeft;
    private TextView mTextViewRight;

    private TextView mTextViewTitle;

    /**
     * Progress dialog shown only while a delete runs; the listeners and the error handler dismiss
     * it only if it exists.
     */
    private ProgressDialog loading;

    /**
     * Mode chosen by the caller: "1" edits an existing item, any other value creates a new one.
     * Set in loadData and read again on save.
     */
    private String fromWhere;

    /**
     * Server id of the item being edited or deleted; it stays null in create mode.
     */
    private String itemId;

    /**
     * Index of the item in the caller's list, echoed back on delete so the caller can remove that
     * row.
     */
    private int position;

    /**
     * Handles the add reply: retCode 0, which optInt also returns when the key is missing, returns
     * result 2 and closes; any other code or an unparseable body shows an error toast and keeps
     * the screen open.
     */
    private class SaveListener implements Response.Listener<String> {

        @Override
        public void onResponse(String jsonObjectString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                if (jsonObject.optInt("retCode") == 0) {
                    Toast.makeText(MessageCustomActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    setResult(2, null);
                    finish();
                } else {
                    Toast.makeText(MessageCustomActivity.this, "对不起，服务器可能出错了",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MessageCustomActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not parsing succeeded, so the dialog never stays up after a reply
            // arrives.
            if (loading != null) {
                loading.dismiss();
            }
        }
    }

    /**
     * Queues the add request; the body is read from the editor at this moment, so text typed
     * afterwards is not sent.
     */
    private void initSaveRequest() {
        saveRequest = new HttpRequest(this.getApplicationContext());
        saveRequest.setRequest(Method.POST, getSaveUrl(), getSaveRequestParam(),
                new SaveListener(), this, TAG);
        saveRequest.addToRequestQueue();
    }

    /**
     * The trailing "?" stays in the URL; the parameters travel in the POST body built by
     * getSaveRequestParam.
     */
    private String getSaveUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/MessageTemplate")
                .append("/addCustomContent?");
        return url.toString();
    }

    private Map<String, String> getSaveRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        // Appending "" turns the user id into its string form for the form map.
        String userId = new User(this).getId() + "";
        map.put(PARAMS_USER_ID, userId);
        map.put(PARAMS_CONTENT, mEditText.getText().toString());
        return map;
    }

    /**
     * Same flow as SaveListener but for edits, returning result 4 so the caller reloads its list.
     */
    private class EditListener implements Response.Listener<String> {

        @Override
        public void onResponse(String jsonObjectString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                if (jsonObject.optInt("retCode") == 0) {
                    Toast.makeText(MessageCustomActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    setResult(4, null);
                    finish();
                } else {
                    Toast.makeText(MessageCustomActivity.this, "对不起，服务器可能出错了",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MessageCustomActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
            if (loading != null) {
                loading.dismiss();
            }
        }
    }

    /**
     * Reuses saveRequest for the edit call; only the URL, parameters and listener differ from
     * initSaveRequest.
     */
    private void initEditRequest() {
        saveRequest = new HttpRequest(this.getApplicationContext());
        saveRequest.setRequest(Method.POST, getEditUrl(), getEditRequestParam(),
                new EditListener(), this, TAG);
        saveRequest.addToRequestQueue();
    }

    private String getEditUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/MessageTemplate")
                .append("/editCustomContent?");
        return url.toString();
    }

    /**
     * Edit sends the item id instead of the user id, so it depends on itemId having been set by
     * loadData in edit mode.
     */
    private Map<String, String> getEditRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(PARAMS_MESSAGE_ID, itemId);
        map.put(PARAMS_CONTENT, mEditText.getText().toString());
        return map;
    }

    /**
     * On success returns result 3 with the original position in the intent, which the caller uses
     * to remove that row without reloading.
     */
    private class DeleteListener implements Response.Listener<String> {

        @Override
        public void onResponse(String jsonObjectString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                if (jsonObject.optInt("retCode") == 0) {
                    Toast.makeText(MessageCustomActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra("position", position);
                    setResult(3, data);
                    finish();
                } else {
                    Toast.makeText(MessageCustomActivity.this, "对不起，服务器可能出错了",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MessageCustomActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
            if (loading != null) {
                loading.dismiss();
            }
        }
    }

    /**
     * Sends only the item id; called from the delete title button, which stays visible only in
     * edit mode.
     */
    private void initDeleteRequest() {
    	
        saveRequest = new HttpRequest(this.getApplicationContext());
        saveRequest.setRequest(Method.POST, getDeleteUrl(), getDeleteRequestParam(),
                new DeleteListener(), this, TAG);
        saveRequest.addToRequestQueue();
    }

    private String getDeleteUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/MessageTemplate")
                .append("/deleteCustomContent?");
        return url.toString();
    }

    private Map<String, String> getDeleteRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(PARAMS_MESSAGE_ID, itemId);
        return map;
    }

    /**
     * The left title text cancels and the right one deletes; both register this activity as click
     * listener and are told apart by view id in widgetClick.
     */
    private void initTitleBar() {

        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
        mTextViewLeft.setText(R.string.cancel);
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);

        mTextViewTitle.setText("自定义内容");
        mTextViewTitle.setVisibility(View.VISIBLE);

        mTextViewRight.setText(R.string.delete);
        mTextViewRight.setVisibility(View.VISIBLE);
        mTextViewRight.setOnClickListener(this);
    }

    /**
     * Also binds the editor and save button that loadData and the request builders later read.
     */
    @Override
    protected void initWidget() {
        setContentView(R.layout.message_custom);
        initTitleBar();
        mEditText = (EditText) findViewById(R.id.message_custom_content);

        mButton = (Button) findViewById(R.id.message_custom_save_btn);

        mButton.setOnClickListener(this);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            // Delete path: checks connectivity first, then queues the request and shows the
            // dialog; the reply arrives later on the main thread, so loading is already set when a
            // listener reads it.
            case R.id.tv_title_right:
                if(!NetWorkUtils.isNetworkConnected(this)){
                Toast.makeText(this, "请您连接到网络后再试",      Toast.LENGTH_SHORT).show();        	
                return;
                }
            	initDeleteRequest();
                loading = ProgressDialog.show(this, null, "正在加载...");
                break;
            case R.id.tv_title_left:
                finish();
                break;
            case R.id.message_custom_save_btn:
                // Only an exactly empty text is rejected; text made of spaces is sent as it is.
                if (mEditText.getText().toString().equals("")) {
                    Toast.makeText(this, "自定义内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                	if(!NetWorkUtils.isNetworkConnected(this)){
                        Toast.makeText(this, "请您连接到网络后再试",      Toast.LENGTH_SHORT).show();        	
                        return;
                        }
                    // Mode decides the call: edit mode posts editCustomContent with the item id,
                    // otherwise addCustomContent with the user id.
                    if (fromWhere.equals("1")) {
                        initEditRequest();
                    } else {
                        initSaveRequest();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs initWidget to have run first, since it writes into mEditText and mTextViewRight. Every
     * extra is read through getExtras, so the caller must pass at least "from_where".
     */
    @Override
    protected void loadData() {
        fromWhere = getIntent().getExtras().getString("from_where");
        if (fromWhere.equals("1")) {
            itemId = getIntent().getExtras().getString("itemId");
            // Prefills the editor with the existing text and relabels the button, so saving edits
            // the line rather than adding a new one.
            mEditText.setText(getIntent().getExtras().getString("itemContent"));
            position = getIntent().getExtras().getInt("position");
            mButton.setText("修改");
        } else {
            mEditText.setText("");
            // A new item has nothing to delete, so the delete title button is removed from the
            // layout.
            mTextViewRight.setVisibility(View.GONE);
        }
    }

    /**
     * Shared error path for all three requests: logs, shows a network toast and closes the dialog,
     * leaving the screen open for a retry.
     */
    @Override
    public void onErrorResponse(VolleyError e) {
        AppLog.e(TAG, e.toString());
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
        if (loading != null) {
            loading.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start and end calls in onResume and onPause report time spent on this screen to
        // the analytics library.
        MobclickAgent.onPageStart("自定义短信页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("自定义短信页面");
        MobclickAgent.onPause(this);
    }
}
