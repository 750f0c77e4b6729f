package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules play rests on, each on a small level of its own. */
public class RulesTest extends Handset {

    private CavemanCanvas game;

    private void start(String level) {
        game = newGame();
        playLevel(game, level);
    }

    /**
     * Expects exactly one monster, of kind 1.
     */
    private Walker2 hatchling() {
        waitUntil(() -> game.monsters.size() == 1, 3000);
        Walker2 monster = (Walker2) game.monsters.elementAt(0);
        assertEquals(1, monster.kind);
        return monster;
    }

    @Test
    public void aBoulderFallingOnFredKillsHim() {
        // O#$ / .#E / F##: Fred digs under the boulder and steps back down
        start("\003\003\000\002\004\001\002\003\007\002\002");
        play(game, "28");
        waitUntil(() -> game.deathState == 1, 2000);
    }

    @Test
    public void aBoulderPushedIntoAShaftKillsTheMonsterThere() {
        // F O _ # / # # _ # / # # M # / # # # E
        start("\004\004\007\000\006\002\002\002\006\002\002\002\010\002\002\002\002\003");
        assertEquals(1, game.monsters.size());
        play(game, "6");
        waitUntil(() -> game.monsters.isEmpty(), 3000);
        assertEquals(10, score(game));
        assertEquals(0, game.grid[3][3]);
        assertEquals(0, game.deathState);
    }

    @Test
    public void aPushedBoulderRollsOffAnotherAndFalls() {
        // F O _ _ / # # O _ / E # # #
        start("\004\003\007\000\006\006\002\002\000\006\003\002\002\002");
        play(game, "6");
        waitUntil(() -> game.boulders.isEmpty(), 3000);
        assertEquals(0, game.grid[4][2]);
        assertEquals(6, game.grid[3][1]);
        assertEquals(6, game.grid[4][1]);
    }

    @Test
    public void anEggABoulderLandsOnHatchesAndTheBoulderKillsIt() {
        // O# / .F / e# / #E: Fred digs under the boulder and steps back
        start("\002\004\000\002\001\007\005\002\002\003");
        play(game, "46");
        Walker2 monster = hatchling();
        // A monster hatched under the falling boulder is still in state 0 when it is killed.
        assertEquals(0, monster.state);
        waitUntil(() -> game.monsters.isEmpty(), 3000);
        assertEquals(10, score(game));
    }

    @Test
    public void aFallenEggHatchesIntoAMonsterThatComesForFred() {
        // #e# / F._ / ##E: Fred digs under the egg and steps back
        start("\003\003\002\005\002\007\001\006\002\002\003");
        play(game, "64");
        Walker2 monster = hatchling();
        waitUntil(() -> monster.state == 1, 3000);
        waitUntil(() -> game.deathState == 1, 3000);
    }

    @Test
    public void theExitOpensOnlyOnceEveryCoinIsTaken() {
        // F E $
        start("\003\001\007\003\004");
        play(game, "6");
        // With a coin left the exit stays shut, and play goes on in state 1.
        assertEquals("a coin is left", 1, game.gameState);
        // Take the coin, then step back onto the now open exit.
        play(game, "64");
        waitUntil(() -> game.gameState == 5, 2000);
        // One coin at 20 plus the exit at 50.
        assertEquals(20 + 50, score(game));
    }

    @Test
    public void theCameraFollowsFredAcrossAWideLevel() {
        // Fred at the left end of a corridor twenty tiles long, the exit at the right
        start("\024\001\007" + "\006\006\006\006\006\006\006\006\006\006\006\006\006\006\006\006\006\006\003");
        assertEquals(0, game.cameraX);
        play(game, "6666666666");
        // After ten steps right the camera has moved, so cameraX is negative.
        assertTrue(game.cameraX < 0);
        int followed = game.cameraX;
        play(game, "44");
        // Stepping back left raises cameraX again.
        assertTrue(game.cameraX > followed);
    }
}
