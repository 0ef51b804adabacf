/*
 * Checks the library's ConfigPrefs defaults and setters, and the month rule of
 * DateChecker.isAfterDate, against a Robolectric application context.
 */
package com.pelverix.body;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void configPrefsDefaultsAndSettings() {
		assertTrue(ConfigPrefs.isCalculatorShock(context));
		assertFalse(ConfigPrefs.isCalculatorSound(context));
		assertFalse(ConfigPrefs.isUpdateWifiAutoDl(context));
		assertFalse(ConfigPrefs.isGoldVip(context));
		assertFalse(ConfigPrefs.isForeverVip(context));
		assertEquals(0, ConfigPrefs.getLongMillisDa(context));
		assertEquals(0, ConfigPrefs.getLongMillisVip(context));

		ConfigPrefs.setCalculatorShock(context, false);
		ConfigPrefs.setCalculatorSound(context, true);
		ConfigPrefs.setUpdateWifiAutoDl(context, true);
		assertFalse(ConfigPrefs.isCalculatorShock(context));
		assertTrue(ConfigPrefs.isCalculatorSound(context));
		assertTrue(ConfigPrefs.isUpdateWifiAutoDl(context));
		// The stored value lands in the "dotools_config" preferences file under the key
		// "calculatorsound".
		assertTrue(context.getSharedPreferences("dotools_config", Context.MODE_PRIVATE).getBoolean("calculatorsound", false));
	}

	/**
	 * Returns the current time shifted by amount units of the given Calendar field; an amount of 0
	 * means now.
	 */
	private static long now(int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(field, amount);
		return calendar.getTimeInMillis();
	}

	@Test
	public void dateCheckerRules() {
		// true once at least a month has passed since the timestamp; false for now or the future.
		assertTrue(DateChecker.isAfterDate(null, now(Calendar.YEAR, -1)));
		assertTrue(DateChecker.isAfterDate(null, now(Calendar.MONTH, -1)));
		assertFalse(DateChecker.isAfterDate(null, now(Calendar.YEAR, 1)));
		assertFalse(DateChecker.isAfterDate(null, now(Calendar.MONTH, 0)));
		Calendar today = Calendar.getInstance();
		// The guard keeps the probe in the current year and on a day every month has. On 10 March,
		// the 28th of February is only ten days back, less than a month, so the result must be
		// false.
		if (today.get(Calendar.MONTH) > Calendar.JANUARY && today.get(Calendar.DATE) < 28) {
			Calendar laterDayLastMonth = Calendar.getInstance();
			laterDayLastMonth.add(Calendar.MONTH, -1);
			laterDayLastMonth.set(Calendar.DATE, 28);
			assertFalse(DateChecker.isAfterDate(null, laterDayLastMonth.getTimeInMillis()));
		}
	}
}
