package com.milevel.skill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do (README: mvn -q test -Dtest=Start): the backend replacement on a free port,
 * the device position and mounted storage, then MainActivity. Prints the texts on the home screen and
 * writes target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		TestHost.start(System.getProperty("amap.location", TestHost.POSITION));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 20000);
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen texts ==\n" + TestHost.screenTexts(activity));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== wrote target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
