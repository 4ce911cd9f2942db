/*
 * Wraps each Calrinex server endpoint the SDK calls as a static method that reports network
 * failures through the returned APIResponse rather than by throwing, except fetchAllIcons. Most
 * methods build a list of form fields and pass it to the private send. send posts them as a UTF-8
 * form body, adds the access token header when one is given, and maps the HTTP outcome onto a
 * CalrinexError. The image and banner methods build their own requests because they send or read
 * raw bytes rather than text. Each request gets its own DefaultHttpClient, whose connection
 * manager is shut down after the body is read, so no connection state is shared between calls and
 * each call blocks its thread until the exchange ends.
 */
package com.calrinex;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Has no fields; every method is static and keeps nothing between calls.
 */
final class API{

	/**
	 * Sends the account fields with platform fixed to android. When force is false the force field
	 * is still sent with an empty value rather than left out. No token header is added, since this
	 * goes through the two-argument send.
	 */
	static APIResponse register(final String userCreationIdentity, final String password, boolean force, final String gameKey, final String gameToken, final String pushId){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id",userCreationIdentity));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", pushId));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("force", force ? "force" : ""));
		return send(Config.urlAPIRegister(), params);
	}
	
	/**
	 * Binds a push id to the account named by the access token; unlike register, the body carries
	 * no credentials.
	 */
	static APIResponse registerDevice(final String pushId,String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pushId", pushId));
		params.add(new BasicNameValuePair("platform","android"));
		return send(Config.urlAPIRegisterDevice(),params,accessToken);
		
	}
	
	/**
	 * The changePasswordCode field is added only when the code is non-null, so a plain login posts
	 * the same six fields as register minus force.
	 */
	static APIResponse login(final String userCreationIdentity,final String password,final String gameKey,final String gameToken,final String pushId,final String changePasswordCode){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id",userCreationIdentity));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", pushId));
		params.add(new BasicNameValuePair("platform", "android"));
		
		if(changePasswordCode != null){
			
			params.add(new BasicNameValuePair("changePasswordCode", changePasswordCode));
			
		}
		
		return send(Config.urlAPILogin(), params);
		
	}
	
	/**
	 * Sent without an access token, since it goes through the two-argument send.
	 */
	public static APIResponse verifyPhoneNumber(final String phoneNumber,final String gameKey,final String gameToken){
	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		
		return send(Config.verifyPhoneNumber(), params);
		
	}
	
	/**
	 * The uci goes in the body while the token travels in the header.
	 */
	public static APIResponse fetchChangePasswordCode(final String uci,final String accesstoken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uci", uci));
		
		return send(Config.passwordChangeCode(), params, accesstoken);
		
	}
	
	/**
	 * Posts the register fields plus code and phoneNumber, again with no token header. force
	 * follows the same "force" or empty rule as register.
	 */
	public static APIResponse asyncRegisterPhoneNumberWithSecret(final String userCreationIdentity,final String password,final String code,final String phoneNumber,boolean force, final String gameKey, final String gameToken, final String pushId){
	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id",userCreationIdentity));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", pushId));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("force", force ? "force" : ""));
		
		return send(Config.registerPhoneNumberBySecret(), params);
		
	}
	
	
	/**
	 * Gives the connect phase 30 seconds (30000 ms) and each socket read 60 seconds (60000 ms);
	 * the values are set on the request's own params.
	 */
	private static void setTimeout(HttpPost post) {
		
		HttpConnectionParams.setConnectionTimeout(post.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(post.getParams(), 60000);
		
	}
	
	/**
	 * The whole set travels as one form field, joined by ucis2Str.
	 */
	public static APIResponse updateGraph(final Set<Uci> uciSet,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ucis",ucis2Str(uciSet)));
		
		return send(Config.urlUpdateGraph(), params,accessToken);
		
		
	}
	
	
	// Joins the UCIs into a comma-separated list
	private static String ucis2Str(final Set<Uci> uciSet){
		
		StringBuilder buf = new StringBuilder();
		
		// isFirst puts a comma before every element but the first, so a set of a, b, c yields
		// "a,b,c" and an empty set yields an empty string; the order is the set's iteration order.
		boolean isFirst = true;
		
		for(Uci uci : uciSet){
			
			if(isFirst == false)
				buf.append(',');
			else
				isFirst = false;
				
			
			buf.append(uci.toString());
			
		}
		
		return buf.toString();
		
	}
	
	/**
	 * Posts an empty form; the access token header alone identifies the caller.
	 */
	public static APIResponse fetchFriends(final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return send(Config.urlFetchFriends(), params, accessToken);
		
	}
	
	/**
	 * This three-argument overload posts type and stage to the global ranking URL. The
	 * two-argument overload with a stage posts only stage, to the stage ranking URL. Java picks
	 * between them by argument count.
	 */
	public static APIResponse fetchRankingStage(String stage, String type,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type",type));
		params.add(new BasicNameValuePair("stage",stage));
		
		return send(Config.urlFetchRankingGlobal(), params, accessToken);
		
	}
	
	/**
	 * Posts only type, to the plain ranking URL.
	 */
	public static APIResponse fetchRanking(String type,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type",type));
		
		return send(Config.urlFetchRanking(), params, accessToken);
		
	}
	
	public static APIResponse fetchRankingStage(String stage,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stage",stage));
		
		return send(Config.urlFetchRankingStage(), params, accessToken);
		
	}
	
	/**
	 * Asks for friends' latest scores on one stage; the stage is the only field.
	 */
	public static APIResponse friendLastScores(String stage,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stage",stage));
		
		return send(Config.urlFriendLastScores(),params,accessToken);
		
	}
	
	public static APIResponse addCommentToLastScore(String comment,String stage,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stage",stage));
		params.add(new BasicNameValuePair("comment",comment));
		
		return send(Config.urlAddCommentToLastScore(), params, accessToken);
		
	}
	
	/**
	 * The score is sent as its decimal text, so 1500 becomes "1500". result is always "global",
	 * and token goes in the auth field while accessToken goes in the header.
	 */
	public static APIResponse sendScore(int score,String code,String stage, String scoreObject,String token,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("score",String.valueOf(score)));
		params.add(new BasicNameValuePair("code",code));
		params.add(new BasicNameValuePair("stage",stage));
		params.add(new BasicNameValuePair("result","global"));
		params.add(new BasicNameValuePair("object",scoreObject));
		params.add(new BasicNameValuePair("auth",token));
		
		return send(Config.urlSendScore(),params,accessToken);
		
	}
	
	public static APIResponse updateDisplayName(String displayName,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// String.valueOf turns a null name into the text "null", so the field always has a value.
		params.add(new BasicNameValuePair("displayName",String.valueOf(displayName)));
		
		return send(Config.urlUpdateDisplayName(),params,accessToken);
		
	}
	

	/**
	 * Builds its own request because the body is image bytes, not a form.
	 */
	public static APIResponse updateIcon(Bitmap bitmap,final String accessToken){
		
		try{
			
			HttpPost post = new HttpPost(Config.urlUpdateIcon());
			
		    setTimeout(post);
		    
		    post.setHeader("x_calrinex_access_token", accessToken);
		    
			DefaultHttpClient client = new DefaultHttpClient();
			
		    ByteArrayOutputStream bytearray =  new ByteArrayOutputStream();
		    // PNG is lossless, so the quality argument 90 does not change the output.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 90, bytearray);
		    byte[] byteMessage = bytearray.toByteArray();
			
			// The raw PNG bytes form the whole body; no form fields are sent.
			post.setEntity(new ByteArrayEntity(byteMessage));
			
			
			HttpResponse response = client.execute(post);
			// The body must be read before the connection manager is shut down, because shutdown
			// closes the connection the body streams from.
			String responseText = EntityUtils.toString(response.getEntity());
			
			int code = response.getStatusLine().getStatusCode();
			client.getConnectionManager().shutdown();
			// Same mapping as send. A 5xx code yields ServerFailed with the body text, and any
			// lower code, 4xx included, yields a plain text response with no error.
			if(code >= 500){
				
				return new APIResponse(CalrinexError.ServerFailed,responseText);
				
			}else{
				
				return new APIResponse(responseText);
				
			}
			
		}catch(ClientProtocolException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.InvalidAPIParameter,e.getMessage());
			
		}catch(IOException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.ServerTooBusy,e.getMessage());
			
		}
		
	}
	

	/**
	 * The id is appended as a path segment, so an id of 42 targets the fetch-icon URL followed by
	 * "/42". The reply comes back as binary data.
	 */
	public static APIResponse fetchIcon(String calrinexId,final String accesToken){
		
		try{
			
			HttpPost post = new HttpPost(Config.urlFetchIcon() + "/" + calrinexId);
			
			setTimeout(post);
			
			post.setHeader("x_calrinex_access_token", accesToken);
			
			DefaultHttpClient client = new DefaultHttpClient();
			
			HttpResponse response = client.execute(post);
			
			// EntityUtils.toByteArray returns null when the entity has no content stream. The null
			// check below turns that into an empty array, so a non-error reply always carries a
			// non-null array.
			byte[] bytes = EntityUtils.toByteArray(response.getEntity());
			client.getConnectionManager().shutdown();
			
			int code = response.getStatusLine().getStatusCode();
			client.getConnectionManager().shutdown();
			
			// On a 5xx code only the error and an empty text are returned, and the bytes already
			// read are dropped.
			if(code >= 500){
				
				return new APIResponse(CalrinexError.ServerFailed,"");
				
			}else{

				if(bytes == null){
					
					return new APIResponse(new byte[0]);
					
				}else{
					
					return new APIResponse(bytes);
					
				}
				
			}
			
		}catch(ClientProtocolException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.InvalidAPIParameter,e.getMessage());
			
		}catch(IOException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.ServerTooBusy,e.getMessage());
			
		}
	
	}
	

	/**
	 * Same flow as fetchIcon, with two path segments, gameKey then appId.
	 */
	public static APIResponse fetchAppBanner(final String gameKey,final String appId,final String accessToken){
		
		try{
			
			HttpPost post = new HttpPost(Config.urlFetchAppBanner() + "/" + gameKey + "/" + appId);
			
			setTimeout(post);
			
			post.setHeader("x_calrinex_access_token", accessToken);
			
			DefaultHttpClient client = new DefaultHttpClient();	
			
			HttpResponse response = client.execute(post);
			
			byte[] bytes = EntityUtils.toByteArray(response.getEntity());
			
			int code = response.getStatusLine().getStatusCode();
			client.getConnectionManager().shutdown();
			if(code >= 500){
				
				return new APIResponse(CalrinexError.ServerFailed,"");
				
			}else{
				
				client.getConnectionManager().shutdown();
				
				if(bytes == null){
					
					return new APIResponse(new byte[0]);
					
				}else{
					
					return new APIResponse(bytes);
					
				}
				
			}
			
		}catch(ClientProtocolException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.InvalidAPIParameter,e.getMessage());
			
		}catch(IOException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.ServerTooBusy,e.getMessage());
			
		}
	
	}
	

	
	
	/**
	 * Unlike the other methods, this one takes a full URL from the caller and uses GET, so the URL
	 * may point at any host.
	 */
	public static APIResponse fetchBanner(final String bannerUrl,final String accessToken){

		try{
			
			// A null or empty URL returns an empty binary response at once, without opening a
			// connection.
			if(bannerUrl == null || bannerUrl.equals("")){
				
				return new APIResponse(new byte[0]);
				
			}
			
			HttpGet get = new HttpGet(bannerUrl);
			
			HttpConnectionParams.setConnectionTimeout(get.getParams(), 30000);
			
			HttpConnectionParams.setSoTimeout(get.getParams(), 60000);
			
			// The access token is only sent to the API host
			final String apiHost = "https://api.sdk-service.example/";
			// The constant ends in a slash, so the prefix test matches that exact host and not a
			// longer host name that merely begins with the same characters.
			if(bannerUrl.startsWith(apiHost)){
				
				get.setHeader("x_calrinex_access_token", accessToken);
			    
			}
			
			DefaultHttpClient client = new DefaultHttpClient();

			// Redirects are followed automatically, which is why the interceptor below is needed.
			HttpClientParams.setRedirecting(client.getParams(), true);
			
			// A redirect copies the request's headers, so the token is dropped for any other host
			client.addRequestInterceptor(new HttpRequestInterceptor() {
				@Override
				public void process(HttpRequest request, HttpContext context) {
					HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
					if(!(target.getSchemeName() + "://" + target.getHostName() + "/").equals(apiHost)){
						request.removeHeaders("x_calrinex_access_token");
					}
				}
			});
			
			HttpResponse response = client.execute(get);
			
			
			// Read before shutdown for the same reason as in updateIcon.
			byte[] bytes = EntityUtils.toByteArray(response.getEntity());
			
			int code = response.getStatusLine().getStatusCode();
			
			client.getConnectionManager().shutdown();
			
			if(code >= 500){
				
				return new APIResponse(CalrinexError.ServerFailed,"");
				
			}else{

				client.getConnectionManager().shutdown();
				
				if(bytes == null){
					
					return new APIResponse(new byte[0]);
					
				}else{
					
					return new APIResponse(bytes);
					
				}
				
			}
			
			
			
		}catch(ClientProtocolException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.InvalidAPIParameter,e.getMessage());
			
		}catch(IOException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.ServerTooBusy,e.getMessage());
			
		}
	}
	
	/**
	 * Unlike the other methods, network failures here are thrown as ServerErrorException instead
	 * of being returned. A 5xx reply still comes back as a ServerFailed response.
	 */
	public static APIResponse fetchAllIcons(List<String> calrinexIdList,final String accessToken) throws ServerErrorException {
		
		try{
			
			StringBuilder buff = new StringBuilder();
			
			boolean isFirst = true;
			
			// Same join as ucis2Str, so ids 7 and 9 become "7,9" and an empty list sends an empty
			// calrinexIds field.
			for(String calrinexId : calrinexIdList){
				
				if(isFirst == false){
					buff.append(',');
				}else{
					isFirst = false;
				}
				
				buff.append(calrinexId);
				
			}
			
			String result = buff.toString();
			
			HttpPost post = new HttpPost(Config.urlFetchAllIcons());
			
			post.setHeader("x_calrinex_access_token", accessToken);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("calrinexIds",result));
			
			// The joined ids go in a form body, so commas are percent-encoded in transit.
			post.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); 
			
			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);
			
			// Read before shutdown, as in the other byte methods.
			byte[] bytes = EntityUtils.toByteArray(response.getEntity());
			
			int code = response.getStatusLine().getStatusCode();
			client.getConnectionManager().shutdown();
			
			if(code >= 500){
				
				return new APIResponse(CalrinexError.ServerFailed,"");
				
			}else{
				
				client.getConnectionManager().shutdown();
				
				if(bytes == null){
					
					return new APIResponse(new byte[0]);
					
				}else{
					
					return new APIResponse(bytes);
					
				}
				
			}
			
		}catch(ClientProtocolException e){
			
			Log.e("Calrinex", e.getMessage());
			
			// A protocol error is reported as status 400 and any other I/O error as 505; both
			// codes are set here, not read from a response.
			throw new ServerErrorException(HttpStatus.SC_BAD_REQUEST);
			
		}catch(IOException e){
			
			Log.e("Calrinex", e.getMessage());
			
			throw new ServerErrorException(HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED);
			
		}
		
	}
	
	
	
	/**
	 * The id goes in the body, not the path as in fetchIcon.
	 */
	public static APIResponse fetchDisplayName(final String calrinexId,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("calrinexId",calrinexId));
		
		return send(Config.urlFetchDisplayName(),params,accessToken);
		
	}

	/**
	 * The notification text goes in the pushNotificationTemplate field alongside the recipient,
	 * category and content.
	 */
	public static APIResponse sendPresent(String to,String category,String content,String notification,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("to", to));
		params.add(new BasicNameValuePair("category", category));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("pushNotificationTemplate", notification));
		
		return send(Config.urlSendPresent(),params,accessToken);
		
	}

	/**
	 * Posts an empty form; the token alone selects whose presents are listed.
	 */
	public static APIResponse presents(final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		return send(Config.urlPresents(), params,accessToken);
		
	}
	
	public static APIResponse receivePresent(String presentId,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("present", presentId));
		
		return send(Config.urlDeletePresent(), params,accessToken);
		
	}
	
	public static APIResponse deletePresent(String presentId,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("present", presentId));
		
		return send(Config.urlReceivePresent(), params,accessToken);
		
	}

	public static APIResponse restorePresents(final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		return send(Config.urlRestorePresents(), params,accessToken);
		
	}
	
	/**
	 * The code travels in the body under "code"; the token names the inviting user.
	 */
	public static APIResponse inviteUser(String code,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", code));
		
		return send(Config.urlInviteUser(), params,accessToken);
		
	}
	
	
	/**
	 * Posts an empty form; the token alone selects the caller's code.
	 */
	public static APIResponse getInviteCodeV2GetCode(final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		return send(Config.urlInviteCodeV2GetCode(), params,accessToken);
		
	}
	
	public static APIResponse getInviteCodeV2GetData(final String accessToken){

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return send(Config.urlInviteCodeV2GetData(), params,accessToken);
	
		
	}
	

	public static APIResponse getInviteCodeV2Input(String code,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code",code));
		
		return send(Config.urlInviteCodeV2Input(), params,accessToken);
		
		
	}
	
	/**
	 * The reward id is sent under the field name reward_id.
	 */
	public static APIResponse getInviteCodeV2GetReward(String rewardId,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("reward_id",rewardId));
		
		return send(Config.urlInviteCodeV2GetReward(), params,accessToken);
		
	}
	
	
	/**
	 * Sends the package name with platform fixed to android.
	 */
	public static APIResponse fetchRelatedItems(String packageName,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("packageName",packageName));
		params.add(new BasicNameValuePair("platform", "android"));
		
		return send(Config.urlFetchRelatedItems(), params,accessToken);
		
	}
	
	/**
	 * Shared by every text endpoint. It posts the fields as a form and returns the body as text
	 * together with a CalrinexError.
	 */
	private static APIResponse send(final URI url,final List<NameValuePair> params,final String accessToken){
		
		try{
		    
			HttpPost post = new HttpPost(url);
			// With no token, no header is set at all rather than an empty one; the two-argument
			// send relies on this.
			if(accessToken != null)							
				post.setHeader("x_calrinex_access_token", accessToken);
		    setTimeout(post);
			// Encodes the fields as a UTF-8 form body, so fields a=1 and b="x y" become
			// "a=1&b=x+y".
			post.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); 
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			// Read before shutdown, since shutdown closes the connection the body comes from.
			String responseText = EntityUtils.toString(response.getEntity());
			
			int code = response.getStatusLine().getStatusCode();
			client.getConnectionManager().shutdown();
			// Any status under 500, 4xx included, comes back as plain text with error None, so
			// callers must inspect the body to tell a rejected request.
			if(code >= 500){
				
				// Only this path logs the body; a success is not logged.
				Log.d("Calrinex", responseText);
				
				return new APIResponse(CalrinexError.ServerFailed,responseText);
				
			}else{
				
				return new APIResponse(responseText);
				
			}
			
			
		}catch(ClientProtocolException e){
			
			// ClientProtocolException extends IOException, so this handler has to come first.
			// Protocol errors map to InvalidAPIParameter, while every other I/O failure, timeouts
			// included, maps to ServerTooBusy.
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.InvalidAPIParameter,e.getMessage());
			
		}catch(IOException e){
			
			Log.e("Calrinex", e.getMessage());
			
			return new APIResponse(CalrinexError.ServerTooBusy,e.getMessage());
			
		}
		
	}
	
	
	/**
	 * Used by register, login and the phone methods, which post no token header.
	 */
	private static APIResponse send(final URI url,final List<NameValuePair> params){
		
		return send(url, params,null);
	
	}

	/**
	 * Adds another uci, with its password, to the account named by the token.
	 */
	public static APIResponse addUciForLogin(final String uci,final String password,final String accessToken){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uci",uci));
		params.add(new BasicNameValuePair("password",password));
		
		return send(Config.urlAddUciForLogin(),params,accessToken);
		
	}
	
	/**
	 * Only the uci is sent; the token names the account it is removed from.
	 */
	public static APIResponse unbindUci(final String uci,final String accessToken)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uci",uci));
		
		return send(Config.urlUnbindUci(),params,accessToken);
	}
	
	/**
	 * The data goes in the serialized field as given; nothing beyond form encoding is applied to
	 * it.
	 */
	public static APIResponse sendUserData(final String id, final String data, final String accessToken)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id",id));
		params.add(new BasicNameValuePair("serialized",data));
	
		return send(Config.urlSendUserData(),params,accessToken);		
	}
	
	/**
	 * Posts only the id; the stored data comes back in the text body.
	 */
	public static APIResponse recieveUserData(final String id, final String accessToken)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id",id));
	
		return send(Config.urlRecieveUserData(),params,accessToken);				
	}
	

	/**
	 * The page value is posted as given under the page field.
	 */
	public static APIResponse updateUserAccessPage(String page,final String accessToken)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page",page));
		
		return send(Config.urlUpdateUserAccessPage(),params,accessToken);
		
	}
}
