/*
 * Keeps process-wide static state (an application Context and a game number) plus helpers built on
 * that Context: a one-time first-run flag in shared preferences and unit conversions.
 * setAppContext must run before any helper, since each dereferences the stored Context.
 */
package eu.zenlavio.androidlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.TypedValue;

public class AndroidLib {

	public static final boolean NEW_ANIMATIONS_EXIST = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	private static Context sAppContext = null;
	/**
	 * Stays -1 until setGameNumber is called.
	 */
	private static int sGameNumber = -1;

	public static Context getAppContext() {
		return sAppContext;
	}

	public static void setAppContext(Context context) {
		sAppContext = context;
	}

	public static int getGameNumber() {
		return sGameNumber;
	}

	public static void setGameNumber(int gameNumber) {
		sGameNumber = gameNumber;
	}

	/**
	 * Returns true only on the first call while the app data persists; commit writes false
	 * synchronously, so the next call reads false.
	 */
	public static boolean isThisFirstRunOfThisApp() {
		SharedPreferences prefs = getAppContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE);

		boolean result = prefs.getBoolean("isThisFirstRun", true);
		if (result) {
			prefs.edit().putBoolean("isThisFirstRun", false).commit();
		}

		return result;
	}

	/**
	 * Gets the number of pixels for a given DP
	 * @param dp number of dp
	 */
	public static float getPixelsFromDp(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, sAppContext.getResources().getDisplayMetrics());
	}

	/**
	 * scaledDensity includes the user's font scale, e.g. 30 px at 1.5 gives 20 sp.
	 */
	public static float getSpFromPixels(float px) {
		final float scaledDensity = getAppContext().getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}
}
