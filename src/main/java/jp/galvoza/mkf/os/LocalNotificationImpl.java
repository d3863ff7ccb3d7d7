/*
 * Turns a category, a value and an hour into an alarm time and registers a broadcast for the class
 * given at construction with AlarmManager, keyed by requestCode. A repeating time that has already
 * passed is moved forward by one period. cancelAllLocalNotifications rebuilds an intent for the
 * same class, cancels the alarm for each identifier used as a request code, then clears posted
 * notifications. The activity is held weakly, so both methods return quietly once it has been
 * collected.
 */
package jp.galvoza.mkf.os;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Calendar;

class LocalNotificationImpl {
    private WeakReference<Activity> mActivity;
    private Class<?> mClass;

    LocalNotificationImpl(Activity activity, Class<?> cls) {
        mActivity = new WeakReference<Activity>(activity);
        mClass = cls;
    }

    public void scheduleLocalNotification(int requestCode, int category, int value, int hour, String message) {

        // An empty message schedules nothing.
        if (0 >= message.length()) return;

        Activity activity = mActivity.get();
        if (null == activity) return;

        long now = System.currentTimeMillis();
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.setTimeInMillis(now);

        //通知時刻の算出
        int interval = LocalNotification.INTERVAL_NONE;
        boolean repeating = false;
        switch (category) {
        case LocalNotification.CATEGORY_TIME:   // 時刻指定通知（valueは秒単位の時刻）
            // value is seconds since the epoch. Multiplying by 1000L widens to long before the
            // product, so 3,000,000 seconds becomes 3,000,000,000 ms instead of overflowing int.
            scheduledTime.setTimeInMillis(value * 1000L);
            interval = LocalNotification.INTERVAL_NONE;
            break;

        case LocalNotification.CATEGORY_LAST:   // ラスト通知（valueは日数）
            // Starts from now, moves value days ahead, then pins the hour. For example, value 2
            // and hour 9 give two days from today at 09:00:00. Milliseconds keep their current
            // value.
            scheduledTime.add(Calendar.DAY_OF_MONTH, value);
            scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
            scheduledTime.set(Calendar.MINUTE, 0);
            scheduledTime.set(Calendar.SECOND, 0);
            interval = LocalNotification.INTERVAL_NONE;
            break;

        case LocalNotification.CATEGORY_DAILY:  // 毎日通知（valueは時）
            // Here value is the hour and the hour argument is unused; the date stays today.
            scheduledTime.set(Calendar.HOUR_OF_DAY, value);
            scheduledTime.set(Calendar.MINUTE, 0);
            scheduledTime.set(Calendar.SECOND, 0);
            interval = LocalNotification.INTERVAL_DAY; repeating = true;
            break;

        case LocalNotification.CATEGORY_WEEKLY: // 毎週通知（valueは曜日）
            // value is a Calendar day-of-week constant, such as Calendar.MONDAY (2). It is set
            // within the current Calendar week, so the result can fall before now and be moved on
            // below.
            scheduledTime.set(Calendar.DAY_OF_WEEK, value);
            scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
            scheduledTime.set(Calendar.MINUTE, 0);
            scheduledTime.set(Calendar.SECOND, 0);
            interval = LocalNotification.INTERVAL_WEEK; repeating = true;
            break;

        case LocalNotification.CATEGORY_MONTHLY:// 毎月通知（valueは日）
            // Calendar is lenient, so a day past the month's end rolls forward: 31 in a 30-day
            // month gives the 1st of the next month.
            scheduledTime.set(Calendar.DAY_OF_MONTH, value);
            scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
            scheduledTime.set(Calendar.MINUTE, 0);
            scheduledTime.set(Calendar.SECOND, 0);
            interval = LocalNotification.INTERVAL_MONTH; repeating = true;
            break;

        default :
            return;
        }

        // 時刻を未来に合わせる
        if (scheduledTime.getTimeInMillis() <= now) {
            // A one-shot time that is not in the future is dropped. A repeating time moves on by
            // one period, which is enough because each case set a time within the current day,
            // week or month.
            if (!repeating) return;

            switch (interval) {
            case LocalNotification.INTERVAL_NONE:
                break;

            case LocalNotification.INTERVAL_DAY:
                scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
                break;

            case LocalNotification.INTERVAL_WEEK:
                scheduledTime.add(Calendar.DAY_OF_MONTH, 7);
                break;

            case LocalNotification.INTERVAL_MONTH:
                scheduledTime.add(Calendar.MONTH, 1);
                break;
            }
        }

        Intent intent = new Intent(activity, mClass);
        // The Identifier extra carries the category, not requestCode.
        intent.putExtra(LocalNotification.INTENT_IDENTIFIER_KEY, category);
        intent.putExtra(LocalNotification.INTENT_MESSAGE_KEY, message);

        // requestCode is what tells PendingIntents for the same class apart, because intent
        // matching ignores extras. Cancelling relies on this.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, 0);
        if (null == pendingIntent) return;

        //登録
        AlarmManager alarm = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        if (null == alarm) return;

        if (repeating) {
            // The repeat period is interval days in milliseconds: 7 gives 604,800,000 and 30 gives
            // 2,592,000,000, which exceeds int range; INTERVAL_DAY is a long. Monthly alarms
            // therefore repeat every 30 days, not on the same calendar day.
            alarm.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    scheduledTime.getTimeInMillis(),
                    interval * AlarmManager.INTERVAL_DAY,
                    pendingIntent);
        } else {
            alarm.set(
                    AlarmManager.RTC_WAKEUP,
                    scheduledTime.getTimeInMillis(),
                    pendingIntent);
        }
    }

    public void cancelAllLocalNotifications(int[] identifiers) {

        Activity activity = mActivity.get();
        if (null == activity) return;
        Intent intent = new Intent(activity.getApplicationContext(), mClass);

        PendingIntent pendingIntent;
        AlarmManager alarm = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        if (null == alarm) return;
        for (int identifier : identifiers) {
            // Each identifier must be a requestCode used when scheduling. With the same class and
            // code, this yields a PendingIntent that matches the scheduled one.
            pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), identifier, intent, 0);
            if (null != pendingIntent) {
                // 保留中のアラームがあればキャンセルする
                alarm.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

        // 発行済みのStatusBarNotificationをキャンセルする
        NotificationManager nm = (NotificationManager)activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        if (null == nm) return;
        // Clears every notification this app has posted, not only those tied to the given
        // identifiers.
        nm.cancelAll();
    }
}
