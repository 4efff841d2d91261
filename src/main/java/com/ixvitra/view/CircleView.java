/*
 * Draws one filled, anti-aliased circle in a fixed red-pink colour. The centre and radius come
 * from the constructor and never change afterwards.
 */
package com.ixvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CircleView extends View{
	private float X;
	private float Y;
	private float radius;
	private Paint p = new Paint();

	public CircleView(Context context,float X,float Y,float radius,int visible) {//构造器，X,Y是所在点的坐标,radius是半径,visible是属性，是否可见
		super(context);
		this.X = X;
		this.Y = Y;
		this.radius = radius;
		// Only 0 hides the view, as GONE, so it takes no layout space. Any other value keeps the
		// default visibility.
		if(visible == 0){
			this.setVisibility(GONE);
		}
	}
	@Override
	public void onDraw(Canvas canvas) {//画圆
		super.onDraw(canvas);
		p.setAntiAlias(true); // 抗锯齿
        p.setColor(Color.rgb(249, 83, 104));        
        p.setStyle(Paint.Style.FILL); // 设置填充
        canvas.drawCircle(X, Y,radius,p);
	}	
}
