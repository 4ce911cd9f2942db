/*
 * Keeps the SDK's persistent values in the private SharedPreferences file "local", with one getter
 * and setter pair per key. Each public accessor goes through a small set of private typed helpers.
 * Each helper opens the file again from the stored Context, and each write is saved with commit().
 * Unset values read as "" or null for strings, depending on which getString form is used, and as
 * 0, epoch or false for the other types. A few getters swap in defaults or post-process the value.
 * The access token is stored with its save time and treated as expired after
 * Config.ACCESS_TOKEN_VALID_TIME, and the device password is passed through AESCipher.
 */
package com.calrinex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrinex.security.AESCipher;

import java.util.Date;
import java.util.Locale;

final class LocalDB {

	/**
	 * Every accessor reads and writes this one preferences file, so renaming it would orphan all
	 * stored values.
	 */
	private static final String DBNAME = "local";
	private static final String KEY_REGISTERED_FLAG = "flag_register";
	private static final String KEY_ACCESS_TOKEN = "key_access_token";
	private static final String KEY_PUBLIC_KEY = "key_public_key";
	private static final String KEY_INVITE_CODE = "key_invite_code";
	/**
	 * Holds the value written by setCalrinexId and read by getCalrinexId.
	 */
	private static final String KEY_PLYAGIE_ID = "key_calrinex_id";
	private static final String KEY_APP_ICON_ID = "key_app_icon_id";
	private static final String KEY_APP_CLASS_NAME ="key_app_class";
	private static final String KEY_APP_NAME ="key_app_name";
	private static final String KEY_SENT_PHONENUMBER = "key_sent_phone_number";
	private static final String KEY_VERIFIED_PHONENUMBER = "key_verified_phone_number";
	private static final String KEY_FRIEND_COUNT = "key_friend_count";
	private static final String KEY_CACHED_FACEBOOK_ID = "key_cached_facebook_id";
	private static final String KEY_CACHED_TWITTER_ID = "key_cached_twitter_id";
	private static final String KEY_CACHED_RELATED_ITEMS = "key_cached_related_items";
	private static final String KEY_CACHED_RELATED_ITEMS_EXPIRE_DATE = "key_cached_related_items_expire_date";
	private static final String KEY_BIND_PHONENUMBER_FLAG = "flag_bind_phonenumber";
	private static final String KEY_BIND_FACEBOOK_FLAG = "flag_bind_facebook";
	private static final String KEY_BIND_TWITTER_FLAG = "flag_bind_twitter";
	private static final String KEY_TWITTER_ACCESS_TOKEN = "twitter_access_token";
	private static final String KEY_TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
	private static final String KEY_GCM_REG_ID = "key_gcm_reg_id";
	private static final String KEY_UNSENT_SCORE = "key_unsent_score";
	private static final String KEY_LAST_SENT_SCORE_TIME = "key_last_sent_score_time";
	
	
	private static final String KEY_DEVICE_ID = "key_cached_device_id";
	private static final String KEY_DEVICE_PASSWORD = "key_cached_device_password";
	
	
	private static final String KEY_RANKING_NOTIFICATION_NEXT_TIME = "key_ranking_notification_next_time";
	private static final String KEY_RANKING_RIVAL_NAME = "key_ranking_rival_name";
	
	
	private static final String KEY_RANKING_NOTIFICATION_TIMES_DAILY = "key_ranking_notification_times_daily";
	private static final String KEY_RANKING_NOTIFICATION_TIMES_WEEKLY = "key_ranking_notification_times_weekly";
	private static final String KEY_RANKING_NOTIFICATION_TIMES_MONTHLY = "key_ranking_notification_times_monthly";
	private static final String KEY_RANKING_CLOSE_DAY = "key_ranking_close_day";
	private static final String KEY_RANKING_CLOSE_DAY_OF_WEEK = "key_ranking_close_day_of_week";
	private static final String KEY_RANKING_CLOSE_TIME = "key_ranking_close_time";
	private static final String KEY_RANKING_TYPE = "key_ranking_type";
	private static final String KEY_TEMPLATE_RANKING_START_1 = "key_template_ranking_start_1";
	private static final String KEY_TEMPLATE_RANKING_START_2 = "key_template_ranking_start_2";
	
	/**
	 * This is the only instance state. The data lives in the preferences file, so separate LocalDB
	 * objects built on the same app see the same values.
	 */
	private Context context;
	
	
	public String getDeviceId(){
		// The one-argument getString is used, so an unset id comes back as "" rather than null.
		return getString(KEY_DEVICE_ID);
	}

	public void setDeviceId(String deviceId){
		putString(KEY_DEVICE_ID, deviceId);
	}
	
