package com.ixvitra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitra.activity.GuideActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start: runs the backend replacement and the launcher activity in Robolectric, prints what
 * it shows and writes a screenshot to target/AppStart.png. Not one of the tests: run it with
 * mvn -q test -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScreenTest {

	@Test
	public void start() throws Exception {
		System.out.println("Backend replacement at " + Backend.start());
		Activity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		System.out.println("Started " + activity.getClass().getName());
		screenshot(activity, "target/AppStart.png");
	}

	/** Prints the texts on screen and writes a phone-sized screenshot to the file. */
	static void screenshot(Activity activity, String file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 360, 640);
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
