/*
 * Lets the user pick a house layout from a grid of tappable cells built at runtime, then either
 * returns the choice to the screen that opened it or opens the room-adding screen. initWidget
 * inflates the layout, builds the title bar and the cells, then reads the "editHouseStyle" and
 * "sourceActivity" extras, and the source name picks which activity the result intent targets.
 * Each cell gets a hand-assigned view id from 11 to 33, which widgetClick maps back to a label and
 * a type code. When the room-adding screen finishes with result code 3, this screen closes as
 * well.
 */
package com.ixvitra.activity.house;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 房屋户型选择界面
 */
public class HouseStyleActivity extends BaseActivity{
	/**
	 * 三个LinearLayout，对应三行view
	 */
	private LinearLayout[] linearLayout;
	
	/**
	 * 图标对应的资源数组
	 */
	private int[] iconDrawable = {R.drawable.house_style_icon_1, R.drawable.house_style_icon_1_1,
			R.drawable.house_style_icon_2_1, R.drawable.house_style_icon_2_2,
			R.drawable.house_style_icon_3_1, R.drawable.house_style_icon_3_2,
			R.drawable.house_style_icon_4_2, R.drawable.house_style_icon_other};
	
	/**
	 * 图标标题
	 */
	private String[] styleText = {"单房", "一房一厅", "二房一厅", "二房二厅", "三房一厅", "三房二厅",
			"四房二厅", "其他"};
	
	/**
	 * 标题栏左按键
	 */
	private TextView mTextViewLeft;
	
	/**
	 * 标题栏标题
	 */
	private TextView mTextViewTitle;
	
	/**
	 * 是否存在房屋
	 */
	private boolean isExistHouse = false;
	
	/**
	 * 数据跳转
	 */
	private Intent dataIntent;
	
	/**
	 * 源activity标志
	 */
	private String sourceActivity;
	
