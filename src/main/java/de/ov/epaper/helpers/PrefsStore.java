/*
 * Wraps Android SharedPreferences as one shared instance whose file name is set on each
 * getInstance call. The one-argument form uses the package name and the two-argument form uses the
 * given name. Every getter and setter looks the preferences up again from the static context and
 * name, so all holders of the instance use the file named by the most recent getInstance call.
 * Writes go through commit, which stores the change before returning.
 */
package de.ov.epaper.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	static PrefsStore instance = null;

	static Context context;
	static String prefsName;

	public static PrefsStore getInstance(Context ctx) {
		return getInstance(ctx, ctx.getPackageName());
	}

	public static PrefsStore getInstance(Context ctx, String name) {
		context = ctx;
		prefsName = name;

		if (instance == null)
			instance = new PrefsStore();

		return instance;
	}

	/**
	 * Returns null when the key is absent or was stored as null, which is how LoginManager tells
	 * that the user has logged out.
	 */
	public String getString(String key) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	public void putInt(String key, int value) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putInt(key, value);

		edit.commit();
	}

	
	public void putLong(String key, long value) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putLong(key, value);

		edit.commit();
	}
	
	
	public void putString(String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		// As with any Editor, a null value removes the key, so a later getString returns null.
		edit.putString(key, value);

		edit.commit();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putBoolean(key, value);

		edit.commit();
	}

	public int getInt(String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}
}
