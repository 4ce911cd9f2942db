/*
 * Implements the client side of the Calrinex service for an Android app. Most public async methods
 * post an AsyncTask to the UI thread: its doInBackground calls a static API request, and its
 * onPostExecute checks the transport error, rejects an empty body, parses the JSON and maps a
 * non-ok status to a CalrinexError through checkStatus or checkStatusLogin before it answers the
 * caller's callback. Register and login store the access token, the Calrinex id, the server public
 * key and the ranking settings in LocalDB, and later calls read the token back through
 * getAccessToken. Methods that call checkAuth throw IllegalStateException until one of those
 * logins has stored both the token and the id. In-memory maps link Calrinex ids to Ucis and to
 * icon update times, and those times name the icon files kept by FileCache.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.calrinex.security.AESCipher;
import com.calrinex.security.RSACipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context given to initialize must be an Activity, because the async methods cast it to post
 * their tasks with runOnUiThread; any other Context makes those calls throw ClassCastException.
 */
class HttpAPIAccessor implements APIAccessor {
	/**
	 * Push id that asyncRegister's background task reads from LocalDB. The field is static, so all
	 * instances share one value, and after a successful register an empty value starts
	 * asyncRegisterDevice.
	 */
	private static String regId_;
	/**
	 * calrinexId is filled by saveCalrinexId, or lazily by getCalrinexId. gameKey and gameToken
	 * come from initialize and are sent with the register, login and phone verification requests,
	 * which run before any access token exists.
	 */
	private String calrinexId, gameKey, gameToken;
	/**
	 * In-memory copy of the token. Null means it is either not loaded yet or logged out, and
	 * getAccessToken retries the LocalDB read on every call while it stays null.
	 */
	private String accessToken;
	/**
	 * Key bytes taken from the register or login response. When they are present,
	 * asyncSendScoreWithStage encrypts scores with RSA; otherwise it uses AES.
	 */
	private byte[] publicKey;
	private Context context;
	/**
	 * Replaced as a whole by asyncFetchFriends after a full parse and returned as is by
	 * getFriendsCached, so callers see either the last complete list or the initial empty one.
	 */
	private List<Friend> cachedFriends = new ArrayList<Friend>();
	/**
	 * Set only by asyncFetchRanking(type, callback); the stage and period variants leave it
	 * unchanged.
	 */
	private List<RankingItem> cachedRanking = new ArrayList<RankingItem>();
	/**
	 * Decoded banner bitmaps keyed by app id, filled by asyncFetchAppBanner.
	 */
	private Map<String, Bitmap> cacheAppBanners = new HashMap<String, Bitmap>();
	/**
	 * Icon update time per Calrinex id. The map is synchronized because asyncFetchIcon writes it
	 * from a worker thread while the parsers write it on the UI thread. The time is part of each
	 * icon's cache file name, so a new time makes an older file unreachable.
	 */
	private Map<String, Date> cacheIconLastUpdated = Collections.synchronizedMap(new HashMap<String, Date>());
	/**
	 * Uci to Calrinex id, filled while parsing friend lists and rankings.
	 */
	private Map<Uci,String> cacheCalrinexIds = new HashMap<Uci,String>();
	/**
	 * Reverse map that asyncFetchIcon uses to pick a Facebook or Twitter picture for an id with no
	 * known icon time. Register, login and addUciForLogin also put the user's own Uci here.
	 */
	private Map<String,Uci> cacheUcis = new HashMap<String, Uci>();
	
	/**
	 * Stores the context and the game credentials, and drops the cached token so that the next
	 * getAccessToken reads it again from LocalDB instead of keeping a value from an earlier
	 * initialization.
	 */
	@Override
	public void initialize(Context context, String gameKey, String gameToken) {
		this.context = context;
		this.gameKey = gameKey;
		this.gameToken = gameToken;
		
		this.accessToken = null;
	}

	/**
	 * Returns null while there is no Context. Otherwise the first successful read decrypts the
	 * stored token and keeps it. If nothing is stored or decryption yields null, the field stays
	 * null and every later call tries the database again.
	 */
	private String getAccessToken() {
		if (context == null) return null;
		if (this.accessToken == null) {
			LocalDB db = new LocalDB(context);
			String tmp = db.getAccessToken();
			if (tmp != null) {
				tmp = AESCipher.decrypt("", tmp);
				if (tmp != null) {
					accessToken = tmp;
				}
			}
		}
		return accessToken;
	}
	
	/**
	 * Updates the field and the database together. Null clears both, which is how checkStatus and
	 * asyncUnbindUci log the user out; a real token is stored only in AES-encrypted form.
	 */
	private void saveAccessToken(String token) {
		if (context == null) return;
		
		accessToken = token;
		
		LocalDB db = new LocalDB(context);
		if (token == null)
			db.setAccessToken(null);
		else
			db.setAccessToken(AESCipher.encrypt("", token));
	}
	
	/**
	 * Same lazy pattern as getAccessToken but for raw bytes. There is no Context check here, so
	 * initialize must have run first.
	 */
	private byte[] getPublicKey() {
		if (this.publicKey == null) {
			LocalDB db = new LocalDB(context);
			String tmp = db.getPublicKey();
			if (tmp != null) {
				byte[] tmpx = AESCipher.decryptBytes("", tmp);
				if (tmpx != null) {
					publicKey = tmpx;
				}
			}
		}
		return publicKey;
	}
	
	/**
	 * Keeps the bytes in memory and writes them encrypted, so later sessions can send
	 * RSA-encrypted scores without logging in again.
	 */
	private void savePublicKey(byte[] newval) {
		this.publicKey = newval;
		LocalDB db = new LocalDB(context);
		db.setPublicKey(AESCipher.encrypt("", newval));
	}
	
	/**
	 * Resends a score that LocalDB holds as encrypted text of the form value or value,stage. For
	 * example "120,stage3" sends 120 for stage3 through asyncSendScoreWithStage, and "120" goes
	 * through asyncSendScore. The callback ignores the outcome: a success clears the stored score
	 * inside asyncSendScoreWithStage, and a failure leaves it for the next attempt.
	 */
	private void asyncSendScoreIfUnSent() {
		// Throws IllegalStateException before anything is read when no token or id is stored.
		// Register and the ranking fetches reach this point only after both exist.
		checkAuth();

		LocalDB db = new LocalDB(context);
		String tmp = db.getUnSentScore();
		String stage = null;
		// Nothing stored means nothing to resend. This check comes after checkAuth, so even an
		// empty store throws when the user is logged out.
		if (tmp == null || tmp.length() < 1) return;
		
		tmp = AESCipher.decrypt("", tmp);
		// Only the first two comma-separated fields are used; any further fields are ignored.
		String li[] = tmp.split(",");
		if (li.length > 1) {
			stage = li[1];
		}
		
		int value;
		// A non-numeric first field throws NumberFormatException out of this method.
		value = Integer.parseInt(li[0]);
		
		OnSendScoreCallback callback = new OnSendScoreCallback() {
			@Override
			public void onError(CalrinexError err, String message) {
				//free from care
			}
			
			@Override
			public void onSuccess(List<RankingItem> items, Date nextUpdateRank) {
				//free from care
			}
		};
		if (stage == null) {
			this.asyncSendScore(value, "", callback);
		}else{
			this.asyncSendScoreWithStage(value, stage, "", callback);
		}
	}
	
	/**
	 * Creates or claims an account for the Uci on the server. A null Uci fails at once on the
	 * caller's thread, without any request. On success it stores the token, id, invite code,
	 * public key and ranking settings, reconciles the bound Ucis, resends any pending score and
	 * reports the Calrinex id.
	 */
	@Override
	public void asyncRegister(final Uci uci, final String password, final boolean force, final OnLoginCallback callback) {
		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty uci");
			return;
		}
		Log.d("Calrinex", "asyncRegister:"+uci.toString());
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The AsyncTask is built inside runOnUiThread because an AsyncTask must be
				// executed from the UI thread. doInBackground then runs on a worker thread and
				// onPostExecute runs back on the UI thread.
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						Log.d("Calrinex", "register start");
						LocalDB db = new LocalDB(context);
							
