/*
 * Writes a four-record ULG5 game log to a temporary file, then reads it through GameLog into a
 * WorldState and checks what each readNext call has applied, in order: team names, then play mode,
 * then a show record's ball and player states.
 */
package galvenor.gamelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvenor.ServerParams;
import galvenor.WorldState;

public class GameLogTest {

  /**
   * JUnit creates a fresh folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsShowPlaymodeAndTeamRecordsAndSkipsTheRest() throws Exception {
    File log = tmp.newFile("game.rcg");
    Files.write(log.toPath(), String.join("\n", "ULG5",
        "(server_param (goal_width 14.02))",
        "(team 0 Coachable Opponent 0 0)",
        "(playmode 7 play_on)",
        "(show 7 ((b) 1.5 -2 0.5 0.25) ((l 1) 0 0x9 -50 0 0.1 0 0 0 (v h 90) (s 8000 1 1 130600))"
            + " ((r 11) 0 0x1 10 -3.5 0 -0.2 0 0 (v h 90) (s 8000 1 1 130600)))").getBytes());
    WorldState ws = new WorldState(new ServerParams());
    GameLog gl = new GameLog(log.getPath());
    gl.setWorldState(ws);

    // The header and the server_param line are expected to be passed over, so this first call
    // stops after the team record.
    assertTrue(gl.readNext());
    assertEquals(0, ws.getSideFromTeamName("Coachable"));
    assertEquals(1, ws.getSideFromTeamName("Opponent"));
    assertTrue(gl.readNext());
    assertEquals(3, ws.getPlayMode());
    // The playmode record's cycle 7 is expected not to set the time.
    assertEquals(0, ws.getTime());
    assertTrue(gl.readNext());
    assertEquals(7, ws.getTime());
    assertEquals(1.5, ws.getBallPosition().getX(), 0);
    assertEquals(0.25, ws.getBallVelocity().getY(), 0);
    // (l 1) maps to index 0 and (r 11) to 21; after the flags come x, y, vx, vy.
    assertEquals(-50, ws.getPlayerPosition(0).getX(), 0);
    assertEquals(0.1, ws.getPlayerVelocity(0).getX(), 0);
    assertEquals(-3.5, ws.getPlayerPosition(21).getY(), 0);
    assertEquals(-0.2, ws.getPlayerVelocity(21).getY(), 0);
    // False once the file is exhausted.
    assertFalse(gl.readNext());
  }
}
