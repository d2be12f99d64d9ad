/*
 * Drives xRoundness.main end to end on PNG images written into a temporary folder: a grey image, a
 * colour image and a directory of slices. Each run builds the argument list with -i and -o, and
 * the output is read back through xImageVolIO as float values. The tests check those values at
 * known pixels of a disc, a bar, a small speck and a hole. Verbose text is captured from
 * System.out, and the display windows are inspected only where a screen exists.
 */
package xjava.filter;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

/** The command-line jobs, run through main on images made here. */
public class xRoundnessTest {

  /**
   * Each test gets its own folder, which JUnit deletes afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final int W = 64, H = 48;
  /**
   * DISC is the disc centre (16,16), BAR (41,20) lies in the bar's middle column, SPECK (55,44) is
   * background, and HOLE (14,16) lies inside the disc, 2 pixels left of its centre.
   */
  static final int DISC = 16+16*W, BAR = 41+20*W, SPECK = 55+44*W, HOLE = 14+16*W;

  /** A disc of radius 11 and a 3 x 37 bar, as 1, else 0. */
  static int shapes(int x, int y) {
    // The disc spans x 5..27 and the bar x 40..42, so every shape pixel with x < 32 belongs to the
    // disc.
    return ((x-16)*(x-16)+(y-16)*(y-16) <= 121 || (40 <= x && x <= 42 && 4 <= y && y <= 40)) ? 1 : 0;
  }

  /** Writes a PNG whose pixel (x, y) is f(x, y): a sample of a grey image, else an RGB value. */
  File png(String name, int w, int h, int type, IntBinaryOperator f) throws Exception {
    BufferedImage img = new BufferedImage(w, h, type);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        if (type == BufferedImage.TYPE_BYTE_GRAY)
          img.getRaster().setSample(x, y, 0, f.applyAsInt(x, y));
        else
          img.setRGB(x, y, f.applyAsInt(x, y));
    File file = new File(tmp.getRoot(), name);
    // PNG is lossless, so the grey samples and RGB values reach main exactly as f gave them.
    ImageIO.write(img, "png", file);
    return file;
  }

  /** Runs main with the input file, output in a new directory, and reads the result back. */
  float[] run(File in, String... options) throws Exception {
    // A fresh output folder per run keeps results of repeated runs on one input apart.
    File out = tmp.newFolder();
    main(in, out, options);
    // The output is named "x" plus the input name and is expected as a one-band float image, so
    // readImaX returns float[].
    return (float[]) xImageVolIO.readImaX(out+"/x"+in.getName())[0];
  }

  static void main(File in, File out, String... options) {
    // Four extra slots hold -i with the input path and -o with the output folder, ahead of the
    // caller's options.
    String[] argv = new String[options.length+4];
    argv[0] = "-i"; argv[1] = in.getPath(); argv[2] = "-o"; argv[3] = out.getPath();
    System.arraycopy(options, 0, argv, 4, options.length);
    xRoundness.main(argv);
  }

  @Test
  public void greyImageGivesRoundnessSizeAndReadsBackAsFloat() throws Exception {
    // Shapes are 200 and background 0, so the range 128..255 keeps exactly the shapes.
    File in = png("blobs.png", W, H, BufferedImage.TYPE_BYTE_GRAY, (x, y) -> 200*shapes(x, y));
    float[] r = run(in, "-t", "128", "255");
    assertEquals(1, r[DISC], 0.1);
    assertTrue(r[BAR] < 0.3 && r[BAR] > 0);
    assertEquals(0, r[0], 0);
    int count = 0;
    // Counts the disc's pixels only, since no bar pixel has x < 32; with -c 1 the disc centre must
    // carry that count.
    for (int i = 0; i < W*H; i++) count += shapes(i%W, i/W)*(i%W < 32 ? 1 : 0);
    assertEquals(count, run(in, "-t", "128", "255", "-c", "1")[DISC], 0);
    // the float TIFF written above goes through the mask path
    File f = new File(tmp.getRoot(), "r.tif");
    xImageVolIO.writeIma32(f.getPath(), r, W, H);
    // The disc's roundness near 1 falls in 0.5..2 and the bar's stays below 0.3, so only the disc
    // survives, unchanged in value.
    float[] r2 = run(f, "-t", "0.5", "2");
    assertEquals(r[DISC], r2[DISC], 1e-6);
    assertEquals(0, r2[BAR], 0);
  }

  @Test
  public void colourImageRegionsAndAverage() throws Exception {
    // Red for the disc (x < 32), green for the bar, black background.
    File in = png("c.png", W, H, BufferedImage.TYPE_INT_RGB,
      (x, y) -> shapes(x, y) == 0 ? 0 : x < 32 ? 0xff0000 : 0x00ff00);
    // getRGB gives opaque ARGB: black is -16777216, red -65536, green -16711936, so -16777215..0
    // keeps both colours and drops black.
    float[] r = run(in, "-t", "-16777215", "0");
    assertEquals(1, r[DISC], 0.1);
    assertTrue(r[BAR] < 0.3 && r[BAR] > 0);
    assertEquals(0, r[0], 0);
    // No ARGB value lies in 80..90, so nothing is kept; with -a the range holds 85, that is 255/3,
    // for pure red and green, and the disc is kept again.
    assertEquals(0, run(in, "-t", "80", "90")[DISC], 0);
    assertEquals(r[DISC], run(in, "-a", "-t", "80", "90")[DISC], 1e-6);
  }

