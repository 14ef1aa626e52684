package oms.wmessage;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity as the launcher
 * would and prints what the first screen shows. Run by README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("oms.wmessage");
		main screen = Robolectric.buildActivity(main.class, launch).setup().get();
		System.out.println("Started " + screen.getComponentName().flattenToShortString() + ", which shows:");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown())
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
