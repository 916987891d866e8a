package galvenor.coach;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the jobs as a user does, each in its own JVM, and the rcssserver stand-in.
 */
class Jobs {

  static final String JAVA = System.getProperty("java.home") + "/bin/java";
  static final String CLASSES = new File("target/classes").getAbsolutePath();
  static final String STAND_IN = new File("stubs/RcssServer.java").getAbsolutePath();

  static ProcessBuilder builder(File dir, String mainClass, String... args) {
    List<String> cmd = new ArrayList<String>();
    cmd.add(JAVA);
    if (mainClass == null) {
      cmd.add(STAND_IN);
    } else {
      cmd.addAll(Arrays.asList("-cp", CLASSES, "galvenor.coach." + mainClass));
    }
    cmd.addAll(Arrays.asList(args));
    // Errors are merged into the output, so the tests search one text for both.
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
  }

  /**
   * Runs a job (or the stand-in, for a null class) to its end and returns what it printed.
   */
  static String run(File dir, String mainClass, String... args) throws Exception {
    File out = File.createTempFile("job", ".out", dir);
    Process p = builder(dir, mainClass, args).redirectOutput(out).start();
    // A job still running after two minutes is killed, and whatever it printed so far is returned.
    if (!p.waitFor(2, TimeUnit.MINUTES)) {
      p.destroyForcibly();
    }
    return new String(Files.readAllBytes(out.toPath()));
  }

  /**
   * Starts the stand-in as a server on a free port and waits until it listens. Its output goes to
   * the file given.
   */
  static Process serve(File dir, File out, int port, String... args) throws Exception {
    List<String> all = new ArrayList<String>(Arrays.asList("-port", "" + port));
    all.addAll(Arrays.asList(args));
    Process p = builder(dir, null, all.toArray(new String[0])).redirectOutput(out).start();
    // Polls every 100 ms for up to 60 s for "Waiting", then returns whether it appeared or not.
    for (int i = 0; i < 600 && !new String(Files.readAllBytes(out.toPath())).contains("Waiting"); i++) {
      Thread.sleep(100);
    }
    return p;
  }

  static int freePort() throws IOException {
    // The socket is closed on return so the port can be bound again.
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Writes game logs NAME-nopattern.rcg (shift 0) and NAME.rcg (the given shift) with the
   * stand-in, and learns pattern NAME from them.
   */
  static void learn(File dir, String name, int shift, int cycles) throws Exception {
    run(dir, null, "-log", name + "-nopattern.rcg", "-cycles", "" + cycles, "-seed", "1");
    run(dir, null, "-log", name + ".rcg", "-shift", "" + shift, "-cycles", "" + cycles, "-seed", "2");
    run(dir, "PatternAnalyzer", name, name + "-nopattern.rcg", name + ".rcg");
  }

  static Pattern read(File ser) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser))) {
      return (Pattern) in.readObject();
    }
  }
}
