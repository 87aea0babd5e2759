/*
 * Stores a serial number and a MAC name in two separate private SharedPreferences files under the
 * same AppConstants.PREF_KEY key. Because the files differ, the two values do not overwrite each
 * other.
 */
package com.ralvario.finosdk.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvario.finosdk.helpers.AppConstants;

public class RsmPreferences {

	public static void saveSlNo(Context context,  String slNo) {
		SharedPreferences pref = context.getSharedPreferences("SLNO_RSMNAME", 0);// 0-File Private
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(AppConstants.PREF_KEY, slNo);
		// commit writes synchronously, and its boolean success result is ignored here.
		editor.commit();
	}


	public static String getSlNo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("SLNO_RSMNAME", 0);
		// Returns "0" when no serial number has been saved.
		return pref.getString(AppConstants.PREF_KEY, "0");
	}


	public static void saveMacName(Context context,  String macName) {
		SharedPreferences pref = context.getSharedPreferences("MAC_RSMNAME", 0);// 0-File Private
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(AppConstants.PREF_KEY, macName);
		editor.commit();
	}
	
	
}