						// The static field is set here on the worker thread and read again in
						// onPostExecute to decide on push registration.
						regId_ = db.getGCMRegisterId();
						return API.register(uci.toString(), password, force, gameKey, gameToken, regId_);
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						// Transport errors are checked before the body, and are reported with the
						// APIResponse's own error code and an empty message.
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						// An empty body is reported as ServerTooBusy, the same code this class
						// uses for JSON it cannot parse.
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							// When checkStatusLogin returns false it has already called
							// callback.onError, so this path only returns.
							if (checkStatusLogin(root, callback) == false) return;
							
							LocalDB db = Calrinex.getLocalDB();
							// The token and the id are saved first, because getCalrinexId in the
							// lines below and the checkAuth inside asyncSendScoreIfUnSent both
							// depend on them.
							saveAccessToken(root.getString("accessToken"));
							saveCalrinexId(root);
							db.setInviteCode(root.getString("inviteCode"));
							// From here on a missing key throws JSONException and ends in corrupt
							// response, but the values already saved above stay stored.
							parsePublicKey(root, db);
							
							{
								// Server times are milliseconds since the epoch. Zero or less
								// means no icon is recorded, so no entry is made, and
								// asyncFetchIcon for the user's own id then asks the server
								// directly.
								long lastUpdatedAt = root.getLong("lastIconUpdatedAt");
								if (0 < lastUpdatedAt) {
									cacheIconLastUpdated.put(getCalrinexId(), new Date(lastUpdatedAt));
								}
							}
							parseRankingSettings(root, db);
							db.setRegistered();
							