	public String getDevicePassword(){
		String encryptedPass = getString(KEY_DEVICE_PASSWORD);
		// When nothing is stored, or an empty string is stored, this returns null without calling
		// decrypt.
		if(encryptedPass == null || encryptedPass.length() < 1) return null;
		return AESCipher.decrypt("", encryptedPass);
	}

	public void setDevicePassword(String pass){
		// Only the encrypted form is written, and getDevicePassword reverses it with the matching
		// decrypt call.
		String encryptedPass = AESCipher.encrypt("", pass);
		putString(KEY_DEVICE_PASSWORD, encryptedPass);
	}

	public LocalDB(Context context){
		this.context = context;
	}
	
	public Date getRankingNotificationNextTime(){
		// An unset key reads as 0, so this returns the epoch (1970-01-01 UTC), which lies in the
		// past.
		return new Date(this.getLong(KEY_RANKING_NOTIFICATION_NEXT_TIME));
	}
	
	public void setRankingNotificationNextTime(Date date){
		this.putLong(KEY_RANKING_NOTIFICATION_NEXT_TIME,  date.getTime());
	}

	public String getRankingRivalName(){
		String name = this.getString(KEY_RANKING_RIVAL_NAME);
		// An unset or empty name returns the fixed Japanese fallback instead.
		if(name == null || name.length() < 1){
			return "友だち";
		}
		else{
			// Locale.JAPAN is ja_JP, so both language and country must match. For example, a
			// stored "Taro" gets the suffix under ja_JP but not under plain "ja" or en_US.
			return Locale.getDefault().equals(Locale.JAPAN) ? name + "さん" : name;
		}
	}
	
	public void setRankingRivalName(String name){
		this.putString(KEY_RANKING_RIVAL_NAME, name);
	}
	
	public int getRankingNotificationTimesDaily(){
		// Returns 0 when never set. The same holds for the weekly, monthly and close-day getters
		// below.
		return this.getInt(KEY_RANKING_NOTIFICATION_TIMES_DAILY);
	}
	
	public void setRankingNotificationTimesDaily(int times){
		this.putInt(KEY_RANKING_NOTIFICATION_TIMES_DAILY,  times);
	}

	public int getRankingNotificationTimesWeekly(){
		return this.getInt(KEY_RANKING_NOTIFICATION_TIMES_WEEKLY);
	}
	
	public void setRankingNotificationTimesWeekly(int times){
		this.putInt(KEY_RANKING_NOTIFICATION_TIMES_WEEKLY,  times);
	}
	
	public int getRankingNotificationTimesMonthly(){
		return this.getInt(KEY_RANKING_NOTIFICATION_TIMES_MONTHLY);
	}
	
	public void setRankingNotificationTimesMonthly(int times){
		this.putInt(KEY_RANKING_NOTIFICATION_TIMES_MONTHLY,  times);
	}

	public int getRankingCloseDay(){
		return this.getInt(KEY_RANKING_CLOSE_DAY);
	}
	
	public void setRankingCloseDay(int day){
		this.putInt(KEY_RANKING_CLOSE_DAY,  day);
	}
	
	public int getRankingCloseDayOfWeek(){
		return this.getInt(KEY_RANKING_CLOSE_DAY_OF_WEEK);
	}
	
	public void setRankingCloseDayOfWeek(int day){
		this.putInt(KEY_RANKING_CLOSE_DAY_OF_WEEK,  day);
	}

	public String getRankingCloseTime(){
		// The two-argument form reads an unset key as null, so it gets the default.
		String time = getString(KEY_RANKING_CLOSE_TIME, null);
		if(time == null){
			time = "00:00:00";
		}
		return time;
	}
	
	public void setRankingCloseTime(String time){
		this.putString(KEY_RANKING_CLOSE_TIME,  time);
	}
	
	public String getRankingType(){ 
		String type = getString(KEY_RANKING_TYPE, null);
		// Same as getRankingCloseTime: an unset key yields "weekly".
		if(type == null){
			type = "weekly";
		}
		return type;
	}
	
	public void setRankingType(String type){
		this.putString(KEY_RANKING_TYPE,  type);
	}

	public String getRankingTemplateStart1(){
		String start1 = getString(KEY_TEMPLATE_RANKING_START_1, null);
		// An unset key reads as null and gets this default.
		if(start1 == null){
			start1 = "先週のランキングの結果が出たようですね";
		}
		return start1;
	}
	
	public void setRankingTemplateStart1(String start1){
		this.putString(KEY_TEMPLATE_RANKING_START_1,  start1);
	}

