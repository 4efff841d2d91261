/*
 * Shows a server page in a WebView under a title bar with a back arrow. initWidget builds the
 * views and keeps link navigation inside the WebView. loadData then reads the int extra "site",
 * sets the title for 1 or 2, and loads a URL built from that value. It uses mTitle and webView, so
 * initWidget must have run first. Tapping the left title view finishes the activity, and page
 * visits are reported to Umeng analytics on resume and pause.
 */
package com.ixvitra.activity.collectrent;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.umeng.analytics.MobclickAgent;

public class TipsWebViewActivity extends BaseActivity {
    private WebView webView;
    private TextView mTitleLeft;
    private TextView mTitle;
    @Override
    protected void initWidget() {
        setContentView(R.layout.tips_webview);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;
        mTitleLeft = (TextView) findViewById(R.id.tv_title_left);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here as 15 by 30 dp
        // converted to pixels; a density of 2.0 gives 30 by 60 px.
        drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
        mTitleLeft.setCompoundDrawables(drawable, null, null, null);
        mTitleLeft.setOnClickListener(this);
        mTitleLeft.setText("    ");
        mTitleLeft.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this same view and returning true keeps followed links inside
                // the WebView instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
        case R.id.tv_title_left:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    protected void loadData() {
        // A "site" other than 1 or 2 leaves the title as the layout set it, but the page is still
        // requested with that value.
        int site = getIntent().getExtras().getInt("site");
        if (site == 1) {
            mTitle.setText("房东必学六招");
        } else if (site == 2) {
            mTitle.setText("收益月报详解");
        }
        webView.loadUrl(getUrl(site));
    }

    /**
     * @Title: getUrl
     * @Description: 拼接url
     */
    private String getUrl(int site) {
        StringBuilder url = new StringBuilder();
        // For site 2 this yields BASE_URL + "/RentDetail/requestWebView?request_tag=2".
        url.append(AppConfig.BASE_URL).append("/RentDetail").append("/requestWebView?")
                .append("request_tag=" + site);
        return url.toString();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name is passed to onPageEnd in onPause, so each visit is reported as a
        // start and end pair.
        MobclickAgent.onPageStart("推送内容页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("推送内容页面");

        MobclickAgent.onPause(this);
    }
}