  /** A ball of radius 5 at (7, 7, 6) and, where blob is set, one voxel at (14, 14, 1). */
  File ball(boolean blob) throws Exception {
    File dir = tmp.newFolder();
    for (int z = 0; z < 12; z++) {
      // The lambda needs an effectively final copy of z.
      int zz = z;
      png(dir.getName()+String.format("/s%02d.png", z), 16, 16, BufferedImage.TYPE_BYTE_GRAY,
        (x, y) -> ((x-7)*(x-7)+(y-7)*(y-7)+(zz-6)*(zz-6) <= 25 || (blob && x == 14 && y == 14 && zz == 1)) ? 255 : 0);
    }
    // A non-image file in the slice folder that must not count as a slice.
    new File(dir, "notes.txt").createNewFile();
    return dir;
  }

  float[] runVol(File in, String... options) throws Exception {
    // Neither level of this path exists yet, so the run has to create it; nanoTime keeps repeated
    // calls apart.
    File out = new File(tmp.getRoot(), "vol"+System.nanoTime()+"/new");
    main(in, out, options);
    // Twelve outputs, one per slice, and nothing for notes.txt.
    assertEquals(12, out.list().length);
    Object[] o = xImageVolIO.readVolX(out.getPath());
    assertArrayEquals(new int[] {16, 16, 12}, (int[]) o[1]);
    return (float[]) o[0];
  }

  @Test
  public void volumeOfSlicesGivesBallRoundness() throws Exception {
    float[] r = runVol(ball(false), "-t", "128", "255");
    // 7+7*16+6*256 is the ball centre (7,7,6).
    assertEquals(1, r[7+7*16+6*256], 0.1);
    assertEquals(0, r[0], 0);
  }

  @Test
  public void verboseLogAndRegionStatistics() throws Exception {
    File in = png("blobs.png", W, H, BufferedImage.TYPE_BYTE_GRAY, (x, y) -> 200*shapes(x, y));
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      xRoundness.main(new String[] {"-i", in.getPath(), "-t", "128", "255", "-v", "-1"});
      String stats = buf.toString();
      buf.reset();
      xRoundness.main(new String[] {"-i", in.getPath(), "-t", "128", "255", "-v"});
      System.setOut(old);
      // -v -1 is expected to print one "No. " line per region, two here for the disc and the bar,
      // starting at region 0.
      assertEquals(stats, 2, stats.split("No\\. ").length-1);
      assertTrue(stats, stats.startsWith("No.    0,  # Pixels      "));
      assertTrue(buf.toString(), buf.toString().contains("2D image") && buf.toString().contains("total processing time: 0 d 0 h 0 min "));
    } finally {
      System.setOut(old);
    }
  }

  @Test
  public void noThresholdAndRemovalOfObjectsAndHoles() throws Exception {
    // SPECK and the pixel below it form a 2-pixel object; column x = 14, y 16..18, is cleared
    // inside the disc, a 3-pixel hole that holds HOLE.
    IntBinaryOperator f = (x, y) -> (x+y*W == SPECK || x+y*W == SPECK+W) ? 200 :
                                    (x == 14 && 16 <= y && y <= 18) ? 0 : 200*shapes(x, y);
    File in = png("blobs.png", W, H, BufferedImage.TYPE_BYTE_GRAY, f);
    assertTrue(run(in)[DISC] > 0);
    float[] r = run(in, "-t", "128", "255");
    assertTrue(r[SPECK] > 0 && r[HOLE] == 0);
    // -m 10 removes the 2-pixel speck.
    assertEquals(0, run(in, "-t", "128", "255", "-m", "10")[SPECK], 0);
    r = run(in, "-t", "128", "255", "-h", "10");
    // -h 10 fills the 3-pixel hole, so HOLE takes the disc's value.
    assertEquals(r[DISC], r[HOLE], 0);
    r = runVol(ball(true), "-t", "128", "255");
    // The lone voxel (14,14,1) survives without -m and goes with -m 5, while the ball keeps
    // roundness near 1.
    assertTrue(r[14+14*16+256] > 0);
    r = runVol(ball(true), "-t", "128", "255", "-m", "5");
    assertEquals(0, r[14+14*16+256], 0);
    assertEquals(1, r[7+7*16+6*256], 0.1);
  }

  @Test
  public void displayShowsMaskAndResult() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File in = png("blobs.png", W, H, BufferedImage.TYPE_BYTE_GRAY, (x, y) -> 200*shapes(x, y));
    xRoundness.main(new String[] {"-i", in.getPath(), "-t", "128", "255", "-d"});
    // Waits until frames queued with invokeLater have been built.
    SwingUtilities.invokeAndWait(() -> { });
    ArrayList<String> titles = new ArrayList<String>();
    for (Frame frame : Frame.getFrames()) {
      // Frames disposed by earlier tests are skipped.
      if (!frame.isDisplayable()) continue;
      titles.add(frame.getTitle());
      JScrollPane pane = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
      BufferedImage img = (BufferedImage) ((ImageIcon) ((JLabel) pane.getViewport().getView()).getIcon()).getImage();
      // The mask is expected at zoom 1 and the result at zoom 2; either way the disc centre must
      // be white and the corner black.
      int zoom = frame.getTitle().equals("thresholded mask") ? 1 : 2;
      assertEquals(W*zoom, img.getWidth());
      assertEquals(H*zoom, img.getHeight());
      assertEquals(255, img.getRaster().getSample(16*zoom, 16*zoom, 0));
      assertEquals(0, img.getRaster().getSample(0, 0, 0));
      frame.dispose();
    }
    assertTrue(titles.toString(), titles.contains("thresholded mask") && titles.contains("Roundness image"));
  }

}
