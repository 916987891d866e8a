package galvenor.coach;

import static org.junit.Assert.assertEquals;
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
    learned = tmp.newFolder();
    Jobs.learn(learned, "A", 10, 300);
    Jobs.learn(learned, "B", -10, 300);
    Files.write(new File(learned, "patterns.list").toPath(), "A\nB\n".getBytes());
  }

  /** A folder of its own with the logs, the learned patterns and patterns.list. */
  static File copyOfLearned() throws Exception {
    File dir = tmp.newFolder();
    for (File f : learned.listFiles()) {
      Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return dir;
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
    for (String name : new String[] {"A", "B"}) {
      double w = Jobs.read(new File(dir, name + ".ser")).pattTotFWt;
      assertTrue(out, w > 0 && out.contains(name + ": " + w));
    }
  }

  @Test
  public void normalizeMRewritesOnePattern() throws Exception {
    File dir = copyOfLearned();
    String out = Jobs.run(dir, "NormalizeM", "A", ".");
    double w = Jobs.read(new File(dir, "A.ser")).pattTotFWt;
    assertTrue(out, w > 0 && out.contains("A total formation weights (pattTotFWt):" + w));
  }

  @Test
  public void linearRegressionDemoFitsItsPoints() throws Exception {
    String[] lines = Jobs.run(tmp.getRoot(), "LinearRegression").split("\n");
    assertEquals(0.96, Double.parseDouble(lines[0].substring(3)), 1e-9);
    assertEquals(1.06, Double.parseDouble(lines[1].substring(3)), 1e-9);
    assertTrue(lines[2] + lines[3], lines[2].startsWith("error1: ") && lines[3].startsWith("error2: "));
  }

  @Test
  public void harmlessMistakesPrintTheCodesMessages() throws Exception {
    File empty = tmp.newFolder();
    assertTrue(Jobs.run(empty, "PatternAnalyzer", "A").contains("Usage: java PatternAnalyzer"));
    assertTrue(Jobs.run(empty, "Normalize").contains("patterns.list does not exist in this directory."));
  }
}
