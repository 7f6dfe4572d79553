package com.jalritec.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts shown in the lists. Times arrive as "yyyy-MM-dd HH:mm:ss" (server create_time, the
 * local DATECREATED/CURDATE columns), "yyyy-MM-dd HH:mm" (show_time), "yyyy-M-d" (birthday) or as
 * epoch seconds or milliseconds.
 */
public class PFDateFormat {

    private static final String DATE_CREATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Tried in order, longest first, because SimpleDateFormat also accepts a matching prefix. */
    private static final String[] PATTERNS = {
            DATE_CREATE_PATTERN,
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
    };

    /** Day of each month (January first) on which the next sign begins. */
    private static final int[] ASTRO_START_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private static final String[] ASTRO_NAMES = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};

    /**
     * Returns null when the text is empty or in none of the known forms. A text of digits only is
     * epoch milliseconds from 12 digits on, else epoch seconds.
     */
    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        String s = time.trim();
        if (s.length() == 0) {
            return null;
        }
        if (s.matches("\\d+")) {
            long value = Long.parseLong(s);
            return new Date(s.length() >= 12 ? value : value * 1000);
        }
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /**
     * How long ago the time was: "刚刚" under a minute (and for times in the future), "N分钟前",
     * "N小时前", "昨天 HH:mm", "MM-dd HH:mm" within this year, else "yyyy-MM-dd". A text that
     * cannot be read is returned as it is.
     */
    public static String getTime(String serverTime) {
        Date date = parse(serverTime);
        if (date == null) {
            return serverTime == null ? "" : serverTime;
        }
        long now = System.currentTimeMillis();
        long diff = (now - date.getTime()) / 1000;
        if (diff < 60) {
            return "刚刚";
        }
        if (diff < 60 * 60) {
            return (diff / 60) + "分钟前";
        }
        if (diff < 24 * 60 * 60) {
            return (diff / 3600) + "小时前";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * A show time ("yyyy-MM-dd HH:mm") as "M月d日 HH:mm", with the year in front when it is not
     * this year. A text that cannot be read is returned as it is.
     */
    public static String getMineTime(String showTime) {
        Date date = parse(showTime);
        if (date == null) {
            return showTime == null ? "" : showTime;
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return new SimpleDateFormat(thisYear ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm", Locale.CHINA).format(date);
    }

    /**
     * Full years since the birthday (written "yyyy-M-d"), 0 when it is missing or unreadable.
     */
    public static int getAge(String birthday) {
        Date date = parse(birthday);
        if (date == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age < 0 ? 0 : age;
    }

    /**
     * The star sign of the birthday, e.g. "1990-3-21" gives "白羊座"; "" when unreadable.
     */
    public static String getAstro(String birthday) {
        Date date = parse(birthday);
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return ASTRO_NAMES[day < ASTRO_START_DAY[month] ? month : month + 1];
    }

    /**
     * Milliseconds as "mm:ss", e.g. 83500 gives "01:23".
     */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The current time as "yyyy-MM-dd HH:mm:ss", the form getTime reads back.
     */
    public static String getDateCreate() {
        return new SimpleDateFormat(DATE_CREATE_PATTERN, Locale.CHINA).format(new Date());
    }
}
