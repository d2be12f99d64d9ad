package xjava.utilities;

public class xMinMax {

  /**
   * Minimum and maximum of an array.
   * @return {min, max}.
   */
  public static int[] minmax(int[] a) {
    // An empty array gives {Integer.MAX_VALUE, Integer.MIN_VALUE}, min above max.
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (int i = 0; i < a.length; i++) {
      if (a[i] < min) min = a[i];
      if (a[i] > max) max = a[i];
    }
    return new int[] {min, max};
  }

  /**
   * Minimum and maximum over all arrays.
   * @return {min, max}.
   */
  public static int[] minmax(int[][] a) {
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (int i = 0; i < a.length; i++) {
      // Empty inner arrays leave the result unchanged.
      int[] mm = minmax(a[i]);
      if (mm[0] < min) min = mm[0];
      if (mm[1] > max) max = mm[1];
    }
    return new int[] {min, max};
  }

}
