/*
 * Formats numbers as display strings with java.text.DecimalFormat and String.format. getMoney and
 * getPrice group thousands and show exactly two decimals, getOnsale keeps at most one decimal, and
 * getShorNumber shortens counts. Each call builds its own formatter, so no state is shared.
 */
package com.jalritec.common;

import java.text.DecimalFormat;

public class PFNumberFormat {

	public static String getMoney(double d){
		DecimalFormat mDecimalFormat=null;
	    mDecimalFormat=new DecimalFormat("#,###,###,###,###.##");
	    mDecimalFormat.setMinimumFractionDigits(2);//最小保留2位小数点
	    String price=mDecimalFormat.format(d);
		return price;
	}
	
	
	public static String getPrice(double d){
		DecimalFormat mDecimalFormat=null;
	    mDecimalFormat=new DecimalFormat("#,###,###,###,###.##");
	    mDecimalFormat.setMinimumFractionDigits(2);//最小保留2位小数点
	    mDecimalFormat.setMaximumFractionDigits(2);
	    String price=mDecimalFormat.format(d);
		return price;
	}
	
	public static String getOnsale(double d){
		DecimalFormat mDecimalFormat=null;
	    mDecimalFormat=new DecimalFormat();
	    mDecimalFormat.setMaximumFractionDigits(1);//最大保留1位小数
	    String price=mDecimalFormat.format(d);
		return price;
	}
	
	/** 将int型转成287w 或者 287k型*/
	public static String getShorNumber(int likeNum){
		final String likeStr;
		// The comparisons are strict, so only values above the threshold switch form. For example,
		// 12345 gives "1.2w", 10000 gives "10.0k", and 1000 stays "1000".
		if (likeNum > Math.pow(10, 4)) {
			likeStr = String.format("%.1fw", likeNum / 10000f);
		} else if (likeNum > Math.pow(10, 3)) {
			likeStr = String.format("%.1fk", likeNum / 1000f);
		} else {
			likeStr = String.format("%d", likeNum);
		}

		return likeStr;
	}
}
