/*
 * A day-of-month picker dialog built in code: a title row with a close button sits above a grid of
 * 31 square buttons whose column count adapts to the screen width. Button ids carry the meaning, 0
 * for close and 1 to 31 for the day. onClick dismisses the dialog, then reports the day through
 * the listener. onTouch gives pressed feedback, while selectDate and setRecommendDay restyle
 * single buttons and rely on the grid the constructor already built. show widens the window to the
 * screen width each time it is shown.
 */
package com.ixvitra.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvitra.R;

public class DateSelectDialog extends Dialog implements View.OnClickListener,
        View.OnTouchListener {
    private LinearLayout mLinearLayout;//主视图
    /**
     * Set on ACTION_DOWN and read on ACTION_MOVE to tell whether the finger has left the pressed
     * button.
     */
    private Rect rect; //按下时按钮所在的区域
    private TextView text;
    private DateSelectListener listener;
    /**
     * Full screen width in pixels. It sizes the window in changeWidth and drives the column and
     * spacing calculation in initTable.
     */
    private int dialogWidth;
    /**
     * The day drawn with the recommend background. 0 means none, since day ids start at 1.
     */
    private int recommendDay = 0;
    /**
     * The day marked by selectDate, with 0 meaning none. onTouch never restyles this button, so
     * its selected look stays.
     */
    private int date = 0;
    private float density;//像素点密度

    /**
     * Receives the tapped day, 1 to 31; onClick calls it after the dialog has been dismissed.
     */
    public interface DateSelectListener {
        void getDate(int date);
    }

    public DateSelectDialog(Context context, final DateSelectListener listener) {
        super(context, R.style.date_dialog);
        DisplayMetrics metric = new DisplayMetrics();//包含屏幕明细的更加精确的结构
        // Metrics are read before initWidget runs, because the title and grid sizes are computed
        // from density and dialogWidth.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
        dialogWidth = metric.widthPixels; //屏幕的宽度，单位是像素
        density = metric.density;//屏幕密度，缩放比率
                                //ldpi = 0.75  mdpi = 1.0  hdpi = 1.5
        this.listener = listener;//接受监听器
        this.setCanceledOnTouchOutside(false);//点击对话框外的屏幕时，对话框不会关闭
        initWidget(context);
    }

    /**
     * 主视图设置
     * @param context
     */
    private void initWidget(Context context) {
        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL); //设置子控件的排列方式是垂直排列
        initTitle(context);
        initTable(context);
        setContentView(mLinearLayout);
    }

    /**
     * 标题设置
     * @param context
     */
    private void initTitle(Context context) {
        text = new TextView(context);
        text.setText("标题");
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(context.getResources().getColor(R.color.theme_blue));
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        text.setLayoutParams(textLayoutParams);

        Button cancelButton = new Button(context);
        cancelButton.setBackgroundResource(R.drawable.selector_dialog_cancel);
        cancelButton.setOnClickListener(this);
        // Id 0 marks the close button for onClick. Day buttons use 1 to 31, so the two ranges
        // never overlap.
        cancelButton.setId(0);
        // An 18dp square converted to pixels; for example, at density 2.0 it is 36 by 36 px.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams((int) (18 * density), (int) (18 * density));
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelButton.setLayoutParams(buttonLayoutParams);

        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLayoutParams.topMargin = (int) (20 * density);
        lineLayoutParams.leftMargin = (int) (20 * density);
        lineLayoutParams.rightMargin = (int) (20 * density);
        lineLayoutParams.bottomMargin = (int) (20 * density);
        layout.setLayoutParams(lineLayoutParams);
        layout.addView(text);
        layout.addView(cancelButton);
        mLinearLayout.addView(layout);
    }

    /**
     * 日期布局设置
     * 日期布局为31个日期按钮，每行是由横向的线性布局LinearLayout组成，每行上装着n个按钮
     * @param context
     */
    private void initTable(Context context) {
        /**
         * n 是列的数目
         * lineNumber行的数目
         * sum日期号的数量的总和
         * pWidth日期排列的按钮宽度
         * lWidth日期按钮之间的间距
         */
        int n = 7, lineNumber = 5, sum = 0;
        int pWidth = (int) (40 * density);
        // Gap between buttons: the screen width minus 40dp of side margins (20dp each side) minus
        // n buttons, shared among n-1 gaps. For example, with width 1080 and density 3, pWidth is
        // 120 and the gap is (1080-120-840)/6 = 20 px, above 5dp = 15, so n stays 7 and lineNumber
        // stays 5.
        int lWidth = (dialogWidth - (int) (40 * density) - pWidth * n) / (n - 1);

        /*
         * 最小间距不小于5dip,确定n值
         * 1、当按钮间距小于5dip时，减少列数，重新计算间距
         * 2、当多出的间距足够再放下一个按钮时，增加列数，重新计算间距
         */
        while (lWidth < (int) (5 * density)) {
            n = n - 1;
            lineNumber = 31 / n + (31 % n == 0 ? 0 : 1);
            lWidth = (dialogWidth - (int) (40 * density) - pWidth * n) / (n - 1);
        }

        // Adds a column while the spacing beyond 5dp, summed over all gaps, would still fit one
        // more button plus a 5dp gap. lineNumber is recomputed each time, so it always covers 31
        // days.
        while ((lWidth - (int) (5 * density)) * (n - 1) > (int) (5 * density) + pWidth) {
            n = n + 1;
            lineNumber = 31 / n + (31 % n == 0 ? 0 : 1);
            lWidth = (dialogWidth - (int) (40 * density) - pWidth * n) / (n - 1);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.leftMargin = (int) (20 * density);
        tableLayoutParams.rightMargin = (int) (20 * density);
        tableLayoutParams.bottomMargin = (int) (20 * density);
        layout.setLayoutParams(tableLayoutParams);

        // Each button's id and label i*n+j+1 equal sum after its increment, so days run 1 to 31 in
        // row order. sum cuts the last row short; for example, with n=7 there are four full rows
        // and three buttons in the fifth.
        for (int i = 0; i < lineNumber; i++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lineLayoutParams.bottomMargin = (int) (10 * density);
            line.setLayoutParams(lineLayoutParams);
            for (int j = 0; j < n; j++) {
                if (sum == 31)
                    break;
                sum++;
                Button button = new Button(context);
                // recommendDay is still 0 while the constructor builds the table, so every day
                // starts with the normal background until setRecommendDay restyles one.
                button.setBackgroundResource(sum == recommendDay ? R.drawable.dialog_button_recommend : R.drawable.dialog_button_normal);
                button.setOnClickListener(this);
                button.setId(i * n + j + 1);
                button.setText("" + (i * n + j + 1));
                button.setSingleLine();
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                button.setTextColor(context.getResources().getColor(R.color.theme_yellow));
                button.setOnTouchListener(this);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(pWidth, pWidth);
                // The first button in a row gets no left margin, so n buttons and n-1 gaps fill
                // exactly the width used in the gap formula.
                if (j != 0)
                    buttonLayoutParams.leftMargin = lWidth;
                button.setLayoutParams(buttonLayoutParams);
                line.addView(button);
            }
            layout.addView(line);
        }
        mLinearLayout.addView(layout);
    }


    private void changeWidth() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Runs on every show, after super.show(), and forces the window to the full screen width
        // that initTable assumed when it computed the spacing.
        lp.width = dialogWidth;
        getWindow().setAttributes(lp);

    }

    @Override
    public void show() {
        super.show();
        changeWidth();
    }

    @Override
    public void onClick(View v) {
        // Ids outside 0 to 31 are ignored. For a day, the dialog is dismissed before the listener
        // receives the id as the day number.
        if (v.getId() == 0) {
            this.dismiss();
        } else if (v.getId() >= 1 && v.getId() <= 31) {
            this.dismiss();
            listener.getDate(v.getId());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() >= 1 && v.getId() <= 31 && v.getId() != date){
            // On release the normal or recommend style comes back, so the selected look lasts only
            // while the finger is down.
            if(event.getAction() == MotionEvent.ACTION_UP){
                Button button = (Button) v;
                button.setTextColor(v.getResources().getColor(R.color.theme_yellow));
                button.setBackgroundResource(v.getId() == recommendDay ? R.drawable.dialog_button_recommend
                        : R.drawable.dialog_button_normal);
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                Button button = (Button) v;
                button.setTextColor(v.getResources().getColor(R.color.white));
                button.setBackgroundResource(R.drawable.dialog_button_selected);
                // Stores the button's bounds within its row, in the coordinates that the
                // ACTION_MOVE check compares against.
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                //手指移出按钮区域时，恢复按钮原来的样式
                if(!rect.contains(v.getLeft() + (int)event.getX(), (int)event.getY())) {
                    Button button = (Button) v;
                    button.setTextColor(v.getResources().getColor(R.color.theme_yellow));
                    button.setBackgroundResource(v.getId() == recommendDay ? R.drawable.dialog_button_recommend
                            : R.drawable.dialog_button_normal);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the button's own press handling and
        // onClick still run.
        return false;
    }

    public void setTitleText(String title) {
        text.setText(title);
    }

    /**
     * Values outside 1 to 31 are ignored and keep the earlier date. Only the new button is
     * restyled; a button selected earlier keeps its selected look.
     */
    public void selectDate(int date) {
        if(date >= 1 && date <= 31) {
            this.date = date;
            // findViewById searches the whole dialog tree by id, and the range check above keeps
            // id 0, the close button, out of reach.
            Button button = (Button) mLinearLayout.findViewById(date);
            button.setTextColor(mLinearLayout.getResources().getColor(R.color.white));
            button.setBackgroundResource(R.drawable.dialog_button_selected);
        }
    }

    /**
     * When day equals the selected date, the selected background is kept. The new recommendDay
     * still decides which style onTouch restores for that button.
     */
    public void setRecommendDay(int day) {
        recommendDay = day;
        Button button = (Button) mLinearLayout.findViewById(day);
        if(date != day)
            button.setBackgroundResource(R.drawable.dialog_button_recommend);
    }
}
