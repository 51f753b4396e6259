/*
 * Holds one level's saved state and builds the storage keys for each field in the form
 * Level<n>Info.<field>, so level 7's lock flag is keyed Level7Info.locked. The fields are boxed
 * and stay null until set.
 */
package com.bravalia.robomaze;

public class LevelInfo {
    private Integer levelNum;
    private Boolean locked;
    private Integer highestRound;
    private Boolean hintEarned;

    public LevelInfo(Integer num) {
        levelNum = num;
    }

    /**
     * Throws a NullPointerException if levelNum was set to null.
     */
    public String getMangledClassName() {
        return "Level" + levelNum.toString() + "Info";
    }

    public Integer getLevelNum() {
        return levelNum;
    }

    public void setLevelNum(Integer levelNum) {
        this.levelNum = levelNum;
    }

    public Boolean getLocked() {
        return locked;
    }

    public String getLockedMangledName() {
        return getMangledClassName() + ".locked";
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Integer getHighestRound() {
        return highestRound;
    }

    public String getHighestRoundMangledName() {
        return getMangledClassName() + ".highestRound";
    }

    public void setHighestRound(Integer highestRound) {
        this.highestRound = highestRound;
    }

    public Boolean getHintEarned() {
        return hintEarned;
    }

    public String getHintEarnedMangledName() {
        return getMangledClassName() + ".hintEarned";
    }

    public void setHintEarned(Boolean hintEarned) {
        this.hintEarned = hintEarned;
    }
}
