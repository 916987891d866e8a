package galvenor.comm;

import galvenor.WorldState;

/**
 * Sends the online coach's commands to the server.
 */
public class CoachCommandHandler {

  Connection conn;
  WorldState ws;

  public CoachCommandHandler(Connection conn, WorldState ws) {
    this.conn = conn;
    this.ws = ws;
  }

  /**
   * Asks to coach the team of that name. The name is kept in the world state, where the server's
   * reply gives it a side.
   */
  public void init(String teamName, double version) {
    // Stored before sending, so that the init reply parsed afterwards can give this name a side.
    ws.setOurTeamName(teamName);
    // The version is written in Java's double format, so 9 goes out as 9.0.
    conn.send("(init " + teamName + " (version " + version + "))");
  }

  public void eye(boolean on) {
    conn.send(on ? "(eye on)" : "(eye off)");
  }

  public void say(String msg) {
    conn.send("(say " + msg + ")");
  }

  public void done() {
    conn.send("(done)");
  }
}
