/*
 * Hosts the main screen: a FragmentTabHost with HouseFragment, WaterElectricMergeFragment,
 * CollectRentFragment and AddressBookFragment, a title bar, and a NavigationDrawerFragment listing
 * buildings. The selected building id is kept in the static building_id and pushed through
 * FragmentRefreshCallBack.onRefresh to whichever fragment occupies realtabcontent. At creation,
 * loadData starts a thread that polls until both the tab fragment and the drawer list exist, then
 * signals a Handler that does the first refresh. Later changes come from drawer selections,
 * AddBuildingActivity results and fragmentResult; these update the title and in some cases refresh
 * the current tab.
 */
package com.ixvitra.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.FragmentRefreshCallBack;
import com.ixvitra.R;
import com.ixvitra.activity.building.AddBuildingActivity;
import com.ixvitra.activity.waterelectric.WaterElectricSettingActivity;
import com.ixvitra.fragment.AddressBookFragment;
import com.ixvitra.fragment.CollectRentFragment;
import com.ixvitra.fragment.HouseFragment;
import com.ixvitra.fragment.NavigationDrawerFragment;
import com.ixvitra.fragment.WaterElectricMergeFragment;
import com.ixvitra.model.Notice;
import com.ixvitra.utils.AppManager;

public class MainActivity extends BaseActivity
		implements
			NavigationDrawerFragment.NavigationDrawerCallbacks {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * tab
	 */
	private FragmentTabHost mTabHost;
	private LayoutInflater layoutInflater;

	private View tabHouse;
	private View tabWaterElectric;
	private View tabCollectRent;
	private View tabAddressBook;
	private ImageView tabHouseImg;
	private ImageView tabWaterElectricImg;
	private ImageView tabCollectRentImg;
	private ImageView tabAddressBookImg;
	/**
	 * Each tab has two badge views. The red-point button shows counts from 1 to 99 as text, and
	 * the separate 99 view replaces it when the count exceeds 99.
	 */
	private Button tabHouseRedPoint;
	private Button tabWaterElectricRedPoint;
	private Button tabCollectRentRedPoint;
	private Button tabAddressBookRedPoint;
	private View tabHouse99;
	private View tabWaterElectric99;
	private View tabCollectRent99;
	private View tabAddressBook99;
	
	/**
	 * 当前选择楼盘id及接口
	 */
	public static int building_id = 0;
	/**
	 * The fragment currently in realtabcontent, cast to the callback. It is looked up again before
	 * every use because switching tabs replaces the fragment in that container.
	 */
	private FragmentRefreshCallBack mCallBack;

	/**
	 * top
	 */
	private TextView title;
	private TextView titleright;
	
	private View titleBuildingList;
	private View titleMore;
	private Button titleAddBuilding;
	private Button titleBuildingSetting;
	
	/**
	 * Must run after the tabs are added in initWidget. It wires all four tab views to tabListener,
	 * which changes the icons and switches the host tab by index.
	 */
	private void initTab() {
		tabHouse = findViewById(R.id.tab_house);
		tabWaterElectric = findViewById(R.id.tab_water);
		tabCollectRent = findViewById(R.id.tab_collect_rent);
		tabAddressBook = findViewById(R.id.tab_address_book);

		tabHouseRedPoint = (Button) findViewById(R.id.tab_house_little_red_point);
		tabWaterElectricRedPoint = (Button) findViewById(R.id.tab_water_little_red_point);
		tabCollectRentRedPoint = (Button) findViewById(R.id.tab_collect_rent_little_red_point);
		tabAddressBookRedPoint = (Button) findViewById(R.id.tab_address_book_little_red_point);
		tabHouse99 = findViewById(R.id.tab_house_tab99);
		tabWaterElectric99 = findViewById(R.id.tab_water_tab99);
		tabCollectRent99 = findViewById(R.id.tab_collect_rent_tab99);
		tabAddressBook99 = findViewById(R.id.tab_address_book_tab99);

		tabHouseImg = (ImageView) findViewById(R.id.tab_house_img);
		tabWaterElectricImg = (ImageView) findViewById(R.id.tab_water_img);
		tabCollectRentImg = (ImageView) findViewById(R.id.tab_collect_rent_img);
		tabAddressBookImg = (ImageView) findViewById(R.id.tab_address_book_img);

		tabHouse.setOnClickListener(tabListener);
		tabWaterElectric.setOnClickListener(tabListener);
		tabCollectRent.setOnClickListener(tabListener);
		tabAddressBook.setOnClickListener(tabListener);
	}

	/**
	 * Reads the four static counters in Notice and sets each tab's badge. For example, tabWaterNum
	 * 5 shows the red point with text 5, 120 hides it and shows the 99 view, and 0 or below hides
	 * both. Called on every onResume, so counts changed elsewhere appear when the screen returns.
	 */
	public void refreshRedPoint() {
		if (Notice.tabHouseNum <= 0) {
			tabHouseRedPoint.setVisibility(View.GONE);
			tabHouse99.setVisibility(View.GONE);
		}
		else if (Notice.tabHouseNum > 0 && Notice.tabHouseNum <= 99) {
			tabHouseRedPoint.setVisibility(View.VISIBLE);
			tabHouse99.setVisibility(View.GONE);
			// Concatenating with an empty string passes a String, because setText with a bare int
			// would be read as a string resource id.
			tabHouseRedPoint.setText(Notice.tabHouseNum+"");
		}
		else if (Notice.tabHouseNum > 99) {
			tabHouseRedPoint.setVisibility(View.GONE);
			tabHouse99.setVisibility(View.VISIBLE);
		}
		if (Notice.tabWaterNum <= 0) {
			tabWaterElectricRedPoint.setVisibility(View.GONE);
			tabWaterElectric99.setVisibility(View.GONE);
		}
		else if (Notice.tabWaterNum > 0 && Notice.tabWaterNum <= 99) {
			tabWaterElectricRedPoint.setVisibility(View.VISIBLE);
			tabWaterElectric99.setVisibility(View.GONE);
			tabWaterElectricRedPoint.setText(Notice.tabWaterNum+"");
		}
		else if (Notice.tabWaterNum > 99) {
			tabWaterElectricRedPoint.setVisibility(View.GONE);
			tabWaterElectric99.setVisibility(View.VISIBLE);
		}
		if (Notice.tabCollectRentNum <= 0) {
			tabCollectRentRedPoint.setVisibility(View.GONE);
			tabCollectRent99.setVisibility(View.GONE);
		}
		else if (Notice.tabCollectRentNum > 0 && Notice.tabCollectRentNum <= 99) {
			tabCollectRentRedPoint.setVisibility(View.VISIBLE);
			tabCollectRent99.setVisibility(View.GONE);
			tabCollectRentRedPoint.setText(Notice.tabCollectRentNum+"");
		}
		else if (Notice.tabCollectRentNum > 99) {
			tabCollectRentRedPoint.setVisibility(View.GONE);
			tabCollectRent99.setVisibility(View.VISIBLE);
		}
		if (Notice.tabAddressBookNum <= 0) {
			tabAddressBookRedPoint.setVisibility(View.GONE);
			tabAddressBook99.setVisibility(View.GONE);
		}
		else if (Notice.tabAddressBookNum > 0 && Notice.tabAddressBookNum <= 99) {
			tabAddressBookRedPoint.setVisibility(View.VISIBLE);
			tabAddressBook99.setVisibility(View.GONE);
			tabAddressBookRedPoint.setText(Notice.tabAddressBookNum+"");
		}
		else if (Notice.tabAddressBookNum > 99) {
			tabAddressBookRedPoint.setVisibility(View.GONE);
			tabAddressBook99.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles taps on the custom tab views. It gives the tapped tab its pressed icon, resets the
	 * other three to normal, and selects host tab 0 to 3 in the same order the tabs are added in
	 * initWidget.
	 */
	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tab_house :
					tabHouseImg.setImageResource(R.drawable.tab_house_pressed);
					tabWaterElectricImg
							.setImageResource(R.drawable.tab_water_electric_normal);
					tabCollectRentImg
							.setImageResource(R.drawable.tab_collect_rent_normal);
					tabAddressBookImg
							.setImageResource(R.drawable.tab_address_book_normal);
					mTabHost.setCurrentTab(0);
					break;

				case R.id.tab_water :
					tabHouseImg.setImageResource(R.drawable.tab_house_normal);
					tabWaterElectricImg
							.setImageResource(R.drawable.tab_water_electric_pressed);
					tabCollectRentImg
							.setImageResource(R.drawable.tab_collect_rent_normal);
					tabAddressBookImg
							.setImageResource(R.drawable.tab_address_book_normal);
					mTabHost.setCurrentTab(1);
					break;

				case R.id.tab_collect_rent :
					tabHouseImg.setImageResource(R.drawable.tab_house_normal);
					tabWaterElectricImg
							.setImageResource(R.drawable.tab_water_electric_normal);
					tabCollectRentImg
							.setImageResource(R.drawable.tab_collect_rent_pressed);
					tabAddressBookImg
							.setImageResource(R.drawable.tab_address_book_normal);
					mTabHost.setCurrentTab(2);
					break;

				case R.id.tab_address_book :
					tabHouseImg.setImageResource(R.drawable.tab_house_normal);
					tabWaterElectricImg
							.setImageResource(R.drawable.tab_water_electric_normal);
					tabCollectRentImg
							.setImageResource(R.drawable.tab_collect_rent_normal);
					tabAddressBookImg
							.setImageResource(R.drawable.tab_address_book_pressed);
					mTabHost.setCurrentTab(3);
					break;

				default :
					break;
			}
		}
	};

	/**
	 * 顶部显示短信模版
	 */
	public void showTitleRight() {
		titleright.setText("短信模版");
		titleright.setVisibility(View.VISIBLE);
	}

	public void hideTitleRight() {
		titleright.setVisibility(View.GONE);
	}

	public void showTitleMore() {
		titleMore.setVisibility(View.VISIBLE);
	}

	public void hideTitleMore() {
		titleMore.setVisibility(View.GONE);
	}

	/**
	 * Returns the title text, which the refresh paths set to the current building's name, or to
	 * the default title when the building list is empty.
	 */
	public String getBuildingName() {
		return title.getText().toString();
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_main);
		
		title = (TextView) findViewById(R.id.tv_top_title);
		titleright = (TextView) findViewById(R.id.tv_title_right);
		// Taps on the right-hand title pass through BaseActivity.onClick to widgetClick.
		titleright.setOnClickListener(this);

		layoutInflater = LayoutInflater.from(this);

		// 顶部menu
		View menulist = layoutInflater.inflate(R.layout.popmenu_title_more,
				null);
		
		titleBuildingList = findViewById(R.id.title_building_list);
		titleBuildingList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mNavigationDrawerFragment.showDrawer();
			}
		});

		titleMore = findViewById(R.id.title_more);
		titleMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AddBuildingActivity.class);
				// Uses request code 1, but onActivityResult branches only on the result code: 1
				// for a changed building list and 2 for a returned building name.
				startActivityForResult(intent, 1);
			}
		});

		// These buttons live in the separately inflated popmenu_title_more layout, not in the
		// content view, so they are found on menulist.
		titleAddBuilding = (Button) menulist.findViewById(R.id.menu_add_building);
		titleBuildingSetting = (Button) menulist.findViewById(R.id.menu_building_setting);
		
		titleAddBuilding.setOnClickListener(this);
		titleBuildingSetting.setOnClickListener(this);
		
		// 底部tab
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab. Tab fragments are placed in realtabcontent through the
		// platform fragment manager, which the FragmentRefreshCallBack lookups also query.
		mTabHost.setup(this, getFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(R.color.transparent); // 去掉分割线
		// Each tab fragment receives its 1-based position as the section_number argument, from 1
		// for houses to 4 for the address book.
		Bundle houseArgs = new Bundle();
		houseArgs.putInt("section_number", 1);
		Bundle waterElectricArgs = new Bundle();
		waterElectricArgs.putInt("section_number", 2);
		Bundle collectRentArgs = new Bundle();
		collectRentArgs.putInt("section_number", 3);
		Bundle addressBookArgs = new Bundle();
		addressBookArgs.putInt("section_number", 4);
		mTabHost
				.addTab(
						mTabHost.newTabSpec("房屋").setIndicator(getTabView(0)),
						HouseFragment.class, houseArgs);
		mTabHost.addTab(
				mTabHost.newTabSpec("水电").setIndicator(getTabView(1)),
				WaterElectricMergeFragment.class, waterElectricArgs);
		mTabHost
				.addTab(
						mTabHost.newTabSpec("收租").setIndicator(getTabView(2)),
						CollectRentFragment.class, collectRentArgs);
		mTabHost.addTab(
				mTabHost.newTabSpec("租客通").setIndicator(getTabView(3)),
				AddressBookFragment.class, addressBookArgs);
		// Runs after the tabs exist, because tabListener calls setCurrentTab on them.
		initTab();
		
		// 楼盘下拉框
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
	}

	/**
	 * Only the right-hand title is handled. It opens WaterElectricSettingActivity with the current
	 * building_id, and only when the title text equals the water-electric settings label; any
	 * other text does nothing.
	 */
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.tv_title_right:
				if(titleright.getText().toString().equals("水电设置")){
					Intent intentWaterElectricSetting = new Intent(
							MainActivity.this,
							WaterElectricSettingActivity.class);
					intentWaterElectricSetting.putExtra("building_id", building_id);
					startActivity(intentWaterElectricSetting);
				}
				
				break;
			default:
				break;
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. It reads the drawer's selected building id and name, sets the title, and calls
	 * onRefresh on the current tab fragment.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mCallBack = (FragmentRefreshCallBack) getFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			building_id = mNavigationDrawerFragment.getBuildingId();
			title.setText(mNavigationDrawerFragment.getBuildingName());
			mCallBack.onRefresh(building_id);
		}
	};

	/**
	 * Called from BaseActivity.onCreate right after initWidget, when the tab fragment and the
	 * drawer's building list may not exist yet.
	 */
	@Override
	protected void loadData() {

		// 等待tab内容和楼盘列表就绪后再刷新
		new Thread() {
			public void run() {
				// Polls every 50 ms until the tab content fragment is attached and the drawer's
				// building list adapter exists. An interrupt only prints the stack trace, and the
				// loop keeps waiting.
				while (getFragmentManager()
						.findFragmentById(R.id.realtabcontent) == null
						|| mNavigationDrawerFragment.isBuildingListAdapterNull()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The message carries no data; sending it only moves the first refresh onto the
				// handler's thread.
				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	/**
	 * Inflates one tab indicator and sets its icon selector by index. An index outside 0 to 3
	 * keeps the layout's default image.
	 */
	private View getTabView(int tab) {
		View tabItemView = layoutInflater.inflate(R.layout.tab_item_view, null);
		ImageView tabImg = (ImageView) tabItemView.findViewById(R.id.tab_img);
		switch (tab) {
			case 0 :
				tabImg.setImageResource(R.drawable.selector_tab_house);
				break;

			case 1 :
				tabImg.setImageResource(R.drawable.selector_tab_water_electric);
				break;

			case 2 :
				tabImg.setImageResource(R.drawable.selector_tab_rent);
				break;

			case 3 :
				tabImg.setImageResource(R.drawable.selector_tab_address_book);
				break;

			default :
				break;
		}

		return tabItemView;
	}

	/**
	 * Drawer selections before a tab fragment exists are ignored; the first refresh is left to the
	 * handler started in loadData.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		if (getFragmentManager().findFragmentById(R.id.realtabcontent) != null) {
			mCallBack = (FragmentRefreshCallBack) getFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			building_id = mNavigationDrawerFragment.getBuildingId();
			title.setText(mNavigationDrawerFragment.getBuildingName());
			mCallBack.onRefresh(building_id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshRedPoint();
	}

	/**
	 * Intercepts only the back key's down event. It closes an open drawer, and otherwise asks the
	 * user to confirm exit. In both cases it returns true, so the default back handling does not
	 * run; every other key goes to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isHandled = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (mNavigationDrawerFragment.isDrawerOpen()) {
				mNavigationDrawerFragment.hideDrawer();
			} else {

				AlertDialog mAlertDialog = new AlertDialog.Builder(this)
						.setMessage("您确定要退出吗？").setTitle("注意")
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only the positive button exits, through AppManager with
										// this activity. The negative button has a null listener,
										// so it just dismisses the dialog.
										AppManager.getAppManager().AppExit(
												MainActivity.this);
									}
								}).create();
				mAlertDialog.show();
			}

			isHandled = true;
		} else {
			isHandled = super.dispatchKeyEvent(event);
		}

		return isHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 means the building list may have changed. With no buildings, the id resets to 0
		// and the title to the default; otherwise the first building is selected. The current tab
		// is refreshed in either case.
		if (resultCode == 1) {
			if (mNavigationDrawerFragment.isAdapterEmpty()) {
				building_id = 0;
				title.setText("全民乐租");
			} else {
				building_id = mNavigationDrawerFragment.getFirstBuildingId();
				title.setText(mNavigationDrawerFragment.getFirstBuildingName());
			}
			
			mCallBack = (FragmentRefreshCallBack) getFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			mCallBack.onRefresh(building_id);
		}
		else if(resultCode == 2){
			// Result 2 takes the title from the building_name extra and opens the water-electric
			// settings for the unchanged building_id, without refreshing the tab.
			mCallBack = (FragmentRefreshCallBack) getFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			title.setText(data.getExtras().getString("building_name"));
			
			Intent intentWaterElectricSetting = new Intent(
					MainActivity.this,
					WaterElectricSettingActivity.class);
			intentWaterElectricSetting.putExtra("building_id", building_id);
			startActivity(intentWaterElectricSetting);
		}
	}

	/**
	 * Lets fragments pass back a result Intent whose extras carry building_name. It updates the
	 * title and looks up mCallBack again, but does not call onRefresh.
	 */
	public void fragmentResult(Intent data) {
		mCallBack = (FragmentRefreshCallBack) getFragmentManager()
				.findFragmentById(R.id.realtabcontent);
		title.setText(data.getExtras().getString("building_name"));	
	}

}
