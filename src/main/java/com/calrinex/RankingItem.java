package com.calrinex;

/**
 * ランキングの1行: rank, score and the player, who may be the user himself or a friend.
 */
public class RankingItem {
    private int rank;
    private int score;
    private Friend user;
    /**
     * True only on the player's own row. The example marks that row "(you)".
     */
    private boolean self;
    /**
     * Marks a row that belongs to one of the player's friends.
     */
    private boolean friend;
    private String comment;

    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }
    public int getScore() {
        return score;
    }
    public void setScore(int score) {
        this.score = score;
    }
    public Friend getUser() {
        return user;
    }
    public void setUser(Friend user) {
        this.user = user;
    }
    public boolean isSelf() {
        return self;
    }
    public void setSelf(boolean self) {
        this.self = self;
    }
    public boolean isFriend() {
        return friend;
    }
    public void setFriend(boolean friend) {
        this.friend = friend;
    }
    /**
     * Only the last scores carry a comment; null elsewhere.
     */
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
}
