/*
 * The start: opens a screen of the app (Audio505701 unless -Dscreen names another) in Robolectric, with the app's
 * services run by AppHost and the stubs/ media server up, as a user would find it; -Dtap=N then taps row N and lets
 * three seconds of playback pass. It prints the texts on the screen and saves a picture of it as
 * target/<screen>.png. Run it with: mvn -q test -Dtest=Start -Dscreen=Audio505706 [-Dtap=1]
 */
package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.stubs.MediaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio505701");
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.media_server)).getPort();
		MediaServer server = MediaServer.start(port, new File("stubs/www"));
		try {
			AppHost host = new AppHost().bindable(AudioService.class, AudioCacheService.class);
			Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screenClass).setup().get();
			RecyclerView list = findList(activity.getWindow().getDecorView());
			assertNotNull("no track list on " + screen, list);
			host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			String tap = System.getProperty("tap");
			if (tap != null) {
				list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
				host.run();
				host.pass(3000);
			}
			View window = activity.getWindow().getDecorView();
			window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
			window.layout(0, 0, window.getWidth(), window.getHeight());
			System.out.println("== " + screen + " ==");
			printTexts(window);
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File picture = new File("target", screen + ".png");
			try (OutputStream out = new FileOutputStream(picture)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== saved " + picture.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
