/*
 * Checks how Calrinex posts and routes notifications: GCM registration, push messages delivered to
 * GCMIntentService, scheduled alarms, and the ranking alarm with its rules and reboot handling.
 * Posted notifications are looked up by the hash code of their category name, and the tests read
 * back their text and the intent a tap opens. Pushes are handed to the service and then waited for
 * by polling the main looper, while alarms are fired directly through AlarmReciever or the
 * scheduled PendingIntent. Ranking settings are written into LocalDB before each alarm, and the
 * time of the next alarm is read back in days.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class NotificationTest extends CalrinexTestBase {
    /**
     * One day in milliseconds; 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String text(String category) {
        // Calrinex posts each category under its name's hash code, so the lookup gives null when
        // that category has nothing posted.
        Notification n = shadowOf(notifications()).getNotification(category.hashCode());
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    /** The intent that tapping the category's notification opens. */
    private Intent opens(String category) {
        return shadowOf(shadowOf(notifications()).getNotification(category.hashCode()).contentIntent).getSavedIntent();
    }

    /** Hands the intent to the app's GCMIntentService, as GCM would, and waits until done holds. */
    private void deliverToGcmService(Intent intent, BooleanSupplier done) {
        // The service is created and started with flags 0 and start id 1, then the main looper is
        // polled for up to 10 seconds until done holds.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    private void deliverPush(String message, String category, String present, String posted) {
        // Waits until the category the push should land in shows this message, so a push posted
        // under another category times out.
        deliverToGcmService(push(message, category, present), () -> message.equals(text(posted)));
    }

    private static Intent push(String message, String category, String present) {
        // The extras carry the message, a short category code in "c", a stage in "s" and a present
        // in "p".
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .putExtra("c", category).putExtra("u", "7").putExtra("s", "stage1").putExtra("p", present);
    }

    @Test
    public void initializeRegistersWithGcmAndTheIdReachesTheServer() {
        String me = autoLogin();
        // initialize starts the GCM registration service; passing that intent back to
        // GCMIntentService saves the id and sends it to the server.
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        deliverToGcmService(registration, () -> !gameServer.pushIdOf(me).isEmpty());
        String regId = Calrinex.getLocalDB().getGCMRegisterId();
        assertTrue(regId.startsWith("APA91b"));
        assertEquals(regId, gameServer.pushIdOf(me));
    }

    @Test
    public void aPushMessageIsPostedAndHandedToTheCallback() {
        Calrinex.setNotificationSettings(Activity.class, "Racer", android.R.drawable.star_on);
        final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
        Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback() {
            @Override public void onReceive(String message, Map<String, String> parameters) { received.add(parameters); }
        });
        // The code "rnk" is posted under the category "ranking", with the title and icon given to
        // setNotificationSettings.
        deliverPush("You were overtaken", "rnk", null, "ranking");
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notifications()).getNotification("ranking".hashCode());
        assertEquals("Racer", shadowOf(n).getContentTitle().toString());
        assertEquals("You were overtaken", shadowOf(n).getContentText().toString());
        assertEquals(android.R.drawable.star_on, n.icon);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("ranking", received.get(0).get("category"));
        assertEquals("stage1", received.get(0).get("stage"));
        // The parameters can be read once: a second read right after returns an empty map.
        Map<String, String> parameters = Calrinex.getNotificationParameters();
        assertEquals("You were overtaken", parameters.get("message"));
        assertTrue(Calrinex.getNotificationParameters().isEmpty());
    }

    @Test
    public void categoriesAreMappedAndReplaceTheirOwnNotifications() {
        // The second ranking push replaces the first, so two notifications remain: one ranking and
        // one present.
        deliverPush("first", "rnk", null, "ranking");
        deliverPush("second", "rnk", null, "ranking");
        deliverPush("a gift", "pre", "_invite", "present");
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals("second", text("ranking"));
        // The present value "_invite" becomes REWARD_INVITE_INTRODUCER in the intent a tap opens.
        assertEquals("REWARD_INVITE_INTRODUCER", opens("present").getStringExtra("present"));
        assertEquals("ranking", opens("ranking").getStringExtra("category"));
        // An unknown category code falls back to "default"; deliverPush waits for it there.
        deliverPush("other", "xyz", "gem", "default");
    }

    @Test
    public void openingTheAppFromANotificationSetsItsParameters() {
        // An intent marked with "notification" gives its extras to getNotificationParameters.
        Intent opened = new Intent().putExtra("notification", true).putExtra("category", "present")
                .putExtra("present", "gem").putExtra("message", "a gift");
        Calrinex.onNewIntent(opened);
        Map<String, String> parameters = Calrinex.getNotificationParameters();
        assertEquals("gem", parameters.get("present"));
        assertEquals("present", parameters.get("category"));
    }

    @Test
    public void anAlarmPostsTheNewestMessageAndClearAlarmCancelsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Clearing first removes alarms left from earlier calls; the two alarms added next share
        // one scheduled entry, and firing it posts the newest message.
        Calrinex.clearAlarm();
        Calrinex.addAlarm("Daily bonus is ready", new Date(System.currentTimeMillis() + DAY));
        Calrinex.addAlarm("Weekly chest unlocked", new Date(System.currentTimeMillis() + 7 * DAY));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weekly chest unlocked", text("default"));

        final List<String> received = new ArrayList<String>();
        Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback() {
            @Override public void onReceive(String message, Map<String, String> parameters) { received.add(message); }
        });
        // An alarm 100 ms ahead has fired once the test has slept a second and idled the looper,
        // and it reaches the callback too.
        Calrinex.addAlarm("Ride now", new Date(System.currentTimeMillis() + 100));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Ride now]", received.toString());

        // clearAlarm removes the pending alarm, so nothing is posted after its time passes.
        notifications().cancelAll();
        Calrinex.addAlarm("Come back", new Date(System.currentTimeMillis() + 300));
        Calrinex.clearAlarm();
        assertNull(alarms.getNextScheduledAlarm());
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(text("default"));
    }

    /** Login stores the ranking settings; the last score was sent that many days ago. */
    private void rankingSettings(String type, int daily, int weekly, int monthly, long lastScoreDaysAgo) {
        LocalDB db = Calrinex.getLocalDB();
        db.setRankingType(type);
        db.setRankingNotificationTimesDaily(daily);
        db.setRankingNotificationTimesWeekly(weekly);
        db.setRankingNotificationTimesMonthly(monthly);
        db.setRankingTemplateStart1("A new ranking has started");
        db.setRankingTemplateStart2("Beat %s this week");
        db.setRankingRivalName("Tom");
        db.setLastSendSentScoreTime(new Date(System.currentTimeMillis() - lastScoreDaysAgo * DAY - 1000));
    }

    /** Fires the ranking alarm; answers the days until the next one. */
    private long fireRankingAlarm() {
        // Calls onReceive directly with the ranking alarm intent, then reads back the next time it
        // stored; for example, 7 days minus a few milliseconds rounds to 7.
        Intent intent = new Intent(activity, AlarmReciever.class).setAction("alarm").putExtra("alarmType", "ranking");
        new AlarmReciever().onReceive(activity, intent);
        long next = Calrinex.getLocalDB().getRankingNotificationNextTime().getTime() - System.currentTimeMillis();
        return Math.round((double) next / DAY);
    }

    @Test
    public void weeklyRankingAlarmsFollowTheirRules() {
        // With no ranking type stored the next alarm is 7 days ahead, and nothing is posted.
        Calrinex.getLocalDB().setLastSendSentScoreTime(new Date(System.currentTimeMillis() - 2 * DAY));
        assertEquals(7, fireRankingAlarm()); // no ranking type stored yet: weekly
        assertNull(text("startRanking"));

        // A score sent 2 days ago gives the first start message; tapping it sets the category to
        // startRanking.
        rankingSettings("weekly", 0, 2, 0, 2);
        assertEquals(7, fireRankingAlarm());
        assertEquals("A new ranking has started", text("startRanking"));
        Calrinex.onNewIntent(opens("startRanking"));
        assertEquals("startRanking", Calrinex.getNotificationParameters().get("category"));

        notifications().cancelAll();
        // At 20 days since the last score, nothing is posted; at 400 days, the second template is
        // filled with the rival's name.
        rankingSettings("weekly", 0, 2, 0, 20);
        assertEquals(7, fireRankingAlarm());
        assertNull(text("startRanking"));

        rankingSettings("weekly", 0, 2, 0, 400);
        assertEquals(7, fireRankingAlarm());
        assertEquals("Beat Tom this week", text("startRanking"));
    }

    @Test
    public void dailyAndMonthlyRankingAlarmsFollowTheirRules() {
        // A daily ranking sets the next alarm one day ahead; with these counts nothing is posted.
        rankingSettings("daily", 1, 0, 0, 2);
        assertEquals(1, fireRankingAlarm());
        assertNull(text("startRanking"));

        // A monthly ranking sets the alarm 28 to 31 days ahead; it posts only when the monthly
        // count is set, not the weekly one.
        rankingSettings("monthly", 0, 5, 0, 2);
        long days = fireRankingAlarm();
        assertTrue(days >= 28 && days <= 31);
        assertNull(text("startRanking"));
        rankingSettings("monthly", 0, 0, 1, 2);
        fireRankingAlarm();
        assertNotNull(text("startRanking"));
    }

    @Test
    public void bootSetsTheRankingAlarmAgainOrPostsItWhenPast() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With no next time stored, a boot schedules no alarm.
        new AlarmReciever().onReceive(activity, boot);
        assertNull(alarms.getNextScheduledAlarm());

        rankingSettings("weekly", 0, 2, 0, 2);
        // A next time still ahead is scheduled again at exactly that moment, while one already
        // past is posted at once.
        Date next = new Date(System.currentTimeMillis() + 3 * DAY);
        Calrinex.getLocalDB().setRankingNotificationNextTime(next);
        new AlarmReciever().onReceive(activity, boot);
        assertEquals(next.getTime(), alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertNull(text("startRanking"));

        Calrinex.getLocalDB().setRankingNotificationNextTime(new Date(System.currentTimeMillis() - DAY));
        new AlarmReciever().onReceive(activity, boot);
        assertEquals("A new ranking has started", text("startRanking"));
    }
}
