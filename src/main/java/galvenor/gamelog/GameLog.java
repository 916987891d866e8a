package galvenor.gamelog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galvenor.VecPosition;
import galvenor.WorldState;

/**
 * Reads rcssserver's text game logs (ULG4 and ULG5) one record at a time into a WorldState. Only
 * show, playmode and team records are read; the time is set by show records alone.
 */
public class GameLog {

  // ((b) x y vx vy) or ((l 1) type state x y vx vy body neck ...): the numbers after the name
  private static final Pattern OBJECT = Pattern.compile("\\(\\((b|[lr] \\d+)\\)([^()]*)");
  private static final Pattern RECORD = Pattern.compile("^\\((show|playmode|team) (\\d+) (.*)\\)$");

  BufferedReader reader;
  WorldState ws;

  public GameLog(String fileName) {
    try {
      reader = new BufferedReader(new FileReader(fileName));
    }
    catch (IOException e) {
      // reader then stays null, and readNext returns false at once.
      System.err.println("Unable to open game log: " + e);
    }
  }

  /**
   * The state that the next records fill.
   */
  public void setWorldState(WorldState ws) {
    this.ws = ws;
  }

  /**
   * Reads the next show, playmode or team record into the world state, skipping other lines.
   * Returns false at the end of the log.
   */
  public boolean readNext() {
    try {
      String line;
      // Returns after one record, so the caller sees the state after each record and not only
      // after the last.
      while (reader != null && (line = reader.readLine()) != null) {
        Matcher m = RECORD.matcher(line.trim());
        if (!m.matches()) {
          continue;
        }
        String[] words = m.group(3).trim().split("\\s+");
        if (m.group(1).equals("playmode")) {
          ws.setPlayMode(words[0]);
        }
        else if (m.group(1).equals("team")) {
          // In a team record the first two words after the cycle are the left and right team
          // names.
          ws.setTeamName(0, words[0]);
          ws.setTeamName(1, words[1]);
        }
        else {
          // Only show records set the time. Playmode and team records keep the time of the last
          // show.
          ws.setTime(Integer.parseInt(m.group(2)));
          readShow(m.group(3));
        }
        return true;
      }
    }
    catch (IOException e) {
      System.err.println("Unable to read game log: " + e);
    }
    return false;
  }

  private void readShow(String objects) {
    Matcher m = OBJECT.matcher(objects);
    while (m.find()) {
      String[] n = m.group(2).trim().split("\\s+");
      // A player's numbers start with his type and state
      int at = m.group(1).equals("b") ? 0 : 2;
      // With at = 2, for "((l 1) 0 1 -10 5 0.2 0 ...)" the position is (-10, 5) and the velocity
      // is (0.2, 0).
      VecPosition pos = new VecPosition(Double.parseDouble(n[at]), Double.parseDouble(n[at + 1]));
      VecPosition vel = new VecPosition(Double.parseDouble(n[at + 2]), Double.parseDouble(n[at + 3]));
      if (at == 0) {
        ws.setBall(pos, vel);
      }
      else {
        String[] id = m.group(1).split(" ");
        // (l 1) is ID 0 and (r 11) is ID 21.
        ws.setPlayer((id[0].equals("l") ? 0 : 11) + Integer.parseInt(id[1]) - 1, pos, vel);
      }
    }
  }
}
