/*
 * Runs the public roundness methods of xRoundness on small masks and label images built in memory,
 * without going through main. It checks values at the disc and bar of xRoundnessTest, region
 * counts under different neighbourhoods, and that the flat, per-slice, label and label-slice
 * volume forms give equal values and statistics. It also checks threshold ranges on label values
 * and that xnnMorphOps.bwareaopen drops small regions into a new mask.
 */
package xjava.filter;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

import xjava.morph.xnnMorphOps;

/** The public roundness methods, as library callers use them. */
public class xRoundnessLibraryTest {

  /**
   * Shares the image size with xRoundnessTest, so its pixel indices DISC and BAR point at the same
   * shapes here.
   */
  static final int W = xRoundnessTest.W, H = xRoundnessTest.H;

  static boolean[] shapes() {
    boolean[] mask = new boolean[W*H];
    for (int i = 0; i < W*H; i++)
      mask[i] = xRoundnessTest.shapes(i%W, i/W) == 1;
    return mask;
  }

  static int regions(boolean[] mask, int width, int height, int neighbours) {
    // The second result is a Vector of statistics that the tests take to hold three entries per
    // region, so dividing its size by 3 gives the region count.
    return ((Vector) xRoundness.nroundness(width, height, 1, mask, 0, neighbours, 0, null)[1]).size()/3;
  }

  @Test
  public void maskRegionsAndNeighbourhoods() {
    float[] r = xRoundness.roundness(W, H, shapes());
    assertEquals(1, r[xRoundnessTest.DISC], 0.1);
    assertTrue(r[xRoundnessTest.BAR] < 0.3 && r[xRoundnessTest.BAR] > 0);
    assertEquals(0, r[0], 0);
    // Pixels (1,1) and (2,2) touch only diagonally, so they form two regions with 4 neighbours and
    // one with 8.
    boolean[] corner = new boolean[4*4];
    corner[1+1*4] = corner[2+2*4] = true;
    assertEquals(2, regions(corner, 4, 4, 4));
    assertEquals(1, regions(corner, 4, 4, 8));
    // the last pixel of a row is no neighbour of the first of the next
    boolean[] edge = new boolean[4*4];
    // Index 3 is (3,0) and index 4 is (0,1): adjacent in the flat array but two columns apart.
    edge[3] = edge[4] = true;
    assertEquals(2, regions(edge, 4, 4, 8));
  }

  @Test
  public void volumeFormsGiveTheSameValuesAndStatistics() {
    // Width, height and depth all differ, so any mix-up of axes between the forms shows in the
    // comparison.
    int w = 10, h = 9, d = 8, wh = w*h;
    boolean[] mask = new boolean[wh*d];
    boolean[][] slices = new boolean[d][wh];
    int[] image = new int[wh*d];
    int[][] imageSlices = new int[d][wh];
    for (int i = 0; i < wh*d; i++) {
      int x = i%w, y = i/w%h, z = i/wh;
      // a ball, a bar along z and a voxel that touches the bar only at a corner
      mask[i] = (x-4)*(x-4)+(y-4)*(y-4)+(z-4)*(z-4) <= 9 || (x == 9 && y == 0 && z < 4) || (x == 8 && y == 1 && z == 4);
      slices[z][i%wh] = mask[i];
      // Labelled voxels get value 5, which the threshold {1, 9} below keeps.
      image[i] = imageSlices[z][i%wh] = mask[i] ? 5 : 0;
    }
    for (int n : new int[] {6, 26}) {
      Object[] flat = xRoundness.nroundness(w, h, d, mask, 0, n, 0, null);
      Object[][] others = {xRoundness.nroundness(w, h, d, slices, 0, n, 0, null),
        xRoundness.nroundness(w, h, d, image, new int[] {1, 9}, 0, n, 0, null),
        xRoundness.nroundness(w, h, d, imageSlices, new int[] {1, 9}, 0, n, 0, null)};
      Vector stats = (Vector) flat[1];
      // The extra voxel (8,1,4) meets the bar end (9,0,3) only at a corner: with 6 neighbours
      // there are three regions (9 entries), with 26 the bar and voxel merge into two (6 entries).
      assertEquals(n == 6 ? 9 : 6, stats.size());
      for (Object[] o : others) {
        // A form may return a flat float[] or one float[] per slice; slices are copied in at z*wh
        // so both compare against the flat result.
        float[] out = (o[0] instanceof float[]) ? (float[]) o[0] : new float[wh*d];
        if (o[0] instanceof float[][])
          for (int z = 0; z < d; z++)
            System.arraycopy(((float[][]) o[0])[z], 0, out, z*wh, wh);
        assertArrayEquals((float[]) flat[0], out, 0);
        Vector s = (Vector) o[1];
        assertEquals(stats.size(), s.size());
        // Entries go through Number.doubleValue, so boxed values of different types still compare
        // exactly.
        for (int i = 0; i < s.size(); i++)
          assertEquals(((Number) stats.get(i)).doubleValue(), ((Number) s.get(i)).doubleValue(), 0);
      }
    }
  }

  @Test
  public void labelImageRegionsAndThreshold() {
    // two touching 6 x 6 squares labelled 1 and 2 on background 0
    int[] image = new int[16*8];
    // Label 1 covers x 1..6 and label 2 x 7..12, both over y 1..6, so the squares share an edge
    // yet stay apart by value.
    for (int y = 1; y < 7; y++)
      for (int x = 1; x < 13; x++)
        image[x+y*16] = (x < 7) ? 1 : 2;
    float[] r = xRoundness.roundness(16, 8, 1, image, new int[] {1, 2}, 1);
    // 36 is the 6 x 6 pixel count of each square.
    assertEquals(36, r[1+16], 0);
    assertEquals(36, r[7+16], 0);
    assertEquals(0, r[0], 0);
    // The range {1, 1} keeps label 1 only, so square 2 at (7,1) drops to 0.
    r = xRoundness.roundness(16, 8, 1, image, new int[] {1, 1}, 1);
    assertEquals(36, r[1+16], 0);
    assertEquals(0, r[7+16], 0);
    // a null threshold keeps every region, the background too
    assertTrue(xRoundness.roundness(16, 8, image, null)[0] > 0);
    // The per-slice form with a null threshold also gives a value at the background pixel 0.
    assertTrue(xRoundness.roundness(16, 8, 1, new int[][] {image}, null, 0, 0, null)[0][0] > 0);
  }

  @Test
  public void bwareaopenRemovesOnlyRegionsBelowMinSize() {
    boolean[] mask = new boolean[8*8];
    // Three pixels in row 0 make one region of exactly minSize 3, which stays.
    mask[0] = mask[1] = mask[2] = true;
    // (5,5) and (6,6) join under 8 neighbours into a region of 2, below 3, so it goes.
    mask[5+5*8] = mask[6+6*8] = true;
    boolean[] out = xnnMorphOps.bwareaopen(8, 8, 1, mask, 3);
    assertTrue(out[0] && out[1] && out[2]);
    assertFalse(out[5+5*8] || out[6+6*8]);
    // The input must be left untouched and a separate array returned.
    assertFalse(mask == out);
    assertTrue(mask[5+5*8]);
  }

}
