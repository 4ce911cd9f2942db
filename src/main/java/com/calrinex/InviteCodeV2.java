/*
 * Plain holder for one v2 invite reward entry, as delivered in
 * OnFetchInviteCodeV2GetDataCallback's list. Accessors keep the snake_case field names behind bean
 * prefixes, for example isIs_got_reward for is_got_reward.
 */
package com.calrinex;

/**
 * 招待コード(v2)の報酬: how many invitations an app's reward needs and whether it was taken.
 */
public class InviteCodeV2 {
    private String app_id;
    private String reward_id;
    /**
     * Invitations this reward needs; defaults to 0 until set.
     */
    private int invite_cnt;
    private boolean is_got_reward;

    public String getApp_id() {
        return app_id;
    }
    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }
    public String getReward_id() {
        return reward_id;
    }
    public void setReward_id(String reward_id) {
        this.reward_id = reward_id;
    }
    public int getInvite_cnt() {
        return invite_cnt;
    }
    public void setInvite_cnt(int invite_cnt) {
        this.invite_cnt = invite_cnt;
    }
    public boolean isIs_got_reward() {
        return is_got_reward;
    }
    public void setIs_got_reward(boolean is_got_reward) {
        this.is_got_reward = is_got_reward;
    }
}
