package xjava.display;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class xDisplay {

  /**
   * Shows a mask, true white on black.
   */
  public static void DispIma(int width, int height, boolean[] mask, String title, boolean exitOnClose) {
    // Gap 0 keeps maxWidth+gap from overflowing at Integer.MAX_VALUE, so one slice gives one
    // column with no gap.
    DispVol(width, height, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, mask, title, exitOnClose);
  }

  /**
   * Shows float values scaled from min..max to grey 0..255, each pixel
   * drawn zoom x zoom.
   */
  public static void DispIma(int width, int height, float[] ima, String title, boolean exitOnClose, int zoom) {
    DispVol(width, height, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, ima, title, exitOnClose, zoom);
  }

  /**
   * Shows all slices of a mask side by side, row after row, gap pixels
   * apart, in a window of at most maxWidth x maxHeight that scrolls.
   */
  public static void DispVol(int width, int height, int depth, int maxWidth, int maxHeight, int gap,
    boolean[] vol, String title, boolean exitOnClose) {
    int[] grey = new int[vol.length];
    for (int i = 0; i < vol.length; i++)
      if (vol[i]) grey[i] = 255;
    show(width, height, depth, maxWidth, maxHeight, gap, grey, 1, title, exitOnClose);
  }

  /**
   * Shows all slices of float values, scaled and zoomed as in DispIma.
   */
  public static void DispVol(int width, int height, int depth, int maxWidth, int maxHeight, int gap,
    float[] vol, String title, boolean exitOnClose, int zoom) {
    // The first value sets both bounds. An empty array leaves max below min, so every grey value
    // is 0.
    float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
    for (float v : vol) {
      if (v < min) min = v;
      if (v > max) max = v;
    }
    int[] grey = new int[vol.length];
    for (int i = 0; i < vol.length; i++)
      grey[i] = (max > min) ? Math.round(255*(vol[i]-min)/(max-min)) : 0;
    show(width, height, depth, maxWidth, maxHeight, gap, grey, zoom, title, exitOnClose);
  }

  /**
   * Builds the montage of grey slices and opens a window without blocking.
   */
  private static void show(int width, int height, int depth, int maxWidth, int maxHeight, int gap,
    int[] grey, int zoom, String title, boolean exitOnClose) {
    int w = width*zoom, h = height*zoom;
    // n columns take n*w+(n-1)*gap pixels. With maxWidth 200, w 64 and gap 4, that is 204/68 = 3
    // columns, 200 wide. There is at least one column even when a slice is wider than maxWidth,
    // and never more than depth.
    int cols = Math.max(1, Math.min(depth, (maxWidth+gap)/(w+gap)));
    // Ceiling division: 7 slices in 3 columns need 3 rows.
    int rows = (depth+cols-1)/cols;
    // The last column and the last row carry no trailing gap.
    BufferedImage img = new BufferedImage(cols*(w+gap)-gap, rows*(h+gap)-gap, BufferedImage.TYPE_BYTE_GRAY);
    WritableRaster raster = img.getRaster();
    for (int z = 0; z < depth; z++)
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
          raster.setSample((z%cols)*(w+gap)+x, (z/cols)*(h+gap)+y, 0,
            grey[x/zoom+(y/zoom)*width+z*width*height]);
    // The frame is built on the event dispatch thread, and the caller returns before it shows.
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(title);
      // EXIT_ON_CLOSE ends the whole JVM when this window closes.
      frame.setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
      JScrollPane pane = new JScrollPane(new JLabel(new ImageIcon(img)));
      // The view is capped at maxWidth x maxHeight, and larger montages scroll.
      pane.getViewport().setPreferredSize(new Dimension(Math.min(maxWidth, img.getWidth()), Math.min(maxHeight, img.getHeight())));
      frame.add(pane);
      frame.pack();
      frame.setVisible(true);
    });
  }

}
