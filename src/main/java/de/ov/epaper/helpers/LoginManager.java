/*
 * Keeps the user's login in the "userprovider" preferences. login encrypts the trimmed username
 * and the Java-escaped password with HexAesCipher and stores both as hex strings, and the getters
 * decrypt them and reverse those steps. logout writes nulls and clears the subscription flag, and
 * a stored username is what counts as logged in. Every getInstance call rebinds the shared
 * context, cipher and store before returning the one instance, so all methods act on the context
 * from the latest call.
 */
package de.ov.epaper.helpers;

import android.content.Context;

import de.ov.epaper.toast.HexAesCipher;

public class LoginManager {
	
	static Context context;
	static PrefsStore prefs;
	static String prefsName = "userprovider";
	static HexAesCipher crypter;
	static LoginManager instance;
	
	public static LoginManager getInstance (Context ctx) {
		context = ctx;
		crypter = new HexAesCipher();
		prefs = PrefsStore.getInstance(context, prefsName);
		
		if (instance == null)
			instance = new LoginManager();
		
		return instance;
	}
	
	public void logout() {
		prefs.putString("username", null);
		prefs.putString("password", null);
		prefs.putBoolean("subscription", false);
		IssueManager.getInstance(context).setLastCheck(true);
	}
	
	public void login (String username, String password) {
		
		try {
			password = org.apache.commons.lang3.StringEscapeUtils.escapeJava(password);
			prefs.putString("username", crypter.bytesToHex(crypter.encrypt(username.trim())));
			prefs.putString("password", crypter.bytesToHex(crypter.encrypt(password)));
			IssueManager.getInstance(context).setLastCheck(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public void setSubscribed(boolean subscription) {
		prefs.putBoolean("subscription", subscription);
	}
	
	public boolean isLoggedIn() {
		return prefs.getString("username") != null;		
	}
	
	public String getUsername() {
		String username = null;
		try {
			username = new String(crypter.decrypt(prefs.getString("username"))).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return username;
	}
	
	public String getPassword() {
		String password = null;
		try {
			password = new String(crypter.decrypt(prefs.getString("password"))).trim();
			password = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return password;
	}
	
	public boolean isSubscribed() {
		return prefs.getBoolean("subscription", false);
	}	
}