	public String getRankingTemplateStart2(){
		String start2 = getString(KEY_TEMPLATE_RANKING_START_2, null);
		if(start2 == null){
			start2 = "今週もランキングが開始されました";
		}
		return start2;
	}
	
	public void setRankingTemplateStart2(String start2){
		this.putString(KEY_TEMPLATE_RANKING_START_2,  start2);
	}
	
	public boolean hasRegistered(){
		// Returns false until setRegistered has been called.
		return this.getBoolean(KEY_REGISTERED_FLAG);
	}
	
	public void setRegistered(){
		// The no-argument form always stores true. Use setRegistered(false) to clear the flag.
		this.setRegistered(true);
	}

	public void setRegistered(boolean flag){
		this.putBoolean(KEY_REGISTERED_FLAG, flag);
	}
	
	public boolean hasBindedPhoneNumber(){
		return this.getBoolean(KEY_BIND_PHONENUMBER_FLAG);
	}
	
	public void setBindedPhoneNumber(boolean flag){
		this.putBoolean(KEY_BIND_PHONENUMBER_FLAG, flag);
	}
	
	public boolean hasBindedFacebook(){
		return this.getBoolean(KEY_BIND_FACEBOOK_FLAG);
	}
	
	public void setBindedFacebook(boolean flag){
		this.putBoolean(KEY_BIND_FACEBOOK_FLAG, flag);
	}
	
	public boolean hasBindedTwitter(){
		return this.getBoolean(KEY_BIND_TWITTER_FLAG);
	}
	
	public void setBindedTwitter(boolean flag){
		this.putBoolean(KEY_BIND_TWITTER_FLAG, flag);
	}
	
	public Date getLastSendSentScoreTime(){
		// Returns the epoch when no send time has been stored.
		return new Date(this.getLong(KEY_LAST_SENT_SCORE_TIME));
	}
	
	public void setLastSendSentScoreTime(Date date){
		this.putLong(KEY_LAST_SENT_SCORE_TIME,  date.getTime());
	}
	

	public String getTwitterAccessToken(){
		// Returns "" when unset. The secret below behaves the same way.
		return this.getString(KEY_TWITTER_ACCESS_TOKEN);
	}
	
	public void setTwitterAccessToken(String accessToken){
		this.putString(KEY_TWITTER_ACCESS_TOKEN,  accessToken);
	}

	
	public String getTwitterAccessTokenSecret(){
		return this.getString(KEY_TWITTER_ACCESS_TOKEN_SECRET);
	}
	
	public void setTwitterAccessTokenSecret(String accessTokenSecret){
		this.putString(KEY_TWITTER_ACCESS_TOKEN_SECRET,  accessTokenSecret);
	}
	
	public String getGCMRegisterId(){
		return this.getString(KEY_GCM_REG_ID);
	}
	
	public void setGCMRegisterId(String regId){
		this.putString(KEY_GCM_REG_ID,  regId);
	}
	
	public String getUnSentScore(){
		return this.getString(KEY_UNSENT_SCORE);
	}
	
	public void setUnSentScore(String score){
		this.putString(KEY_UNSENT_SCORE,  score);
	}

	public String getAccessToken(){
		// The stored form is "token,savedMillis" as written by setAccessToken.
		String accessToken = getString(KEY_ACCESS_TOKEN, null);
		
		if(accessToken == null) return null;

		String[] values = accessToken.split(",");
		// A value with no comma cannot carry a save time, so it is treated as having no token.
		if(values.length < 2) return null;
		
		String token = values[0];
		long dt = Long.parseLong(values[1]);
		// For example, a token saved at time T is returned until System.currentTimeMillis()
		// exceeds T + ACCESS_TOKEN_VALID_TIME. After that this returns null, although the stored
		// entry itself stays in place.
		if(dt < System.currentTimeMillis() - Config.ACCESS_TOKEN_VALID_TIME) return null;
		
		return token;
	}
	
	public void setAccessToken(String accessToken){
		// Passing null deletes the entry, so getAccessToken then returns null through its first
		// check.
		if(accessToken == null){
			final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(KEY_ACCESS_TOKEN);
			editor.commit();
		}
		else{
			// The current time is appended here, which starts the validity window that
			// getAccessToken checks.
			putString(KEY_ACCESS_TOKEN, accessToken + "," + System.currentTimeMillis());
		}
	}

	private boolean getBoolean(String key){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		// A missing key reads as false.
		return preferences.getBoolean(key, false);
	}
	
	private void putBoolean(String key, boolean value){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		// commit() writes synchronously on the calling thread. The other put helpers do the same.
		editor.commit();
	}

	private String getString(String key){
		// This default means that getters using the one-argument form never return null for a
		// missing key.
		return this.getString(key, "");
	}
	private String getString(String key, String defaultValue){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}
	
