package galvenor.coach;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import galvenor.ServerParams;
import galvenor.VecPosition;
import galvenor.WorldState;

public class FeatureCollectorTest {

  static final VecPosition STILL = new VecPosition(0, 0);

  /** A play_on state with the players spread along y = 30 and the ball where given. */
  static WorldState state(int time, VecPosition ball, VecPosition ballVel) {
    WorldState ws = new WorldState(new ServerParams());
    ws.setTime(time);
    ws.setPlayMode("play_on");
    for (int id = 0; id < 22; id++) {
      // IDs 0-21 stand 3 m apart from x = -30 to 33 at y = 30. ID 1 is at -27 and ID 2 at -24.
      ws.setPlayer(id, new VecPosition(id * 3 - 30, 30), STILL);
    }
    ws.setBall(ball, ballVel);
    return ws;
  }

  @Test
  public void countsAKickAndAPassBetweenTeammates() {
    FeaturesStorage fs = new FeaturesStorage();
    LinkedList<FeaturesStorage> list = new LinkedList<FeaturesStorage>();
    list.add(fs);
    FeatureCollector fc = new FeatureCollector(0, new ServerParams());
    // player 1 (ID 1) has the ball, kicks it away at 2 m a cycle, and player 2 (ID 2) gets it
    fc.processCycle(state(1, new VecPosition(-27, 30), STILL), list);
    // At y = 25 the ball is more than 5 m from every player, so nobody can kick it between the two
    // touches.
    fc.processCycle(state(2, new VecPosition(-25.5, 25), new VecPosition(2, 0)), list);
    fc.processCycle(state(3, new VecPosition(-24, 30), STILL), list);

    assertEquals(1, fs.totalKickCount[1]);
    assertEquals(1, fs.passMatrix[1][2]);
  }
}
