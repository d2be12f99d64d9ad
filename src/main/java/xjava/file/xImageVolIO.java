package xjava.file;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class xImageVolIO {

  /**
   * Reads one image.
   * @return {pixels, int[]{width, height}, int[]{bits, bands}}; pixels are
   *   float[] for a one-band float image, int[] of the samples for any other
   *   one-band image and int[] of ARGB values for a colour image.
   */
  public static Object[] readImaX(String file) {
    // read gives null for anything that is not an image; here that becomes an exception.
    Object[] o = read(new File(file));
    if (o == null)
      throw new IllegalArgumentException("Cannot read image "+file);
    return o;
  }

  /**
   * Reads all image files of a directory, in file-name order, as the slices
   * of one volume; other files are passed over.
   * @return {pixels, int[]{width, height, depth}, int[]{bits, bands}, voxsize},
   *   slice z at offset z*width*height; voxsize is null, as slice images
   *   carry none.
   */
  public static Object[] readVolX(String dir) {
    File[] files = new File(dir).listFiles();
    if (files == null)
      throw new IllegalArgumentException("Cannot read directory "+dir);
    // listFiles has no set order. Sorting by name sets the slice order, so names need zero
    // padding: s10 sorts before s2.
    Arrays.sort(files);
    ArrayList<Object[]> slices = new ArrayList<Object[]>();
    for (File f : files) {
      // Subdirectories and non-image files such as text files are passed over.
      Object[] o = f.isFile() ? read(f) : null;
      if (o == null) continue;
      // Only width, height and the pixel array class (float[] or int[]) must match the first
      // slice. Bits and bands are not compared.
      if (!slices.isEmpty() && (!Arrays.equals((int[]) o[1], (int[]) slices.get(0)[1]) ||
                                o[0].getClass() != slices.get(0)[0].getClass()))
        throw new IllegalArgumentException("Slice "+f+" differs in size or type from the first slice in "+dir);
      slices.add(o);
    }
    if (slices.isEmpty())
      throw new IllegalArgumentException("No images in directory "+dir);
    Object[] first = slices.get(0);
    int[] dim = (int[]) first[1];
    int n = dim[0]*dim[1], depth = slices.size();
    // Keeps the float or int component type, so one copy serves both kinds.
    Object pixels = Array.newInstance(first[0].getClass().getComponentType(), n*depth);
    for (int z = 0; z < depth; z++)
      System.arraycopy(slices.get(z)[0], 0, pixels, z*n, n);
    // Bits and bands are those of the first slice.
    return new Object[] {pixels, new int[] {dim[0], dim[1], depth}, first[2], null};
  }

  /**
   * Writes a one-band 32-bit float TIFF to exactly this path.
   */
  public static void writeIma32(String file, float[] ima, int width, int height) {
    ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
      false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
    WritableRaster r = Raster.createWritableRaster(cm.createCompatibleSampleModel(width, height),
      new DataBufferFloat(ima.clone(), width*height), new Point(0, 0));
    try {
      // ImageIO.write returns false when it has no writer for the format. That is turned into an
      // IOException so there is one failure path.
      if (!ImageIO.write(new BufferedImage(cm, r, false, null), "tiff", new File(file)))
        throw new IOException("no TIFF writer");
    } catch (IOException e) {
      // Unchecked, so callers need not declare IOException.
      throw new RuntimeException("Cannot write image "+file+": "+e.getMessage(), e);
    }
  }

  /**
   * Writes each slice as a float TIFF into dir, named preamble + names[z],
   * or, where names is null, preamble + four-digit slice number + ".tif".
   */
  public static void writeVol32(String dir, String preamble, float[] vol, int[] dim, String[] names) {
    int n = dim[0]*dim[1];
    for (int z = 0; z < dim[2]; z++) {
      // Four digits keep name order equal to slice order when readVolX reads the files back, up to
      // 10000 slices. names needs dim[2] entries.
      String name = preamble+(names == null ? String.format("%04d.tif", z) : names[z]);
      // Slice z is vol[z*n .. (z+1)*n-1].
      writeIma32(dir+"/"+name, Arrays.copyOfRange(vol, z*n, (z+1)*n), dim[0], dim[1]);
    }
  }

  /**
   * Reads one image file, or returns null where it is not an image.
   */
  private static Object[] read(File file) {
    BufferedImage img;
    try {
      img = ImageIO.read(file);
    } catch (IOException e) {
      // An unreadable file counts as "not an image", so readVolX skips it.
      return null;
    }
    if (img == null)
      return null;
    int w = img.getWidth(), h = img.getHeight();
    Raster r = img.getRaster();
    Object pixels;
    // Every multi-band image reports 8 bits and 3 bands, with alpha or without.
    int bits = 8, bands = 3;
    if (r.getNumBands() == 1) {
      bands = 1;
      bits = r.getSampleModel().getSampleSize(0);
      // Float samples stay float, so fractions are not cut to int.
      if (r.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT)
        pixels = r.getSamples(0, 0, w, h, 0, new float[w*h]);
      else
        pixels = r.getSamples(0, 0, w, h, 0, new int[w*h]);
    } else
      pixels = img.getRGB(0, 0, w, h, null, 0, w);
    return new Object[] {pixels, new int[] {w, h}, new int[] {bits, bands}};
  }

}
