/*
 * Answers each APIAccessor call from fields held in memory, usually by calling the callback at
 * once on the calling thread with fixed or empty results. A register or login call sets the auth
 * flag, and every method that goes through checkAuth throws until then. The name and icon passed
 * to the update methods come back from the matching fetch methods. asyncFetchRanking builds a
 * random, ranked list from cachedFriends plus a self entry and keeps it for getRankingCached.
 */
package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class MockAPIAccessor implements APIAccessor
{
    /**
     * Set by asyncRegister and asyncLogin, read by checkAuth and isLoggedinMember; nothing in this
     * class clears it.
     */
    private boolean auth = false;    
    /**
     * Nothing here adds entries; getFriendsCached returns this same list object, so any entries
     * come from its callers.
     */
    private List<Friend> cachedFriends = new ArrayList<Friend>();
    /**
     * Empty until the first asyncFetchRanking, which replaces it with its freshly built list.
     */
    private List<RankingItem> cachedRanking = new ArrayList<RankingItem>();
    /**
     * Null until asyncUpdateDisplayName runs; while null, the self ranking row uses the default
     * name.
     */
    private String nickname = null;
    private Bitmap icon = null;
    /**
     * Never assigned in this class, so the invite-code methods report its initial null.
     */
    private String code = null;
    @Override
    public void initialize(Context context, String gameId, String gameSecret) {
    }

    @Override
    public void asyncRegister(Uci uci, String password, boolean reissue,
            OnLoginCallback callback) {
        auth = true;
        // Unlike asyncLogin, registering also marks the local DB as registered.
        Calrinex.getLocalDB().setRegistered();
        callback.onSuccess("user1");
    } 

    @Override
    public void asyncRegisterDevice(SimpleCalrinexCallback callback) {
        callback.onSuccess();        
    }
    
    @Override
    public void asyncLogin(Uci uci, String password, String syncKey,
            OnLoginCallback callback) {
        auth = true;
        callback.onSuccess("user1");
    }
    
    /**
     * Precondition for the guarded methods: asyncRegister or asyncLogin must have run first,
     * otherwise IllegalStateException.
     */
    private void checkAuth()
    {
        if (!auth) {
            throw new IllegalStateException("no auth");
        }
    }
    
    @Override
    public void asyncFetchFriends(OnFetchFriendsCallback callback) {
        checkAuth();
        callback.onSuccess(cachedFriends);
    }

    @Override
    public void asyncFetchRanking(String period,
            OnFetchRankingCallback callback) {
        checkAuth();
        // A new Random per call, so each fetch draws new scores.
        Random rand = new Random();
        List<RankingItem> list = new ArrayList<RankingItem>();
        for (Friend friend : cachedFriends) {
            list.add(mockRankingItem(rand, friend, false));
        }
        
        // The caller's own row, added last and flagged self by mockRankingItem.
        Friend self = new Friend();
        if (nickname == null) {
            self.setDisplayName("あなた");
        } else {
            self.setDisplayName(nickname);
        }
        list.add(mockRankingItem(rand, self, true));
        // Sorts by descending score; Collections.sort is stable, so tied items keep insertion
        // order and self stays after friends with the same score.
        Collections.sort(list, new Comparator<RankingItem>() {
            @Override
            public int compare(RankingItem lhs, RankingItem rhs) {
                if (lhs.getScore() == rhs.getScore()) {
                    return 0;
                } else {
                    return lhs.getScore() > rhs.getScore() ? -1 : 1;
                }
            }            
        });
        // equal scores share the rank of the first item with that score
        int count = 0;
        // srank starts at 0 and rank at 1, so the first item gets rank 1 whatever its score.
        int srank = 0;
        int rank = 1;
        // Example: sorted scores 900, 900, 500 get ranks 1, 1, 3, because rank jumps to the
        // running count only when the score changes.
        for (RankingItem item: list) {
            count++;
            if (srank != item.getScore()) rank = count;
            item.setRank(rank);
            srank = item.getScore();
        }        
        cachedRanking  = list;
        callback.onSuccess(list, new Date());
    }

    @Override
    public void asyncFetchRanking(OnFetchRankingCallback callback) {
        // Uses "current" as the period.
        asyncFetchRanking("current", callback);
    }

    private RankingItem mockRankingItem(Random rand, Friend friend, boolean self)
    {
        RankingItem item = new RankingItem();
        // r is 0 to 999; draws under 100 leave the score at RankingItem's own default.
        int r = rand.nextInt(1000); 
        if (r >= 100) item.setScore(r);
        item.setUser(friend);
        item.setSelf(self);
        return item;
    }
                
    @Override
    public void asyncSendScore(int score, String comment,
            OnSendScoreCallback callback) {
        checkAuth();
        // The score and comment are not stored; the callback always gets an empty list.
        callback.onSuccess(new ArrayList<RankingItem>(), new Date());
    }

    @Override
    public String getCalrinexId() {
        checkAuth();
        return "user1";
    }

    @Override
    public boolean isLoggedinMember() {
        return auth;
    }

    @Override
    public List<Friend> getFriendsCached() {
        checkAuth();
        return cachedFriends;
    }

    @Override
    public List<RankingItem> getRankingCached() {
        checkAuth();
        return cachedRanking;
    }

    @Override
    public void asyncUpdateDisplayName(String displayName,
            SimpleCalrinexCallback callback) {
        // Only records the name, which asyncFetchRanking and asyncFetchDisplayName read back.
        nickname = displayName;
    }

    @Override
    public void asyncUpdateIcon(Bitmap bmp, SimpleCalrinexCallback callback) {
        icon = bmp;
    }

    @Override
    public void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback) {
        // Returns the stored icon whatever the id, null until asyncUpdateIcon has run.
        callback.onSuccess(calrinexId, icon);
    }

    @Override
    public void asyncFetchAllIcons(List<String> calrinexIds,
            OnFetchAllIconsCallback callback) {
        Map<String, Bitmap> map = new HashMap<String, Bitmap>();
        // Only the first id gets an entry; an empty id list yields an empty map.
        if (calrinexIds.size() > 0) map.put(calrinexIds.get(0), icon);
        callback.onSuccess(map);        
    }

    @Override
    public String getIconCacheFilePath(String calrinexId) {
        return null;
    }

    @Override
    public void asyncFetchDisplayName(String calrinexId,
            OnFetchDisplayNameCallback callback) {
        callback.onSuccess(calrinexId, nickname);
    }

    @Override
    public void asyncSendPresent(String uci, String itemType, String message, String gameItemId,
            SimpleCalrinexCallback callback) {
        callback.onSuccess();        
    }

    @Override
    public void asyncFetchPresents(OnFetchPresentsCallback callback) {
        callback.onSuccess(new ArrayList<CalrinexPresent>());        
    }

    @Override
    public void asyncReceivePresent(String presentId,
            SimpleCalrinexCallback callback) {
        callback.onSuccess();        
    }

    @Override
    public void asyncDeletePresent(String presentId,
            SimpleCalrinexCallback callback) {
        callback.onSuccess();        
    }

    @Override
    public void asyncRestorePresents(SimpleCalrinexCallback callback) {
        callback.onSuccess();        
    }

    @Override
    public String getInviteCode() {
        return code;        
    }

    @Override
    public void asyncRegisterInviteCode(String inviteCode, SimpleCalrinexCallback callback) {
        callback.onSuccess();
    }
    
    @Override
    public void asyncInviteCodeV2GetCode(OnFetchInviteCodeV2GetCodeCallback callback) {
        callback.onSuccess(code);
    }
    
    @Override
    public void asyncInviteCodeV2Input(String inviteCode, SimpleCalrinexCallback callback) {
        callback.onSuccess();
    }
    
    @Override
    public void asyncInviteCodeV2TakeReward(String inviteCode, SimpleCalrinexCallback callback) {
        callback.onSuccess();
    }
    
    @Override
    public void asyncInviteCodeV2GetData(OnFetchInviteCodeV2GetDataCallback callback) {
        // Passes the null code, "1" and null.
        callback.onSuccess(code, "1", null);
    }
    
    @Override
    public void asyncSendScoreWithStage(int score, String stage, String comment, OnSendScoreCallback callback) {
        // The stage is dropped and the call behaves like asyncSendScore, including its auth check.
        asyncSendScore(score, comment, callback);
    }

    @Override
    public void asyncFetchAppBanner(String url, String type, OnFetchImageCallback callback) {
        callback.onSuccess(url, null);
    }

    @Override
    public void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback) {
        // Empty list and null date, with no auth check.
        callback.onSuccess(new ArrayList<RankingItem>(), null);
    }

	@Override
	public void asyncFetchRankingLastScores(String stage,
			OnFetchRankingCallback callback) {
		callback.onSuccess(new ArrayList<RankingItem>(), null);		
	}

	@Override
	public void asyncAddCommentToLastScore(String stage, String comment,
			SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncFetchBanner(String bannerId, OnFetchImageCallback callback) {
		callback.onSuccess("1", null);
		
	}
	
	@Override
	public void asyncFetchRelatedItems(
    		OnFetchRelatedItemsCallback callback) {
		callback.onSuccess(new ArrayList<RelatedItem> ());    	
    }

	@Override
	public void asyncUpdateGraph(Set<Uci> addedUcis,
			OnUpdateGrapheCallback callback) {
	}

	@Override
	public void addUciForLogin(Uci uci, String password,
			OnLoginCallback callback) {
		// Reports id "1", not the "user1" used by register and login.
		callback.onSuccess("1");
	}

	@Override
	public void asyncRegisterPhoneNumberWithSecret(String phoneNumber, String phoneNumberGetSecret,
			String password, boolean reissue, OnLoginCallback callback) {
		callback.onSuccess("1");
	}

	@Override
	public void asyncVerifyPhoneNumber(String code, SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncFetchRankingPeriodAndStage(String period, String stage,
			OnFetchRankingCallback callback) {
		// Period and stage are ignored.
		callback.onSuccess(new ArrayList<RankingItem>(), new Date());		
	}

	@Override
	public void asyncFetchChangePasswordCode(Uci uci,
			OnFetchPasswordChangeCodeCallback callback) {
		callback.onSuccess("test");
		
	}

	@Override
	public void asyncUnbindUci(Uci uci, SimpleCalrinexCallback callback) {
		callback.onSuccess();
		
	}

	@Override
	public void asyncSendUserData(String key, String data,
			SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncRecieveUserData(String key,
			OnFetchUserDataCallback callback) {
		// Always the same fixed string, whatever the key.
		callback.onSuccess("serialized data");
	}

	@Override
	public void asyncUpdateUserAccessPage(String page, SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}
}
