package xjava.morph;

import java.util.ArrayList;
import java.util.Arrays;

public class xnLabeln {

  /**
   * Labels the true regions of a 2D mask.
   * @param neighbours 4 or 8.
   * @param nThreads threads allowed; the regions are the same for any count.
   * @return one array of pixel indices per region, in scan order of each
   *   region's first pixel, which comes first.
   */
  public static int[][] labelnBuf(int width, int height, boolean[] mask, int neighbours, int nThreads) {
    return labelnBuf(width, height, 1, mask, neighbours, nThreads);
  }

  /**
   * Labels the true regions of a 3D mask (index x + y*width + z*width*height).
   * @param neighbours 6, 18 or 26.
   */
  public static int[][] labelnBuf(int width, int height, int depth, boolean[] mask, int neighbours, int nThreads) {
    int[] image = new int[mask.length];
    for (int i = 0; i < mask.length; i++)
      if (mask[i]) image[i] = 1;
    return label(width, height, depth, image, 0, neighbours);
  }

  /**
   * Labels the true regions of a 3D mask held one array a slice.
   * @return one entry per region: for each slice holding voxels of the
   *   region, in slice order, an array of {index within slice, slice}.
   */
  public static int[][][][] labelnBuf(int width, int height, int depth, boolean[][] mask, int neighbours, int nThreads) {
    int wh = width*height;
    boolean[] flat = new boolean[wh*depth];
    for (int z = 0; z < depth; z++)
      System.arraycopy(mask[z], 0, flat, z*wh, wh);
    // Flat indices come back sorted, so each slice's voxels of a region lie together.
    return slice(labelnBuf(width, height, depth, flat, neighbours, nThreads), wh);
  }

  /**
   * Labels the regions of equal value of a 2D image; pixels equal to
   * background are not labelled.
   */
  public static int[][] labelnBuf(int width, int height, int[] image, int background, int neighbours, int nThreads) {
    return label(width, height, 1, image, background, neighbours);
  }

  /**
   * Labels the regions of equal value of a 3D image.
   */
  public static int[][] labelnBuf(int width, int height, int depth, int[] image, int background, int neighbours, int nThreads) {
    return label(width, height, depth, image, background, neighbours);
  }

  /**
   * Labels the regions of equal value of a 3D image held one array a slice.
   */
  public static int[][][][] labelnBuf(int width, int height, int depth, int[][] image, int background, int neighbours, int nThreads) {
    int wh = width*height;
    int[] flat = new int[wh*depth];
    for (int z = 0; z < depth; z++)
      System.arraycopy(image[z], 0, flat, z*wh, wh);
    return slice(label(width, height, depth, flat, background, neighbours), wh);
  }

  /**
   * Splits each region's sorted flat indices into slices of {index, slice}.
   */
  private static int[][][][] slice(int[][] regions, int wh) {
    int[][][][] out = new int[regions.length][][][];
    for (int r = 0; r < regions.length; r++) {
      ArrayList<int[][]> slices = new ArrayList<int[][]>();
      int[] reg = regions[r];
      for (int i = 0; i < reg.length; ) {
        // Depends on the sorted order: the run ends at the first index of a later slice.
        int z = reg[i]/wh, j = i;
        while (j < reg.length && reg[j]/wh == z) j++;
        int[][] s = new int[j-i][];
        for (int k = i; k < j; k++)
          s[k-i] = new int[] {reg[k]%wh, z};
        slices.add(s);
        i = j;
      }
      out[r] = slices.toArray(new int[0][][]);
    }
    return out;
  }

  /**
   * Grows each region of equal value from its first pixel in scan order.
   * Neighbours are the pixels whose offsets sum to at most 1 (4, 6),
   * 2 (8, 18) or 3 (26) in absolute value, within the image.
   * @return sorted pixel indices per region.
   */
  private static int[][] label(int width, int height, int depth, int[] image, int background, int neighbours) {
    // Any other count acts as 26. With depth 1, z offsets fall outside the image, so 6 acts as 4
    // and 18 or 26 as 8.
    int maxSum = (neighbours == 4 || neighbours == 6) ? 1 : (neighbours == 8 || neighbours == 18) ? 2 : 3;
    int wh = width*height;
    // A pixel is marked when it is queued, so it enters the queue at most once and image.length
    // entries always suffice.
    boolean[] done = new boolean[image.length];
    int[] queue = new int[image.length];
    ArrayList<int[]> regions = new ArrayList<int[]>();
    // Scanning in index order makes regions follow their first pixel in scan order.
    for (int start = 0; start < image.length; start++) {
      if (done[start] || image[start] == background) continue;
      int value = image[start];
      int head = 0, tail = 0;
      queue[tail++] = start;
      done[start] = true;
      while (head < tail) {
        int ind = queue[head++];
        // Width 10, height 9, index 185: x 5, y 18%9 = 0, z 2.
        int x = ind%width, y = (ind/width)%height, z = ind/wh;
        for (int dz = -1; dz <= 1; dz++)
          for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
              int sum = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
              int xn = x+dx, yn = y+dy, zn = z+dz;
              // Checking each coordinate stops a step from the last pixel of a row to the first of
              // the next, which flat index+1 would take.
              if (sum == 0 || sum > maxSum || xn < 0 || xn >= width || yn < 0 || yn >= height || zn < 0 || zn >= depth)
                continue;
              int indn = xn+yn*width+zn*wh;
              // Only equal values join, so touching regions of different values stay apart.
              if (!done[indn] && image[indn] == value) {
                done[indn] = true;
                queue[tail++] = indn;
              }
            }
      }
      // The queue holds breadth-first order, and sorting turns it into scan order.
      int[] region = Arrays.copyOf(queue, tail);
      Arrays.sort(region);
      regions.add(region);
    }
    return regions.toArray(new int[0][]);
  }

}
