package com.bravalia.robomaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravalia.robomaze.activities.MainActivity;
import com.bravalia.robomaze.model.Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

    /**
     * Each board goes on the round's grid as MainActivity puts it there (initBoard), its boxes filled the way
     * hints fill them, and runs until the robot stands on the battery. The robot runs at the fastest speed the
     * settings offer, and the next board goes on once the battery is reached, without the win celebration.
     */
    @Test
    public void everyLevelHasFiveBoardsWhoseStoredSolutionReachesTheBattery() throws Exception {
        Play.media();
        MainActivity a = Play.start(Play.level(5));
        RoboGrid g = Play.grid(a);
        // 10 is the fastest speed, keeping a run of every board short.
        g.setRobotSpeed(10);
        // Levels are indexed from 0 to MAX_LEVELS - 1.
        for (int n = 0; n < MainActivity.MAX_LEVELS; n++) {
            List<Board> rounds = LevelLoader.loadLevel(n, a.getAssets()).getRounds();
            assertEquals("level" + n, MainActivity.MAX_ROUNDS, rounds.size());
            for (Board board : rounds) {
                String where = "level" + n + " round " + board.getRound();
                g.initBoard(board, 100);
                for (int i = 0; i < board.getInstructionCount(); i++) {
                    // One hint per instruction box; each must succeed for the program to be
                    // complete.
                    assertTrue(where, g.onUseHint());
                }
                assertTrue(where, g.isProgramComplete());
                g.runProgram();
                // Also stops when the program ends short of the battery, so a wrong solution fails
                // at the assert below rather than after 20 s.
                Frames.runUntil(g, 20000, () -> board.getEndPos().equals(Play.robot(g)) || !g.isProgramRunning());
                assertEquals(where, board.getEndPos(), Play.robot(g));
            }
        }
    }
}
