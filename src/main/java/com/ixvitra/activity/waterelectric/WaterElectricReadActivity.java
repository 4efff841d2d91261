/*
 * Shows a house's water readings, electric readings and other fees as three pages of a ViewPager
 * under three tab labels. A cursor image under the tabs follows swipes through the page-change
 * listener, or runs a short slide animation when a tab is clicked. The title bar's right button
 * posts a request to clear the readings of the current water or electric page, then refreshes that
 * fragment on success. A one-time tip popup is shown the first time, tracked by a flag in the
 * local database. Page state lives in static fields, so it is shared by every instance of this
 * activity.
 */
package com.ixvitra.activity.waterelectric;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.fragment.ElectricReadFragment;
import com.ixvitra.fragment.OtherFeeFragment;
import com.ixvitra.fragment.WaterReadFragment;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Volley's listeners so that the clear-readings request reports back to this activity.
 */
public class WaterElectricReadActivity extends BaseActivity implements
		Response.Listener<String>, Response.ErrorListener {
	private static final String TAG = WaterElectricReadActivity.class
			.getSimpleName();

	/**
	 * Aliases for ViewPager's scroll states, used by the cursor-tracking logic in the page-change
	 * listener.
	 */
	private static final int SCROLL_STATE_END = ViewPager.SCROLL_STATE_IDLE;
	private static final int SCROLL_STATE_PRESS = ViewPager.SCROLL_STATE_DRAGGING;
	private static final int SCROLL_STATE_UP = ViewPager.SCROLL_STATE_SETTLING;
	private static final String PARAM_HOUSE_ID = "house_id";
	private static final String PARAM_TYPE = "type";

	/**
	 * Number of pages and tabs; each tab is taken to be the screen width divided by this.
	 */
	private static final int tabNum = 3;

	private TextView mTextViewTitle, mTextViewLeft, mTextViewRight;
	private TextView mWaterTopText;
	private TextView mElectricTopText;
	private TextView mOtherFeeTopText;

	private ViewPager mPager;

	private ArrayList<Fragment> fragmentList;
	private WaterReadFragment waterReadFragment;
	private ElectricReadFragment electricReadFragment;
	private OtherFeeFragment otherFeeFragment;
	private String house_name;
	private int house_id;
	private int index; // 从第index页开始
	/**
	 * Static, so it keeps its value between instances; loadData resets it to the starting page.
	 */
	private static int selectedPage; // 选中的页
	private static int preSelectedPage; // 上次选中的页
	private static int scrollState; // 滑动状态
	private float currentPositionPix; // 当前位置的图标在屏幕中的坐标

	private int rentState;
	private String manageCost;
	private String networkCost;
	private String tvCost;

	private ImageView image;

	private boolean isClick = false; // 是否点击切换表单
	private DisplayMetrics metric;
	private HomeCityDBManager manager;

	private HttpRequest httpRequest;
	private ProgressDialog loading;

	/**
	 * Static and true by default, so the database is only consulted until the tip has been shown
	 * once in this process.
	 */
	private static boolean ifFirstClick = true;
	private static final String ifFirstClickUrl = "water_electric_if_first_click";
	/**
	 * Page index (0 water, 1 electric) that is sent as the type parameter of the clear request.
	 */
	private int type;

	@Override
	protected void loadData() {
		// Reads the extras supplied by the caller; rentState and the three cost strings are passed
		// on to the fragments in InitViewPager.
		house_name = getIntent().getExtras().getString("house_name");
		house_id = getIntent().getExtras().getInt("house_id");
		index = getIntent().getExtras().getInt("index"); // 从第index页开始
		selectedPage = index;

		rentState = getIntent().getExtras().getInt("rent_state");
		manageCost = getIntent().getExtras().getString("manage_cost");
		networkCost = getIntent().getExtras().getString("network_cost");
		tvCost = getIntent().getExtras().getString("tv_cost");
		AppLog.e(TAG, "收租状态： **  " + rentState);
		// Result 10 or 11 records the starting page; page 2 sets no result here, and later
		// switches to page 0 or 1 replace it with 12.
		if (index == 0)
			setResult(10, null);
		else if (index == 1)
			setResult(11, null);
	}

	@Override
	protected void initWidget() {
		// Order matters: loadData must run before initTitleBar, which needs house_name and fills
		// metric; manager must exist before checkIfFirstLogIn; image must be set before
		// InitViewPager attaches listeners that move it.
		setContentView(R.layout.water_electric_read_activity);
		loadData();
		initTitleBar();
		manager = HomeCityDBManager.getInstance(this);
		// 用于检测是否显示引导界面
		checkIfFirstLogIn();
		mWaterTopText = (TextView) findViewById(R.id.water_read_text);
		mElectricTopText = (TextView) findViewById(R.id.electric_read_text);
		mOtherFeeTopText = (TextView) findViewById(R.id.other_fee_text);
		mWaterTopText.setOnClickListener(new txListener(0));
		mElectricTopText.setOnClickListener(new txListener(1));
		mOtherFeeTopText.setOnClickListener(new txListener(2));

		// Each starting page has its own cursor view, and every later translation is measured from
		// that cursor's own layout position.
		if (index == 0) {
			image = (ImageView) findViewById(R.id.cursor1);
			selectWater();
		} else if (index == 1) {
			image = (ImageView) findViewById(R.id.cursor2);
			selectElectric();
		} else {
			image = (ImageView) findViewById(R.id.cursor3);
			selectOtherFee();
		}
		image.setVisibility(View.VISIBLE);
		InitViewPager();
		mPager.setCurrentItem(index, true);
	}

	private void checkIfFirstLogIn() {
		// A missing database flag means first use: the flag is stored and ifFirstClick stays true,
		// so onWindowFocusChanged shows the tip; an existing flag turns the tip off.
		if (ifFirstClick) {
			String flag = manager.selectData(ifFirstClickUrl);
			if (flag == null) {
				manager.insertData("1", ifFirstClickUrl);
			} else {
				ifFirstClick = false;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {

			// The popup is anchored to a view, so it waits until the window has focus and is laid
			// out; clearing the flag keeps it from reappearing on later focus changes.
			if (ifFirstClick) {
				showPopUpWindow(mElectricTopText);
				ifFirstClick = false;

			}
		}
	}

	private void showPopUpWindow(View parent) {

		View popUpView = getLayoutInflater().inflate(
				R.layout.water_electric_popupwindow, null);
		ImageView imageView = (ImageView) popUpView
				.findViewById(R.id.water_elec_click_tip);

		// UNSPECIFIED specs give the image its natural size before it is attached, so its width
		// can be used to centre the popup.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		imageView.measure(w, h);
		int viewWidth = imageView.getMeasuredWidth();

		// 创建popupwindow对象。
		PopupWindow popupWindow = new PopupWindow(popUpView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 设置背景，使点击外部可关闭弹窗
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		// 设置popuwindow显示位置
		int width = metric.widthPixels;
		// Half a tab width minus half the image width centres the tip under the anchor tab; for
		// example, a 1080 px screen and a 200 px image give 180 - 100 = 80.
		int xOffSet = width / (tabNum * 2) - viewWidth / 2;
		popupWindow.showAsDropDown(parent, xOffSet, 0);

	}

	private void initTitleBar() {
		// metric is kept in a field because the popup and every cursor offset use its widthPixels.
		metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
		Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
		// 调整图片的大小
		drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
		// setCompoundDrawables uses the bounds set just above; without bounds the arrow would have
		// no size.
		mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mTextViewLeft.setText("    ");
		mTextViewTitle.setText(house_name);
		mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewRight.setVisibility(View.VISIBLE);
		mTextViewRight.setOnClickListener(this);
		mTextViewRight.setText("清空读数");
	}

	/**
	 * The list order fixes page positions 0 water, 1 electric, 2 other fees, which selectedPage,
	 * the clear request type and the tab listeners all rely on.
	 */
	public void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.viewpager);
		fragmentList = new ArrayList<Fragment>();

		waterReadFragment = WaterReadFragment.newInstance(house_id, rentState);
		electricReadFragment = ElectricReadFragment.newInstance(house_id, rentState);
		otherFeeFragment = OtherFeeFragment.newInstance(house_id, manageCost,
				networkCost, tvCost);

		fragmentList.add(waterReadFragment);
		fragmentList.add(electricReadFragment);
		fragmentList.add(otherFeeFragment);

		mPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return fragmentList.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				AppLog.e(TAG, "position:  " + position);
				AppLog.e(TAG, "positionOffset:  " + positionOffset);
				AppLog.e(TAG, "positionOffsetPixels:  " + positionOffsetPixels);
				// Cursor movement driven by swipes, skipped while a tab-click animation runs. A
				// page's pixel offset divided by 3 moves the cursor by the same fraction of a tab.
				if (!isClick) {
					if (positionOffsetPixels != 0) {
						if (scrollState == SCROLL_STATE_PRESS) { // 正在滑动

							// position equal to the selected page means the next page is coming in
							// from the right; for example, an offset of 540 moves the cursor 180
							// px right of currentPositionPix.
							if (selectedPage == position) {
								image.setTranslationX(currentPositionPix
										+ positionOffsetPixels / 3);
							} else {
								// Otherwise the page on the left is coming in; with a width of
								// 1080 and an offset of 900, the cursor sits 360 - 300 = 60 px
								// left of currentPositionPix.
								image.setTranslationX(currentPositionPix
										- (metric.widthPixels / 3 - positionOffsetPixels / 3));
							}
						} else if (scrollState == SCROLL_STATE_UP) { // 正在抬起
							// onPageSelected can change selectedPage while the pager settles, so
							// this branch compares against the page recorded at the last state
							// change.
							if (preSelectedPage == position) {
								image.setTranslationX(currentPositionPix
										+ positionOffsetPixels / 3);
							} else {
								image.setTranslationX(currentPositionPix
										- (metric.widthPixels / 3 - positionOffsetPixels / 3));
							}
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (!isClick) {
					if (index == 0) {
						// Cursor origin for the current page relative to the chosen cursor view,
						// that is (selectedPage - index) tab widths; for example, index 1 and page
						// 2 on a 1080 px screen give 360.
						currentPositionPix = selectedPage
								* (metric.widthPixels / tabNum);
					} else if (index == 1) {
						currentPositionPix = (selectedPage - 1)
								* (metric.widthPixels / tabNum);
					} else {
						currentPositionPix = (selectedPage - 2)
								* (metric.widthPixels / tabNum);
					}

					scrollState = state;
					preSelectedPage = selectedPage;
				}
				AppLog.e(TAG, "状态改变:  " + state);
			}

			@Override
			public void onPageSelected(int position) {
				// selectedPage is updated even while a click animation runs, so that the later
				// clear request and cursor maths see the new page.
				selectedPage = position;
				if (position == 0) {
					selectWater();
					// Selecting either reading page sets result 12; the other-fee page leaves the
					// previous result.
					setResult(12, null);
				} else if (position == 1) {
					selectElectric();
					setResult(12, null);
				} else {
					selectOtherFee();
				}
			}
		});
	}

	/**
	 * Each select method colours its own tab blue and the other two black, all on white.
	 */
	private void selectWater() {
		mWaterTopText.setTextColor(getResources().getColor(
				R.color.water_electric_blue));
		mWaterTopText.setBackgroundColor(getResources().getColor(R.color.white));

		mElectricTopText.setTextColor(getResources().getColor(R.color.black));
		mElectricTopText.setBackgroundColor(getResources().getColor(
				R.color.white));

		mOtherFeeTopText.setTextColor(getResources().getColor(R.color.black));
		mOtherFeeTopText.setBackgroundColor(getResources().getColor(
				R.color.white));
	}

	private void selectElectric() {
		mWaterTopText.setTextColor(getResources().getColor(R.color.black));
		mWaterTopText.setBackgroundColor(getResources().getColor(R.color.white));

		mOtherFeeTopText.setTextColor(getResources().getColor(R.color.black));
		mOtherFeeTopText.setBackgroundColor(getResources().getColor(
				R.color.white));

		mElectricTopText.setTextColor(getResources().getColor(
				R.color.water_electric_blue));
		mElectricTopText.setBackgroundColor(getResources().getColor(
				R.color.white));
	}

	private void selectOtherFee() {
		mWaterTopText.setTextColor(getResources().getColor(R.color.black));
		mWaterTopText.setBackgroundColor(getResources().getColor(R.color.white));

		mElectricTopText.setTextColor(getResources().getColor(R.color.black));
		mElectricTopText.setBackgroundColor(getResources().getColor(
				R.color.white));

		mOtherFeeTopText.setTextColor(getResources().getColor(
				R.color.water_electric_blue));
		mOtherFeeTopText.setBackgroundColor(getResources().getColor(
				R.color.white));
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		case R.id.tv_title_right:
			// Readings can only be cleared on the water and electric pages.
			if (selectedPage != 2) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("注意").setMessage("是否确认清空读数？")
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The page is checked again when the user confirms, and
										// that page becomes the request type.
										if (selectedPage != 2) {
											clearWaterElectricRecords(selectedPage);
										}
									}
								}).create();
				alertDialog.show();

			}
			break;
		}
	}

	private void clearWaterElectricRecords(int type) {
		// Stored in a field because getRequestParam reads it when the request is built.
		this.type = type;
		if (NetWorkUtils.isNetworkConnected(this)) {
			initNetWorkRequest();
			// Shown only when a request was sent; both response callbacks dismiss it.
			loading = ProgressDialog.show(this, null, "正在清空读数...");
		} else {
			Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
		}
	}

	private void initNetWorkRequest() {
		// 初始化HTTP请求参数
		httpRequest = new HttpRequest(this);
		// 设置访问的地址，设置请求的参数
		httpRequest.setRequest(Request.Method.POST, getUrl(),
				getRequestParam(), this, this, TAG);
		// 添加到请求队列, 发送请求
		httpRequest.addToRequestQueue();
	}

	// 获取访问地址
	private String getUrl() {
		// The endpoint ends with "?" but carries no query; the parameters go in the POST body from
		// getRequestParam.
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL)
				.append("/WaterElectricOther")
				.append("/clearWaterElectricReading?");

		return url.toString();
	}

	// 获取访问参数
	private Map<String, String> getRequestParam() {

		Map<String, String> map = new HashMap<String, String>();
		// Both values are sent as strings, for example house_id "15" and type "1" to clear
		// electric readings.
		map.put(PARAM_HOUSE_ID, house_id + "");
		map.put(PARAM_TYPE, type + "");

		AppLog.e(TAG, "完成post参数" + map);
		return map;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null)
			loading.dismiss();
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	/* 清空读数请求回调函数 */
	@Override
	public void onResponse(String response) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Unparseable JSON leaves jsonObject null and counts as a server error; optInt returns 0
		// for a missing retCode, so that case counts as success.
		if (jsonObject != null && jsonObject.optInt("retCode") == 0) {
			Toast.makeText(this, "清空读数成功", Toast.LENGTH_SHORT).show();

			// The fragment is picked by the page selected when the response arrives, not by the
			// type that was sent.
			if (selectedPage == 0) {
				waterReadFragment.refreshData();
			} else if (selectedPage == 1) {
				electricReadFragment.refreshData();
			}
		} else {
			Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
		}
		if (loading != null)
			loading.dismiss();
	}

	/**
	 * Click handler for one tab. Clicks from an adjacent page rely on the pager's scroll callbacks
	 * to move the cursor; two-tab jumps set isClick and animate the cursor themselves.
	 */
	public class txListener implements View.OnClickListener {
		private int position = 0;

		public txListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (position == 0) {
				selectWater();
				// From the electric page the swipe logic moves the cursor, so no animation is
				// needed.
				if (selectedPage == 1) {
					mPager.setCurrentItem(position, true);
				} else if (selectedPage == 2) {
					// Blocks the scroll callbacks from moving the cursor or recording state until
					// the animation ends.
					isClick = true;
					mPager.setCurrentItem(position, true);
					TranslateAnimation animation;

					if (index == 0) {
						// The final translation is set first, and the animation then starts from
						// the old spot, two tabs to the right, and slides back to it, whatever
						// cursor this index picked.
						image.setTranslationX(0);
						animation = new TranslateAnimation(metric.widthPixels
								/ tabNum * 2, 0, 0, 0);
					} else if (index == 1) {
						image.setTranslationX(-metric.widthPixels / tabNum);
						animation = new TranslateAnimation(metric.widthPixels
								/ tabNum * 2, 0, 0, 0);
					} else {
						image.setTranslationX(metric.widthPixels / tabNum
								* -2);
						animation = new TranslateAnimation(metric.widthPixels
								/ tabNum * 2, 0, 0, 0);
					}
					// Fill-after holds the end position until onAnimationEnd clears the animation,
					// so the cursor does not jump back in between.
					animation.setInterpolator(new AccelerateInterpolator());
					animation.setDuration(100);
					animation.setFillEnabled(true);
					animation.setFillAfter(true);
					image.startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							image.clearAnimation();
							isClick = false;
						}
					});
				}
				// Set even when water was already selected.
				setResult(12, null);
			} else if (position == 1) {
				selectElectric();
				// Electric is next to both other pages, so paging alone lets the swipe logic move
				// the cursor; if it is already selected, nothing changes.
				mPager.setCurrentItem(position, true);
				setResult(12, null);
			} else {
				selectOtherFee();
				if (selectedPage == 0) {
					// Same suppression as the water branch, but here the final translation is
					// applied only after the animation ends.
					isClick = true;
					mPager.setCurrentItem(position, true);
					TranslateAnimation animation;
					// The cursor is animated from its current spot to two tabs right, whatever
					// cursor this index picked.
					if (index == 0)
						animation = new TranslateAnimation(0, metric.widthPixels
								/ tabNum * 2, 0, 0);
					else if (index == 1)
						animation = new TranslateAnimation(0, metric.widthPixels
								/ tabNum * 2, 0, 0);
					else
						animation = new TranslateAnimation(0, metric.widthPixels
								/ tabNum * 2, 0, 0);

					animation.setInterpolator(new AccelerateInterpolator());
					animation.setDuration(100);
					animation.setFillEnabled(true);
					animation.setFillAfter(true);
					image.startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							image.clearAnimation();

							// selectedPage is already 2 by then, so with index 0 on a 1080 px
							// screen the cursor stays at 720, where the animation left it.
							if (index == 0)
								image.setTranslationX(selectedPage
										* (metric.widthPixels / tabNum));
							else if (index == 1)
								image.setTranslationX((selectedPage - 1)
										* (metric.widthPixels / tabNum));
							else
								image.setTranslationX((selectedPage - 2)
										* (metric.widthPixels / tabNum));

							isClick = false;
						}
					});
				} else if (selectedPage == 1) {
					// From the electric page the swipe logic moves the cursor; if other fees is
					// already selected, the click only recolours the tabs.
					mPager.setCurrentItem(position, true);
				}

			}
		}

	}
}
