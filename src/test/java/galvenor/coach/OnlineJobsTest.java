/*
 * Runs the online coach jobs against a server program started on a free port, checking both what
 * each job prints and what the server logged as received. It also tests the Coach's pattern
 * ranking directly: it sets the private static pattern array and calls the private
 * rankAndDeclarePatterns through reflection.
 */
package galvenor.coach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvenor.comm.Connection;

public class OnlineJobsTest {

  /**
   * One CLang rule. The advice file holds it followed by a line starting with ";", and that line
   * must never reach the server.
   */
  static final String ADVICE = "(definerule shape direc ((true) (do our {2} (pos (rec (pt -30 -30) (pt 0 0))))))";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  File advice() throws Exception {
    File f = tmp.newFile("advice.clang");
    Files.write(f.toPath(), (ADVICE + "\n; not sent\n").getBytes());
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void coachDeclaresThePatternOfTheGame() throws Exception {
    File dir = tmp.getRoot();
    // Patterns A and B are learned from logs shifted by 10 and -10, and the live game also uses
    // shift 10, so A is the one expected to be declared.
    Jobs.learn(dir, "A", 10, 300);
    Jobs.learn(dir, "B", -10, 300);
    Files.write(new File(dir, "patterns.list").toPath(), "A\nB\n".getBytes());
    Jobs.run(dir, "Normalize");
    advice();
    File served = tmp.newFile("server.out");
    int port = Jobs.freePort();
    Process server = Jobs.serve(dir, served, port, "-shift", "10", "-cycles", "2600", "-seed", "7");
    // -npats 1 lets the coach declare one pattern at most, so B must never be said.
    String out = Jobs.run(dir, "Coach", "-port", "" + port, "-clang", "advice.clang", "-npats", "1");
    server.waitFor();

    assertTrue(out, out.contains("Patterns declared at end of game: \nA at cycle 800\n\n"));
    String sent = read(served);
    assertTrue(sent, sent.contains("coach: " + ADVICE + "\n") && !sent.contains("not sent"));
    assertTrue(sent, sent.contains("coach: (say (freeform \"(pattern-detected A)\" ))"));
    assertFalse(sent, sent.contains("pattern-detected B"));
    assertTrue(sent, sent.trim().endsWith("coach: (bye)"));
  }

  @Test
  public void clangSenderSendsTheAdviceAndSaysBye() throws Exception {
    File dir = tmp.getRoot();
    File served = tmp.newFile("server.out");
    int port = Jobs.freePort();
    Process server = Jobs.serve(dir, served, port);
    String out = Jobs.run(dir, "CLangSender", "-port", "" + port, "-clang", advice().getPath());
    server.waitFor();

    assertTrue(out, out.contains("Sending: " + ADVICE) && out.contains("Shutting down coach."));
    String sent = read(served);
    // The advice and the bye must be next to each other in the server's log, so nothing else may
    // be sent between them.
    assertTrue(sent, sent.contains("coach: " + ADVICE + "\ncoach: (bye)") && !sent.contains("not sent"));
  }

  @Test
  public void harmlessMistakesPrintTheCodesMessages() throws Exception {
    File dir = tmp.getRoot();
    assertTrue(Jobs.run(dir, "Coach", "-clang", "advice.clang").contains("-npats <int> required in command line"));
    int port = Jobs.freePort();
    Process server = Jobs.serve(dir, tmp.newFile("server.out"), port);
    try {
      // Asking to coach a team the server does not know must print the server's error reply.
      assertTrue(Jobs.run(dir, "Coach", "-port", "" + port, "-team", "Nobody", "-npats", "1")
          .contains("Unable to init: (error no_such_team_or_already_have_coach)"));
      assertTrue(Jobs.run(dir, "CLangSender", "-port", "" + port).contains("Unable to send CLang"));
    } finally {
      // The server is stopped in finally so that it does not outlive a failed assertion.
      server.destroy();
    }
  }

  /** A coach whose says go to a port where nobody listens, ranking the given patterns. */
  static Coach coachRanking(int nPats, Pattern... ranked) throws Exception {
    Field patterns = Coach.class.getDeclaredField("patterns");
    patterns.setAccessible(true);
    patterns.set(null, ranked);
    // nPats is static, so each call sets it again for the test at hand.
    Coach.nPats = nPats;
    return new Coach(new Connection("localhost", Jobs.freePort()), "Coachable", false);
  }

  static Pattern pattern(String name, double score) {
    Pattern p = new Pattern();
    p.patternName = name;
    p.patternScore = score;
    return p;
  }

  static void rank(Coach coach, int cycle) throws Exception {
    Method m = Coach.class.getDeclaredMethod("rankAndDeclarePatterns", int.class);
    m.setAccessible(true);
    m.invoke(coach, cycle);
  }

  @Test
  public void declaresAtMostNPatsAndRecordsWhenEachWasDeclared() throws Exception {
    Pattern x = pattern("X", 3), y = pattern("Y", 2), z = pattern("Z", 1);
    Coach coach = coachRanking(3, x, y, z);
    // At 800 only X and Y are expected to be declared. Once Z's score is raised to 9, Z is
    // declared at 2500, and the earlier entries keep cycle 800.
    rank(coach, 800);
    z.patternScore = 9;
    rank(coach, 2500);
    assertEquals(Arrays.asList(x, y, z), coach.pattDecOrder);
    assertEquals(3, coach.patternsDec);
    assertArrayEquals(new int[] {800, 800, 2500, 0, 0, 0}, coach.pattDecCycle);
  }

  @Test
  public void declaresAt2500WhenNoneWasDeclaredAt800() throws Exception {
    Pattern x = pattern("X", 3), y = pattern("Y", 0);
    Coach coach = coachRanking(1, x, y);
    // With X at 3 and Y at 0 nothing is expected at 800; once Y rises to 1, X is declared at 2500.
    rank(coach, 800);
    y.patternScore = 1;
    rank(coach, 2500);
    assertEquals(Arrays.asList(x), coach.pattDecOrder);
    assertArrayEquals(new int[] {2500, 0, 0, 0, 0, 0}, coach.pattDecCycle);
  }

  @Test
  public void declaresNoMorePatternsThanThereAre() throws Exception {
    Pattern x = pattern("X", 3);
    Coach coach = coachRanking(2, x);
    rank(coach, 800);
    // The second ranking, with nPats 2 and only one pattern, must neither declare X again nor add
    // anything.
    rank(coach, 2500);
    assertEquals(Arrays.asList(x), coach.pattDecOrder);
  }
}
