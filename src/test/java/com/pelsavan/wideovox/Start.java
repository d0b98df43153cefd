package com.pelsavan.wideovox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, against the web-service stand-in, and shows the screen it reaches: its visible
 * texts on stdout, its picture in target/start.png. Not a test of the normal run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		WebServiceStandIn.start();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		// Wait for the configuration: the buttons show, or a dialog does
		View buttons = splash.findViewById(R.id.splash_buttons);
		// At most 500 rounds of 20 ms, about 10 s; unlike waitUntil it does not fail on timeout,
		// so whatever screen was reached is printed.
		for (int i = 0; i < 500 && buttons.getVisibility() != View.VISIBLE
				&& ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		View decor = splash.getWindow().getDecorView();
		System.out.println("Screen " + splash.getClass().getSimpleName() + " \"" + splash.getTitle() + "\"");
		printTexts(decor);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog is still the latest one, so only a showing one is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				// Hidden buttons, such as the negative one of a forced update, are left out.
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("  [" + button.getText() + "]");
				}
			}
		}

		// The picture of the screen, at 480x800
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// draw needs a measured and laid-out view; otherwise its size is 0x0 and the picture stays
		// empty.
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, the project root under mvn.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Prints the text of every visible TextView (buttons included) under the view */
	private static void printTexts(View _view) {
		// An invisible or gone view hides its whole subtree, which is skipped.
		if (_view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (_view instanceof TextView && ((TextView) _view).getText().length() > 0) {
			System.out.println((_view instanceof Button ? "  [" : "  ") + ((TextView) _view).getText()
					+ (_view instanceof Button ? "]" : ""));
		}
		if (_view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
				printTexts(((ViewGroup) _view).getChildAt(i));
			}
		}
	}
}