							// checkUcis compares the server bindings with the flags in LocalDB.
							// The login Uci is passed so that the phone flag is touched only for a
							// phone login.
							checkUcis(db, root.getJSONArray("ucis"), uci);
							// Runs as an independent request; its result neither delays nor
							// affects the callback below.
							asyncSendScoreIfUnSent();
							// Lets asyncFetchIcon resolve the user's own id back to the Uci used
							// to register.
							cacheUcis.put(getCalrinexId(), uci);
							callback.onSuccess(getCalrinexId());
							// Device registration starts only when the push id read in the
							// background was empty, and its outcome is only logged.
							if (regId_.equals("")) {
								Calrinex.asyncRegisterDevice(new SimpleCalrinexCallback() {
									@Override
									public void onSuccess() {
										Log.d("Calrinex", "Success Register Push Id");
									}
									
									@Override
									public void onError(CalrinexError err, String message) {
										Log.d("Calrinex", "Error Register Push Id:"+message);
									}
								});
							}
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Sends the push id stored in LocalDB with the current token. It does no checkAuth and uses
	 * checkStatusLogin, so an auth failure is reported as ServerFailed and the stored token is
	 * kept.
	 */
	@Override
	public void asyncRegisterDevice(final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						LocalDB db = new LocalDB(context);
							
						String regId = db.getGCMRegisterId();
						Log.d("Calrinex", "register push ID start:"+regId);
						return API.registerDevice(regId, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatusLogin(root, callback) == false) return;
							callback.onSuccess();
							
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Overwrites both the field and LocalDB; a missing key throws before either one changes.
	 */
	private void saveCalrinexId(JSONObject root) throws JSONException {
		calrinexId = root.getString("calrinexId");
		LocalDB db = new LocalDB(context);
		db.setCalrinexId(calrinexId);
	}
	
	/**
	 * The value is Base64 text decoded with the default flags. A missing key throws JSONException
	 * before anything is saved.
	 */
	private void parsePublicKey(JSONObject root, LocalDB db) throws JSONException {
		final String tmp = root.getString("publicKey");
		
		if (tmp != null) {
			savePublicKey(Base64.decode(tmp, Base64.DEFAULT));
		}
	}
	
	/**
	 * Reconciles the local bindings with the server's list of Ucis bound to the account. For each
	 * of Facebook, Twitter and phone that LocalDB marks as bound but the list lacks, the synced
	 * rows of that type are removed. For example, if LocalDB says Twitter is bound and the array
	 * holds only a Facebook Uci, the twitter rows are dropped and the Twitter flag becomes false.
	 */
	private void checkUcis(LocalDB db, JSONArray uciArray, Uci _uci) throws JSONException {
		boolean facebook, twitter, phone;
		facebook = twitter = phone = false;
		
		// Each entry only sets a flag, so duplicates and other Uci types change nothing.
		for (int i = 0; i < uciArray.length(); i++) {
			String uciStr = uciArray.getString(i);
			Uci uci = new Uci(uciStr);
			if (uci.isFacebook()) {
				facebook = true;
				continue;
			}else if (uci.isTwitter()) {
				twitter = true;
				continue;
			}else if (uci.isPhone()) {
				phone = true;
				continue;
			}
		}
		
		if (db.hasBindedFacebook() && !facebook) {
			SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
			helper.removeUciByType("facebook");
			helper.close();
		}
		if (db.hasBindedTwitter() && !twitter) {
			SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
			helper.removeUciByType("twitter");
			helper.close();
		}
		if (db.hasBindedPhoneNumber() && !phone) {
			SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
			helper.removeUciByType("phone");
			helper.close();
		}
		// The Facebook and Twitter flags always take the server's state, whether it is bound or
		// not.
		db.setBindedFacebook(facebook);
		db.setBindedTwitter(twitter);
		
		// The phone flag is updated only when this login used a phone Uci. For other logins it
		// keeps its value, even if the phone rows were removed above.
		if (_uci.isPhone()) {
			db.setBindedPhoneNumber(phone);
		}
	}
	
	/**
	 * Returns true only for status ok. Otherwise it reports exactly one error to the callback and
	 * returns false. Maintenance carries the server message, known messages map to their own
	 * CalrinexError, and any other text becomes ServerFailed. A missing message key throws
	 * JSONException, which callers report as corrupt response.
	 */
	private boolean checkStatus(JSONObject root, CalrinexCallback callback) throws JSONException {
		String status = root.getString("status");
		
		if (status.equals("maintenance")) {
			callback.onError(CalrinexError.Maintenance, root.getString("message"));
			return false;
		}else if (!status.equals("ok")) {
			String message = root.getString("message");
			
			if (message.equals("already invited")) {
				callback.onError(CalrinexError.AlreadyInvited, message);
				return false;
			}else if (message.equals("invalid parameter")) {
				callback.onError(CalrinexError.InvalidAPIParameter, message);
				return false;
			}else if (message.equals("own code")) {
				callback.onError(CalrinexError.OwnCode, message);
				return false;
			}else if (message.equals("already used")) {
				callback.onError(CalrinexError.AlreadyUsed, message);
				return false;
			}else if (message.equals("not exist")) {
				callback.onError(CalrinexError.NotExist, message);
				return false;
			}else if (message.equals("uncompleted")) {
				callback.onError(CalrinexError.Uncompleted, message);
				return false;
			}else if (message.equals("no master data")) {
				callback.onError(CalrinexError.NoMasterData, message);
				return false;
			}else if (message.equals("auth failed")) {
				// An auth failure also clears the stored token, so isLoggedinMember turns false
				// and every checkAuth caller throws until the next login.
				saveAccessToken(null);
				callback.onError(CalrinexError.AuthFailed, message);
				return false;
			}else{
				Log.d("Calrinex", "err->"+message);
				
				callback.onError(CalrinexError.ServerFailed, message);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same contract as checkStatus, but with the messages of the register and login calls. Invalid
	 * password maps to AuthFailed and, unlike auth failed in checkStatus, leaves the stored token
	 * alone.
	 */
	private boolean checkStatusLogin(JSONObject root, CalrinexCallback callback) throws JSONException {
		String status = root.getString("status");
		
		if (status.equals("maintenance")) {
			callback.onError(CalrinexError.Maintenance, root.getString("message"));
			return false;
		}else if (!status.equals("ok")) {
			String message = root.getString("message");
			
			if (message.equals("invalid gametoken")) {
				callback.onError(CalrinexError.InvalidGameToken, message);
				return false;
			}else if (message.equals("already registered")) {
				callback.onError(CalrinexError.AlreadyRegistered, message);
				return false;
			}else if (message.equals("invalid password")) {
				callback.onError(CalrinexError.AuthFailed, message);
				return false;
			}else if (message.equals("not registered")) {
				callback.onError(CalrinexError.NotRegistered, message);
				return false;
			}else{
				Log.d("Calrinex", "err->"+message);
				
				callback.onError(CalrinexError.ServerFailed, message);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copies the ranking schedule into LocalDB in this order. A missing key stops the copy partway
	 * with JSONException, and the settings written before it stay in place.
	 */
	private void parseRankingSettings(JSONObject root, LocalDB db) throws JSONException {
		db.setRankingType(root.getString("rankingPeriodType"));
		db.setRankingCloseDay(root.getInt("rankingCloseDay"));
		db.setRankingCloseDayOfWeek(root.getInt("rankingCloseDayOfWeek"));
		db.setRankingCloseTime(root.getString("rankingCloseTime"));
		db.setRankingNotificationTimesDaily(root.getInt("rankingTimesStartNotificationDaily"));
		db.setRankingNotificationTimesWeekly(root.getInt("rankingTimesStartNotificationWeekly"));
		db.setRankingNotificationTimesMonthly(root.getInt("rankingTimesStartNotificationMonthly"));
		db.setRankingTemplateStart1(root.getString("templateStartNewRanking1"));
		db.setRankingTemplateStart2(root.getString("templateStartNewRanking2"));
	}
	
	/**
	 * Phone variant of asyncRegister. The Uci is built from the number, the secret code is sent
	 * with the request, and on success the number is saved as verified. Unlike asyncRegister, it
	 * does not store the Uci in cacheUcis or start push registration.
	 */
	@Override
	public void asyncRegisterPhoneNumberWithSecret(final String code, final String phonenumber, 
			final String password, final boolean force, final OnLoginCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						Log.d("Calrinex", "register start");
						LocalDB db = new LocalDB(context);
						
						String regId = db.getGCMRegisterId();
						// Uci.phone builds the same Uci that is later passed to checkUcis, so this
						// login also updates the phone binding flag.
						return API.asyncRegisterPhoneNumberWithSecret(Uci.phone(phonenumber).toString(), password,
								code, phonenumber, force, gameKey, gameToken, regId);
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatusLogin(root, callback) == false) return;
							
							LocalDB db = Calrinex.getLocalDB();
							saveAccessToken(root.getString("accessToken"));
							saveCalrinexId(root);
							db.setInviteCode(root.getString("inviteCode"));
							parsePublicKey(root, db);
							{
								long lastUpdatedAt = root.getLong("lastIconUpdatedAt");
								if (0 < lastUpdatedAt) {
									cacheIconLastUpdated.put(getCalrinexId(), new Date(lastUpdatedAt));
								}
							}
							parseRankingSettings(root, db);
							// The number is recorded only after the server has accepted the code
							// with status ok.
							db.setVerifiedPhoneNumber(phonenumber);
							db.setRegistered();
							
							checkUcis(db, root.getJSONArray("ucis"), Uci.phone(phonenumber));
							asyncSendScoreIfUnSent();
							callback.onSuccess(getCalrinexId());
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Asks the server to start phone verification with the game credentials instead of the access
	 * token, so it works before any login. On ok the number is saved as sent.
	 */
	@Override
	public void asyncVerifyPhoneNumber(final String phoneNumber, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.verifyPhoneNumber(phoneNumber, gameKey, gameToken);
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							Calrinex.getLocalDB().setSentPhoneNumber(phoneNumber);
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Requests a password-change code for the given Uci and passes the server's code string to the
	 * callback. It sends whatever token getAccessToken returns, without a checkAuth.
	 */
	@Override
	public void asyncFetchChangePasswordCode(final Uci uci, final OnFetchPasswordChangeCodeCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						Log.d("Calrinex", "register start");
						return API.fetchChangePasswordCode(uci.toString(), getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							callback.onSuccess(root.getString("code"));
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Logs an existing account in with a Uci and password. The code goes through to the server and
	 * may be null, as in addUciForLogin's follow-up call. The saving steps match asyncRegister
	 * plus friend-count handling; unlike register, it does not resend a pending score.
	 */
	@Override
	public void asyncLogin(final Uci uci, final String password, final String code, final OnLoginCallback callback) {
		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty uci");
			return;
		}
		Log.d("Calrinex", "asyncLogin:"+uci.toString());
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						Log.d("Calrinex", "login start");
						LocalDB db = new LocalDB(context);
							
						String regId = db.getGCMRegisterId();
						return API.login(uci.toString(), password, gameKey, gameToken, regId, code);
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatusLogin(root, callback) == false) return;
							
							LocalDB db = Calrinex.getLocalDB();
							saveAccessToken(root.getString("accessToken"));
							saveCalrinexId(root);
							db.setInviteCode(root.getString("inviteCode"));
							parsePublicKey(root, db);
							{
								long lastUpdatedAt = root.getLong("lastIconUpdatedAt");
								if (0 < lastUpdatedAt) {
									cacheIconLastUpdated.put(getCalrinexId(), new Date(lastUpdatedAt));
								}
							}
							{
								// If the server knows fewer friends than LocalDB recorded, every
								// synced Uci row is dropped. For example, a stored count of 5 and
								// a server count of 3 clears the rows and then stores 3. An equal
								// or higher count keeps the rows.
								int newFriendCount = root.getInt("friendCount");
								if (newFriendCount < db.getFriendCount()) {
									SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
									helper.removeAllUci();
								}
								db.setFriendCount(newFriendCount);
							}
							parseRankingSettings(root, db);
							db.setRegistered();

							checkUcis(db, root.getJSONArray("ucis"), uci);
							cacheUcis.put(getCalrinexId(), uci);
							callback.onSuccess(getCalrinexId());
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	
	/**
	 * Binds another Uci and password to the logged-in account. When the user is not logged in it
	 * throws through checkAuth before starting. A null Uci becomes an InvalidAPIParameter response
	 * in the background, without any request.
	 */
	@Override
	public void addUciForLogin(final Uci uci, final String pass, final OnLoginCallback callback) {
		checkAuth();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						Log.d("Calrinex", "login start");
						if (uci == null)
							return new APIResponse(CalrinexError.InvalidAPIParameter, "empty uci");
						return API.addUciForLogin(uci.toString(), pass, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							LocalDB db = new LocalDB(context);
								
							// Status is handled here instead of by checkStatus. Already binded
							// maps to AlreadyRegistered and every other failure to AuthFailed, and
							// the stored token is not cleared.
							String status = root.getString("status");
							
							if (status.equals("maintenance")) {
								callback.onError(CalrinexError.Maintenance, root.getString("message"));
								return;
							}else if (!status.equals("ok")) {
								String message = root.getString("message");
								
								if (message.equals("already binded")) {
									callback.onError(CalrinexError.AlreadyRegistered, message);
									return;
								}else{
									callback.onError(CalrinexError.AuthFailed, message);
									return;
								}
							}
							
							// Compares the current token with the one in the response. If the
							// server issued a new token, the flow continues through asyncLogin
							// with the same Uci and password so the new token and account data are
							// saved, and asyncLogin then answers the callback.
							String token = getAccessToken();
							String newtoken = root.getString("accessToken");
							// The local binding flag is set before that comparison, so it stays
							// set even if the follow-up login fails.
							if (uci.isFacebook()) {
								db.setBindedFacebook(true);
							}else if (uci.isTwitter()) {
								db.setBindedTwitter(true);
							}else if (uci.isPhone()) {
								db.setBindedPhoneNumber(true);
							}
							cacheUcis.put(getCalrinexId(), uci);
							if (newtoken != null && !token.equals(newtoken)) {
								asyncLogin(uci, pass, null, callback);
							}else{
								// Uses the field directly, because checkAuth went through
								// getCalrinexId, which fills it.
								callback.onSuccess(calrinexId);
							}
						} catch (JSONException e) {
							Log.e("Calrinex", e.getMessage(), e);
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Removes a Uci binding on the server, then deletes its synced rows and clears its flag
	 * locally. Unbinding the phone also drops the email rows.
	 */
	@Override
	public void asyncUnbindUci(final Uci uci, final SimpleCalrinexCallback callback) {
		checkAuth();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						Log.d("Calrinex", "unbind uci");
						return API.unbindUci(uci.toString(), getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							// The raw body is logged only on a status failure, after the callback
							// has already been told.
							if (checkStatus(root, callback) == false) {
								Log.d("Calrinex", content);
								return;
							}
							
							LocalDB db = new LocalDB(context);
														
							// Uci types other than Facebook, Twitter and phone change nothing
							// locally.
							SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
							if (uci.isFacebook()) {
								helper.removeUciByType("facebook");
								db.setBindedFacebook(false);
							}else if (uci.isTwitter()) {
								helper.removeUciByType("twitter");
								db.setBindedTwitter(false);
							}else if (uci.isPhone()) {
								helper.removeUciByType("phone");
								helper.removeUciByType("email");
								db.setBindedPhoneNumber(false);
							}
							//ログアウトする
							if (!db.hasBindedFacebook() && !db.hasBindedPhoneNumber() && !db.hasBindedTwitter() && (db.getDeviceId() == null)) {
								// Runs when no Facebook, phone or Twitter binding and no device id
								// remain. Clearing the registered flag and the token makes every
								// later checkAuth call throw until a new login.
								db.setRegistered(false);
								saveAccessToken(null);
								Log.d("Calrinex", "clear access token");
							}
							
							Log.d("Calrinex", "unbind success");
							callback.onSuccess();
						} catch (JSONException e) {
							Log.e("Calrinex", e.getMessage(), e);
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}		
	
	/**
	 * Runs after the server has accepted a graph update. In the background it looks up names for
	 * the Facebook and Twitter Ucis, then writes every Uci in the set to SyncedUciDBHelper, with a
	 * null name for other types. The callback receives one Friend holding only a name for each
	 * Facebook or Twitter Uci, in the set's iteration order.
	 */
	private void asyncUpdateGraphLocal(final Set<Uci> ucis, final OnUpdateGrapheCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, List<Friend>>() {
					@Override
					protected List<Friend> doInBackground(String... arg0) {
						List<Friend> friends = new ArrayList<Friend>();
						Map<Uci,String> names = new HashMap<Uci, String>();
						for (Uci uci : ucis) {
							if (uci.isFacebook()) {
								Friend f = new Friend();
								String name = Calrinex.getFacebookFriendName(uci);
								f.setDisplayName(name);
								names.put(uci, name);
								friends.add(f);
								continue;
							}
							if (uci.isTwitter()) {
								Friend f = new Friend();
								String name = Calrinex.getTwitterFriendName(uci);
								f.setDisplayName(name);
								names.put(uci, name);
								friends.add(f);
								continue;
							}
						}
						Log.d("Calrinex", "synced names:"+ucis.size());
						// getFriendFromJson reads these rows back whenever the server sends no
						// display name for a Uci.
						SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
						for (Uci uci : ucis) {
							helper.addUci(uci.toString(), names.get(uci));
						}
						helper.close();
						Log.d("Calrinex", "synced ucis:"+ucis.size());
						return friends;
					}
					
					@Override
					protected void onPostExecute(List<Friend> list) {
						callback.onSuccess(list);
					}
				}.execute();
			}
		});
	}
	/**
	 * Sends the Ucis to the server first. Only on status ok are they written locally through
	 * asyncUpdateGraphLocal, which then answers the same callback.
	 */
	@Override
	public void asyncUpdateGraph(final Set<Uci> ucis, final OnUpdateGrapheCallback callback) {
		checkAuth();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.updateGraph(ucis, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							asyncUpdateGraphLocal(ucis, callback);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Fetches the friend list and refreshes the Uci maps and the icon-time cache for each entry.
	 */
	@Override
	public void asyncFetchFriends(final OnFetchFriendsCallback callback) {
		checkAuth();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.fetchFriends(getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							List<Friend> friends = new ArrayList<Friend>();
							
							JSONArray array = root.getJSONArray("friends");
							
							LocalDB db = new LocalDB(context);
							SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								
								Uci uci = new Uci(obj.getString("uci"));
								String displayName = obj.getString("displayName");
								Log.d("Calrinex", uci.toString()+" "+displayName);
								// Ids arrive as JSON integers and are kept as decimal strings,
								// which is the key type of every id map here.
								String calrinexId = String.valueOf(obj.getInt("calrinexId"));
								cacheCalrinexIds.put(uci, calrinexId);
								cacheUcis.put(calrinexId, uci);
								String option = obj.getString("option");
								// The user's own entry is marked self, so getFriendFromJson uses
								// the server name instead of the synced one.
								boolean self = calrinexId.equals(getCalrinexId());
								Friend friend = getFriendFromJson(helper, uci, displayName, self);
								
								// Friends with no recorded icon time keep no entry, so
								// asyncFetchIcon may route them to a Facebook or Twitter picture.
								long lastUpdatedAt = obj.getLong("lastIconUpdatedAt");
								if (0 < lastUpdatedAt) {
									friend.setLastIconUpdatedAt(new Date(lastUpdatedAt));
									cacheIconLastUpdated.put(calrinexId, new Date(lastUpdatedAt));
								}
								friend.setOption(option);
								friend.setCalrinexId(calrinexId);
								friend.setUsingApp(obj.getBoolean("usingApp"));
								friends.add(friend);
							}
							// The stored friend count only grows here: with 4 stored, 6 returned
							// stores 6 and 3 returned keeps 4. Only asyncLogin lowers it.
							if (friends.size() > db.getFriendCount()) {
								db.setFriendCount(friends.size());
							}
							// The cache is replaced only after every entry has parsed. A
							// JSONException partway leaves the old list, though the id maps may
							// already hold some new entries.
							cachedFriends = friends;
							callback.onSuccess(friends);
						} catch (JSONException e) {
							Log.d("Calrinex", "parse failed: "+e.toString());
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Fetches the ranking for the given period type. It starts any pending score resend as a
	 * separate request first.
	 */
	@Override
	public void asyncFetchRanking(final String type, final OnFetchRankingCallback callback) {
		checkAuth();
		
		// The resend and the fetch run as independent tasks with no ordering between them, so the
		// ranking may come back without the resent score.
		asyncSendScoreIfUnSent();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.fetchRanking(type, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							//次の更新日
							Date next = extractCurrentRankingTimeLimit(root);
							
							List<RankingItem> items = extractRanking(root, false);
							
							LocalDB db = new LocalDB(context);
							// The list includes the user's own entry, so the friend count is the
							// size minus one: 7 entries give 6. As in asyncFetchFriends, the
							// stored count only rises.
							int newFriendCount = items.size() - 1;
							if (newFriendCount > db.getFriendCount()) {
								db.setFriendCount(newFriendCount);
							}
							cachedRanking = items;
							callback.onSuccess(items, next);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						} catch (ParseException e) {
							Log.d("Calrinex", "corrupt response");
							callback.onError(CalrinexError.ServerFailed, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Stage ranking without a period limit. The callback gets null as the next update time, and
	 * neither cachedRanking nor the friend count changes.
	 */
	@Override
	public void asyncFetchRankingStage(final String stage, final OnFetchRankingCallback callback) {
		checkAuth();
		
		asyncSendScoreIfUnSent();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.fetchRankingStage(stage, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							List<RankingItem> items = extractRanking(root, false);
							
							callback.onSuccess(items, null);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});				
	}
	
	/**
	 * Ranking for both a period and a stage. It reads the period limit like asyncFetchRanking,
	 * maps both parse failures to ServerTooBusy and updates no cache.
	 */
	@Override
	public void asyncFetchRankingPeriodAndStage(final String rankingTypePeriod,
			final String stage, final OnFetchRankingCallback callback) {
		checkAuth();
		
		asyncSendScoreIfUnSent();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.fetchRankingStage(stage, rankingTypePeriod,getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);

							if (checkStatus(root, callback) == false) return;

							Date next = extractCurrentRankingTimeLimit(root);
							
							List<RankingItem> items = extractRanking(root, false);
							
							callback.onSuccess(items, next);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						} catch (ParseException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});	
	}	

	/**
	 * Shortcut for the "current" period. checkAuth runs here and again inside the delegated call.
	 */
	@Override
	public void asyncFetchRanking(final OnFetchRankingCallback callback) {
		checkAuth();
		
		asyncFetchRanking("current", callback);
	}
	
	/**
	 * Sends a score without a stage by passing the empty string as the stage.
	 */
	@Override
	public void asyncSendScore(int value, String comment, OnSendScoreCallback callback) {
		asyncSendScoreWithStage(value, "", comment, callback);
	}
	/**
	 * Encrypts the score on the worker thread and sends it with the plain value, the stage and the
	 * comment. With a stored public key the text is RSA-encrypted and tagged rsa; without one it
	 * is AES-encrypted keyed by the Calrinex id and tagged aes, so the server can tell which
	 * applies.
	 */
	@Override
	public void asyncSendScoreWithStage(final int value, final String stage, final String comment, final OnSendScoreCallback callback) {
		checkAuth();
		
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						// getPublicKey may read LocalDB, which is why it is called here in the
						// background.
						final byte[] key = getPublicKey();
						String score = null;
						String cipher = null;
						if (key == null) {
							score = AESCipher.encrypt(getCalrinexId(), String.valueOf(value));
							cipher = "aes";
						}else{
							score = RSACipher.encrypt(key, String.valueOf(value));
							cipher = "rsa";
						}
						return API.sendScore(value, score, stage, comment, cipher, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							LocalDB db = new LocalDB(context);
							// The pending score is cleared as soon as the status is ok, before the
							// rest of the body is parsed, so a later parse error does not cause a
							// resend.
							db.setUnSentScore(null);
							
							Date next = extractCurrentRankingTimeLimit(root);
							
							List<RankingItem> items = extractRanking(root, false);
							
							// After a successful parse, the send time is recorded and an alarm is
							// set for the next ranking limit.
							db.setLastSendSentScoreTime(new Date());
							AlarmReciever.addRankingAlarm(context, next, "ranking");
							
							callback.onSuccess(items, next);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						} catch (ParseException e) {
							Log.d("Calrinex", "corrupt response");
							callback.onError(CalrinexError.ServerFailed, "corrupt response");
						}
					}
				}.execute();
			}
		});			
	}

	/**
	 * Fetches each friend's latest score for a stage. In this mode extractRanking reads the scores
	 * array and each entry's comment.
	 */
	@Override
	public void asyncFetchRankingLastScores(final String stage, final OnFetchRankingCallback callback) {
		checkAuth();
		
		asyncSendScoreIfUnSent();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.friendLastScores(stage, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							List<RankingItem> items = extractRanking(root, true);
							
							callback.onSuccess(items, null);
						} catch (JSONException e) {
							Log.d("Calrinex", e.getMessage());
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Attaches a comment to the user's last score for the stage. Like the other simple calls
	 * below, it does not call checkAuth, so it starts the request even when logged out with
	 * whatever getAccessToken returns.
	 */
	@Override
	public void asyncAddCommentToLastScore(final String stage, final String comment, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.addCommentToLastScore(comment, stage, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Changes the display name on the server; nothing local changes.
	 */
	@Override
	public void asyncUpdateDisplayName(final String name, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.updateDisplayName(name, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});				
	}

	/**
	 * Uploads a new icon and, on ok, invalidates the user's own cached icon file.
	 */
	@Override
	public void asyncUpdateIcon(final Bitmap icon, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.updateIcon(icon, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							{
								// Deletes the file named from the old time and forgets that time.
								// For id 42 and time 1000 the file icon42_1000 is removed, and the
								// next asyncFetchIcon for 42 fetches from the server.
								Date lastUpdated = cacheIconLastUpdated.get(getCalrinexId());
								if (lastUpdated != null) {
									removeCachedImage("icon"+getCalrinexId(), lastUpdated.getTime());
								}
								cacheIconLastUpdated.remove(getCalrinexId());
							}
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});	
	}

	/**
	 * Returns the field, reloading it from LocalDB whenever it is null or empty. The result can
	 * still be null before any login.
	 */
	@Override
	public String getCalrinexId() {
		if (calrinexId == null || calrinexId.length() < 1) {
			LocalDB db = new LocalDB(context);
			calrinexId = db.getCalrinexId();
			if (calrinexId != null) {
				Log.d("Calrinex", "loaded id:"+calrinexId);
			}
		}
		return calrinexId;
	}

	/**
	 * True only when both a token and an id can be found in memory or in LocalDB; either check may
	 * read the database.
	 */
	@Override
	public boolean isLoggedinMember() {
		return (this.getAccessToken() != null && this.getCalrinexId() != null);
	}

	@Override
	public List<Friend> getFriendsCached() {
		return cachedFriends;
	}
	
	@Override
	public List<RankingItem> getRankingCached() {
		return cachedRanking;
	}	
	
	/**
	 * Throws IllegalStateException synchronously on the caller's thread, before any task or
	 * callback exists, so callers must log in first or catch it.
	 */
	private void checkAuth() {
		if (!isLoggedinMember()) {
			throw new IllegalStateException("no auth");
		}
	}
	
	/**
	 * Builds a RelatedApp from one items entry, including the friends who use it. Friend icon
	 * times are set on each Friend but, unlike in the other friend parsers, are not copied into
	 * cacheIconLastUpdated.
	 */
	private RelatedApp parseRelatedApp(JSONObject root) throws JSONException {
		RelatedApp app = new RelatedApp();
		
		app.setAppId(root.getString("id"));
		app.setPackageName(root.getString("androidPackageName"));
		app.setClassName(root.getString("androidClassName"));
		app.setUsing(root.getBoolean("isUsing"));
		app.setUrl(app.getUrl());
		
		List<Friend> friends = new ArrayList<Friend>();
		JSONArray friendsJSON = root.getJSONArray("friends");
		SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
		for (int i = 0; i < friendsJSON.length(); i++) {
			JSONObject friend = friendsJSON.getJSONObject(i);
			
			String pid = String.valueOf(friend.getInt("calrinexId"));
			Uci uci = new Uci(friend.getString("uci"));
			String displayName = friend.getString("displayName");
			long lastUpdated = friend.getLong("lastIconUpdatedAt");
			
			// Self detection compares the decimal id string with getCalrinexId.
			Friend item = getFriendFromJson(helper, uci, displayName, pid.equals(this.getCalrinexId()));
			if (0 < lastUpdated) {
				item.setLastIconUpdatedAt(new Date(lastUpdated));
			}
			item.setCalrinexId(pid);
			
			friends.add(item);
		}
		app.setFriends(friends);
		return app;
	}
	
	
	/**
	 * Loads an image by URL. It is served from the file cache when a file exists for the URL under
	 * the current related-items expiry time. Any exception in the background becomes a
	 * ServerTooBusy response. A newly downloaded image is written to the cache on a separate
	 * thread after it decodes, so the write does not delay the callback.
	 */
	@Override
	public void asyncFetchBanner(final String url, final OnFetchImageCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						try {
							if (existsCachedImageRelatedItem(url)) {
								return new APIResponse(getCachedImageRelatedItem(url));
							}
							return API.fetchBanner(url, getAccessToken());
						} catch (Exception e) {
							Log.e("Calrinex", e.getMessage(), e);
							return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
						}
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						try {
							final byte[] content = api.getBinaryData();
							
							if (api.isError()) {
								callback.onError(api.getError(), "");
								return;
							}
							// Empty or absent data counts as not found, not as a server failure.
							if (content == null || content.length < 1) {
								callback.onError(CalrinexError.ObjectNotFound, "no response");
								return;
							}
							
							// decodeByteArray returns null for bytes it cannot decode, and that is
							// reported as corrupt response.
							final Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
							if (bitmap == null) {
								callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
								return;
							}
							// The existence check is repeated here so that an image that came from
							// the cache is not written again.
							if (!existsCachedImageRelatedItem(url)) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										saveCachedImageRelatedItem(url, content);
									}
								}).start();
							}
							callback.onSuccess(url, bitmap);
						} catch (Exception e) {
							Log.e("Calrinex", e.getMessage(), e);
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * All related-item images share one expiry time from LocalDB. Because that time is part of the
	 * file name, a new expiry time starts a fresh set of files.
	 */
	private boolean existsCachedImageRelatedItem(String key) {
		LocalDB db = new LocalDB(context);
		long expired = db.getCachedRelatedItemsExpired().getTime();
		
		return existsCachedImage(key, expired);
	}
	
	/**
	 * Each file name joins the key and a time, so the same key under a different time is a
	 * different file.
	 */
	private boolean existsCachedImage(String key, long expired) {
		String cacheKey = getCacheName(key, expired);
		
		FileCache cache = new FileCache(context);
		return cache.exists(cacheKey);
	}
	
	private void saveCachedImageRelatedItem(String key, byte[] data) {
		LocalDB db = new LocalDB(context);
		long expired = db.getCachedRelatedItemsExpired().getTime();
		
		saveCachedImage(key, data, expired);
	}
	
	/**
	 * A failed write is only logged, and the image simply stays uncached.
	 */
	private void saveCachedImage(String key, byte[] data, long expired) {
		try {
			String cacheKey = getCacheName(key, expired);
		
			FileCache cache = new FileCache(context);
			cache.save(cacheKey, data);
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
	}
	
	private byte[] getCachedImageRelatedItem(String key) {
		LocalDB db = new LocalDB(context);
		long expired = db.getCachedRelatedItemsExpired().getTime();
		
		return getCachedImage(key, expired);
	}
	
	/**
	 * Returns an empty array when loading fails; the callers' length checks then report not found.
	 */
	private byte[] getCachedImage(String key, long expired) {
		try {
			String cacheKey = getCacheName(key, expired);
			
			FileCache cache = new FileCache(context);
			return cache.load(cacheKey);
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
		return new byte[0];
	}
	
	/**
	 * Deletes the file for this key and time only; files saved under other times stay.
	 */
	private void removeCachedImage(String key, long expired) {
		String cacheKey = getCacheName(key, expired);
		
		FileCache cache = new FileCache(context);
		cache.delete(cacheKey);
	}
	
	/**
	 * URL-encodes the key so it can be used as a file name, then appends the time. The key "a b/c"
	 * with time 5000 gives a+b%2Fc_5000. Every Java runtime must support UTF-8, so the catch is
	 * not reached in practice.
	 */
	private String getCacheName(String key, long expired) {
		try {
			String tmp = URLEncoder.encode(key, "UTF-8");
			return tmp+"_"+expired;
		} catch (UnsupportedEncodingException e) {
			Log.e("Calrinex", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the related items. It uses the JSON stored in LocalDB while the current time is
	 * before the stored expiry and otherwise fetches anew. Cached and fresh content go through the
	 * same parsing, and the body and its nextUpdateAt are stored again after the status check.
	 */
	@Override
	public void asyncFetchRelatedItems(final OnFetchRelatedItemsCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						LocalDB db = new LocalDB(context);
						String cache = db.getCachedRelatedItems();
						// A stored body counts only while now is before the expiry; the body and
						// its expiry are written together below.
						if (cache != null && System.currentTimeMillis() < db.getCachedRelatedItemsExpired().getTime()) {
							return new APIResponse(cache);
						}
						return API.fetchRelatedItems(context.getPackageName(), getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							LocalDB db = new LocalDB(context);
							// Stored before the items are parsed, so even if a later entry fails
							// to parse, this body stays cached until nextUpdateAt.
							db.setCachedRelatedItems(content);
							db.setCachedRelatedItemsExpired(root.getLong("nextUpdateAt"));
							
							JSONArray recommends = root.getJSONArray("items");
							List<RelatedItem> items = new ArrayList<RelatedItem>();
							
							for (int rec = 0; rec < recommends.length(); rec++) {
								JSONObject item = recommends.getJSONObject(rec);
								//common
								String type = item.getString("type");
								RelatedItem recommend;
								// App items get banner URLs built from the app id, one for
								// landscape and one for portrait, each reused for both normal and
								// high resolution. For app id 12 the landscape URL ends in
								// /12/landscape.
								if (type.equals("app")) {
									recommend = parseRelatedApp(item);
									
									String url;
									url = Config.urlFetchAppBanner()+"/"+((RelatedApp)recommend).getAppId()+"/landscape";
									recommend.setBannerUrlLandscape(url);
									recommend.setBannerUrlLandscapeHightResolution(url);
									url = Config.urlFetchAppBanner()+"/"+((RelatedApp)recommend).getAppId()+"/portrait";
									recommend.setBannerUrlPortrait(url);
									recommend.setBannerUrlPortraitHightResolution(url);
								}else{
									// Other types come from RelatedItem.factoryFromType and carry
									// explicit banner URLs for each orientation and resolution,
									// plus a link URL.
									recommend = RelatedItem.factoryFromType(type);
									JSONObject bannerUrlO = item.getJSONObject("bannerUrl");
									recommend.setBannerUrlLandscape(bannerUrlO.getString("landscape"));
									recommend.setBannerUrlPortrait(bannerUrlO.getString("portrait"));

									bannerUrlO = item.getJSONObject("bannerUrlHighResolution");
									recommend.setBannerUrlLandscapeHightResolution(bannerUrlO.getString("landscape"));
									recommend.setBannerUrlPortraitHightResolution(bannerUrlO.getString("portrait"));
									
									recommend.setUrl(item.getString("url"));
								}
								// showUntil and showAsNewUntil are millisecond timestamps.
								recommend.setPosition(item.getInt("position"));
								recommend.setSizeType(item.getInt("size"));
								recommend.setShowUntil(new Date(item.getLong("showUntil")));
								recommend.setShowAsNewUntil(new Date(item.getLong("showAsNewUntil")));
								items.add(recommend);
							}
							callback.onSuccess(items);
						} catch (JSONException e) {
							Log.d("Calrinex", "rec parse failed: "+e.toString());
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Fetches one banner image for an app id and aspect and caches the decoded bitmap in memory;
	 * no file cache is used.
	 */
	@Override
	public void asyncFetchAppBanner(final String id, final String aspect, final OnFetchImageCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.fetchAppBanner(id, aspect, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						final byte[] content = api.getBinaryData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content == null || content.length < 1) {
							callback.onError(CalrinexError.ObjectNotFound, "no response");
							return;
						}
						
						Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
						if (bitmap == null) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
							return;
						}
						// The in-memory entry is keyed by id alone, so fetching another aspect of
						// the same app replaces it.
						cacheAppBanners.put(String.valueOf(id), bitmap);
						callback.onSuccess(String.valueOf(id), bitmap);
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Delivers the icon for a Calrinex id by one of three paths. With a known icon time and a file
	 * for it, the file is read. With no known time and an id other than the user's own, a Facebook
	 * or Twitter picture URL found through the Uci cache is handed to asyncFetchBanner, and other
	 * Ucis yield ObjectNotFound. Otherwise the icon comes from the server and is saved under the
	 * known time, or under the current time when none was known.
	 */
	@Override
	public void asyncFetchIcon(final String id, final OnFetchImageCallback callback) {
		// The time is read once on the calling thread, and the file lookup below uses this
		// snapshot.
		final Date lastUpdated = cacheIconLastUpdated.get(id);
		final String cacheKey = "icon"+id;
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						if (lastUpdated != null && existsCachedImage(cacheKey, lastUpdated.getTime())) {
							return new APIResponse(getCachedImage(cacheKey, lastUpdated.getTime()));
						}
						// This test reads the live map, so a time added after the call began sends
						// the request to the server.
						if (!cacheIconLastUpdated.containsKey(id) && !id.equals(getCalrinexId())) {
							Uci uci = cacheUcis.get(id);
							if (uci != null && uci.isFacebook()) {
								String url = Calrinex.getFacebookFriendPictureUrl(uci);
								if (url == null) {
									return new APIResponse(CalrinexError.ObjectNotFound, "");
								}
								Log.d("Calrinex", "asyncFetchIcon fetch from facebook->:"+id);
								asyncFetchBanner(url, callback);
								// asyncFetchBanner answers the callback itself; this response
								// tells onPostExecute to stop without a second answer.
								return new APIResponse(CalrinexError.None, "");
							}else if (uci != null && uci.isTwitter()) {
								String url = Calrinex.getTwitterFriendPictureUrl(uci);
								if (url == null) {
									return new APIResponse(CalrinexError.ObjectNotFound, "");
								}
								Log.d("Calrinex", "asyncFetchIcon fetch from twitter->:"+id);
								asyncFetchBanner(url, callback);
								return new APIResponse(CalrinexError.None, "");
							}
							return new APIResponse(CalrinexError.ObjectNotFound, "");
						}
						Log.d("Calrinex", "asyncFetchIcon http start->:"+id);
						APIResponse api = API.fetchIcon(id, getAccessToken());
						{
							byte[] content = api.getBinaryData();
							if (!api.isError() && content != null && content.length > 0) {
								// Records the current time as this icon's time so the file just
								// fetched can be found again; a time of 9000 for id 42 yields the
								// file icon42_9000.
								if (lastUpdated == null) {
									cacheIconLastUpdated.put(id, new Date());
								}
								saveCachedImage(cacheKey, content, cacheIconLastUpdated.get(id).getTime());
							}
						}
						return api;
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						// A response with error None and no binary data comes from the delegated
						// branches above and ends here without calling the callback.
						if (api.getError() == CalrinexError.None && api.getBinaryData() == null) return;
						final byte[] content = api.getBinaryData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content == null || content.length < 1) {
							callback.onError(CalrinexError.ObjectNotFound, "no response");
							return;
						}
						Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
						if (bitmap == null) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
							return;
						}
						callback.onSuccess(id, bitmap);
					}
				}.execute();
			}
		});
	}

	/**
	 * Fetches icons for many ids in one binary response. A ServerErrorException cancels the task,
	 * so onCancelled reports ServerTooBusy and onPostExecute does not run.
	 */
	@Override
	public void asyncFetchAllIcons(final List<String> calrinexIds, final OnFetchAllIconsCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						try {
							return API.fetchAllIcons(calrinexIds, getAccessToken());
						} catch (ServerErrorException e) {
							cancel(true);
						}
						return null;
					}
					
					@Override
					protected void onCancelled(APIResponse api) {
						callback.onError(CalrinexError.ServerTooBusy, "");
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						final byte[] content = api.getBinaryData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content == null || content.length < 1) {
							callback.onError(CalrinexError.ObjectNotFound, "no response");
							return;
						}
						
						try {
							// A malformed body raises IOException and is reported as corrupt
							// response.
							Map<String,Bitmap> map = parseIdBinaryMap(content);
							callback.onSuccess(map);
						} catch (IOException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Reads the packed icon response: a count, then for each entry an id, a byte length and that
	 * many image bytes, with every integer in readInt's format. For example, count 1, id 7, length
	 * 3 and three image bytes yield {"7": bitmap}. A length of zero or less maps the id to null,
	 * and a length beyond the remaining bytes throws IOException.
	 */
	private Map<String,Bitmap> parseIdBinaryMap(byte[] content) throws IOException {
		ByteArrayInputStream response = new ByteArrayInputStream(content);
		Map<String,Bitmap> images = new HashMap<String, Bitmap>();
		int count = readInt(response);
		for (int i = 0; i < count; i++) {
			String id = String.valueOf(readInt(response));
			int imgLen = readInt(response);
			// available gives the bytes left in the array, so this check stops a read past the
			// end.
			if (imgLen > response.available()) {
				throw new IOException("image length exceeds response size");
			}
			if (0 < imgLen) {
				byte[] image = new byte[imgLen];
				response.read(image);
				Bitmap img = BitmapFactory.decodeByteArray(image, 0, image.length);
				// The image is written to the file cache only when the id already has a known icon
				// time, because that time names the file.
				Date lastUpdated = cacheIconLastUpdated.get(id);
				if (lastUpdated != null) {
					saveCachedImage("icon"+id, image, lastUpdated.getTime());
				}
				images.put(id, img);
			}else{
				images.put(id, null);
			}
		}
		return images;
	}
	
	// little-endian 32-bit int
	private int readInt(ByteArrayInputStream bais) {
		// Builds the value from four bytes, lowest first: 2C 01 00 00 gives 300. At the end of the
		// stream read returns -1, which masks to 255, so each missing byte counts as FF.
		int c = 0;
		for (int i = 0; i < 4; i++) {
			int shift = 8 * i;
			int tmp = bais.read();
			c += (tmp & 255) << shift;
		}
		return c;
	}
	
	/**
	 * Fetches the current display name of one id and passes the id back with the name.
	 */
	@Override
	public void asyncFetchDisplayName(final String calrinexId, final OnFetchDisplayNameCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.fetchDisplayName(calrinexId, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							String name = root.getString("displayName");
							
							callback.onSuccess(calrinexId, name);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});				
	}

	/**
	 * Lists the received presents with their senders and caches each sender's icon time.
	 */
	@Override
	public void asyncFetchPresents(final OnFetchPresentsCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.presents(getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							List<CalrinexPresent> items = new ArrayList<CalrinexPresent>();
							
							JSONArray presents = root.getJSONArray("presents");
							SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
							for (int i = 0; i < presents.length(); i++) {
								CalrinexPresent item = new CalrinexPresent();
								JSONObject itemObj = presents.getJSONObject(i);
								
								item.setId(itemObj.getString("id"));
								item.setCategory(itemObj.getString("category"));
								item.setContent(itemObj.getString("content"));
								// presentAt is a millisecond timestamp.
								item.setSentAt(new Date(itemObj.getLong("presentAt")));
								
								JSONObject user = itemObj.getJSONObject("friend");
								String pid = String.valueOf(user.getInt("calrinexId"));
								String name = user.getString("displayName");
								Friend sentFrom;
								// Id 0 marks a system sender, which gets a Friend holding only the
								// name; real senders are resolved the same way as friends.
								if (!pid.equals("0")) {
									Uci uci = new Uci(user.getString("uci"));
									long lastUpdated = user.getLong("lastIconUpdatedAt");
									sentFrom = getFriendFromJson(helper, uci, name, pid.equals(getCalrinexId()));
									if (0 < lastUpdated) {
										// Writing the time here lets asyncFetchIcon find or save
										// this sender's icon file.
										cacheIconLastUpdated.put(pid, new Date(lastUpdated));
										sentFrom.setLastIconUpdatedAt(new Date(lastUpdated));
									}
								}else{
									//system
									sentFrom = new Friend();
									sentFrom.setDisplayName(name);
								}
								
								sentFrom.setCalrinexId(pid);
								
								item.setSentFrom(sentFrom);
								
								items.add(item);
							}
							
							callback.onSuccess(items);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});		
	}

	/**
	 * Sends a present to another user. When the target equals the user's own id, the background
	 * step stops without a request and the null response is turned into InvalidAPIParameter.
	 */
	@Override
	public void asyncSendPresent(final String toUserId, final String category, final String content, final String tmpl, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						if (toUserId.equals(getCalrinexId())) {
							return null;
						}
						return API.sendPresent(toUserId, category, content, tmpl, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						// Both conditions are checked, so only the self-send case takes this
						// branch.
						if (api == null && toUserId.equals(getCalrinexId())) {
							callback.onError(CalrinexError.InvalidAPIParameter, "cannot send present to yourself");
							return;
						}
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}		
					}
				}.execute();
			}
		});		
	}
	
	/**
	 * Accepts the present with this id on the server; only the status is checked.
	 */
	@Override
	public void asyncReceivePresent(final String presentId, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.receivePresent(presentId, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});		
	}
	
