/*
 * Shows floors 1 to 31 as rows built in code, with each row's view id set to its floor plus 20.
 * When launched in edit mode, a tap finishes the screen and hands the row id back as the result
 * code. In choose mode, a tap opens AddHouseActivity with the building id and floor number. If
 * that screen comes back with result code 3, this list closes as well.
 */
package com.ixvitra.activity.house;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.umeng.analytics.MobclickAgent;

public class HouseFloorListActivity extends BaseActivity {

	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	public final static int LAUNCH_CHOOSE = 1;
	public final static int LAUNCH_EDIT = 2;

	/**
	 * The number of rows built, which gives the view id range 21 to 51 that widgetClick accepts.
	 */
	private final static int MAX_FLOOR = 31;

	private int launchType;
	private int floor;

	private LinearLayout parentLinearLayout;

	@Override
	protected void initWidget() {
		setContentView(R.layout.house_floor_list);

		// 获取启动类型
		launchType = getIntent().getIntExtra("launch_type", LAUNCH_CHOOSE);

		// 获取列表适配的布局视图
		parentLinearLayout = (LinearLayout) findViewById(R.id.floor_list_parent);

		// 初始化列表
		initList();

		initTitleBar();
	}

	@Override
	protected void widgetClick(View v) {

		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		default:
			// This range matches the row ids from initList, so only floor rows get past this
			// check.
			if (v.getId() > 20 && v.getId() <= 51) {
				if (launchType == LAUNCH_EDIT) {
					// 编辑模式下只是返回楼层给上一个Activity
					setResult(v.getId());
					finish();
				} else if (launchType == LAUNCH_CHOOSE) {
					// 选择楼层模式下返回之前先进入添加户型页面

					floor = v.getId() - 20;

					Intent intent = new Intent(HouseFloorListActivity.this,
							AddHouseActivity.class);

					intent.putExtra("building_id", getIntent()
							.getStringExtra("building_id"));
					// 楼层序号为控件ID减20
					intent.putExtra("floor", v.getId() - 20);
					// The result of this launch is handled in onActivityResult, where code 3
					// closes this list.
					startActivityForResult(intent, LAUNCH_CHOOSE);
				}
			}
			break;
		}
	}

	@Override
	protected void loadData() {
		
	}

	private void initTitleBar() {
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);

		mTextViewLeft.setText("取消");
		mTextViewTitle.setText("选择楼层");
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化列表控件，并且适配到相应的布局视图
	 */
	private void initList() {
		// 分辨率参数
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// 屏幕宽度(像素)
		int mWidth = metric.widthPixels;

		// 屏幕密度（0.75 / 1.0 / 1.5）
		float density = metric.density;

		for (int i = 0; i < MAX_FLOOR; i++) {
			// 行根布局
			RelativeLayout rootRelativeLayout = new RelativeLayout(this);

			// Only the first row uses the btn_card background, and every row below it uses
			// btn_card_down.
			if (i == 0) {
				rootRelativeLayout.setBackgroundResource(R.drawable.btn_card);
			} else {
				rootRelativeLayout
						.setBackgroundResource(R.drawable.btn_card_down);
			}
			rootRelativeLayout.setClickable(true);
			rootRelativeLayout.setId(i + 1 + 20);
			rootRelativeLayout.setOnClickListener(this);

			// 布局内文本
			TextView floorTextView = new TextView(this);
			floorTextView.setTextColor(getResources().getColor(R.color.black));
			floorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			floorTextView.setText((i + 1) + "楼");
			RelativeLayout.LayoutParams floorTextLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			floorTextLayoutParams.leftMargin = (int) (20 * metric.density);
			
			floorTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			floorTextView.setLayoutParams(floorTextLayoutParams);
			
			// 右向图标
			ImageView arrImageView = new ImageView(this);
			arrImageView.setBackgroundResource(R.drawable.arrows_right);
			RelativeLayout.LayoutParams arrLayoutParams = new RelativeLayout.LayoutParams(
					(int) (30 * density), (int) (30 * density));
			// The arrow's position comes from a left margin 40dp short of the screen width. At
			// 1080px and density 3 it starts at 960 and, being 90px wide, ends at 1050.
			arrLayoutParams.leftMargin = mWidth - (int) (40 * density);
			arrLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrImageView.setLayoutParams(arrLayoutParams);

			// 组装控件
			rootRelativeLayout.addView(floorTextView);
			rootRelativeLayout.addView(arrImageView);
			parentLinearLayout.addView(rootRelativeLayout);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 3 is the success code AddRoomActivity sets, so after rooms are added the floor list
		// is closed as well.
		if (resultCode == 3) {
			finish();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Page tracking starts here and ends in onPause, so the two must stay paired.
	    MobclickAgent.onPageStart("房屋楼层列表页面");
	    MobclickAgent.onResume(this);
	}
	 @Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("房屋楼层列表页面"); 
	    MobclickAgent.onPause(this);
	}
}
