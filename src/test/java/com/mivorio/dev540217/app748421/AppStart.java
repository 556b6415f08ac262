/*
 * Starts the player service first, then opens the launcher's activity. If the screen property
 * matches the simple name of one of HomeActivity.SCREENS, it clicks that row in the home list and
 * builds the activity the click started. It then delivers the services' queued work, prints the
 * visible text of the shown screen depth first, and draws its decor view at 1080 by 1920 into a
 * PNG named after the activity.
 */
package com.mivorio.dev540217.app748421;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the README says: the launcher's screen, or with
 * -Dscreen=Audio2659NN the screen that the home list opens under that name. Prints what the screen
 * shows and writes target/screens/NAME.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// The player runs before any activity opens, so the screen started below finds it;
		// ScreenJobsTest.deliver later hands it what the screen queued.
		AudioService service = ScreenJobsTest.startPlayer();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		// The empty default matches no simple name, so without the property the launcher's own
		// screen is printed and drawn.
		String screen = System.getProperty("screen", "");

		for (int i = 0; i < HomeActivity.SCREENS.length; i++)
		{
			if (HomeActivity.SCREENS[i].getSimpleName().equals(screen))
			{
				ListView list = (ListView)shown.findViewById(R.id.home_list);
				// The row position is the same index i into SCREENS, so clicking position i starts
				// that screen; the started intent names the class to build next.
				list.performItemClick(null, i, i);
				Intent next = shadowOf(shown).getNextStartedActivity();
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(next.getComponent().getClassName());
				shown = Robolectric.buildActivity(type, next).setup().get();
			}
		}
		// the services get what the screen started, a playlist manager expands or loads its list
		ScreenJobsTest.deliver(service);

		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
		print(root);

		// Measuring and laying out with exact specs gives every view its bounds at the bitmap's
		// size before draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + shown.getClass().getSimpleName() + ".png");
		// mkdirs creates target/screens on the first run, before the output stream opens the file
		// inside it.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture: " + file.getAbsolutePath());
	}

	private static void print(View view)
	{
		// A hidden or gone view is skipped with its whole subtree, and a text view with empty text
		// prints nothing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