	/**
	 * Deletes the present with this id on the server; only the status is checked.
	 */
	@Override
	public void asyncDeletePresent(final String presentId, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.deletePresent(presentId, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Unlike the other async methods, it executes its AsyncTask directly instead of through
	 * runOnUiThread, so it must be called from the UI thread.
	 */
	@Override
	public void asyncRestorePresents(final SimpleCalrinexCallback callback) {
		new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... arg0) {
				return API.restorePresents(getAccessToken());
			}
			
			@Override
			protected void onPostExecute(APIResponse api) {
				String content = api.getTextData();
				
				if (api.isError()) {
					callback.onError(api.getError(), "");
					return;
				}
				if (content.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}
				
				try {
					JSONObject root = new JSONObject(content);
					
					if (checkStatus(root, callback) == false) return;
					
					callback.onSuccess();
				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
				}
			}
		}.execute();
	}	
	
	/**
	 * Turns the ranking array, or the scores array when friendLastScores is true, into
	 * RankingItems and refreshes the id, Uci and icon-time caches. It also saves as rival the last
	 * named entry other than the user that comes before the user's own entry.
	 */
	private ArrayList<RankingItem> extractRanking(JSONObject root, boolean friendLastScores) throws JSONException {
		ArrayList<RankingItem> items = new ArrayList<RankingItem>();
		
		JSONArray ranking;
		if (friendLastScores) {
			ranking = root.getJSONArray("scores");
		}else{
			ranking = root.getJSONArray("ranking");
		}
	
		LocalDB db = new LocalDB(context);
		SyncedUciDBHelper helper = new SyncedUciDBHelper(context);
		// Holds the latest named other user seen so far. For entries A, B and then the user, the
		// rival saved is B; if the user comes first, null is saved.
		String rivalName = null;
		for (int i = 0; i < ranking.length(); i++) {
			RankingItem item = new RankingItem();
			
			JSONObject rank = ranking.getJSONObject(i);
			
			item.setRank(rank.getInt("rank"));
			item.setScore(rank.getInt("score"));
			String stage = rank.getString("lastStage");
			
			JSONObject userObj = rank.getJSONObject("friend");
			
			Uci uci = new Uci(userObj.getString("uci"));
			String displayName = userObj.getString("displayName");
			String calrinexId = String.valueOf(userObj.getInt("calrinexId"));
			// Ranking entries feed the same Uci and id maps as the friend list, so icons of
			// players listed here can be resolved as well.
			cacheCalrinexIds.put(uci, calrinexId);
			cacheUcis.put(calrinexId, uci);
			long lastUpdated = userObj.getLong("lastIconUpdatedAt");
			String option = userObj.getString("option");
			
			item.setFriend(rank.getBoolean("isFriend"));
			if (friendLastScores) {
				item.setComment(userObj.getString("comment"));
			}
			
			boolean thisUser = calrinexId.equals(getCalrinexId());
			item.setSelf(thisUser);
			
			if (thisUser) {
				db.setRankingRivalName(rivalName);
			}
			Friend user = getFriendFromJson(helper, uci, displayName, thisUser);
			// Only entries other than the user that have a non-empty name become rival candidates.
			if (!thisUser && user.getDisplayName() != null && !user.getDisplayName().equals("")) {
				rivalName = user.getDisplayName();
			}
			
			if (0 < lastUpdated) {
				user.setLastIconUpdatedAt(new Date(lastUpdated));
				cacheIconLastUpdated.put(calrinexId, new Date(lastUpdated));
			}
			user.setLastStage(stage);
			user.setOption(option);
			user.setCalrinexId(calrinexId);
			
			item.setUser(user);
			
			items.add(item);
		}
		return items;		
	}

