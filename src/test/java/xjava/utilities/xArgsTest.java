/*
 * Tests xArgs parsing in-process on a small option set, then runs xRoundness in a child JVM for
 * usage and error cases, since those end the program with System.exit. The child's exit status and
 * merged output are checked.
 */
package xjava.utilities;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;

public class xArgsTest {

  private static xArgs args() {
    // Keys are the first words "-f", "-n", "-t", "-v"; -t and -v take lists of at least 0 values.
    return new xArgs().put("-f", 'b', "flag").put("-n  <n>", 'i', "int").
      put("-t  <l h>", 'd', "list", 0).put("-v", 'i', "verbose", 0);
  }

  @Test
  public void negativeNumbersAreValuesAndListsRunToTheNextKey() {
    // "-16777215" and "-1" are not keys, so they are read as values; the trailing -v gets an empty
    // list and the absent -f stays null.
    Object[] o = xArgs.getArgs(new String[] {"-t", "-16777215", "0", "-n", "-1", "-v"}, "c", "d", args());
    assertNull(o[0]);
    assertEquals(-1, o[1]);
    assertArrayEquals(new double[] {-16777215, 0}, (double[]) o[2], 0);
    assertEquals(0, ((int[]) o[3]).length);
    // The -v list stops at the key -f.
    o = xArgs.getArgs(new String[] {"-v", "-1", "-f"}, "c", "d", args());
    assertArrayEquals(new int[] {-1}, (int[]) o[3]);
    assertNotNull(o[0]);
  }

  /** Runs main in a child process, since usage and errors end the program. */
  static String[] run(String... argv) throws Exception {
    String[] cmd = new String[argv.length+4];
    cmd[0] = System.getProperty("java.home")+"/bin/java";
    cmd[1] = "-cp";
    // The classes are expected under target/classes, relative to the working directory.
    cmd[2] = new File("target/classes").getAbsolutePath();
    cmd[3] = "xjava.filter.xRoundness";
    System.arraycopy(argv, 0, cmd, 4, argv.length);
    // Errors are merged into the output, and the stream is drained before waitFor so a full pipe
    // cannot stall the child.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    return new String[] {""+p.waitFor(), out.toString()};
  }

  @Test
  public void usageEndsWithZeroAndWrongOptionsAreRefused() throws Exception {
    // With no arguments the child is expected to print the usage and end with status 0.
    String[] r = run();
    assertEquals("0", r[0]);
    assertTrue(r[1], r[1].contains("java xjava.filter.xRoundness [options]") && r[1].contains("-n  <neighbours>"));
    r = run("-i", "a.png", "-x");
    assertNotEquals("0", r[0]);
    assertTrue(r[1], r[1].startsWith("Unknown option -x"));
    // -m is the last word, so it has no value.
    r = run("-i", "a.png", "-m");
    assertNotEquals("0", r[0]);
    assertTrue(r[1], r[1].startsWith("Missing value for option -m"));
    // -t takes numbers, and "x" fails Double.valueOf.
    r = run("-i", "a.png", "-t", "1", "x");
    assertNotEquals("0", r[0]);
    assertTrue(r[1], r[1].startsWith("Option -t: 'x' is not a number"));
  }

}