	@Override
	protected void initWidget() {
		setContentView(R.layout.house_style);
		initTitleBar();
		initIcon();
		// getExtras() returns null when the intent carries no extras, so the opening screen must
		// always put these extras in.
		isExistHouse = getIntent().getExtras().getBoolean("editHouseStyle");
		sourceActivity = getIntent().getExtras().getString("sourceActivity");
		
		// The source is matched by simple class name, and dataIntent is only created when the name
		// equals one of these three.
		if(RentalHouseActivity.class.getSimpleName().equals(sourceActivity)){
			dataIntent = new Intent(HouseStyleActivity.this,
					RentalHouseActivity.class);
		}else if(HouseInfoActivity.class.getSimpleName().equals(sourceActivity)){
			dataIntent = new Intent(HouseStyleActivity.this,
					HouseInfoActivity.class);
		}else if(AddRoomActivity.class.getSimpleName().equals(sourceActivity)){
			dataIntent = new Intent(HouseStyleActivity.this,
					AddRoomActivity.class);
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mTextViewLeft.setText(R.string.cancel);
		mTextViewTitle.setText("选择户型");
		mTextViewTitle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 初始化图标
	 */
	private void initIcon(){
		/**
		 * 第一级为图标选项行，第二级为行布局，第三级为行中选项布局，第四级为图标和标题
		 */
		//行布局
		linearLayout = new LinearLayout[3];
		linearLayout[0] = (LinearLayout)findViewById(R.id.linear_1);
		linearLayout[1] = (LinearLayout)findViewById(R.id.linear_2);
		linearLayout[2] = (LinearLayout)findViewById(R.id.linear_3);
		
		LinearLayout linearTop = (LinearLayout)findViewById(R.id.linear_0);
		
		//获得宽度和密度
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int mWidth = metric.widthPixels;
		float density = metric.density; 
		
		//设置店铺选项
		linearTop.setOrientation(LinearLayout.HORIZONTAL);
		linearTop.setBackgroundResource(R.drawable.selector_house_style_bg_b);
		linearTop.setClickable(true);
		linearTop.setOnClickListener(this);
		//第三级布局
		LinearLayout linearShop = new LinearLayout(this);
		linearShop.setGravity(Gravity.CENTER_HORIZONTAL);
		linearShop.setOrientation(LinearLayout.VERTICAL);

		//第四级布局	
		//图标
		ImageView image1 = new ImageView(this);
		image1.setBackgroundResource(R.drawable.house_style_icon_shop);
		LinearLayout.LayoutParams imageLayoutParams1 = new LinearLayout.LayoutParams(
				(int)(32.0f * density), (int)(32.0f * density));
		// Centres the icon vertically in a square cell one third of the screen wide by taking 56dp
		// from the cell side and halving it; for example, 1080 px wide at density 3 gives (360 -
		// 168) / 2 = 96 px.
		imageLayoutParams1.topMargin = (int)((1.0 * mWidth / 3 - 56.0f * density) / 2.0);
		image1.setLayoutParams(imageLayoutParams1);

		//标题
		TextView text1 = new TextView(this);
		text1.setTextColor(getResources().getColor(R.color.black));
		text1.setText("店铺");
		text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		LinearLayout.LayoutParams textLayoutParams1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams1.topMargin = (int)(8.0f * density);
		text1.setLayoutParams(textLayoutParams1);

		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				(int)(1.0 * mWidth / 3), (int)(1.0 * mWidth / 3));
		linearShop.setLayoutParams(layoutParams1); 
		
		//第三级布局
		TextView textRemind = new TextView(this);
		textRemind.setTextColor(getResources().getColor(R.color.gray));
		String remindString = "提示：设置成店铺可实现差异水电单价计算水电费";
		SpannableStringBuilder style = new SpannableStringBuilder(remindString);
		// The spans cover characters 0 to 11 in gray and 11 to 17, the six characters 差异水电单价, in
		// theme blue; characters from 18 on get no span and fall back to the gray text colour set
		// above.
		style.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_blue)), 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.GRAY), 17, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textRemind.setText(style);
		textRemind.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textRemind.setWidth((int)(2.0 * mWidth / 3));
		textRemind.setHeight((int)(1.0 * mWidth / 3));
		textRemind.setGravity(Gravity.CENTER);
		textRemind.setEms(10);
		
		linearShop.addView(image1);
		linearShop.addView(text1);
		// Id 11 marks the shop cell and matches case 11 in widgetClick.
		linearTop.setId(11);
		linearTop.addView(linearShop);
		linearTop.addView(textRemind);
		
		//其他行
		for(int i = 0; i < 3; ++i){
			for(int j = 0; j < 3; ++j){
				if(i == 2 && j == 2){
					break;
				}
				//第三级布局
				LinearLayout linear = new LinearLayout(this);
				linear.setClickable(true);
				linear.setGravity(Gravity.CENTER_HORIZONTAL);
				linear.setOrientation(LinearLayout.VERTICAL);

				//第四级布局	
				//图标
				ImageView image = new ImageView(this);
				image.setBackgroundResource(iconDrawable[i * 3 + j]);
				LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
						(int)(32.0f * density), (int)(32.0f * density));
				imageLayoutParams.topMargin = (int)((1.0 * mWidth / 3 - 56.0f * density) / 2.0);
				image.setLayoutParams(imageLayoutParams);

				//标题
				TextView text = new TextView(this);
				text.setTextColor(getResources().getColor(R.color.black));
				text.setText(styleText[i * 3 + j]);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textLayoutParams.topMargin = (int)(8.0f * density);
				text.setLayoutParams(textLayoutParams);

				// The last column uses a different background selector from the first two.
				if(j == 2){
					linear.setBackgroundResource(R.drawable.selector_house_style_bg_b);
				}else{
					linear.setBackgroundResource(R.drawable.selector_house_style_bg_br);
				}
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						(int)(1.0 * mWidth / 3), (int)(1.0 * mWidth / 3));
				linear.setLayoutParams(layoutParams);
				
				//添加图片和标题
				linear.addView(image);
				linear.addView(text);
				
				//添加监听器
				linear.setOnClickListener(this);
				
				//设置id标识
				if(j == 2){
					linear.setId((i + 2) * 10 + 1);
				}else{
					linear.setId((i + 1) * 10 + j + 2);
				}
				
				//添加到行布局
				linearLayout[i].addView(linear);
			}
		}
	}
	
	@Override
	protected void loadData() {
	}
	
	@Override
	protected void widgetClick(View v) {

		switch (v.getId()) {
		case R.id.tv_title_left:
			this.finish();
			break;
		case 11:
		case 12:
		case 13:
		case 21:
		case 22:
		case 23:
		case 31:
		case 32:
		case 33:
			// In edit mode the choice goes back to the source screen as a result; otherwise the
			// room-adding screen opens.
			if(isExistHouse){
				String style_temp = "";
				int mType = -1;
				switch (v.getId()) {

				case 11:
					style_temp = "店铺";
					mType = 0;
					break;
				case 12:
					style_temp = styleText[0];
					mType = 1;
					break;
				case 13:
					style_temp = styleText[1];
					mType = 2;
					break;
				case 21:
					style_temp = styleText[2];
					mType = 3;
					break;
				case 22:
					style_temp = styleText[3];
					mType = 4;
					break;
				case 23:
					style_temp = styleText[4];
					mType = 5;
					break;
				case 31:
					style_temp = styleText[5];
					mType = 6;
					break;
				case 32:
					style_temp = styleText[6];
					// The type codes skip 7, so 四房二厅 sends 8 and 其他 sends 9.
					mType = 8;
					break;
				case 33:
					style_temp = styleText[7];
					mType = 9;
					break;
				default:
					break;
				}

				dataIntent.putExtra("houseStyle", mType);
				dataIntent.putExtra("houseStyleString", style_temp);
				setResult(RESULT_OK, dataIntent);
				finish();
			}else{
				// 跳至添加房间信息
				Intent add_room_intent = new Intent(HouseStyleActivity.this,
						AddRoomActivity.class);
				// The raw view id from 11 to 33 is passed as "style", not the mType code.
				add_room_intent.putExtra("style", v.getId());
				add_room_intent.putExtra("building_id", getIntent().getStringExtra("building_id"));
				startActivityForResult(add_room_intent, 1);
			}

			break;
		default:
			break;
		}
	}
	
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The request code is not checked, so any returning screen that sets result code 3 closes
    	// this one too.
    	if(resultCode == 3){
    		this.finish();
    	}
		
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The page name reported to analytics is opened here and closed with the same name in
		// onPause.
		MobclickAgent.onPageStart("房屋格局页面");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("房屋格局页面");
		MobclickAgent.onPause(this);
	}
}
