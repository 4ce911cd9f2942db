/*
 * Declares the operations Calrinex performs against the game server. Each async method takes a
 * callback based on CalrinexCallback, so a failure comes back as onError with a CalrinexError and
 * a message, while success goes to that callback type's own onSuccess. initialize takes the
 * Context and the game's key and token. Apart from it, six members answer directly with no
 * callback: getCalrinexId, isLoggedinMember, getFriendsCached, getRankingCached, getInviteCode and
 * getIconCacheFilePath.
 */
package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Set;

/**
 * The game server as Calrinex sees it: HttpAPIAccessor talks to it over HTTP, MockAPIAccessor
 * answers offline. Every async call reports to its callback on the UI thread.
 */
interface APIAccessor {
    void initialize(Context context, String gameKey, String gameToken);
    /**
     * force is passed as a plain flag alongside the uci and password. Success delivers the
     * calrinexId through OnLoginCallback.
     */
    void asyncRegister(Uci uci, String password, boolean force, OnLoginCallback callback);
    void asyncRegisterDevice(SimpleCalrinexCallback callback);
    void asyncRegisterPhoneNumberWithSecret(String code, String phonenumber, String password, boolean force, OnLoginCallback callback);
    void asyncVerifyPhoneNumber(String phoneNumber, SimpleCalrinexCallback callback);
    void asyncFetchChangePasswordCode(Uci uci, OnFetchPasswordChangeCodeCallback callback);
    void asyncLogin(Uci uci, String password, String code, OnLoginCallback callback);
    void addUciForLogin(Uci uci, String pass, OnLoginCallback callback);
    void asyncUnbindUci(Uci uci, SimpleCalrinexCallback callback);
    /**
     * Takes a Set, so the ucis hold no duplicates by Uci equality. The answer is a Friend list.
     */
    void asyncUpdateGraph(Set<Uci> ucis, OnUpdateGrapheCallback callback);
    void asyncFetchFriends(OnFetchFriendsCallback callback);
    /**
     * The ranking fetches come as overloads by type string, by stage, by period plus stage, or
     * with no argument. All of them answer through OnFetchRankingCallback with rows and a
     * next-update Date.
     */
    void asyncFetchRanking(String type, OnFetchRankingCallback callback);
    void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback);
    void asyncFetchRankingPeriodAndStage(String rankingTypePeriod, String stage, OnFetchRankingCallback callback);
    void asyncFetchRanking(OnFetchRankingCallback callback);
    void asyncSendScore(int value, String comment, OnSendScoreCallback callback);
    /**
     * Both score sends answer with ranking rows and the ranking's next update Date, as the example
     * prints.
     */
    void asyncSendScoreWithStage(int value, String stage, String comment, OnSendScoreCallback callback);
    /**
     * Per RankingItem.getComment, only these last-score rows carry a comment.
     */
    void asyncFetchRankingLastScores(String stage, OnFetchRankingCallback callback);
    void asyncAddCommentToLastScore(String stage, String comment, SimpleCalrinexCallback callback);
    void asyncUpdateDisplayName(String name, SimpleCalrinexCallback callback);
    void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback);
    String getCalrinexId();
    boolean isLoggedinMember();
    List<Friend> getFriendsCached();
    List<RankingItem> getRankingCached();
    void asyncFetchBanner(String url, OnFetchImageCallback callback);
    void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback);
    void asyncFetchAppBanner(String id, String aspect, OnFetchImageCallback callback);
    void asyncFetchIcon(String id, OnFetchImageCallback callback);
    /**
     * One call covers many ids. OnFetchAllIconsCallback answers with a map from each id to its
     * Bitmap.
     */
    void asyncFetchAllIcons(List<String> calrinexIds, OnFetchAllIconsCallback callback);
    void asyncFetchDisplayName(String calrinexId, OnFetchDisplayNameCallback callback);
    void asyncFetchPresents(OnFetchPresentsCallback callback);
    void asyncSendPresent(String toUserId, String category, String content, String tmpl, SimpleCalrinexCallback callback);
    void asyncReceivePresent(String presentId, SimpleCalrinexCallback callback);
    void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback);
    void asyncRestorePresents(SimpleCalrinexCallback callback);
    String getInviteCode();
    void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback);
    void asyncInviteCodeV2GetCode(OnFetchInviteCodeV2GetCodeCallback callback);
    void asyncInviteCodeV2Input(String code, SimpleCalrinexCallback callback);
    void asyncInviteCodeV2TakeReward(String code, SimpleCalrinexCallback callback);
    void asyncInviteCodeV2GetData(OnFetchInviteCodeV2GetDataCallback callback);
    String getIconCacheFilePath(String id);
    void asyncSendUserData(String key, String data, SimpleCalrinexCallback callback);
    void asyncRecieveUserData(String key, OnFetchUserDataCallback callback);
    void asyncUpdateUserAccessPage(String page, SimpleCalrinexCallback callback);
}
