/*
 * Static helpers that read and write boolean and long settings in the private "dotools_config"
 * preferences file. Each setter opens an editor, puts one key and passes it to
 * EditorCompat.applyOrCommit, which saves with apply() when the runtime has it and with commit()
 * otherwise. Getters read the same file directly and fall back to a default when a key has never
 * been stored.
 */
package com.pelverix.body;

import android.content.Context;

public class ConfigPrefs {

	
	/**
	 * 扫描音效
	 * @param context
	 * @param sound
	 */
	public static void setCalculatorSound(Context context, boolean sound) {
		// The key string here must match the one in isCalculatorSound, or a saved value would
		// never be read back.
		EditorCompat.applyOrCommit(context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).edit().
				putBoolean("calculatorsound", sound));
	}

	/**
	 *  震动音效
	 * @param context
	 * @param shock
	 */
	public static void setCalculatorShock(Context context, boolean shock) {
		EditorCompat.applyOrCommit(context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).edit().
				putBoolean("calculatorshock", shock));
	}
	
	
	/**
	 * wifi 自动下载更新
	 * @param context
	 * @param autoDl
	 */
	public static void setUpdateWifiAutoDl(Context context, boolean autoDl) {
		EditorCompat.applyOrCommit(context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).edit().
				putBoolean("update_wifi_autodl", autoDl));
	}

	/**
	 * 震动
	 * @param context
	 * @return
	 */
	public static boolean isCalculatorShock(Context context) {
		// Defaults to true, unlike every other flag here, so vibration counts as on until false
		// has been saved.
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getBoolean("calculatorshock", true);
	}

	/**
 * 声音
 * @param context
 * @return
 */
	public static boolean isCalculatorSound(Context context) {
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getBoolean("calculatorsound", false);
	}

	/**
	 * wifi 自动下载
	 * @param context
	 * @return
	 */
	public static boolean isUpdateWifiAutoDl(Context context) {
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getBoolean("update_wifi_autodl", false);
	}
	
	/**
	 * 日VIP
	 * @param context
	 * @return
	 */
	public static boolean isGoldVip(Context context){
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getBoolean("goldvip", false);
	}
	
	/**
	 * 永久VIP
	 * @param context
	 * @return
	 */
	public static boolean isForeverVip(Context context){
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getBoolean("forevervip", false);
	}
	
	/**
	 * 读取日时间戳
	 * @return
	 */
	public static long getLongMillisDa(Context context){
		// Returns 0 when the key has never been written; both timestamps are read as longs, and
		// getLong throws if the key was stored as another type.
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getLong("LongMillisda", 0);
	}
	
	/**
	 * VIP读取时间
	 * @return
	 */
	public static long getLongMillisVip(Context context){
		return context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getLong("LongMillisvip", 0);
	}

	
}
