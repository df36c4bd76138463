/*
 * Turns a stored millisecond timestamp into a display label relative to a reference "now" read
 * from Configs.getReportTime(). Both public methods follow the same steps: format the hour with
 * the time_format_hours pattern, count whole calendar days with days(), then pick a branch by that
 * count and by year. getTime gives a compact label that includes a weekday branch. getDetailTime
 * always appends a period word and the clock time. Each call reads the reference time afresh, so
 * one instance can be reused as time passes.
 */
package com.milevel.message;

import android.content.Context;
import android.text.format.DateUtils;

import cn.jpush.android.Configs;

import com.milevel.skill.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

	/**
	 * Used only to look up string resources for patterns and labels.
	 */
	private Context mContext;
	private long mTimeStamp;

	public TimeFormat(Context context,long timestamp){	
		this.mContext = context;
		this.mTimeStamp = timestamp;
	}
	
	/**
	 * Short label. The same day gives a period word plus the time, and the day before gives
	 * "yesterday". Otherwise it tries a weekday (earlier in the same week), then month and day in
	 * the same year, then the full accuracy pattern.
	 */
	public String getTime(){			
		long currenttime = Configs.getReportTime();	
		Date d1 = new Date(currenttime);
		Date d2 = new Date(mTimeStamp);
		SimpleDateFormat formathour = new SimpleDateFormat(mContext.getString(R.string.time_format_hours), Locale.CHINA);
		SimpleDateFormat formatdefault = new SimpleDateFormat(mContext.getString(R.string.time_format_accuracy), Locale.CHINA);
		String hourmessage = formathour.format(mTimeStamp);
		// Takes the first two characters as the hour, so the time_format_hours pattern must begin
		// with a two-digit hour. Output such as "09:30" gives 9, and any other leading text makes
		// parseInt throw NumberFormatException.
		int hour = Integer.parseInt(hourmessage.substring(0, 2));
		String formatstring = null;
		// Whole calendar days between the two dates pick the branch.
		long days = days(d1, d2);
		if(days == 0){
			// Hour bands: 0 to 5 is before dawn, 6 to 11 morning, 12 to 17 afternoon and 18 to 23
			// night, so an hour of 14 lands in afternoon.
			if(hour < 6 ){
				formatstring = mContext.getString(R.string.before_dawn)+" "+hourmessage;
			}else if(hour < 12){
				formatstring = mContext.getString(R.string.morning)+" "+hourmessage;
			}else if(hour < 18 ){
				formatstring = mContext.getString(R.string.afternoon)+" "+hourmessage;
			}else{
				formatstring = mContext.getString(R.string.night)+" "+hourmessage;
			} 
		}else if(days == 1){
			formatstring = mContext.getString(R.string.yesterday);
		}else if(days < 7 && d1.getDay() - d2.getDay() > 0){
			switch(d2.getDay()){
			case 1:
				formatstring = mContext.getString(R.string.monday);break;
			case 2:
				formatstring = mContext.getString(R.string.tuesday);break;
			case 3:
				formatstring = mContext.getString(R.string.wednesday);break;
			case 4:
				formatstring = mContext.getString(R.string.thursday);break;
			case 5:
				formatstring = mContext.getString(R.string.friday);break;
			case 6:
				formatstring = mContext.getString(R.string.saturday);break;
			// Reached only for 0, which is Sunday, since getDay yields 0 to 6.
			default:
				formatstring = mContext.getString(R.string.sunday);break;
			}			
		}else if(d1.getYear() == d2.getYear()){
			// getMonth is zero-based, hence the plus one.
			formatstring = (d2.getMonth()+1)+mContext.getString(R.string.month)+d2.getDate()+mContext.getString(R.string.day);
		}else{		
			formatstring = formatdefault.format(mTimeStamp);
		}
		return formatstring;		
	}
	/**
	 * Builds a longer label with no weekday branch. Today gives the period word plus the time, and
	 * yesterday puts the yesterday word first. The same year puts month and day first, and other
	 * years put the time_format_year_month_day text first. Unlike getTime, the period word and the
	 * time are joined with no space.
	 */
	public String getDetailTime(){	
		long currenttime = Configs.getReportTime();	
		Date d1 = new Date(currenttime);
		Date d2 = new Date(mTimeStamp);
		SimpleDateFormat formathour = new SimpleDateFormat(mContext.getString(R.string.time_format_hours), Locale.CHINA);
		String hourmessage = formathour.format(mTimeStamp);		
		SimpleDateFormat formatdefault = new SimpleDateFormat(mContext.getString(R.string.time_format_year_month_day), Locale.CHINA);
		String defaultmessage = formatdefault.format(mTimeStamp);
		int hour = Integer.parseInt(hourmessage.substring(0, 2));
		String formatstring = null;
		long days = days(d1, d2);
		if(days == 0){
			if(hour < 6 ){
				formatstring = mContext.getString(R.string.before_dawn)+hourmessage;
			}else if(hour < 12){
				formatstring = mContext.getString(R.string.morning)+hourmessage;
			}else if(hour < 18 ){
				formatstring = mContext.getString(R.string.afternoon)+hourmessage;
			}else{
				formatstring = mContext.getString(R.string.night)+hourmessage;
			} 
		}else if(days == 1){
			if(hour < 6 ){
				formatstring = mContext.getString(R.string.yesterday)+" "+mContext.getString(R.string.before_dawn)+hourmessage;
			}else if(hour < 12){
				formatstring = mContext.getString(R.string.yesterday)+" "+mContext.getString(R.string.morning)+hourmessage;
			}else if(hour < 18 ){
				formatstring = mContext.getString(R.string.yesterday)+" "+mContext.getString(R.string.afternoon)+hourmessage;
			}else{
				formatstring = mContext.getString(R.string.yesterday)+" "+mContext.getString(R.string.night)+hourmessage;
			} 
			
			 
		}
		else if(d1.getYear() == d2.getYear()){
			if(hour < 6 ){
				formatstring = (d2.getMonth()+1)+mContext.getString(R.string.month)+d2.getDate()+mContext.getString(R.string.day)+" "+mContext.getString(R.string.before_dawn)+hourmessage;
			}else if(hour < 12){
				formatstring = (d2.getMonth()+1)+mContext.getString(R.string.month)+d2.getDate()+mContext.getString(R.string.day)+" "+mContext.getString(R.string.morning)+hourmessage;
			}else if(hour < 18 ){
				formatstring = (d2.getMonth()+1)+mContext.getString(R.string.month)+d2.getDate()+mContext.getString(R.string.day)+" "+mContext.getString(R.string.afternoon)+hourmessage;
			}else{
				formatstring = (d2.getMonth()+1)+mContext.getString(R.string.month)+d2.getDate()+mContext.getString(R.string.day)+" "+mContext.getString(R.string.night)+hourmessage;
			} 
		}else{		
			if(hour < 6 ){
				formatstring = defaultmessage+" "+mContext.getString(R.string.before_dawn)+hourmessage;
			}else if(hour < 12){
				formatstring = defaultmessage+" "+mContext.getString(R.string.morning)+hourmessage;
			}else if(hour < 18 ){
				formatstring = defaultmessage+" "+mContext.getString(R.string.afternoon)+hourmessage;
			}else{
				formatstring = defaultmessage+" "+mContext.getString(R.string.night)+hourmessage;
			} 
		}
		
		return formatstring;		
	}
	/** Calendar days from then's date to now's date. */
	private static long days(Date now, Date then){
		// Rebuilds each date's local year, month and day as a UTC midnight, so the difference is
		// an exact multiple of DAY_IN_MILLIS and no daylight-saving shift skews the division.
		// Clock times are dropped: 23:55 the day before and 00:05 today give 1. The result is
		// negative when "then" is after "now".
		return (Date.UTC(now.getYear(), now.getMonth(), now.getDate(), 0, 0, 0)
				- Date.UTC(then.getYear(), then.getMonth(), then.getDate(), 0, 0, 0)) / DateUtils.DAY_IN_MILLIS;
	}
}
