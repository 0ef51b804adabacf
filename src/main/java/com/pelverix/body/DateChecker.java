/*
 * Decides, by calendar fields in the default time zone, whether the current date is past a stored
 * millisecond time.
 */
package com.pelverix.body;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * Checks whether the current date has passed the given time.
 */
public class DateChecker {
	
	@SuppressLint("SimpleDateFormat")
	public static boolean isAfterDate(Context context, long longMillis) {
		
		Date oldDate =new Date(longMillis);
	    Date curDate =new Date();
		boolean nextdaymorning= false;
		
		if(oldDate!=null && curDate!=null){
			Calendar calendar1 =Calendar.getInstance();
			calendar1.setTime(curDate);
			
			Calendar calendar2 =Calendar.getInstance();
			calendar2.setTime(oldDate);
			
			if(calendar1.get(Calendar.YEAR)>calendar2.get(Calendar.YEAR)){
				return true;
			}else if(calendar1.get(Calendar.YEAR)==calendar2.get(Calendar.YEAR)){
				// In the same year with a later month, the result is true only if today's day of
				// the month is not below the stored one. For example, a stored 15 March gives
				// false on 10 April and true on 20 April, and the same month always gives false.
				if(calendar1.get(Calendar.MONTH)>calendar2.get(Calendar.MONTH)){
					int oldday=calendar2.get(Calendar.DATE);
					int curday=calendar1.get(Calendar.DATE);
					int newday=curday-oldday;
					if(newday>=0){
						nextdaymorning=true;
					}
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		return nextdaymorning;
	}
}
