package com.lanrera.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanrera.embedbrow.GoDBWrap;

/**
 * The screen of layout main: shows the bitmap that the GoDB runtime paints, stretched over the view.
 */
public class GView extends View {
	Paint paint = new Paint();
	Rect dst = new Rect();

	public GView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setFilterBitmap(true);
	}

	/**
	 * Creates the runtime's wrapper for the activity's screen and .bdb, and starts it.
	 */
	public void setGActivity(GoDBVMActivity activity) {
		GoDBWrap wrap = new GoDBWrap(activity.godbW, activity.godbH, activity.appPath, activity.deviceStr, false);
		wrap.setGoDBIfc(activity);
		GoDBVMActivity.gWrap = wrap;
		wrap.startGoDB();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		GoDBWrap wrap = GoDBVMActivity.gWrap;
		if (wrap != null && wrap.mBitmapCopy != null) {
			dst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(wrap.mBitmapCopy, null, dst, paint);
		}
	}
}
