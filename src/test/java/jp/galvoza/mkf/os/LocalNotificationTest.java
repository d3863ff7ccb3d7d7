/*
 * Schedules local notifications of each category and reads back the alarms that Robolectric's
 * ShadowAlarmManager holds. The checks cover trigger time, repeat interval and the intent bound
 * for ExampleActivity.NotificationReceiver. The alarm helper schedules each one under the id 10
 * plus its category, so its alarm can be found among the others.
 */
package jp.galvoza.mkf.os;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.galvoza.mkf.ExampleActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The id passed to scheduleLocalNotification turns up as the PendingIntent's request code,
     * which is how the alarm is matched; if no alarm matches, the test fails.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int category, int value, int hour) {
        LocalNotification.scheduleLocalNotification(10 + category, category, value, hour, "Come back!");
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getRequestCode() == 10 + category) {
                return scheduled;
            }
        }
        throw new AssertionError("no alarm for category " + category);
    }

    @Test
    public void categoriesScheduleTheirAlarms() {
        long now = ShadowSystem.currentTimeMillis();
        // CATEGORY_TIME takes its value as epoch seconds: now cut to whole seconds plus 3600 is
        // one hour ahead, and it triggers at value × 1000 ms without repeating.
        int inAnHour = (int) (now / 1000) + 3600;
        ShadowAlarmManager.ScheduledAlarm time = alarm(LocalNotification.CATEGORY_TIME, inAnHour, 0);
        assertEquals(inAnHour * 1000L, time.getTriggerAtMs());
        assertEquals(0, time.getIntervalMs());
        Intent intent = shadowOf(time.operation).getSavedIntent();
        assertEquals(ExampleActivity.NotificationReceiver.class.getName(), intent.getComponent().getClassName());
        // The identifier extra carries the category, not the id of 10 + category.
        assertEquals(LocalNotification.CATEGORY_TIME, intent.getIntExtra(LocalNotification.INTENT_IDENTIFIER_KEY, -1));
        assertEquals("Come back!", intent.getStringExtra(LocalNotification.INTENT_MESSAGE_KEY));

        Calendar last = Calendar.getInstance();
        // Value 3 with hour 9 must fire at 9:00 exactly, more than two days after now.
        last.setTimeInMillis(alarm(LocalNotification.CATEGORY_LAST, 3, 9).getTriggerAtMs());
        assertEquals(9, last.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, last.get(Calendar.MINUTE));
        assertTrue(last.getTimeInMillis() > now + 2 * DAY);

        ShadowAlarmManager.ScheduledAlarm daily = alarm(LocalNotification.CATEGORY_DAILY, 8, 0);
        assertEquals(DAY, daily.getIntervalMs());
        ShadowAlarmManager.ScheduledAlarm weekly = alarm(LocalNotification.CATEGORY_WEEKLY, Calendar.MONDAY, 20);
        assertEquals(7 * DAY, weekly.getIntervalMs());
        ShadowAlarmManager.ScheduledAlarm monthly = alarm(LocalNotification.CATEGORY_MONTHLY, 15, 12);
        // Monthly repeats on a fixed 30-day interval, not on calendar months.
        assertEquals(30 * DAY, monthly.getIntervalMs());
        for (ShadowAlarmManager.ScheduledAlarm repeating : new ShadowAlarmManager.ScheduledAlarm[]{daily, weekly, monthly}) {
            assertTrue(repeating.getTriggerAtMs() > now);
        }
        Calendar weekday = Calendar.getInstance();
        // Weekly takes a Calendar weekday as its value, so MONDAY with hour 20 lands on a Monday
        // at 20:00.
        weekday.setTimeInMillis(weekly.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, weekday.get(Calendar.DAY_OF_WEEK));
        assertEquals(20, weekday.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void emptyMessageAndPastTimeScheduleNothingAndCancelClears() {
        LocalNotification.scheduleLocalNotification(1, LocalNotification.CATEGORY_DAILY, 8, 0, "");
        LocalNotification.scheduleLocalNotification(2, LocalNotification.CATEGORY_TIME,
                (int) (ShadowSystem.currentTimeMillis() / 1000) - 60, 0, "Past");
        // Neither the empty message nor the time 60 s in the past may leave an alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        alarm(LocalNotification.CATEGORY_DAILY, 8, 0);
        alarm(LocalNotification.CATEGORY_MONTHLY, 1, 8);
        // Cancelling takes the same ids that were used when scheduling, which the helper made 10 +
        // category.
        LocalNotification.cancelAllLocalNotifications(new int[]{10 + LocalNotification.CATEGORY_DAILY, 10 + LocalNotification.CATEGORY_MONTHLY});
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
