/*
 * Shows message templates with a truncated preview and a checkbox that mirrors each template's
 * show_content flag. Checkbox changes are reported by position to the hosting context, which must
 * implement MessageTemplateListener.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvitra.R;
import com.ixvitra.activity.collectrent.MessageTemplateListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageTemplateListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<JSONObject> list;
    private MessageTemplateListener messageTemplateListener;

    public MessageTemplateListAdapter(Context context, ArrayList<JSONObject> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
        messageTemplateListener = (MessageTemplateListener) context;
    }

    public void refresh(ArrayList<JSONObject> list) {
        // Kept by reference, not copied.
        this.list = list;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_message_template,
                    null);
            viewHolder.messageTv = (TextView) convertView
                    .findViewById(R.id.list_item_message_template_tv);
            viewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.list_item_message_template_check);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener is replaced on every bind, so a recycled box reports its current position.
        // Because it is attached before setChecked below, binding a row whose box state differs
        // also calls onCheckBoxListener with the stored value.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                messageTemplateListener.onCheckBoxListener(position, isChecked);
            }
        });

        JSONObject json = list.get(position);
        String mText = json.optString("content");
        String show_content = json.optString("show_content");
        // Content longer than 16 characters is cut to its first 16 plus a dotted ellipsis: 20
        // characters show 16, and exactly 16 show unchanged.
        if (mText.length() > 16) {
            viewHolder.messageTv.setText(mText.substring(0, 16) + "······");
        } else {
            viewHolder.messageTv.setText(mText);
        }
        // Only the string 1 checks the box; any other value clears it, including a missing field
        // read as an empty string.
        if (show_content.equals("1")) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }
        return convertView;
    }

    class ViewHolder {
        TextView messageTv;
        CheckBox checkBox;
    }
}
