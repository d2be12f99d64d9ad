package xjava.morph;

public class xnnMorphOps {

  /**
   * Removes connected true regions of fewer than minSize pixels
   * (8-connected in 2D, 26-connected in 3D).
   * @return a new mask.
   */
  public static boolean[] bwareaopen(int width, int height, int depth, boolean[] mask, int minSize) {
    // The widest connectivity, so regions touching only at corners count as one.
    int[][] regions = xnLabeln.labelnBuf(width, height, depth, mask, (depth == 1) ? 8 : 26, 1);
    boolean[] out = new boolean[mask.length];
    for (int[] region : regions)
      if (region.length >= minSize)
        for (int i : region)
          out[i] = true;
    return out;
  }

}
