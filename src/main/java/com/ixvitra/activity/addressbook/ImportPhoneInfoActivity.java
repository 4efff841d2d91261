/*
 * Lets the user pick phone contacts and returns the picks to the calling screen. An
 * AsyncQueryHandler reads the name, number and sort key of each phone entry in sort-key order and
 * wraps every row in a RenterInfoItem. ListAdapter shows that list and builds the
 * letter-to-first-row index used by the A-Z side bar. Tapping a row flips its status and rebuilds
 * dataSendBackList from the checked rows, and the right title button returns that list. Touching a
 * side-bar letter scrolls to its group and flashes the letter in an overlay window, which a
 * delayed Runnable hides again.
 */
package com.ixvitra.activity.addressbook;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.utils.AppLog;
import com.ixvitra.view.MyLetterListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ImportPhoneInfoActivity extends BaseActivity {

	private static final String TAG = ImportPhoneInfoActivity.class
			.getSimpleName();
	/* 手机联系人对应的联系人姓名 */
	private final static String NAME = "name";
	/* 手机联系人对应的联系人号码 */
	private final static String NUMBER = "number";
	/* 手机联系人对应的拼音 */
	private final static String SORT_KEY = "sort_key";
	/* 标志此号码是否添加到service */
	private final static String STATUS = "status";

	private ContentValues dataContentValues;
	/**
	 * ContentValues of the checked rows in list order; rebuilt on every row tap and returned by
	 * the confirm button.
	 */
	private List<ContentValues> dataSendBackList;

	private TextView mTextViewLeft;
	private TextView mTextViewRight;
	private TextView mTextViewTitle;
	private ListView personList;
	private List<RenterInfoItem> list;
	private ListAdapter listAdapter;
	private AsyncQueryHandler asyncQuery;
	private MyLetterListView letterListView; // A-Z显示列表
	private HashMap<String, Integer> alphaIndexer;// 判断A-Z顺序显示
	private Handler handler;
	private OverlayThread overlayThread; // 显示首字母对话框
	private TextView overlay; // 对话框首字母textview
	private String[] sections;// 存放存在的汉语拼音首字母

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initRequest below needs asyncQuery, personList and list, all created in initWidget, so
		// initWidget must already have run when this point is reached.
		super.onCreate(savedInstanceState);

		// 查询手机联系人
		initRequest();
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.add_renter_from_local);
		initTitleBar();
		personList = (ListView) findViewById(R.id.add_renter_from_local_listview);
		letterListView = (MyLetterListView) findViewById(R.id.letter_listview);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		list = new ArrayList<ImportPhoneInfoActivity.RenterInfoItem>();
		dataSendBackList = new ArrayList<ContentValues>();
		personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				listAdapter.notifyDataSetChanged();
				// Only the tapped row is flipped; the loop then rebuilds the selection from every
				// row's status. Example: with rows 0 and 2 checked, tapping row 0 leaves only row
				// 2's values.
				list.get(position).status = !list.get(position).status;
				// Clearing first means each checked row is held once and in list order, however
				// many taps came before.
				dataSendBackList.clear();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).status) {
						dataSendBackList.add(list.get(i).contentValues);
						AppLog.e(TAG, "aha");
					} else {
						dataSendBackList.remove(list.get(i).contentValues);
					}
				}
				AppLog.e(TAG, "选中数据" + dataSendBackList.toString());
			}
		});
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		case R.id.tv_title_right:
			Intent intent = new Intent();

			Bundle bundle = new Bundle();
			// The selection travels under "renter_list" inside a Bundle stored as the "data"
			// extra, so the caller has to unpack both levels.
			bundle.putSerializable("renter_list", (Serializable) dataSendBackList);
			intent.putExtra("data", bundle);
			setResult(RESULT_OK, intent);
			finish();
		default:
			break;
		}
	}

	@Override
	protected void loadData() {
	}

	private void initTitleBar() {

		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		mTextViewLeft.setText("取消");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);

		mTextViewTitle.setText("本地通讯录");

		mTextViewRight.setText("确定");
		mTextViewRight.setVisibility(View.VISIBLE);
		mTextViewRight.setOnClickListener(this);

		// Replaces the fixed title set above, so the screen shows the "house_name" extra;
		// getExtras() must not be null here.
		mTextViewTitle.setText(getIntent().getExtras().getString("house_name"));
		mTextViewTitle.setVisibility(View.VISIBLE);

	}

	private void initRequest() {
		Uri uri = Uri.parse("content://com.android.contacts/data/phones");
		// The column order matters because onQueryComplete reads name, number and sort key by
		// index 1, 2 and 3.
		String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY };
		// Sorting by sort_key keeps rows with the same first letter together, which the header and
		// index logic in ListAdapter relies on.
		asyncQuery.startQuery(0, null, uri, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("导入手机联系人界面");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("导入手机联系人界面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The overlay was added straight to the WindowManager in initOverlay, so it has to be
		// removed here or the window outlives the activity.
		super.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
	}

	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or empty cursor sets no adapter, so the side bar only sees the empty
			// alphaIndexer made in initWidget and ignores every touch.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					RenterInfoItem renterInfoItem = new RenterInfoItem();
					renterInfoItem.contentValues = new ContentValues();
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					String number = cursor.getString(2);
					String sortKey = cursor.getString(3);
					// A leading +86 is cut off, e.g. "+86123" is stored as "123"; other numbers
					// are kept as read, and every item starts unchecked.
					if (number.startsWith("+86")) {
						renterInfoItem.status = false;
						renterInfoItem.contentValues.put(NAME, name);
						renterInfoItem.contentValues.put(NUMBER,
								number.substring(3));
						renterInfoItem.contentValues.put(SORT_KEY, sortKey);
					} else {
						renterInfoItem.status = false;
						renterInfoItem.contentValues.put(NAME, name);
						renterInfoItem.contentValues.put(NUMBER, number);
						renterInfoItem.contentValues.put(SORT_KEY, sortKey);
					}
					list.add(renterInfoItem);
				}
				// The adapter is built only after all rows are in, because its constructor
				// computes the letter index once from the full list.
				if (list.size() > 0) {
					listAdapter = new ListAdapter(getApplicationContext(), list);
					personList.setAdapter(listAdapter);
					listAdapter.notifyDataSetChanged();
				}
			}
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	private void setAdapter(List<RenterInfoItem> list) {
		listAdapter = new ListAdapter(this, list);
		personList.setAdapter(listAdapter);
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<RenterInfoItem> list;

		public ListAdapter(Context context, List<RenterInfoItem> list) {
			this.inflater = LayoutInflater.from(context);
			this.list = list;

			// Each new adapter replaces the shared alphaIndexer and sections. sections is as long
			// as the list but filled only at the first row of each letter group, exactly where
			// alphaIndexer points. Example: first letters A, A, B give {A=0, B=2} and [A, null,
			// B].
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = getAlpha(list.get(i).contentValues
						.getAsString(SORT_KEY));
				// 上一个汉语拼音首字母，如果不存在为“ ”
				String previousStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).contentValues
						.getAsString(SORT_KEY)) : " ";
				// The first row always starts a group because getAlpha never returns " ". A letter
				// appearing in two separate runs ends up indexed at the later run.
				if (!previousStr.equals(currentStr)) {
					alphaIndexer.put(currentStr, i);
					sections[i] = currentStr;
				}
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_item_add_renter_from_list, null);
				viewHolder = new ViewHolder();
				viewHolder.alpha = (TextView) convertView
						.findViewById(R.id.alpha);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.item_renter_name);
				viewHolder.number = (TextView) convertView
						.findViewById(R.id.item_renter_phone);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.add_renter_from_local_checkbox);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = list.get(position).contentValues;
			boolean status = list.get(position).status;
			viewHolder.name.setText(cv.getAsString(NAME));
			viewHolder.number.setText(cv.getAsString(NUMBER));
			// The check state comes from the item, not the view, so a recycled row shows the right
			// state.
			viewHolder.checkBox.setChecked(status);
			// 当前汉语拼音首字母
			String currentStr = getAlpha(list.get(position).contentValues
					.getAsString(SORT_KEY));
			// 上一个汉语拼音首字母，如果不存在为“ ”
			String previousStr = (position - 1) >= 0 ? getAlpha(list.get(
					position - 1).contentValues.getAsString(SORT_KEY)) : " ";
			// Same group rule as the constructor; the GONE branch also hides a header left over on
			// a recycled view.
			if (!previousStr.equals(currentStr)) {
				viewHolder.alpha.setVisibility(View.VISIBLE);
				viewHolder.alpha.setText(currentStr);
			} else {
				viewHolder.alpha.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView alpha;
			TextView number;
			TextView name;
			CheckBox checkBox;
		}

	}

	/**
	 * One contact row: contentValues holds name, number and sort key, and status is whether it is
	 * checked.
	 */
	class RenterInfoItem {
		public ContentValues contentValues;
		public boolean status = false;

		public RenterInfoItem() {
		}
	}

	/**
	 * 初始化汉语拼音首字母弹出提示框
	 */
	private void initOverlay() {
		// The overlay is its own window, neither touchable nor focusable, so touches reach the
		// list beneath; it stays invisible until a letter is touched.
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.address_book_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, params);
	}

	// 获取汉语拼音首字母A-Z
	private String getAlpha(String str) {
		// Gives the upper-case first letter used for grouping, or "#" for null, blank or
		// non-letter input. If the first non-space character is not A-Z or a-z, the whole string
		// goes through getPinYinHeadChar and the result's first character is tested again.
		// Examples: "abc" gives "A"; "3abc" is unchanged by the conversion and gives "#".
		if (str == null)
			return "#";
		if (str.trim().length() == 0)
			return "#";
		String regex = "^[A-Za-z]+$";
		Pattern pattern = Pattern.compile(regex);
		char c = str.trim().substring(0, 1).charAt(0);
		AppLog.e(TAG, c + "");
		Matcher matcher = pattern.matcher(c + "");
		if (!matcher.matches()) {
			c = getPinYinHeadChar(str).trim().substring(0, 1).charAt(0);
			AppLog.e(TAG, "AHA");
			AppLog.e(TAG, c + "");
		}
		matcher = pattern.matcher(c + "");
		if (matcher.matches()) {
			AppLog.d(TAG, "valid:" + c);
			return (c + "").toUpperCase();
		} else {
			AppLog.d(TAG, "invalid:" + c);
			return "#";
		}
	}

	// 获取汉字串拼音首字母，英文字符不变
	private String getPinYinHeadChar(String chineses) {
		String pinyinName = "";
		// pinyin4j returns null for a character that is not Chinese, which is kept as is;
		// otherwise the first letter of the first listed reading is taken, so a character with
		// several readings uses only the first.
		for (int j = 0; j < chineses.length(); j++) {
			char word = chineses.charAt(j);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				pinyinName += pinyinArray[0].charAt(0);
			} else {
				pinyinName += word;
			}
		}
		return pinyinName;
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no contacts have no entry and are ignored; sections[position] is set
			// here because the index points only at group starts.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				personList.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling the pending hide first makes each new touch restart the timer instead
				// of an earlier timer hiding the new letter.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			// Not a separate thread: it is posted to handler, so this runs on the thread that
			// created handler in initWidget.
			overlay.setVisibility(View.GONE);
		}
	}
}
