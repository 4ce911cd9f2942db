/*
 * Builds the absolute URIs of the server API. Each endpoint method passes a fixed path to url(),
 * which prefixes the base host and the API version; urlTransit instead builds an android Uri for a
 * transit page without the version. The base host can be overridden through the calrinex.baseHost
 * system property, which is read once when the class loads. A new URI is built on every call, and
 * nothing is cached.
 */
package com.calrinex;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

final class Config{

    /**
     * This is read once at class initialization, so changing the property later has no effect. An
     * override should end with "/" because url() appends the version directly after it.
     */
    public static final String baseHost = System.getProperty("calrinex.baseHost", "https://api.scoreboard.example/");

    /**
     * Inserted between host and path in every url() result, so "/login" becomes the host followed
     * by "v1.0/login".
     */
    private static final String apiVersion = "v1.0";

    //default 2週間
    public static long ACCESS_TOKEN_VALID_TIME = 2 * 7 * 24 * 60 * 60 * 1000;

    public static URI urlAPILogin(){
        String path = "/login";
        return url(path);
    }

    public static URI urlAPIRegister(){
        String path = "/register";
        return url(path);
    }

    public static URI urlAPIRegisterDevice(){
        String path = "/registerDevice";
        return url(path);
    }

    /**
     * Concatenates the three parts without adding separators. A URISyntaxException is logged and
     * rethrown as an unchecked RuntimeException with no message or cause, so callers never handle
     * a checked exception.
     */
    private static URI url(String path){
        URI uri = null;
        try{
            uri = new URI(baseHost + apiVersion+path);
        }catch(URISyntaxException e1){
            Log.e("Calrinex", e1.getMessage(), e1);
            throw new RuntimeException();
        }
        return uri;
    }

    /**
     * Same pattern as the url-prefixed methods despite the different name.
     */
    public static URI verifyPhoneNumber(){
        String path = "/verifyPhoneNumber";
        return url(path);
    }

    public static URI passwordChangeCode(){
        String path = "/passwordChangeCode";
        return url(path);
    }

    public static URI registerPhoneNumberBySecret(){
        String path = "/registerPhoneNumberBySecret";
        return url(path);
    }

    public static URI urlUpdateGraph(){
        String path = "/updateGraph";
        return url(path);
    }

    public static URI urlFetchFriends(){
        String path = "/friends";
        return url(path);
    }

    /**
     * The method name and the server path differ ("rankingPeriod"), so search by path when
     * matching server routes.
     */
    public static URI urlFetchRanking(){
        String path = "/rankingPeriod";
        return url(path);
    }

    public static URI urlFetchRankingStageAndPeriod(){
        String path = "/rankingPeriodAndStage";
        return url(path);
    }

    public static URI urlFetchRankingGlobal(){
        String path = "/rankingGlobal";
        return url(path);
    }

    public static URI urlFetchRankingStage(){
        String path = "/rankingStage";
        return url(path);
    }

    public static URI urlFetchRankingEvent(){
        String path = "/rankingEvent";
        return url(path);
    }

    public static URI urlFriendLastScores(){
        String path = "/friendLastScores";
        return url(path);
    }

    public static URI urlAddCommentToLastScore(){
        String path = "/addCommentToLastScore";
        return url(path);
    }

    public static URI urlSendScore(){
        String path = "/sendScore";
        return url(path);
    }

    public static URI urlSendScoreEvent(){
        String path = "/sendScoreEvent";
        return url(path);
    }

    public static URI urlUpdateDisplayName(){
        String path = "/updateDisplayName";
        return url(path);
    }

    public static URI urlUpdateIcon(){
        String path = "/updateIcon";
        return url(path);
    }

    public static URI urlFetchDisplayName(){
        String path = "/displayName";
        return url(path);
    }

    public static URI urlFetchIcon(){
        String path = "/icon";
        return url(path);
    }

    public static URI urlFetchAppBanner(){
        String path = "/appBanner";
        return url(path);
    }

    public static URI urlFetchAllIcons(){
        String path = "/allIcons";
        return url(path);
    }

    public static URI urlFetchRelatedItems(){
        String path = "/relatedItems";
        return url(path);
    }

    public static URI urlSendPresent(){
        String path = "/sendPresent";
        return url(path);
    }

    public static URI urlPresents(){
        String path = "/presents";
        return url(path);
    }

    public static URI urlReceivePresent(){
        String path = "/receivePresent";
        return url(path);
    }

    public static URI urlRestorePresents(){
        String path = "/restorePresents";
        return url(path);
    }

    public static URI urlDeletePresent(){
        String path = "/deletePresent";
        return url(path);
    }

    /**
     * Sends to the "registerInvitationCode" path, not to a path named after the method.
     */
    public static URI urlInviteUser(){
        String path = "/registerInvitationCode";
        return url(path);
    }

    public static URI urlInviteCodeV2GetData(){
        String path = "/inviteCodeV2GetData";
        return url(path);
    }

    public static URI urlInviteCodeV2GetCode(){
        String path = "/inviteCodeV2GetCode";
        return url(path);
    }

    public static URI urlInviteCodeV2GetReward(){
        String path = "/inviteCodeV2GetReward";
        return url(path);
    }

    public static URI urlInviteCodeV2Input(){
        String path = "/inviteCodeV2Input";
        return url(path);
    }

    /**
     * Uses android.net.Uri and skips the API version. The path goes directly after "to=" without
     * encoding, so the caller must encode any characters that are reserved in a query.
     */
    public static Uri urlTransit(String path){
        return Uri.parse(baseHost + "transit.html?to=" + path);
    }

    public static URI urlAddUciForLogin(){
        String path = "/addUciForLogin";
        return url(path);
    }

    public static URI urlUnbindUci(){
        String path = "/unbindUci";
        return url(path);
    }

    public static URI urlSendUserData(){
        String path = "/sendUserData";
        return url(path);
    }

    /**
     * The path is sent exactly as written here and must match the server route character for
     * character.
     */
    public static URI urlRecieveUserData(){
        String path = "/recieveUserData";
        return url(path);
    }

    public static URI urlUpdateUserAccessPage(){
        String path = "/updateUserAccessPage";
        return url(path);
    }
}
