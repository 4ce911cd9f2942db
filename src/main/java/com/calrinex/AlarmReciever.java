/*
 * Receives alarm and boot broadcasts, keeps a chain of ranking reminders going, and delivers
 * one-off message alarms. A boot broadcast re-registers the stored ranking time, or runs the
 * ranking check at once if that time has passed. A ranking alarm uses the ranking type, the last
 * score-send time and the stored intervals to decide whether to notify, picks a message template,
 * and then schedules the next alarm. Other alarm types forward the message in their extras. The
 * static schedulers register an AlarmManager alarm and also an in-process daemon Timer, held in
 * two static fields so each kind replaces only its own timer.
 */
package com.calrinex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class AlarmReciever extends BroadcastReceiver {

    private static final String RANKING_TYPE_DAILY = "daily";
    private static final String RANKING_TYPE_WEEKLY = "weekly";
    private static final String RANKING_TYPE_MONTHLY = "monthly";

    /**
     * Timer for the message alarm set by addAlarmWithMessage; setTimer replaces it and cancelTimer
     * clears it.
     */
    private static Timer timer;

    @Override
    public void onReceive(Context context, Intent intent){
        Log.d("Calrinex", "Alarm.onReceive");

        // The boot case is checked first; any other action, including the "alarm" action set by
        // the schedulers below, is sent on by its alarmType extra.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
            onRecieveBoot(context, intent);
        }else{
            // alarmType の判定。alarmTypeが無い場合はランキング通知として扱う
            String alarmType = intent.getStringExtra("alarmType");
            if(alarmType == null || alarmType.equals("ranking")){
                onRecieveRankingAlarm(context);
            }else{
                onRecieveAlarm(context, intent);
            }
        }
    }

    /**
     * True when date lies more than spanDays days before now: with spanDays 7, a date 8 days ago
     * gives true and one 6 days ago gives false, while spanDays 0 gives true for any past date.
     * The span is a long because day() returns long.
     */
    private boolean hasElapsed(Date date, int spanDays){
        long span = day() * spanDays;
        return (date.getTime() < System.currentTimeMillis() - span);
    }

    /**
     * Number of days in the ranking's previous period; rankingType must be non-null, and unknown
     * types fall back to the weekly 7.
     */
    private int prevLimitSpan(String rankingType){
        if(rankingType.equals(RANKING_TYPE_DAILY)){
            return 1;
        }else if(rankingType.equals(RANKING_TYPE_WEEKLY)){
            return 7;
        }else if(rankingType.equals(RANKING_TYPE_MONTHLY)){
            Calendar c = Calendar.getInstance();
            // Moving to the 1st and stepping back one day lands on the last day of the previous
            // month, so in March of a non-leap year this returns 28.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            final int date = c.get(Calendar.DAY_OF_MONTH);// 前月の末日を取得する
            return date;
        }else{
            return 7;
        }
    }

    /**
     * Returns the current time plus fillDays, counted from now and not from date. A daily ranking
     * with a send in the last 7 days gets 1 day, a weekly one with a send in the last 28 days gets
     * 7, and a monthly one gets the length of the current month. Every other case, such as a stale
     * daily or weekly ranking or an unknown type, gets 7.
     */
    private Date nextLimit(String rankingType, Date date, long prevSpan){
        Calendar cal = Calendar.getInstance();
        // 届いていない日数。
        // 1日の場合は 翌日、7日の場合は翌週、それ以上の場合は翌月に設定する。
        int fillDays = 1;
        // Short-circuit: a daily ranking with a send in the last 7 days skips the whole block and
        // keeps fillDays at 1.
        if(!rankingType.equals(RANKING_TYPE_DAILY) || hasElapsed(date, 7)){
            if(rankingType.equals(RANKING_TYPE_WEEKLY) && !hasElapsed(date, 28)){
                fillDays = 7;
            }else if(rankingType.equals(RANKING_TYPE_MONTHLY)){
                // 当月の日数を求める。
                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.DAY_OF_MONTH, 1);
                // Day 1, plus one month, minus one day is the last day of the current month, e.g.
                // 30 in April.
                cal2.add(Calendar.MONTH, 1);
                cal2.add(Calendar.DAY_OF_MONTH, -1);
                final int date2 = cal2.get(Calendar.DAY_OF_MONTH);// 当月の末日を取得する
                fillDays = date2;
            }else{
                fillDays = 7;
            }
        }
        cal.add(Calendar.DAY_OF_MONTH, fillDays);
        return new Date(cal.getTimeInMillis());
    }

    /**
     * AlarmManager alarms do not survive a reboot, so this re-creates the ranking alarm from the
     * time saved by addRankingAlarm.
     */
    private void onRecieveBoot(Context context, Intent intent){
        LocalDB localDB = new LocalDB(context);
        String alarmType = intent.getStringExtra("alarmType");
        Date date = localDB.getRankingNotificationNextTime();
        // With a stored time of 0, the ranking case stops here and neither sends nor schedules
        // anything.
        if(date.getTime() == 0 && (alarmType == null || alarmType.equals("ranking"))) return;
        if(alarmType != null && alarmType.equals("default")){
            // only default
        }else if(alarmType == null || alarmType.equals("ranking")){
            // A past time is handled at once, and onRecieveRankingAlarm then schedules the
            // following alarm itself.
            if(date.getTime() < System.currentTimeMillis()){//期限切れ
                onRecieveRankingAlarm(context);
            }else{
                addRankingAlarm(context, date, "ranking");
            }
        }
    }

    private void onRecieveAlarm(Context context, Intent intent){
        // Extras must be non-null here; the message and the whole extras bundle, with its category
        // and notification values, go to NotificationSender.
        Log.d("Calrinex", "alarm:" + intent.getExtras().toString());
        NotificationSender.send(context, intent.getExtras().getString("message"), null, intent.getExtras());
    }

    /**
     * The wording depends on whether any score was sent within the previous period. For a weekly
     * ranking with no send in the last 7 days, the second template is formatted with the rival's
     * name; otherwise the first template is used unchanged.
     */
    private void onRecieveRankingAlarm(Context context){
        LocalDB localDB = new LocalDB(context);
        Date lastSentScoreTime = localDB.getLastSendSentScoreTime();
        String rankingType = localDB.getRankingType();
        int prevSpan = prevLimitSpan(rankingType);
        if(!needSkip(rankingType, lastSentScoreTime, localDB)){
            String msg;
            if(hasElapsed(lastSentScoreTime, prevSpan)){//前週のスコアを一つも送っていない
                String name = localDB.getRankingRivalName();
                msg = String.format(localDB.getRankingTemplateStart2(), name);
            }else{
                msg = localDB.getRankingTemplateStart1();
            }
            Bundle bundle = new Bundle();
            bundle.putString("category", "startRanking");
            bundle.putBoolean("notification", true);
            NotificationSender.send(context, msg, null, bundle);
            Log.d("Calrinex", "Notification send: " + msg);
        }else{
            Log.d("Calrinex", "Notification skipped");
        }

        // This runs whether the notification was sent or skipped, which keeps the chain alive. For
        // a daily ranking last sent two days ago, the next alarm is set one day from now.
        Date next = nextLimit(rankingType, lastSentScoreTime, prevSpan);
        addRankingAlarm(context, next, "ranking");
    }

    /**
     * Returns true to suppress the notification. A daily ranking with a send in the last 7 days is
     * skipped only when that send is older than the daily interval in days: with an interval of 2,
     * a send 3 days ago skips and one a day ago notifies. A weekly ranking with a send in the last
     * 28 days uses the interval in weeks in the same way. A monthly ranking skips when its
     * interval is below 1 or the send is older than the interval times 30 days. All other cases
     * notify.
     */
    private boolean needSkip(String rankingType, Date lastSentScoreTime, LocalDB db){
        if(rankingType.equals(RANKING_TYPE_DAILY) && !hasElapsed(lastSentScoreTime, 7)){
            //日ランキング　直近1週間に送信済み
            //インターバルを超えて送信済みならスキップ
            if(hasElapsed(lastSentScoreTime, db.getRankingNotificationTimesDaily())){
                return true;
            }else{
                return false;
            }
        }else if(rankingType.equals(RANKING_TYPE_WEEKLY) && !hasElapsed(lastSentScoreTime, 28)){
            //週ランキング　直近1ヶ月に送信済み
            //インターバルを超えて送信済みならスキップ
            if(hasElapsed(lastSentScoreTime, db.getRankingNotificationTimesWeekly()*7)){
                return true;
            }else{
                return false;
            }
        }else if(rankingType.equals(RANKING_TYPE_MONTHLY)){
            //月ランキングインターバル量が　0なら常にスキップ
            final int times = db.getRankingNotificationTimesMonthly();
            if(times < 1){
                return true;
            }
            //インターバルを超えて送信済みならスキップ
            if(hasElapsed(lastSentScoreTime, times * 30)){
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any pending message timer first, so at most one exists per process, then fires a new
     * daemon Timer once at date.
     */
    private static void setTimer(Date date, String msg, Bundle bundle){
        if(AlarmReciever.timer != null){
            AlarmReciever.timer.cancel();
            AlarmReciever.timer = null;
        }
        AlarmReciever.timer = new Timer(true);
        final ActiveAlarmTimer task = new ActiveAlarmTimer(msg, bundle);
        timer.schedule(task, date);
        Log.d("Calrinex", "timer scheduled");
    }

    /**
     * Follows the same pattern as setTimer on a separate field, so a new ranking timer never
     * cancels a pending message timer, and the reverse also holds.
     */
    private static void setRankingTimer(Date date, String msg, Bundle bundle){
        if(rankingTimer != null){
            rankingTimer.cancel();
            rankingTimer = null;
        }
        rankingTimer = new Timer(true);
        final ActiveAlarmTimer task = new ActiveAlarmTimer(msg, bundle);
        rankingTimer.schedule(task, date);
        Log.d("Calrinex", "ranking timer scheduled");
    }

    /**
     * Cancels only the message timer; rankingTimer keeps running.
     */
    static void cancelTimer(){
        if(AlarmReciever.timer != null){
            AlarmReciever.timer.cancel();
            AlarmReciever.timer = null;
        }
    }

    private static Timer rankingTimer;
    /**
     * Saves date first because onRecieveBoot reads it back after a reboot, then sets a wake-up
     * alarm and an in-process timer for the same moment.
     */
    public static void addRankingAlarm(Context context, Date date, String alarmType){
        Log.d("Calrinex", "addAlarm: "+ date);
        LocalDB localDB = new LocalDB(context);
        localDB.setRankingNotificationNextTime(date);
        // 通知の設定
        Intent intent = new Intent(context, AlarmReciever.class);
        intent.setAction("alarm");
        // The MIME type takes part in intent matching, so the ranking and default PendingIntents
        // stay distinct even though both use request code 0.
        intent.setType(alarmType);
        intent.putExtra("alarmType", alarmType);
        intent.putExtra("category", "newRanking");
        intent.putExtra("notification", true);
        // With flags 0, an existing matching PendingIntent is reused as it is. AlarmManager.set
        // with an equal PendingIntent replaces the earlier alarm, so only one ranking alarm is
        // pending.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
        setRankingTimer(date, localDB.getRankingTemplateStart1(), intent.getExtras());
    }

    public static void addAlarmWithMessage(Context context, Date date, String msg){
        Log.d("Calrinex", "addAlarmWithMessage: "+ date);
        Intent intent = new Intent(context, AlarmReciever.class);
        intent.setAction("alarm");
        intent.setType("default");
        intent.putExtra("alarmType", "default");
        intent.putExtra("notification", true);
        intent.putExtra("category", "default");

        intent.putExtra("message", msg);
        Log.d("Calrinex", "addAlarmWithMessage: " + intent.getExtras().toString());

        // FLAG_UPDATE_CURRENT writes the new message into an existing matching PendingIntent, and
        // set replaces the previous default alarm, so only the latest message stays pending.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
        setTimer(date, msg, intent.getExtras());
    }

    /**
     * One day is 86,400,000 ms; the int product fits and is widened to long on return.
     */
    private long day() {
        return  24 * 60 * 60 * 1000;
    }
}
