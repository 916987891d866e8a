package galvenor.coach;

import java.io.BufferedReader;
import java.io.FileReader;

import galvenor.ServerParams;
import galvenor.WorldState;
import galvenor.comm.CoachCommandHandler;
import galvenor.comm.Connection;
import galvenor.comm.RCSSParser;

/**
 * This is a very simple coach. Its role is to connect to the server and send
 * the CLang messages read from a file.
 */
public class CLangSender {

  ServerParams SP = new ServerParams();
  WorldState WS = new WorldState(SP);
  CoachCommandHandler CMD;
  Connection C;
  RCSSParser parser;

  String teamName;
  String clangFile;

  /**
   * Sets up the Coach Command Handler and Parser classes, passing them the
   * needed parameters.
   */
  public CLangSender(Connection conn, String teamName, String clangFile) {
    this.C = conn;
    // The handler and the parser share this.WS, so the side parsed from the init reply is visible
    // to both.
    this.CMD = new CoachCommandHandler(this.C, this.WS);
    this.parser = new RCSSParser(this.WS, this.SP);
    this.teamName = teamName;
    this.clangFile = clangFile;
  }

  /**
   * Sends the CLang messages from the file, then disconnects.
   */
  public void mainLoop() {

    // First- send out the initialization string
    this.CMD.init(teamName, 9.0);

    // Allow connection to be set up:
    String str = this.C.receive();
    this.parser.analyzeMessage(str);
    // The side stays -1 when the first reply is not a successful init, and nothing can be sent, so
    // the process exits.
    if (this.WS.getOurSide() == -1) {
      System.err.println("Unable to init: " + str);
      System.exit(1);
    }

    try {
      BufferedReader r = new BufferedReader(new FileReader(this.clangFile));
      String line = null;

      while ( (line = r.readLine()) != null) {
        // Only lines beginning with '(' are sent. Blank lines and all other lines are skipped.
        if (line.length() > 0 && line.charAt(0) == '(') {
          this.C.send(line);
          System.out.println("Sending: " + line);
        }
      }
      r.close();

      // Any exception in this block, including an unreadable file or an interrupted sleep, ends
      // the process with status 1.
      Thread.sleep(5000);
    }
    catch (Exception e) {
      System.err.println("Unable to send CLang: " + e);
      System.exit(1);
    }

    this.C.disconnect();
    System.out.println("Shutting down coach.");
  }

  /**
   * Main method, takes commandline arguements.
   */
  public static void main(String args[]) {

    String host = "localhost";
    int port = 6002;
    String teamName = "Coachable";
    String clangFile = "";

    try {
      // Options are read as flag/value pairs. An unknown flag still consumes the next argument,
      // and a flag with no value throws, which is caught below.
      for(int i = 0; i < args.length; i+=2) {
        if (args[i].equals("-host")) {
          host = args[i+1];
        }
        else if (args[i].equals("-port")){
          port = Integer.parseInt(args[i + 1]);
        }
        else if (args[i].equals("-team")) {
         teamName = args[i+1];
        }
        else if (args[i].equals("-clang")) {
          clangFile = args[i+1];
        }
        else System.err.println("Unknown option: " + args[i]);
      }
    }
    catch (Exception e) {
      System.err.println("Unable to parse commandline options: " + e);
      System.exit(1);
    }

    Connection conn = new Connection(host, port);
    CLangSender coach = new CLangSender(conn, teamName, clangFile);
    coach.mainLoop();
  }
}
