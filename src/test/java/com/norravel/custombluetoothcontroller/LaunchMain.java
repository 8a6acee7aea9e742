/*
 * Runs the app's launcher entry inside Robolectric with native graphics and reports what the
 * window holds in two ways. A recursive walk of the decor view tree prints one console line for
 * each visible view of interest, and the same decor view is drawn into an ARGB bitmap that is
 * compressed to a PNG file. The launcher intent comes from the package manager, so the screen gets
 * the same intent as a start from the home screen, and its component's short class name heads the
 * printout.
 */
package com.norravel.custombluetoothcontroller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README, "Start"): launches the main screen from the launcher intent, prints
 * the texts it shows and saves a picture of it to target/main-screen.png. Its name keeps surefire
 * from running it with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain
{
	@Test
	public void start() throws Exception
	{
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Idling the main looper runs work the activity posted during setup, so the printed tree
		// and the picture show the screen after those callbacks.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		System.out.println("Main screen (" + launcher.getComponent().getShortClassName() + "):");
		print(decor);
		// The bitmap takes the decor view's laid-out size, which setup() has already measured; a
		// view of zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void print(View view)
	{
		// Returning here also skips the whole subtree, so children of a hidden or gone container
		// are never printed even when they are visible themselves.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Text views print their text; other views print only when they carry an id, shown by its
		// resource entry name, and views with neither print nothing while their children are still
		// walked.
		if (view instanceof TextView)
			System.out.println("  " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		else if (view.getId() != View.NO_ID && view.getResources() != null)
			System.out.println("  " + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
