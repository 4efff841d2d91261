/*
 * Builds the settings screen, reads the building list handed in by the launching screen, and sends
 * each row tap to another screen or dialog. initWidget binds the rows and header and makes this
 * activity their click listener. loadData fills two parallel arrays of building ids and names from
 * the "data" extra, and widgetClick switches on the tapped view id. The building arrays are shared
 * state: both building rows forward them to BuildingListActivity, and a null buildingList turns
 * those rows into a toast instead. Logout and the update check go through dialogs and Umeng's
 * update SDK, while onResume and onPause pair Umeng analytics page tracking.
 */
package com.ixvitra.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.building.BuildingListActivity;
import com.ixvitra.activity.collectrent.BillsTemplateActivity;
import com.ixvitra.model.User;
import com.ixvitra.utils.AppManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingActivity extends BaseActivity {
    
    private static final String TAG = SettingActivity.class.getSimpleName();
    
    /* UI */
    private View setting_edit_password;
    private View setting_water_electric;
    private View setting_template;
    private View setting_paste;
    private View setting_help;
    private View setting_cart;
    private View setting_building_name;
    private View setting_update;
    private TextView title;
    private TextView mTextViewLeft, mTextViewRight;
    private Dialog loading;
    
    /* 楼房 */
    private JSONArray buildingList;
    /**
     * Parallel to buildingId: index i of both arrays describes the same element of buildingList,
     * and both stay null when parsing fails.
     */
    private String[] buildingName;
    private int[] buildingId;
    
    @Override
    protected void initWidget() {
        setContentView(R.layout.setting);
        title = (TextView) findViewById(R.id.tv_top_title);
        setting_edit_password = findViewById(R.id.setting_edit_password);
        setting_update = findViewById(R.id.setting_update);
        setting_water_electric = findViewById(R.id.setting_water_electric);
        setting_template = findViewById(R.id.setting_template);
        setting_paste = findViewById(R.id.setting_paste);
        setting_help = findViewById(R.id.setting_help);
        setting_cart = findViewById(R.id.setting_cart);
        setting_building_name = findViewById(R.id.setting_building_name);
        setting_edit_password.setOnClickListener(this);
        setting_update.setOnClickListener(this);
        setting_water_electric.setOnClickListener(this);
        setting_template.setOnClickListener(this);
        setting_paste.setOnClickListener(this);
        setting_help.setOnClickListener(this);
        setting_cart.setOnClickListener(this);
        setting_building_name.setOnClickListener(this);
        
        // 初始化header
        title.setVisibility(View.VISIBLE);
        title.setText("设置");
        mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
        mTextViewRight.setText(R.string.logout);
        mTextViewRight.setVisibility(View.VISIBLE);
        mTextViewRight.setOnClickListener(this);
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;
        Drawable drawable = this.getResources().getDrawable(R.drawable.arrows_left);
        // Bounds are set by hand because setCompoundDrawables draws with the drawable's own
        // bounds; the arrow is 15 by 30 dp scaled by density, so density 2.0 gives 30 by 60
        // pixels.
        drawable.setBounds(0, 0, (int)(15 * density), (int)(30 * density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewLeft.setText("    ");
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        try {
            // The extra should be a JSON array of objects with id and name; if parsing throws, the
            // exception is only printed and buildingList stays null, so both building rows later
            // show the no-buildings toast.
            String data = getIntent().getStringExtra("data");
            buildingList = new JSONArray(data);
            if (buildingList != null) {
                // Arrays are sized to the parsed length, so an empty array "[]" gives zero-length
                // arrays and a non-null list, which still opens BuildingListActivity.
                buildingId = new int[buildingList.length()];
                buildingName = new String[buildingList.length()];
                for (int i = 0; i < buildingList.length(); i++) {
                    // optInt and optString fall back to 0 and an empty string when an object lacks
                    // id or name.
                    buildingId[i] = buildingList.optJSONObject(i).optInt("id");
                    buildingName[i] = buildingList.optJSONObject(i).optString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
        
            // 注销
            case R.id.tv_title_right:
                // Logout happens only from the positive button; the negative button has no
                // listener, so it just closes the dialog.
                AlertDialog mAlertDialog1 = new AlertDialog.Builder(this).setMessage("您确定要注销吗？").setTitle("注意")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logs the User out, resets the static MainActivity.building_id to
                                // 0, calls AppManager's finishAllActivity, then opens the login
                                // screen.
                                new User(SettingActivity.this).logout();
                                MainActivity.building_id = 0;
                                AppManager.getAppManager().finishAllActivity();
                                startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                            }
                        }).create();
                mAlertDialog1.show();
            break;
            
            case R.id.tv_title_left:
                finish();
            break;
            
            // 修改楼房名称
            case R.id.setting_building_name:
                if (buildingList != null) {
                    // Both building rows send the same name and id arrays; they differ only in
                    // operate (1 here, 0 for water and electric settings) and in the
                    // forward-result flag.
                    Intent intent1 = new Intent(SettingActivity.this, BuildingListActivity.class);
                    intent1.putExtra("building_name", buildingName);
                    intent1.putExtra("building_id", buildingId);
                    intent1.putExtra("operate", 1);
                    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's reply target to
                    // BuildingListActivity, so a result it sets goes to whoever started this
                    // settings screen.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent1);
                }else
                    Toast.makeText(this, "暂无楼房", Toast.LENGTH_SHORT).show();
                break;
            
            // 水电设置
            case R.id.setting_water_electric:
                if (buildingList != null) {
                    Intent intent = new Intent(SettingActivity.this, BuildingListActivity.class);
                    intent.putExtra("building_name", buildingName);
                    intent.putExtra("building_id", buildingId);
                    intent.putExtra("operate", 0);
                    startActivity(intent);
                }else
                    Toast.makeText(this, "暂无楼房", Toast.LENGTH_SHORT).show();
                break;
            
            // 账单模板设置
            case R.id.setting_template:
                Intent intent = new Intent(SettingActivity.this, BillsTemplateActivity.class);
                startActivity(intent);
            break;
            
            // 修改密码
            case R.id.setting_edit_password:
                AlertDialog mAlertDialog = new AlertDialog.Builder(this).setMessage("您确定要更改密码吗？").setTitle("注意")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Password change reuses the security-code screen, passing the
                                // stored phone number, operate 1 and forgetpwd false.
                                Intent intent = new Intent(SettingActivity.this,
                                        RegisterSecurityCodeActivity.class);
                                intent.putExtra("phone_num", new User(SettingActivity.this).getPhone());
                                intent.putExtra("operate", 1);
                                intent.putExtra("forgetpwd", false);
                                startActivity(intent);
                            }
                        }).create();
                mAlertDialog.show();
            break;
            
            // 检查新版本
            case R.id.setting_update:
                // Auto popup is turned off so the SDK shows no prompt of its own; the listener
                // below chooses what to show for each status.
                UmengUpdateAgent.setUpdateAutoPopup(false);
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        // The progress dialog is created right after forceUpdate is called, and
                        // every returned status, handled or not, dismisses it first.
                        loading.dismiss();

                        switch (updateStatus) {
                        case 0: // has update
                            UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
                            // Statuses 0 and 1 record the outcome in the static User.hasNewVersion
                            // flag; status 3 and any other status leave it unchanged.
                            User.hasNewVersion = true;
                            break;
                        case 1: // has no update
                            new AlertDialog.Builder(SettingActivity.this).setMessage("此版本已经是最新版本")
                                    .setTitle("注意")
                                    .setPositiveButton(R.string.sure, null).create()
                                    .show();
                            User.hasNewVersion = false;
                            break;
                        case 3:
                            Toast.makeText(SettingActivity.this, "服务器可能出错了", Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        }
                    }
                });
                UmengUpdateAgent.forceUpdate(this);
                // Cancelable so the user can leave the wait; the listener still dismisses it when
                // the check returns.
                loading = ProgressDialog.show(this, null, "正在检查更新...");
                loading.setCancelable(true);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page start and session resume are reported here and matched by page end and pause with
        // the same page name in onPause.
        MobclickAgent.onPageStart("总设置页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("总设置页面");
        MobclickAgent.onPause(this);
    }
}
