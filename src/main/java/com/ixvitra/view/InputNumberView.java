/*
 * Provides a numeric keypad that builds a digit string and shows it in a TextView. The constructor
 * only inflates the layout. Callers must call setType before init, because init reads type to pick
 * the hint. init is also where the text view, the digit buffer and every click listener are set
 * up. Digit buttons append to the shared StringBuffer and the delete control trims or clears it,
 * each time copying the buffer into the TextView; getText, setText and cleanText read or replace
 * that same buffer.
 */
package com.ixvitra.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvitra.R;

/**
 * @类说明 数字输入界面，0-9，退格键
 * @使用方式  1.xml中使用<com.ixvitra.view.InputNumberView .../>添加组件
 *          2.java代码中调用setType()设定类型，再调用init()初始化。
 */

public class InputNumberView extends FrameLayout{

    /**
     * Stays -1 until setType is called; only 0 and 1 give the text view a hint in init.
     */
    private int type=-1;
    private Context context;

    private TextView showText;
    /**
     * Holds the digits typed so far; it is null until init runs, so getText, setText and cleanText
     * need init first.
     */
    private StringBuffer number;
    public InputNumberView(Context context,AttributeSet attrs){
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.input_number_view, this);
        this.context=context;
    }

    //初始化view
    public void init(){
        //使用硬编码方式设置控件大小时，请在此设置
        showText=(TextView)findViewById(R.id.showview);
        if(type==0){
            SpannableString ss =new SpannableString("正在抄入水表读数...");
            // The true flag makes 25 a dip size rather than a pixel size.
            AbsoluteSizeSpan ass =new AbsoluteSizeSpan(25, true);
            ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            showText.setHint(new SpannedString(ss));
        }else if(type==1){
            SpannableString ss =new SpannableString("正在抄入电表读数...");
            AbsoluteSizeSpan ass =new AbsoluteSizeSpan(25, true);
            ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            showText.setHint(new SpannedString(ss));
        }

        //添加适配不同屏幕的分辨率代码
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        float density=dm.density;
        double x = Math.pow(w_screen, 2);
        double y = Math.pow(h_screen, 2);
        double diagonal = Math.sqrt(x + y);// 对角线像素数
        // Diagonal pixels divided by 160 times density gives inches; for example, 480x800 at
        // density 1.5 gives about 933/240 = 3.89, which is not small.
        double screenSize = diagonal / (160 * density);// 屏幕尺寸
        if(screenSize<3.7){
            System.out.println("small");
            showText.setHeight((int) (50*density));
            showText.setTextSize((int) (25*density));
        }
        GridLayout layout=(GridLayout)findViewById(R.id.gridlayout);
        // Four buttons share the screen width less 10dp; at 480px and density 1.5 each is
        // (480-15)/4 = 116px wide.
        float width=(w_screen-10*density)/4;
        number=new StringBuffer();
        number.append("");
        int nMaxNumAllowed=10;
        Resources res=context.getResources();
        // Looks up btn_0 to btn_9 by resource name, starting at the current text length of
        // showText, so each of those names must exist as an id in the layout.
        for(int i= showText.length();i< nMaxNumAllowed;i++){
            String btnId_str="btn_"+i;
            int btnId=res.getIdentifier(btnId_str, "id", context.getPackageName());
            Button btn= (Button) findViewById(btnId);
            btn.setTextSize(22);
            btn.setWidth((int)width);
            //使用硬编码方式设置控件大小时，请在此设置
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The limit is nMaxNumAllowed-1, so the buffer holds at most 9 digits.
                    if(number.length()<nMaxNumAllowed-1) {
                        Button btn = (Button) findViewById(v.getId());
                        //不允许以0开头
                        if(number.length()==0&&btn.getText().toString().equals("0")){

                        }else {
                               number.append(btn.getText());
                        showText.setText(number);
                        System.out.println(number.length());
                        }
                    }
                }
            });
        }
        RelativeLayout btn=(RelativeLayout) findViewById(R.id.del);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the last digit and does nothing on an empty buffer.
                if(number.length()>0) {
                    number.deleteCharAt(number.length()-1);
                    showText.setText(number);
                }
            }
        });
        btn.setLongClickable(true);
        btn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true only when something was cleared, so a long press on an empty buffer
                // is not consumed.
                boolean isLongClick=false;
                if(number.length()>0) {
                    number.delete(0, number.length());
                    showText.setText(number);
                    isLongClick=true;
                }
                return isLongClick;
            }
        });
    }

    public int getType( ) {
        return type;
    }


    /**
     * 设置此控件的处理类型.
     * type的取值：0 水表，1 电表
     * @param type 取值：0 水表，1 电表
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getText(){
        return number.toString();
    }

    public void setText(String text){
        showText.setText(text);
        // Rebuilds the buffer from the text view with no length or leading-zero check, so later
        // taps append to this text.
        number=new StringBuffer();
        number.append("");
        number.append(showText.getText().toString());
    }

    public void cleanText(){
        if(number.length()>0) {
            number.delete(0, number.length());
            showText.setText(number);
        }
    }
}
