package com.jalritec.pianolearn.util;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateDifferent {
	private static final int SEC = 1000;
	private static final int MINUTE = 60 * SEC;
	private static final int HOUR = 60 * MINUTE;
	private static final int DAY = 24 * HOUR;
	private static boolean mIsLocalTime=true;;
	private static long mWhen;
	private static long mSince;
	public DateDifferent() {
		
	}
	/**
	 * 按日期是否与当前同年进行格式化
	 * 
	 * @param date
	 * @return
	 */
	public static String getTimeDiff(Date date) {
		if (date==null||date.getTime()==0) {
			return "";
		}
		Calendar calLocal = Calendar.getInstance();
		Date dateLocal =getDateFromNet();
		calLocal.setTime(dateLocal);

		String ago = "";
		long timediffent = calLocal.getTime().getTime() - date.getTime();

		// A different year shows the full date with year (kind -1). The same year drops the year
		// (kind -2).
		if (date.getYear() != calLocal.getTime().getYear()) {
			ago = converDatetoString(date, -1);
		} else {
			ago = converDatetoString(date, -2);
		}
		return ago;
	}    
	/**
	 * 获取当前时间
	 * <p/>
	 * 使用本地时间时取终端时间，否则按开机计时推算
	 *
	 * @return 时间
	 */
	public static Date getDateFromNet() {
		long t = 0;
		if (mIsLocalTime) {
			return getDateAsGMT8(System.currentTimeMillis());
		}
		else{
			// Time since the stored reference point is added to the time at that point.
			// elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
			final long since = SystemClock.elapsedRealtime() - mSince;
			t = since + mWhen;
		}
		return getDateAsGMT8(t);
	}
	/**
	 * 转东八区时间
	 *
	 * @param milliseconds 毫秒
	 * @return 东八区时间
	 */
	public static Date getDateAsGMT8(long milliseconds) {
		// The GMT+8 field values are copied into a Date built in the device zone. Its millis
		// therefore match the input only when the device zone is GMT+8.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.setTimeInMillis(milliseconds);
		// 时间是用 jdk 1.0 的 API 来实现的
		Date d = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		return d;
	}
	
	public static long getNetTime() {
		Date da= getDateFromNet();
		return da.getTime();
	}
	
	  /**是否使用本地时间
	   * 
	   * @return
	   */
	  public static boolean isLocalTime(){
		  return mIsLocalTime;
	  }
	  public static String secondsToString(int s){
			String time="";
			
			
			// Minutes are not capped at 60: 3725 seconds gives "62:05".
			time+=s/60+":";			
			int sc= s%60;
			time+=sc<10?	("0"+sc):sc;
			return time;
	  }
	  /**
	   * 传入一个Date类型，判断是否是昨天
	   * @param date
	   * @return 是否是昨天
	   * @throws ParseException
	   */
	  public static boolean judgeYesterday(Date date)throws ParseException{
		  Date now=new Date();
		  SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
		  String nowstring=sf.format(now);
		  Date cdate=sf.parse(nowstring);
		 // cdate is today's midnight in the device zone. True when date is at or after
		 // the point 24 hours before it and before it, so exactly midnight yesterday gives true.
		 if(cdate.getTime()-date.getTime()>0&&cdate.getTime()-date.getTime()<=DAY){
			 return true;
		 }else{
			 return false;
		 }
		  
	  }
	  public static boolean judgeToday(Date date)throws ParseException{
		  Date now=new Date();
		  SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
		  String nowstring=sf.format(now);
		  Date cdate=sf.parse(nowstring);
		 // True when date is at or after today's midnight and before the next one. Exactly
		 // midnight gives a difference of 0 and returns true.
		 if(cdate.getTime()-date.getTime()>-DAY&&cdate.getTime()-date.getTime()<=0){
			 return true;
		 }else{
			 return false;
		 }
		  
	  }
	  /**
		 * 按类型将日期格式化为东八区字符串
		 * @param d 需要转型的日期
		 * @param kind 格式类型
		 * @return
		 */
		public static String converDatetoString(Date d,int kind)
		{
			if (d==null) {
				return "";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Kinds not listed keep yyyy-MM-dd.
			switch (kind) {
			case -6:
				sdf = new SimpleDateFormat("y");
				break;
			case 6:
				sdf = new SimpleDateFormat("yyyy-MM-dd");
				break;
			case -5:
				sdf = new SimpleDateFormat("d");
				break;
			case 4:
				sdf = new SimpleDateFormat("yyyy");
				break;
			case 12:
				sdf = new SimpleDateFormat("HH:mm");
				break;
			case 13:
				sdf = new SimpleDateFormat("mm:ss");
				break;
			case -2:
				sdf = new SimpleDateFormat("MM-dd HH:mm");
				break;
			case -3:
				sdf= new SimpleDateFormat("yyMMddHHmmss");
				break;
			case -1:
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				break;
			case 3:
				sdf = new SimpleDateFormat("MM-dd");
				break;
			case 0:
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				break;
			default:
				break;
			}
			// Every pattern prints in GMT+8 whatever the device zone.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			return sdf.format(d);		
		}
	  
		/**
		 * 将yyyy-MM-dd格式的字符串转为日期，失败时返回null
		 * @param s
		 * @return
		 */
		public static Date coverStringToDate(String s){
			Date d = null;
			try {
				String f="yyyy-MM-dd";
				SimpleDateFormat sd =new SimpleDateFormat(f);
				
				
				// Parses in the device zone, not GMT+8. Any failure, including null input, leaves
				// d null.
				d =sd.parse(s);
			} catch (Exception e) {
				
			}
			
			return d;
		}
}
