/*
 * Static entry point for scheduling and cancelling local alarms. initialize stores one
 * LocalNotificationImpl built from an activity and a target class, and each other call forwards to
 * it. Calls made before initialize or after terminate do nothing.
 */
package jp.galvoza.mkf.os;

import android.app.Activity;

public class LocalNotification {
    /**
     * Category codes select how scheduleLocalNotification reads its value argument. The chosen
     * code is also put into the broadcast intent.
     */
    public static final int CATEGORY_TIME    = 0;   // 時刻指定通知
    public static final int CATEGORY_LAST    = 1;   // ラスト通知
    public static final int CATEGORY_DAILY   = 2;   // 毎日通知
    public static final int CATEGORY_WEEKLY  = 3;   // 毎週通知
    public static final int CATEGORY_MONTHLY = 4;   // 毎月通知

    /**
     * Interval values are counted in days. The implementation multiplies them by a day in
     * milliseconds to get the repeat period.
     */
    public static final int INTERVAL_NONE = 0;
    public static final int INTERVAL_DAY = 1;
    public static final int INTERVAL_WEEK = 7;
    public static final int INTERVAL_MONTH = 30;

    /**
     * Extra keys on the broadcast intent: Identifier holds the category code and Message holds the
     * text.
     */
    public static final String INTENT_IDENTIFIER_KEY = "Identifier";
    public static final String INTENT_MESSAGE_KEY = "Message";

    private static LocalNotificationImpl mLocalNotification = null;

    public static void initialize(Activity activity, Class<?> cls) {
        mLocalNotification = new LocalNotificationImpl(activity, cls);
    }

    public static void terminate() {
        mLocalNotification = null;
    }

    public static void scheduleLocalNotification(int requestCode, int category, int value, int hour, String message) {
        if (null != mLocalNotification) mLocalNotification.scheduleLocalNotification(requestCode, category, value, hour, message);
    }

    public static void cancelAllLocalNotifications(int[] identifiers) {
        if (null != mLocalNotification) mLocalNotification.cancelAllLocalNotifications(identifiers);
    }
}
