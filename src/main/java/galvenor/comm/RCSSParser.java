/*
 * Turns the server's text messages to an online coach into world state and server parameters.
 * analyzeMessage splits a message into words and picks its kind by the first word: init replies
 * set our side, server_param messages are written into ServerParams fields by reflection,
 * see_global messages set the time, ball and players, and referee hears set the play mode. A seen
 * player's side is found from our team name and side, so the init reply must be parsed before any
 * see_global message.
 */
package galvenor.comm;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galvenor.ServerParams;
import galvenor.VecPosition;
import galvenor.WorldState;

/**
 * Reads what the server sends an online coach into the world state and the server parameters.
 */
public class RCSSParser {

  private static final Pattern PARAM = Pattern.compile("\\((\\w+) ([^()\\s]+)\\)");
  // ((b) x y vx vy) and ((p "TEAM" unum [goalie]) x y vx vy body neck)
  private static final Pattern BALL = Pattern.compile("\\(\\(b\\) ([^()]*)\\)");
  private static final Pattern PLAYER = Pattern.compile("\\(\\(p \"([^\"]*)\" (\\d+)[^()]*\\) ([^()]*)\\)");

  WorldState ws;
  ServerParams SP;

  public RCSSParser(WorldState ws, ServerParams sp) {
    this.ws = ws;
    this.SP = sp;
  }

  public void analyzeMessage(String msg) {
    // A message starting with "(" splits into an empty first word, so its kind is words[1]; "(init
    // r ok)" gives "", "init", "r", "ok".
    String[] words = msg.split("[()\\s]+");
    if (words.length < 4) {
      return;
    }
    if (words[1].equals("init") && words[3].equals("ok")) {
      ws.setOurSide(words[2].equals("l") ? 0 : 1);
    }
    else if (words[1].equals("server_param")) {
      setServerParams(msg);
    }
    else if (words[1].equals("see_global")) {
      ws.setTime(Integer.parseInt(words[2]));
      seeGlobal(msg);
    }
    else if (words[1].equals("hear") && words[3].equals("referee")) {
      ws.setPlayMode(words[4]);
    }
  }

  private void setServerParams(String msg) {
    Matcher m = PARAM.matcher(msg);
    while (m.find()) {
      try {
        Field f = ServerParams.class.getField(m.group(1));
        if (f.getType() == int.class) {
          // An int field takes the truncated value, so "1.0" sets 1.
          f.setInt(SP, (int) Double.parseDouble(m.group(2)));
        }
        else {
          f.setDouble(SP, Double.parseDouble(m.group(2)));
        }
      }
      catch (NoSuchFieldException | IllegalAccessException | NumberFormatException e) {
        // a parameter that the coach does not use
      }
    }
  }

  private void seeGlobal(String msg) {
    Matcher m = BALL.matcher(msg);
    if (m.find()) {
      double[] n = numbers(m.group(1));
      ws.setBall(new VecPosition(n[0], n[1]), new VecPosition(n[2], n[3]));
    }
    m = PLAYER.matcher(msg);
    while (m.find()) {
      // see_global names teams, not sides: our name tells our side
      int side = m.group(1).equals(ws.getTeamName(ws.getOurSide())) ? ws.getOurSide() : ws.getOppSide();
      ws.setTeamName(side, m.group(1));
      double[] n = numbers(m.group(3));
      // The ID is the side times 11 plus the uniform number minus 1, so right-side number 11 gives
      // 11 + 11 - 1 = 21.
      ws.setPlayer(side * 11 + Integer.parseInt(m.group(2)) - 1,
          new VecPosition(n[0], n[1]), new VecPosition(n[2], n[3]));
    }
  }

  private static double[] numbers(String s) {
    String[] w = s.trim().split("\\s+");
    double[] n = new double[w.length];
    for (int i = 0; i < w.length; i++) {
      n[i] = Double.parseDouble(w[i]);
    }
    return n;
  }
}
