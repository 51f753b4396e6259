/*
 * edit loads the three values stored under a LevelInfo's key names into a new instance, passing
 * true, 0 and false along with the keys, and commit writes the same three keys back. A round trip
 * therefore always reads and writes identical names for a given level number.
 */
package com.bravalia.robomaze;

import android.content.Context;

public class LevelInfoSerializer {
    public static LevelInfo edit(Context con, Integer levelNum) {
        LevelInfo li = new LevelInfo(levelNum);
        Boolean locked = SerializerHelper.getBooleanData(con, li.getLockedMangledName(), true);
        Integer highestRound = SerializerHelper.getIntData(con, li.getHighestRoundMangledName(), 0);
        Boolean hintEarned = SerializerHelper.getBooleanData(con, li.getHintEarnedMangledName(), false);

        li.setLocked(locked);
        li.setHighestRound(highestRound);
        li.setHintEarned(hintEarned);

        return li;
    }

    public static void commit(Context con, LevelInfo li) {
        SerializerHelper.saveData(con, li.getLockedMangledName(), li.getLocked());
        SerializerHelper.saveData(con, li.getHighestRoundMangledName(), li.getHighestRound());
        SerializerHelper.saveData(con, li.getHintEarnedMangledName(), li.getHintEarned());
    }
}
