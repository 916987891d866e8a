/*
 * Feeds RCSSParser sample server messages and checks the world state and server parameters they
 * change. JUnit builds a new instance for each test, so no state carries over between tests.
 */
package galvenor.comm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import galvenor.ServerParams;
import galvenor.WorldState;

public class RCSSParserTest {

  ServerParams sp = new ServerParams();
  WorldState ws = new WorldState(sp);
  RCSSParser parser = new RCSSParser(ws, sp);

  @Test
  public void initReplyGivesOurSideAndAnErrorLeavesNone() {
    // An error reply is not an init ok, so our side stays -1.
    parser.analyzeMessage("(error no_such_team_or_already_have_coach)");
    assertEquals(-1, ws.getOurSide());
    parser.analyzeMessage("(init r ok)");
    assertEquals(1, ws.getOurSide());
    assertEquals(0, ws.getOppSide());
    parser.analyzeMessage("(init l ok)");
    assertEquals(0, ws.getOurSide());
  }

  @Test
  public void seeGlobalTellsTheSidesByOurTeamName() {
    ws.setOurTeamName("Coachable");
    parser.analyzeMessage("(init r ok)");
    // Our team is on the right, so Coachable number 11 becomes ID 11 + 11 - 1 = 21 and the
    // Opponent goalie, number 1, becomes ID 0; the (g l) flag is ignored.
    parser.analyzeMessage("(see_global 42 ((g l) -52.5 0) ((b) 1 -2 0.5 0.25)"
        + " ((p \"Opponent\" 1 goalie) -50 1 0 0 0 0) ((p \"Coachable\" 11) 20 -3 0.1 -0.2 45 10))");
    assertEquals(42, ws.getTime());
    assertEquals(-2, ws.getBallPosition().getY(), 0);
    assertEquals(0.5, ws.getBallVelocity().getX(), 0);
    assertEquals(-50, ws.getPlayerPosition(0).getX(), 0);
    assertEquals(20, ws.getPlayerPosition(21).getX(), 0);
    assertEquals(-0.2, ws.getPlayerVelocity(21).getY(), 0);
    assertEquals(0, ws.getSideFromTeamName("Opponent"));
  }

  @Test
  public void refereeSetsThePlayModeAndPlayersDoNot() {
    parser.analyzeMessage("(hear 10 referee play_on)");
    assertEquals(3, ws.getPlayMode());
    // A player's hear does not have "referee" as its third word, so its quoted text does not
    // change the mode.
    parser.analyzeMessage("(hear 11 (p \"Coachable\" 2) \"time_over\")");
    assertEquals(3, ws.getPlayMode());
    parser.analyzeMessage("(hear 12 referee goal_r_1)");
    // goal_r_1 is cut to goal_r, which is index 15 of the play modes.
    assertEquals(15, ws.getPlayMode());
    parser.analyzeMessage("(hear 13 referee time_over)");
    assertEquals(2, ws.getPlayMode());
  }

  @Test
  public void serverParamSetsTheFieldsOfItsNames() {
    // goal_width and landmark_file have no field and are skipped; synch_mode is the int field.
    parser.analyzeMessage("(server_param (goal_width 14.02) (synch_mode 1) (ball_decay 0.9)"
        + " (player_speed_max 1.2) (landmark_file \"~/.rcssserver-landmark.xml\"))");
    assertEquals(1, sp.synch_mode);
    assertEquals(0.9, sp.ball_decay, 0);
    assertEquals(1.2, sp.player_speed_max, 0);
  }
}
