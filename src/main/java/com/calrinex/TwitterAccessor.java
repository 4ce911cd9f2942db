/*
 * Manages a Twitter login over OAuth and the user's mutual-follow list. It saves the access token
 * and user id locally so a later session can skip the browser. initializeTwitter must run first:
 * it stores the consumer key and secret that login reuses. login either checks a saved token
 * straight away or gets a request token and opens the browser. The browser's redirect to the
 * callback URL has to be passed to onNewIntent, which trades the verifier for an access token.
 * Network calls run in AsyncTasks, and results come back through the registered callbacks.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.calrinex.security.AESCipher;
import com.calrinex.security.Hash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAccessor {

	private Twitter twitter;
	private Activity activity;
	/**
	 * Kept from login until onNewIntent, because the verifier can only be exchanged together with
	 * this token. A callback that arrives while it is null is treated as a cancelled bind.
	 */
	private RequestToken requestToken;
	/**
	 * Set only by login. onNewIntent ignores every intent while this is null, so a redirect is
	 * processed only after login has run in this instance.
	 */
	private OnTwitterLoginCallback loginCallbak;
	private String packageName;
	
	private String twitterId;
	
	/**
	 * Kept so login can rebuild the Twitter instance with the same consumer credentials.
	 */
	public String _apiKey;
	public String _apiSecret;
	
	/**
	 * Replaced as a whole on each successful friend fetch, while pictures only gains or overwrites
	 * entries, so it can keep URLs for users no longer in friends.
	 */
	private Map<Uci,String> friends = new HashMap<Uci,String>();
	private Map<Uci,String> pictures = new HashMap<Uci,String>();
	
	public TwitterAccessor(Activity activity) {
		this.twitter = new TwitterFactory().getInstance();
		this.activity = activity;
		this.packageName = activity.getPackageName();
	}

	public void initializeTwitter(String apiKey, String apiSecret) {
		
		_apiKey = apiKey;
		_apiSecret = apiSecret;
		
		this.twitter.setOAuthConsumer(apiKey, apiSecret);
		
		
		
		// A stored token means the session is restored without any network call here.
		AccessToken accessToken = getAccessToken();
		if (accessToken != null) {
			
			twitter.setOAuthAccessToken(accessToken);
			Log.d("Calrinex", "twitter set auth");
			
		} else {
			// With no stored token, the launching intent may be the OAuth redirect. onNewIntent
			// still drops it unless login has already set a callback.
			onNewIntent(activity.getIntent());
		}
		
		Log.d("Calrinex", "twitter init ok");

	}

	public void login(OnTwitterLoginCallback loginCallbak)
	{
		
		
		// twitter reset
		this.twitter = null;
		
		// The fresh instance has no access token, so a token set by initializeTwitter is not
		// carried over unless the shortcut below sets it again.
		this.twitter = new TwitterFactory().getInstance();
		this.twitter.setOAuthConsumer(_apiKey, _apiSecret);
		
		
		Log.d("Calrinex", "twitter login start");
		
		this.loginCallbak = loginCallbak;
	     
	     
	     AccessToken accessToken = getAccessToken();
	     // The shortcut needs both a stored token and a cached user id. If either is missing, the
	     // full browser flow runs.
	     if (accessToken != null && getSelfId() != null && getSelfId().length() > 0) {
		     twitter.setOAuthAccessToken(accessToken);
	     
	    	 verifyCredential();
	    	 return;
	     }
	     
	     
	     activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				Log.d("Calrinex", "twitter login run");
								
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						try {
							// The token is stored in a field, not just returned, because
							// onNewIntent needs it to finish the exchange.
							requestToken = twitter.getOAuthRequestToken(getCallbackUrl());
							return requestToken.getAuthorizationURL();
						} catch (TwitterException e) {
							Log.e("Calrinex", e.getMessage(), e);
							return null;
						}
					}

					@Override
					protected void onPostExecute(String url) {
						if (url != null) {

							Log.d("Calrinex", "twitter request token fetched");
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// After the user authorizes, the browser goes to getCallbackUrl(),
							// which the app must route back to onNewIntent.
							activity.startActivity(intent);
						} else {
							Log.e("Calrinex", "fail to launch browser");
						}
					}

				}.execute();				
			}
		});
	}

	
	private AccessToken getAccessToken() {

		LocalDB db = new LocalDB(activity);
		String token = db.getTwitterAccessToken();
		String secret = db.getTwitterAccessTokenSecret();

		if (secret != null && secret.length() > 0) {
			// saveAccessToken stores the secret encrypted. If decryption returns null, the stored
			// text is used unchanged as the secret.
			String decrypted = AESCipher.decrypt("", secret);
			if (decrypted != null) {
				secret = decrypted;
			}
		}
		
		// Both parts must be non-empty, otherwise null is returned and callers treat the session
		// as absent.
		if (token != null && secret != null && token.length() > 0 && secret.length() > 0) {
			return new AccessToken(token, secret);
		} else {
			return null;
		}
	}

	private void saveAccessToken(AccessToken token) {
		Calrinex.getLocalDB().setTwitterAccessToken(token.getToken());
		Calrinex.getLocalDB().setTwitterAccessTokenSecret(AESCipher.encrypt("", token.getTokenSecret()));
	}

	private String getCallbackUrl() {
		return "calrinex-" + packageName + "://twitter";
	}

	public void onNewIntent(final Intent intent) {
		// Intents that are not the OAuth redirect are ignored, so it is harmless to pass every new
		// intent here.
		if (intent == null
				|| intent.getData() == null
				|| !intent.getData().toString()
						.startsWith(getCallbackUrl())) {			
			return;
		}
		
		
		if (activity == null || loginCallbak == null) {
			return;
		}
		
		Log.d("Calrinex", "onNewIntent");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.d("Calrinex", "twitter fetch acesss token start");
				
				// When the redirect has no oauth_verifier, this is null and the background task
				// reports a cancellation.
				String verifier = intent.getData().getQueryParameter("oauth_verifier");
				new AsyncTask<String, Void, AccessToken>() {
					@Override
					protected AccessToken doInBackground(String... params) {
						try {
							if (requestToken == null || twitter == null || params[0] == null)
							{
								Log.d("Calrinex", "User Cancelled Twitter Bind");
								return null;
							}
							return twitter.getOAuthAccessToken(requestToken, params[0]);
						} catch (TwitterException e) {
							Log.e("Calrinex", e.getMessage(), e);
							return null;
						}
					}
					
					@Override
					protected void onPostExecute(AccessToken token) {
						if (token != null) {

							Log.d("Calrinex", "twitter fetch acesss token done");
														
							// Saved before verification, so the token persists even if
							// verifyCredentials later fails.
							saveAccessToken(token);
							twitter.setOAuthAccessToken(token);							
							verifyCredential();
						} else {
							// Both a cancelled bind and a failed exchange end here as AuthFailed.
							loginCallbak.onError(CalrinexError.AuthFailed, "login failed");
						}
					}
				}.execute(verifier);
			}

		});

	}

	/**
	 * Confirms the token with the server and turns the result into the login callback's success or
	 * error.
	 */
	private void verifyCredential() {
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Log.d("Calrinex", "twitter verifyCredential run");
				
				new AsyncTask<String, Void, User>() {
					// Kept for onPostExecute, so that the callback runs on the UI thread
					private TwitterException error;

					@Override
					protected User doInBackground(String... params) {
						
						try {
							return twitter.verifyCredentials();
						} catch (TwitterException e) {
							Log.e("Calrinex", e.getMessage(), e);
							error = e;
						}
						
						return null;
					}

					@Override
					protected void onPostExecute(User user) {

						if (user != null) {

							twitterId = String.valueOf(user.getId());
							// Caching the id lets getSelfId, and so login's shortcut and
							// isSessionActive, work in later sessions.
							Calrinex.getLocalDB().setCachedTwitterId(twitterId);
							
							loginCallbak.onSuccess(String.valueOf(user.getId()), user.getName());
						} else if (error != null) {
							loginCallbak.onError(CalrinexError.ServerFailed, error.getErrorMessage());
						}
					};
				}.execute();// verifyCredentials
			}
		});
		
	}
	
	public String getSelfId() {
		// Loaded lazily from the local DB, so it may return null before any successful login.
		if (twitterId == null) {
			twitterId = Calrinex.getLocalDB().getCachedTwitterId();
		}
		return twitterId;
	}

	public String getDefaultPassword() {
		// Needs the field to be set already, by verifyCredential or an earlier getSelfId call.
		// Otherwise throw null raises a NullPointerException.
		if (twitterId == null) {
			throw null;
		}
		return Hash.encode(getSelfId());
	}
	
	public String getFriendName(Uci uci) {
		return this.friends.get(uci);
	}
	
	public String getPictureUrl(Uci uci) {
		return this.pictures.get(uci);
	}
	
	public void asyncFetchFriends(final OnUpdateUciCallback callback) {

		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Log.d("Calrinex", "twitter asyncFetchFriends run");
				
				new AsyncTask<String, Void, List<User>>() {
					
					@Override
					protected List<User> doInBackground(String... params) {

						List<User> users = new ArrayList<User>();

						try {

							List<Long> ids = new ArrayList<Long>();

							// getSelfId must return a numeric id here, or parseLong throws.
							long myid = Long.parseLong(getSelfId());
							Log.d("Calrinex", "friends of " + myid);

							// Cursor -1 asks only for the first page of each list, so mutual
							// follows outside those pages are not found.
							IDs left = twitter.getFollowersIDs(myid, -1);
							IDs right = twitter.getFriendsIDs(myid, -1);
							Log.d("Calrinex", "friends l->" + left.getIDs().length + " r->" + right.getIDs().length);

							// mutual follows: followers that are also followed back
							LongSparseArray<Integer> lefts = new LongSparseArray<Integer>();
							for (long id : left.getIDs()) {
								// The value is never read. The array serves only as a sorted set
								// for indexOfKey.
								lefts.put(id, 1);
							}

							for (long id : right.getIDs()) {
								if (lefts.indexOfKey(id) >= 0) {
									ids.add(id);
									// The 1000 cap means at most ten lookups of 100 ids below.
									if (ids.size() >= 1000) {
										break;
									}
								}
							}

							Log.d("Calrinex", "friends :" + ids.size());

							// Each lookupUsers call gets at most 100 ids.
							List<long[]> divide = divideIdsBy(100, ids);

							Log.d("Calrinex", "friend divded :" + divide.size());
							
							for (long[] array : divide) {

								Log.d("Calrinex", "fetch friends :" + array.length);
								
								ResponseList<User> usersL = twitter.lookupUsers(array);
								for (User user : usersL) {
									users.add(user);
								}
							}

						} catch (TwitterException e) {
							Log.e("Calrinex", e.getMessage(), e);

							// The error is reported here and null is returned, so onPostExecute
							// does nothing more.
							callback.onError(CalrinexError.ServerFailed, e.getErrorMessage());
							return null;
						}
						return users;
					}

					
					
					@Override
					protected void onPostExecute(List<User> result) {
						
						if (result == null) return;
						
						Map<Uci,String> list = new HashMap<Uci,String>();

						for (User user : result) {
							// Keyed by numeric user id, so getFriendName and getPictureUrl need a
							// Uci built the same way.
							Uci uci = Uci.twitter(String.valueOf(user.getId()));
							String name = user.getName();
							Log.d("Calrinex", "tw friend :" + name);
							list.put(uci, name);
							
							String url = user.getMiniProfileImageURL();
							pictures.put(uci, url);
						}
						
						friends = list;
						
						callback.onSuccess(list);
					}
					
					
				}.execute();
				
			}
		});
	}
	
	/**
	 * Splits ids into consecutive arrays of num, with any remainder in one shorter final array.
	 * Example: 250 ids with num 100 gives lists 3 and arrays of 100, 100 and 50. 200 ids give two
	 * arrays of 100.
	 */
	static List<long[]> divideIdsBy(int num, List<Long> ids) {

		if (num < 1) {
			throw new IllegalArgumentException("illegal num to divide : " + num);
		}

		List<long[]> list = new ArrayList<long[]>();
		long[] ret = null;
		int size = ids.size();
		// Integer division truncates toward zero, so an empty list gives lists 1. The loop never
		// runs and an empty list is returned.
		int lists = (((size - 1) / num) + 1);

		int n = 0;

		for (long id : ids) {
			if (n == 0) {
				// 最初だけ作る
				if (size >= num && (list.size() == lists - 1 ? (size % num == 0 ? true : false) : true)) {
					// 全然余ってない
					ret = new long[num];
				} else {
					// Reached for the final chunk when size is not a multiple of num, or when size
					// < num. For example, 30 ids with num 100 give one array of 30.
					ret = new long[size % num];
				}

			}

			ret[n] = id;
			n++;

			// Only full arrays are added, so every slot of every returned array holds an id.
			if (n == ret.length) {
				// 1セット完了
				list.add(ret);
				n = 0;
			}
		}

		return list;
	}
	
	public boolean isSessionActive() {
		// Reads local storage only and does not check the token with the server.
		return (getAccessToken() != null && getSelfId() != null);
	}
}
