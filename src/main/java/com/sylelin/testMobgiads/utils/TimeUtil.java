/*
 * Decides whether the current device-local hour falls inside the configured video window, taking
 * start and end hours from GameUtil, with the end hour exclusive.
 */
package com.sylelin.testMobgiads.utils;

import java.util.Calendar;

public class TimeUtil {
    public static int getNowHour(){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour;
    }
    public static Boolean canShowVidioAd(){
        int startHour = GameUtil.getVidioStartHour();
        int endHour = GameUtil.getVidioEndHour();
        int nowHour = getNowHour();
        // Example: start 9 and end 21 allow hours 9 through 20.
        if (endHour > startHour) {
            if (nowHour >= startHour && nowHour < endHour) {
                return true;
            }
        } else { // range wraps past midnight
            // Example: start 22 and end 6 allow 22, 23 and 0 to 5; equal start and end also take
            // this branch and allow every hour.
            if (nowHour >= startHour  || nowHour < endHour) {
                return true;
            }
        }
        return false;
    }
}