	/**
	 * Chooses a display name. For phone Ucis and for the user's own entry, the server name is
	 * used, or the empty string when it is missing. For other Ucis, an empty server name falls
	 * back to the name synced in SyncedUciDBHelper, which may be null.
	 */
	private Friend getFriendFromJson(SyncedUciDBHelper helper, Uci uci, String displayName, boolean thisUser) {
		Friend f = new Friend();
		
		if (uci.isPhone() || thisUser) {
			if (displayName != null && 1 <= displayName.length()) {
				f.setDisplayName(displayName);
			}else{
				f.setDisplayName("");
			}
		}else{
			if (displayName == null || displayName.length() < 1) {
				displayName = helper.getDisplayName(uci.toString());
				if (displayName == null && thisUser) {
					displayName = "";
				}
			}
			f.setDisplayName(displayName);
		}		
		
		return f;
	}
	/**
	 * Reads currentRankingTimeLimit; a missing key throws JSONException and text that cannot be
	 * parsed throws ParseException.
	 */
	private Date extractCurrentRankingTimeLimit(JSONObject root) throws ParseException, JSONException {
		String str = root.getString("currentRankingTimeLimit");
		return parseStrDate(str);
	}	
	
	/**
	 * Accepts dates written with either dashes or slashes, such as yyyy-MM-dd HH:mm:ss, by turning
	 * dashes into slashes before parsing with the fixed pattern. The parse uses the device's
	 * default time zone.
	 */
	private Date parseStrDate(String str) throws ParseException {
		SimpleDateFormat fmt;
		fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		str = str.replaceAll("-", "/");
		return fmt.parse(str);		
	}

