package galvenor;

import java.util.Arrays;

/**
 * What is known of the game at one cycle, in rcssserver's global coordinates. Player IDs 0-10 are
 * the left team's numbers 1-11 and IDs 11-21 the right team's; side 0 is left and 1 is right.
 */
public class WorldState {

  /**
   * rcssserver's play modes, indexed by their numbers.
   */
  static final String[] PLAY_MODES = {"", "before_kick_off", "time_over", "play_on",
      "kick_off_l", "kick_off_r", "kick_in_l", "kick_in_r", "free_kick_l", "free_kick_r",
      "corner_kick_l", "corner_kick_r", "goal_kick_l", "goal_kick_r", "goal_l", "goal_r",
      "drop_ball", "offside_l", "offside_r"};

  ServerParams SP;
  int time;
  int playMode;
  VecPosition ballPos = new VecPosition(0, 0);
  VecPosition ballVel = new VecPosition(0, 0);
  VecPosition[] playerPos = new VecPosition[22];
  VecPosition[] playerVel = new VecPosition[22];
  String[] teamNames = new String[2];
  String ourTeamName;
  /**
   * Stays -1 until setOurSide runs, and getOppSide then also gives -1.
   */
  int ourSide = -1;

  public WorldState(ServerParams sp) {
    SP = sp;
    // Every slot starts as the ball's zero vector, which is shared because VecPosition cannot
    // change. A player never seen stays at the origin.
    Arrays.fill(playerPos, ballPos);
    Arrays.fill(playerVel, ballVel);
  }

  /**
   * Copies other into this state and returns this. Positions are immutable, so the arrays are
   * copied and later changes to either state leave the other alone.
   */
  public WorldState copy(WorldState other) {
    SP = other.SP;
    time = other.time;
    playMode = other.playMode;
    ballPos = other.ballPos;
    ballVel = other.ballVel;
    // The clones are shallow: the arrays are new but the positions in them are shared.
    playerPos = other.playerPos.clone();
    playerVel = other.playerVel.clone();
    teamNames = other.teamNames.clone();
    ourTeamName = other.ourTeamName;
    ourSide = other.ourSide;
    return this;
  }

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public int getPlayMode() {
    return playMode;
  }

  /**
   * Sets the play mode from its rcssserver name; "goal_l_2" is goal_l. Unknown names leave the
   * mode as it is.
   */
  public void setPlayMode(String name) {
    // Only a trailing _<digits> after goal_l or goal_r is stripped, so goal_r_1 gives index 15.
    // Other names are looked up exactly as given.
    int mode = Arrays.asList(PLAY_MODES).indexOf(name.replaceFirst("^(goal_[lr])_\\d+$", "$1"));
    if (mode != -1) {
      playMode = mode;
    }
  }

  public VecPosition getBallPosition() {
    return ballPos;
  }

  public VecPosition getBallVelocity() {
    return ballVel;
  }

  public void setBall(VecPosition pos, VecPosition vel) {
    ballPos = pos;
    ballVel = vel;
  }

  public VecPosition getPlayerPosition(int id) {
    return playerPos[id];
  }

  public VecPosition getPlayerVelocity(int id) {
    return playerVel[id];
  }

  public void setPlayer(int id, VecPosition pos, VecPosition vel) {
    playerPos[id] = pos;
    playerVel[id] = vel;
  }

  public boolean isBallKickableBy(int id) {
    // The reach is measured between centres. With the defaults it is 0.3 + 0.085 + 0.7 = 1.085.
    return playerPos[id].getDistanceTo(ballPos)
        <= SP.player_size + SP.ball_size + SP.kickable_margin;
  }

  public String getTeamName(int side) {
    return teamNames[side];
  }

  public void setTeamName(int side, String name) {
    teamNames[side] = name;
  }

  /**
   * Returns 0 or 1 for the side of the team of that name, or -1 for neither.
   */
  public int getSideFromTeamName(String name) {
    // indexOf compares with equals, so a null name finds the first side whose name is still null.
    return Arrays.asList(teamNames).indexOf(name);
  }

  public String getTeamNameFromPlayer(int id) {
    return teamNames[Utils.getSideFromID(id)];
  }

  /**
   * The name we sent at init; it names our side once the server has accepted it.
   */
  public void setOurTeamName(String name) {
    ourTeamName = name;
  }

  /**
   * Our side, -1 until the server has accepted our init.
   */
  public int getOurSide() {
    return ourSide;
  }

  public void setOurSide(int side) {
    ourSide = side;
    // Call setOurTeamName first. Otherwise this side's name becomes whatever is stored, null if
    // nothing is. side must be 0 or 1.
    teamNames[side] = ourTeamName;
  }

  public int getOppSide() {
    return ourSide == -1 ? -1 : 1 - ourSide;
  }
}
