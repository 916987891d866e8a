/*
 * Runs the offline jobs, each in its own JVM, on game logs written by Jobs.learn. PatternAnalyzer
 * learns patterns A, B and C once for the whole class. Each Normalize test works on its own copy
 * of that folder, so its rewrites of the .ser files stay out of the other tests. Results are
 * checked through what each job prints and through the Pattern objects it serializes.
 */
package galvenor.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineJobsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static File learned;

  @BeforeClass
  public static void learnPatterns() throws Exception {
    // The three patterns differ only in the shift given to their patterned log: 10, -10 and 20,
    // each over 300 cycles.
    learned = tmp.newFolder();
    Jobs.learn(learned, "A", 10, 300);
    Jobs.learn(learned, "B", -10, 300);
    Jobs.learn(learned, "C", 20, 300);
    // patterns.list names one pattern per line, and the Normalize jobs read it from their working
    // folder.
    Files.write(new File(learned, "patterns.list").toPath(), "A\nB\nC\n".getBytes());
  }

  /** A folder of its own with the logs, the learned patterns and patterns.list. */
  static File copyOfLearned() throws Exception {
    File dir = tmp.newFolder();
    for (File f : learned.listFiles()) {
      Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return dir;
  }

  /** The score of the pattern that a run printed after it last named the log. */
  static String scoreAfter(String out, String log, String pattern) {
    // Finds the first line that starts with the pattern label after the last mention of the log,
    // then skips the newline and the label; for "A.rcg ...\nA: 1.5\n" it returns "1.5".
    int from = out.indexOf("\n" + pattern, out.lastIndexOf(log)) + pattern.length() + 1;
    return out.substring(from, out.indexOf("\n", from));
  }

  @Test
  public void patternAnalyzerLearnsTheShiftedFormation() throws Exception {
    Pattern a = Jobs.read(new File(learned, "A.ser"));
    assertEquals("A", a.patternName);
    assertEquals(1, a.size());
    for (double w : a.weightStorArray.get(0).formationError) {
      assertTrue("formation weight " + w, w > 0.5);
    }
  }

  @Test
  public void normalizeRewritesEveryPatternWithItsWeight() throws Exception {
    File dir = copyOfLearned();
    String out = Jobs.run(dir, "Normalize");
    assertTrue(out, out.contains("Normalization complete"));
    for (String name : new String[] {"A", "B", "C"}) {
      double w = Jobs.read(new File(dir, name + ".ser")).pattTotFWt;
      assertTrue(out, w > 0 && out.contains(name + ": " + w));
      // every log is read once, and scored on its own data: A.rcg, read last, as when it is alone
      assertEquals(out, out.indexOf(name + ".rcg"), out.lastIndexOf(name + ".rcg"));
    }
    // With only A listed, A.rcg must get the same score, which shows that data from the other logs
    // does not carry into its scoring.
    Files.write(new File(dir, "patterns.list").toPath(), "A\n".getBytes());
    assertEquals(scoreAfter(Jobs.run(dir, "Normalize"), "A.rcg", "A: "), scoreAfter(out, "A.rcg", "A: "));
  }

  @Test
  public void normalizeMRewritesOnePattern() throws Exception {
    File dir = copyOfLearned();
    String out = Jobs.run(dir, "NormalizeM", "A", ".");
    double w = Jobs.read(new File(dir, "A.ser")).pattTotFWt;
    assertTrue(out, w > 0 && out.contains("A total formation weights (pattTotFWt):" + w));
    // the log scored last scores as it does alone
    String last = out.substring(out.lastIndexOf("./") + 2, out.lastIndexOf(".rcg successfully"));
    Files.write(new File(dir, "patterns.list").toPath(), (last + "\n").getBytes());
    String alone = Jobs.run(dir, "NormalizeM", "A", ".");
    assertEquals(scoreAfter(alone, last + ".rcg", "A score: "), scoreAfter(out, last + ".rcg", "A score: "));
  }

  @Test
  public void patternAnalyzerRetriesALogTooShortToFindTheSide() throws Exception {
    File dir = tmp.newFolder();
    // 50-cycle logs with the coachable team on the right are too short for the side to be found,
    // so PatternAnalyzer gives up after its third attempt and writes no S.ser.
    Jobs.run(dir, null, "-log", "S-nopattern.rcg", "-cycles", "50", "-right", "Coachable");
    Jobs.run(dir, null, "-log", "S.rcg", "-cycles", "50", "-right", "Coachable");
    String out = Jobs.run(dir, "PatternAnalyzer", "S", "S-nopattern.rcg", "S.rcg");
    assertTrue(out, out.contains("PatternAnalyzer attempt 3 failed"));
    assertFalse(out, new File(dir, "S.ser").exists());
  }

  @Test
  public void linearRegressionDemoFitsItsPoints() throws Exception {
    String[] lines = Jobs.run(tmp.getRoot(), "LinearRegression").split("\n");
    // Each of the first two lines is a three-character label followed by a number; the demo's fit
    // gives 0.96 and 1.06.
    assertEquals(0.96, Double.parseDouble(lines[0].substring(3)), 1e-9);
    assertEquals(1.06, Double.parseDouble(lines[1].substring(3)), 1e-9);
    assertTrue(lines[2] + lines[3], lines[2].startsWith("error1: ") && lines[3].startsWith("error2: "));
  }

  @Test
  public void harmlessMistakesPrintTheCodesMessages() throws Exception {
    File empty = tmp.newFolder();
    assertTrue(Jobs.run(empty, "PatternAnalyzer", "A").contains("Usage: java PatternAnalyzer"));
    assertTrue(Jobs.run(empty, "Normalize").contains("patterns.list does not exist in this directory."));
    File dir = copyOfLearned();
    // The unknown pattern X must make Normalize report the count mismatch instead of throwing.
    Files.write(new File(dir, "patterns.list").toPath(), "X\nA\n".getBytes());
    String out = Jobs.run(dir, "Normalize");
    assertTrue(out, out.contains("Error! Number of patterns does not match") && !out.contains("Exception in"));
  }
}