	/**
	 * Returns the invite code stored by the last register or login, without making a request.
	 */
	@Override
	public String getInviteCode() {
		LocalDB db = new LocalDB(context);
		return db.getInviteCode();
	}
	
	/**
	 * Registers another user's invite code. Server messages such as own code or already used map
	 * to their own errors in checkStatus.
	 */
	@Override
	public void asyncRegisterInviteCode(final String code, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.inviteUser(code, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Fetches the user's code from the invite_code_v2 field of the response.
	 */
	@Override
	public void asyncInviteCodeV2GetCode(final OnFetchInviteCodeV2GetCodeCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.getInviteCodeV2GetCode(getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							String inviteCode = root.getString("invite_code_v2");
							callback.onSuccess(inviteCode);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Submits an invite code that the user entered; only the status is checked.
	 */
	@Override
	public void asyncInviteCodeV2Input(final String code, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.getInviteCodeV2Input(code, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Claims the reward tied to the given code through the server's get-reward request.
	 */
	@Override
	public void asyncInviteCodeV2TakeReward(final String code, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.getInviteCodeV2GetReward(code, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Reads the invite code, the invite count as text, and one InviteCodeV2 for each reward_info
	 * entry.
	 */
	@Override
	public void asyncInviteCodeV2GetData(final OnFetchInviteCodeV2GetDataCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.getInviteCodeV2GetData(getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							String inviteCode = root.getString("invite_code_v2");
							String userInviteCnt = root.getString("invite_cnt");
							List<InviteCodeV2> list = new ArrayList<InviteCodeV2>();
							
							JSONArray inviteCodeArray = root.getJSONArray("reward_info");
							for (int i = 0; i < inviteCodeArray.length(); i++) {
								JSONObject inviteCodeObject = inviteCodeArray.getJSONObject(i);
								InviteCodeV2 inviteCodeV2 = new InviteCodeV2();
								inviteCodeV2.setApp_id(inviteCodeObject.getString("app_id"));
								inviteCodeV2.setReward_id(inviteCodeObject.getString("reward_id"));
								inviteCodeV2.setInvite_cnt(inviteCodeObject.getInt("invite_cnt"));
								inviteCodeV2.setIs_got_reward(inviteCodeObject.getBoolean("is_got_reward"));
								list.add(inviteCodeV2);
							}
							
							callback.onSuccess(inviteCode, userInviteCnt, list);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Returns the file path of a cached icon only when the id has a known icon time and the file
	 * named by it exists; otherwise it returns null. It makes no network request.
	 */
	@Override
	public String getIconCacheFilePath(final String id) {
		final Date lastUpdated = cacheIconLastUpdated.get(id);
		if (lastUpdated == null) {
			Log.d("Calrinex", "getIconCacheFilePath lastUpdated is null");
			return null;
		}
		final String cacheKey = "icon"+id;
		if (!existsCachedImage(cacheKey, lastUpdated.getTime())) {
			Log.d("Calrinex", "getIconCacheFilePath missing cache file");
			return null;
		}
		String cacheName = getCacheName(cacheKey, lastUpdated.getTime());
		return new FileCache(context).getPath(cacheName);
	}
	
	/**
	 * Stores a text value under a key on the server.
	 */
	@Override
	public void asyncSendUserData(final String key, final String data, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.sendUserData(key, data, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});		
	}	
	
	/**
	 * Reads the text stored under a key and passes its data field to the callback.
	 */
	@Override
	public void asyncRecieveUserData(final String key, final OnFetchUserDataCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.recieveUserData(key, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							String data = root.getString("data");
							callback.onSuccess(data);
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});		
	}	

	/**
	 * Reports the page the user is viewing; only the status is checked.
	 */
	@Override
	public void asyncUpdateUserAccessPage(final String page, final SimpleCalrinexCallback callback) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, APIResponse>() {
					@Override
					protected APIResponse doInBackground(String... arg0) {
						return API.updateUserAccessPage(page, getAccessToken());
					}
					
					@Override
					protected void onPostExecute(APIResponse api) {
						String content = api.getTextData();
						
						if (api.isError()) {
							callback.onError(api.getError(), "");
							return;
						}
						if (content.length() < 1) {
							callback.onError(CalrinexError.ServerTooBusy, "no response");
							return;
						}
						
						try {
							JSONObject root = new JSONObject(content);
							
							if (checkStatus(root, callback) == false) return;
							
							callback.onSuccess();
						} catch (JSONException e) {
							callback.onError(CalrinexError.ServerTooBusy, "corrupt response");
						}
					}
				}.execute();
			}
		});		
	}	
}