	private void putString(String key, String value){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private int getInt(String key){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		// A missing key reads as 0. getLong below also defaults to 0.
		return preferences.getInt(key, 0);
	}
	private void putInt(String key, int value){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private long getLong(String key){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		return preferences.getLong(key, 0);
	}
	private void putLong(String key, long value){
		final SharedPreferences preferences = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	

	public Class<?> getAppClass(){
		// The one-argument getString makes an unset name read as "". Class.forName rejects that
		// with ClassNotFoundException, so that case also ends in the catch below.
		String appClass = getString(KEY_APP_CLASS_NAME);
		if(appClass == null){
			return context.getClass();
		}
		else{
			try {
				return Class.forName(appClass);
			} catch (ClassNotFoundException e) {
				// Any name that does not resolve is logged, and the class of the stored context is
				// returned instead.
				Log.d("Calrinex", e.getMessage());
				return context.getClass();
			}
		}
	}
	
	public void setAppClass(Class<?> appClass){
		// The fully qualified name is stored so that Class.forName in getAppClass can load it
		// again.
		this.putString(KEY_APP_CLASS_NAME, appClass.getName());
	}

	public int getAppIcon(){
		int id = getInt(KEY_APP_ICON_ID);
		// 0 stands for unset, so a platform info icon is used until an icon id has been stored.
		if(id == 0) return android.R.drawable.ic_menu_info_details;
		else return id;
	}
	
	public void setAppIconId(int id){
		this.putInt(KEY_APP_ICON_ID, id);
	}

	public void setCalrinexId(String calrinexId){
		this.putString(KEY_PLYAGIE_ID, calrinexId);
	}
	
	public String getCalrinexId(){
		// Unlike most string getters here, this uses the null default. The invite code and public
		// key getters do the same, so callers must handle null for these three.
		return getString(KEY_PLYAGIE_ID, null);
	}
	
	public void setInviteCode(String inviteCode){
		this.putString(KEY_INVITE_CODE, inviteCode);
	}
	
	public String getInviteCode(){
		return getString(KEY_INVITE_CODE, null);
	}

	public void setPublicKey(String publicKey){
		this.putString(KEY_PUBLIC_KEY, publicKey);
	}
	
	public String getPublicKey(){
		return getString(KEY_PUBLIC_KEY, null);
	}
	
	public void setAppName(String name){
		this.putString(KEY_APP_NAME, name);
	}
	
	public String getAppName(){
		// Returns "" when unset. The phone number, cached id and related-item getters below behave
		// the same way.
		return getString(KEY_APP_NAME);
	}
	
	public void setSentPhoneNumber(String phoneNumber){
		this.putString(KEY_SENT_PHONENUMBER, phoneNumber);
	}
	
	public String getSentPhoneNumber(){
		return getString(KEY_SENT_PHONENUMBER);
	}
	
	public void setVerifiedPhoneNumber(String phoneNumber){
		this.putString(KEY_VERIFIED_PHONENUMBER, phoneNumber);
	}
	
	public String getVerifiedPhoneNumber(){
		return getString(KEY_VERIFIED_PHONENUMBER);
	}
	
	public int getFriendCount(){
		return getInt(KEY_FRIEND_COUNT);
	}
	
	
	public void setFriendCount(int friendCount){
		this.putInt(KEY_FRIEND_COUNT, friendCount);
	}
	
	public void setCachedFacebookId(String facebookId){
		putString(KEY_CACHED_FACEBOOK_ID, facebookId);
	}

	public String getCachedFacebookId(){
		return getString(KEY_CACHED_FACEBOOK_ID);
	}

	public void setCachedTwitterId(String twitterId){
		putString(KEY_CACHED_TWITTER_ID, twitterId);
	}

	public String getCachedTwitterId(){
		return getString(KEY_CACHED_TWITTER_ID);
	}

	public void setCachedRelatedItems(String items){
		putString(KEY_CACHED_RELATED_ITEMS, items);
	}
	
	public String getCachedRelatedItems(){
		return getString(KEY_CACHED_RELATED_ITEMS);
	}
	
	public void setCachedRelatedItemsExpired(long dateTime){
		// The expiry is stored as epoch milliseconds, and getCachedRelatedItemsExpired wraps it
		// back into a Date. That Date is the epoch when nothing has been stored.
		putLong(KEY_CACHED_RELATED_ITEMS_EXPIRE_DATE, dateTime);
	}
	
	public Date getCachedRelatedItemsExpired(){
		return new Date(getLong(KEY_CACHED_RELATED_ITEMS_EXPIRE_DATE));
	}
}
