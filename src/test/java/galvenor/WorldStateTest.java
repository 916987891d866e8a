/*
 * Checks that copy gives an independent state, and that kickability uses the sum of player size,
 * ball size and kickable margin.
 */
package galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldStateTest {

  @Test
  public void copyLeavesTheStoredStateAlone() {
    WorldState stored = new WorldState(new ServerParams());
    stored.setTime(4);
    stored.setTeamName(0, "Coachable");
    stored.setPlayer(3, new VecPosition(1, 2), new VecPosition(0, 0));
    // The copy is made into a fresh state and then changed; stored must keep its own values
    // because the player and team arrays are cloned.
    WorldState next = new WorldState(stored.SP).copy(stored);
    next.setTime(5);
    next.setTeamName(0, "Other");
    next.setPlayer(3, new VecPosition(7, 8), new VecPosition(0, 0));
    assertEquals(4, stored.getTime());
    assertEquals("Coachable", stored.getTeamName(0));
    assertEquals(1, stored.getPlayerPosition(3).getX(), 0);
    assertEquals(7, next.getPlayerPosition(3).getX(), 0);
  }

  @Test
  public void ballIsKickableWithinPlayerAndBallSizeAndKickableMargin() {
    WorldState ws = new WorldState(new ServerParams());
    ws.setBall(new VecPosition(10, 10), new VecPosition(0, 0));
    // With the default sizes the reach is 0.3 + 0.085 + 0.7 = 1.085, so ID 0 at distance 1.08 can
    // kick and ID 21 at 1.09 cannot.
    ws.setPlayer(0, new VecPosition(11.08, 10), new VecPosition(0, 0));
    ws.setPlayer(21, new VecPosition(10, 11.09), new VecPosition(0, 0));
    assertTrue(ws.isBallKickableBy(0));
    assertFalse(ws.isBallKickableBy(21));
  }
}
