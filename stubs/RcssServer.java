// A plain stand-in for rcssserver, the RoboCup soccer simulator, which no package registry serves.
// It is not the simulator: it plays one scripted game, with no physics and no players to connect.
// Started as `java stubs/RcssServer.java [options]`, with no build.
//   -left NAME -right NAME   the teams (Coachable and Opponent)
//   -cycles N                cycles of play_on before time_over (3000)
//   -shift M                 both formations moved M metres toward the opponent goal (0)
//   -seed S                  seed of the players' gaussian noise (1)
//   -log FILE                write the game as a ULG5 text game log and exit
//   -port P                  otherwise, serve one online coach on this UDP port (6002)

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;

public class RcssServer {

  // Home position in the team's own frame (attacking toward +x) and ball attraction of numbers 1-11
  static final double[][] HOME = {{-50, 0, 0.1, 0.1}, {-36, -20, 0.3, 0.3}, {-38, -7, 0.3, 0.2},
      {-38, 7, 0.3, 0.2}, {-36, 20, 0.3, 0.3}, {-18, -24, 0.5, 0.4}, {-20, -8, 0.5, 0.3},
      {-20, 8, 0.5, 0.3}, {-18, 24, 0.5, 0.4}, {0, -10, 0.6, 0.3}, {0, 10, 0.6, 0.3}};

  static String left = "Coachable", right = "Opponent", logFile;
  static int cycles = 3000, port = 6002;
  static double shift = 0;
  static Random noise = new Random(1);

  public static void main(String[] args) throws IOException {
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "-left": left = args[i + 1]; break;
        case "-right": right = args[i + 1]; break;
        case "-cycles": cycles = Integer.parseInt(args[i + 1]); break;
        case "-shift": shift = Double.parseDouble(args[i + 1]); break;
        case "-seed": noise = new Random(Long.parseLong(args[i + 1])); break;
        case "-log": logFile = args[i + 1]; break;
        case "-port": port = Integer.parseInt(args[i + 1]); break;
        default: System.err.println("Unknown option: " + args[i]); System.exit(1);
      }
    }
    if (logFile != null) {
      writeLog();
    } else {
      serveCoach();
    }
  }

  static String mode(int t) {
    return t == 0 ? "before_kick_off" : t <= cycles ? "play_on" : "time_over";
  }

  /** The ball and the 22 players at cycle t: x, y, vx, vy each, left team first. */
  static double[][] state(int t) {
    double[][] s = new double[23][4];
    s[0] = new double[] {ballX(t), ballY(t), ballX(t + 1) - ballX(t), ballY(t + 1) - ballY(t)};
    for (int p = 0; p < 22; p++) {
      double[] h = HOME[p % 11];
      double mirror = p < 11 ? 1 : -1;
      // the player's own frame: the right team's is the field turned by 180 degrees
      double x = h[0] + shift + h[2] * mirror * s[0][0] + noise.nextGaussian();
      double y = h[1] + h[3] * mirror * s[0][1] + noise.nextGaussian();
      // Player velocities are always 0 in this stub, while rcssserver reports each player's
      // simulated velocity.
      s[p + 1] = new double[] {mirror * x, mirror * y, 0, 0};
    }
    return s;
  }

  static double ballX(int t) {
    return t == 0 ? 0 : 45 * Math.sin(t / 67.0);
  }

  static double ballY(int t) {
    return t == 0 ? 0 : 28 * Math.sin(t / 41.0);
  }

  static String num(double d) {
    return String.format(Locale.ROOT, "%.3f", d);
  }

  /** Cycle t as a game log's show record, or as the see_global message an online coach gets. */
  static String record(int t, boolean log) {
    double[][] s = state(t);
    StringBuilder r = new StringBuilder((log ? "(show " : "(see_global ") + t + " ((b)");
    for (double d : s[0]) r.append(' ').append(num(d));
    r.append(')');
    for (int p = 0; p < 22; p++) {
      if (log) {
        r.append(" ((").append(p < 11 ? 'l' : 'r').append(' ').append(p % 11 + 1).append(") 0 0x1");
      } else {
        r.append(" ((p \"").append(p < 11 ? left : right).append("\" ").append(p % 11 + 1)
            .append(p % 11 == 0 ? " goalie)" : ")");
      }
      for (double d : s[p + 1]) r.append(' ').append(num(d));
      r.append(log ? " 0 0 (v h 90) (s 8000 1 1 130600) (f 0 0))" : " 0 0)");
    }
    return r.append(')').toString();
  }

  static void writeLog() throws IOException {
    try (PrintWriter out = new PrintWriter(logFile, StandardCharsets.UTF_8)) {
      out.println("ULG5");
      out.println("(team 0 " + left + " " + right + " 0 0)");
      for (int t = 0; t <= cycles + 1; t++) {
        if (t <= 1 || t == cycles + 1) {
          out.println("(playmode " + t + " " + mode(t) + ")");
        }
        out.println(record(t, true));
      }
    }
    System.out.println("Wrote " + (cycles + 2) + " cycles to " + logFile);
  }

  static DatagramSocket socket;
  static SocketAddress coach;

  static void send(String msg) throws IOException {
    byte[] b = (msg + "\0").getBytes(StandardCharsets.UTF_8);
    socket.send(new DatagramPacket(b, b.length, coach));
  }

  /** The next message from a client, printed; null when none came within timeout ms (0: wait). */
  static String receive(int timeout) throws IOException {
    DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
    socket.setSoTimeout(timeout);
    try {
      socket.receive(p);
    } catch (SocketTimeoutException e) {
      return null;
    }
    coach = p.getSocketAddress();
    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).replace("\0", "").trim();
    System.out.println("coach: " + msg);
    return msg;
  }

  static void serveCoach() throws IOException {
    socket = new DatagramSocket(port);
    System.out.println("Waiting for an online coach on port " + port);
    boolean accepted = false;
    while (true) {
      String msg = receive(0);
      if (msg.startsWith("(init ") && !accepted) {
        String team = msg.split("[\\s()]+")[2];
        if (!team.equals(left) && !team.equals(right)) {
          send("(error no_such_team_or_already_have_coach)");
          continue;
        }
        // like rcssserver, go on from a port of this client's own
        socket = new DatagramSocket();
        send("(init " + (team.equals(left) ? "l" : "r") + " ok)");
        // Only three server parameters are sent, and no player_param or player_type. After an
        // accepted init, rcssserver sends its full parameter set.
        send("(server_param (synch_mode 1) (ball_decay 0.94) (player_speed_max 1.05))");
        accepted = true;
      } else if (msg.equals("(bye)")) {
        return;
      } else if (msg.equals("(eye on)") && accepted) {
        play();
        return;
      }
    }
  }

  static void play() throws IOException {
    for (int t = 0; t <= cycles + 1; t++) {
      if (t <= 1 || t == cycles + 1) {
        send("(hear " + t + " referee " + mode(t) + ")");
      }
      if (t > cycles) {
        break;
      }
      send(record(t, false));
      // synch mode: the next cycle comes at the coach's (done), or after a second
      for (String msg = receive(1000); msg != null && !msg.equals("(done)"); msg = receive(1000)) {
        if (msg.equals("(bye)")) {
          return;
        }
      }
    }
    for (String msg = receive(5000); msg != null && !msg.equals("(bye)"); msg = receive(5000)) {
    }
  }
}
