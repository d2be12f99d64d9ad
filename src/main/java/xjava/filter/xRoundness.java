package xjava.filter;

import java.awt.Color;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.morph.xnLabeln;
import xjava.morph.xnnMorphOps;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

public class xRoundness {

  public static void main(String[] argv)
  {
    // Parameters
    long startTime = -System.currentTimeMillis();
    String inputFile = null;
    String outputDir = null;
    String newFilePreamble = "x";
    double lthres = 128;
    double hthres = 255;
    double[] threshold = {lthres,hthres};
    int doThresholding = 0;
    int rmObjects = 0;
    int rmHoles = 0;
    int what = 0;         // 0: roundness, 1: size, 2: diameter
    int neighbours = 6;   // 8 or 4, 6, 18, 26
    boolean average = false;
    boolean showIma = false;
    int verbose = 0;
    // With no arguments the usage option -u is passed, so the option help is printed.
    if (argv.length == 0)
      argv = new String[] {"-u"};

    // Read options
    Object[] o = xArgs.getArgs(argv, "xjava.filter.xRoundness",
	"Calculates roundness images from segmented 2D images or 3D image volumes.  The roundness (rnd) within a connected region is the ratio of the size (pixel or voxel count) and the power of the largest diameter (dia) of that region.  This is in 2D and in 3D\n\n2D: rnd = 4 * size / (PI * dia^2)\n3D: rnd = 6 * size / (PI * dia^3)\n\nThus, the roundness is 1 for 2D circles and for 3D spheres.",
	new xArgs().
        put("-b",        'b',"Debug mode?").
        put("-w  <volumeNo>",'i',"Choose volume number in debug mode").
        put("-i  < file>",'s',
                "Image file or image directory for creating a binary mask for roundness calculation.  (Default: '"+inputFile+"')").
        put("-o  < file>",'s',
                "Directory for output.  (Default: '"+outputDir+"')").
        put("-p  <preamble>",'s',
                "Preamble for new image(s).  (Default: "+newFilePreamble+")").
        put("-t  <lthres hthres>",'d',
                "Lower and upper threshold for regions.  (Default: '"+
                threshold[0]+", "+threshold[1]+"')",0).
        put("-m  <minObj>",'i',
                "Remove connected objects that have fewer than 'minObj' pixels.  (Default: '"+rmObjects+"')").
        put("-h  <minHol>",'i',
                "Remove connected holes that have fewer than 'minHol' pixels.  (Default: '"+rmHoles+"')").
        put("-c  <what>",'i',
                "Calculate from image regions: 0: roundness, 1: size, 2: diameter.  (Default: '"+what+"')").
        put("-n  <neighbours>",'i',
                "Number of neighbours for region growing (possible values 2D: 4, 8, 3D: 6, 18, 26).  (Default: "+neighbours+")").
        put("-a",        'b',
                "For color images, average R,G,B values for thresholding?  (Default: '"+average+"')").
        put("-d",        'b',
                "Display images?  (Default: '"+showIma+"')").
        put("-v",        'i',
                "Verbose (0: no log, 1: short log, 2: extensive log)?.  (Default: '"+verbose+"')",0)
        );
    // Entries 0 and 1 hold the -b and -w options, which are not used here. k then advances once
    // per option in the order they were put, so any new option must be read at its matching
    // position.
    int k = 2;
    if (o[k++] != null) inputFile = ((String)o[k-1]).replace('\\','/');
    if (o[k++] != null) outputDir = ((String)o[k-1]).replace('\\','/');
    if (o[k++] != null) newFilePreamble = (String) o[k-1];
    if (o[k++] != null) {
      doThresholding = 1;
      double[] tt = (double[]) o[k-1];
      if (tt.length > 1) {
        lthres = tt[0];
        hthres = tt[1];
      } else {
        // A single -t value only sets the upper bound; the lower bound keeps its default.
        hthres = tt[0];
      }
    }
    if (o[k++] != null) rmObjects = ((Integer)o[k-1]).intValue();
    if (o[k++] != null) rmHoles   = ((Integer)o[k-1]).intValue();
    if (o[k++] != null) what = ((Integer)o[k-1]).intValue();
    if (o[k++] != null) neighbours = ((Integer)o[k-1]).intValue();
    if (neighbours != 4 && neighbours != 8 &&
        neighbours != 6 && neighbours != 18 && neighbours != 26) {
      System.out.println("Invalid neigbours count "+neighbours);
      return;
    }
    // Flag options toggle their default, so giving the flag turns it on.
    if (o[k++] != null) average  = !average;
    if (o[k++] != null) showIma  = !showIma;
    if (o[k++] != null) {
      // -v with no value means verbosity 1.
      if (((int[])o[k-1]).length > 0)
        verbose = ((int[])o[k-1])[0];
      else
        verbose = 1;
    }
    String command = "java xjava.filter.xRoundness";
    for (int i = 0;  i < argv.length; i++)
      command += " "+argv[i];
    if (verbose > 0) System.out.println("Call: "+command);

    // Start
    if (verbose > 0)
      System.out.println("Start at "+Calendar.getInstance().getTime());
    // A path that is not a directory is read as one 2D image; a directory is read as a 3D volume.
    if (!(new File(inputFile)).isDirectory()) {

      // one 2D image
      if (verbose > 0) System.out.println("2D image");
      if (verbose > 0) System.out.println("read image");
      Object[]  oo = xImageVolIO.readImaX(inputFile);
      int[]     image = null;
      float[]   imageF = null;
      if (oo[0] instanceof int[])
        image = (int[]) oo[0];
      else
      if (oo[0] instanceof float[])
        imageF = (float[]) oo[0];
      int[]   dim = (int[]) oo[1];
      int width = dim[0], height = dim[1];
      int[]   band  = (int[]) oo[2];
      int bits = band[0], bands = band[1];
      if (verbose > 0) {
        if (oo[0] instanceof int[])
          System.out.println("Single int image "+width+" x "+height);
        else
        if (oo[0] instanceof float[])
          System.out.println("Single float image "+width+" x "+height);
        System.out.println("# bands: "+bands+", # bits: "+bits);
      }
      // Without -t, 3-band images use a range of negative values up to 0 for the mask.
      if (doThresholding == 0 && bands == 3) {
        lthres = -0xffffff;
        hthres = 0;
      }
      if (verbose > 0) System.out.println("convert to gray level if necessary");
      if (bands == 3 && average) {
        // true color images: average bands
        if (image == null)
          System.out.println("******** warning: image has 3 bands but is not int[] ********");
        else {
          int[] im = new int[image.length];
          for (int i = 0; i < image.length; i++) {
            Color c = new Color(image[i]);
            // The integer average keeps each gray value within 0..255.
            im[i] = (c.getRed()+c.getGreen()+c.getBlue())/3;
          }
          image = im;
        }
      }
      // min/max
      if (image != null) {
        // The scan starts at element 0, so the image must hold at least one pixel.
        int mini = image[0], maxi = image[0];
        for (int i = 0; i < width*height; i++) {
          if (image[i] < mini) mini = image[i];
          if (image[i] > maxi) maxi = image[i];
        }
        if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
      } else
      if (imageF != null) {
        float mini = imageF[0], maxi = imageF[0];
        for (int i = 0; i < width*height; i++) {
          if (imageF[i] < mini) mini = imageF[i];
          if (imageF[i] > maxi) maxi = imageF[i];
        }
        if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
      }
      // convert to binary mask
      if (verbose > 0) System.out.println("threshold");
      boolean[] mask = new boolean[width*height];
      if (image != null) {
        // The bounds are rounded for int images and both are inclusive. The float path below
        // compares against the unrounded bounds.
        int lt = (int) Math.round(lthres);
        int ht = (int) Math.round(hthres);
        for (int i = 0; i < width*height; i++)
          if (lt <= image[i] && image[i] <= ht)
            mask[i] = true;
      } else
      if (imageF != null) {
        for (int i = 0; i < width*height; i++)
          if (lthres <= imageF[i] && imageF[i] <= hthres)
            mask[i] = true;
      }
      if (showIma)
        xDisplay.DispIma(width, height, mask, "thresholded mask", true);
      if (rmObjects > 0) { // remove objects with fewer than rmObjects pixels
        if (verbose > 0) System.out.println("delete objects");
        mask = xnnMorphOps.bwareaopen(width,height,1,mask,rmObjects);
      }
      if (rmHoles > 0) { // remove holes with fewer than rmHoles pixels
        if (verbose > 0) System.out.println("delete holes");
        // invert mask
        for (int i = 0; i < mask.length; i++) mask[i] = !mask[i];
        mask = xnnMorphOps.bwareaopen(width,height,1,mask,rmHoles);
        // invert mask
        for (int i = 0; i < mask.length; i++) mask[i] = !mask[i];
      }
      if (verbose > 0) System.out.println("roundness filtering...");
      int[] iThreshold = null;
      // Without -t no threshold is passed on, and every labeled region of an int image is
      // evaluated.
      if (doThresholding != 0)
        iThreshold = new int[]{(int)Math.round(lthres),(int)Math.round(hthres)};
      Object[] oo1;
      // For int input the regions are labeled from the image values, unless objects or holes were
      // removed: then the cleaned mask is used, as for float input.
      if (image != null && rmObjects <= 0 && rmHoles <= 0)
        oo1 = nroundness(width, height, 1, image, iThreshold, what, neighbours, verbose, new xRoundness());
      else
        oo1 = nroundness(width, height, 1, mask, what, neighbours, verbose, new xRoundness());
      float[] roundnessImage = (float[]) oo1[0];
      if (showIma)
        xDisplay.DispIma(width, height, roundnessImage, "Roundness image", true, 2);
      if (outputDir != null) {
        if (verbose > 0) System.out.println("write image to "+outputDir);
        String baseName = inputFile;
        // Only the file name is kept, so the output name is preamble plus input name.
        if (baseName.indexOf('/') >= 0)
          baseName = baseName.substring(baseName.lastIndexOf('/')+1);
        // When outputDir is a directory the file goes into it; otherwise outputDir is used as the
        // output file path.
        if ((new File(outputDir)).isDirectory())
          outputDir = outputDir+"/"+newFilePreamble+baseName;
        xImageVolIO.writeIma32(outputDir, roundnessImage, width, height);
      }

    } else {

      // 3D volume
      if (verbose > 0) System.out.println("3D volume");
      if (verbose > 0) System.out.println("read volume");
      Object[]  oo = xImageVolIO.readVolX(inputFile);
      int[]     volume = null;
      float[]   volumeF = null;
      if (oo[0] instanceof int[])
        volume = (int[]) oo[0];
      else
      if (oo[0] instanceof float[])
        volumeF = (float[]) oo[0];
      int[]   dim = (int[]) oo[1];
      int width = dim[0], height = dim[1], depth = dim[2];
      int[]   band  = (int[]) oo[2];
      int bits = band[0], bands = band[1];
      // The voxel size defaults to 1 and is only printed; the calculation works in voxel units.
      double vx = 1, vy = 1, vz = 1;
      if (oo[3] != null) {
        double[] voxsize = (double[]) oo[3];
        vx = voxsize[0];
        vy = voxsize[1];
        vz = voxsize[2];
      }
      if (verbose > 0) {
        if (oo[0] instanceof int[])
          System.out.println("Image volume int "+width+" x "+height+" x "+depth);
        else
        if (oo[0] instanceof float[])
          System.out.println("Image volume float "+width+" x "+height+" x "+depth);
        System.out.println("dxyz: ("+vx+", "+vy+", "+vz+")");
        System.out.println("# bands: "+bands+", # bits: "+bits);
      }
      if (verbose > 0) System.out.println("convert to gray level if necessary");
      if (bands == 3 && average) {
        // true color images: average bands
        if (volume == null)
          System.out.println("******** warning: volume has 3 bands but is not int[] ********");
        else {
          int[] vol = new int[volume.length];
          for (int i = 0; i < volume.length; i++) {
            Color c = new Color(volume[i]);
            vol[i] = (c.getRed()+c.getGreen()+c.getBlue())/3;
          }
          volume = vol;
        }
      }
      // min/max
      if (volume != null) {
        int mini = volume[0], maxi = volume[0];
        for (int i = 0; i < width*height*depth; i++) {
          if (volume[i] < mini) mini = volume[i];
          if (volume[i] > maxi) maxi = volume[i];
        }
        if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
      } else
      if (volumeF != null) {
        float mini = volumeF[0], maxi = volumeF[0];
        for (int i = 0; i < width*height*depth; i++) {
          if (volumeF[i] < mini) mini = volumeF[i];
          if (volumeF[i] > maxi) maxi = volumeF[i];
        }
        if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
      }
      // convert to binary mask
      if (verbose > 0) System.out.println("threshold");
      boolean[] mask = new boolean[width*height*depth];
      if (volume != null) {
        int lt = (int) Math.round(lthres);
        int ht = (int) Math.round(hthres);
        for (int i = 0; i < width*height*depth; i++)
          if (lt <= volume[i] && volume[i] <= ht)
            mask[i] = true;
      } else
      if (volumeF != null) {
        for (int i = 0; i < width*height*depth; i++)
          if (lthres <= volumeF[i] && volumeF[i] <= hthres)
            mask[i] = true;
      }
      if (showIma)
        xDisplay.DispVol(width, height, depth, 1024, 1024, 2, mask, "thresholded mask", true);
      // The mask cleaning runs in full 3D, using depth.
      if (rmObjects > 0) { // remove objects with fewer than rmObjects pixels
        if (verbose > 0) System.out.println("delete objects");
        mask = xnnMorphOps.bwareaopen(width,height,depth,mask,rmObjects);
      }
      if (rmHoles > 0) { // remove holes with fewer than rmHoles pixels
        if (verbose > 0) System.out.println("delete holes");
        // invert mask
        for (int i = 0; i < mask.length; i++) mask[i] = !mask[i];
        mask = xnnMorphOps.bwareaopen(width,height,depth,mask,rmHoles);
        // invert mask
        for (int i = 0; i < mask.length; i++) mask[i] = !mask[i];
      }
      if (verbose > 0) System.out.println("roundness filtering...");
      int[] iThreshold = null;
      if (doThresholding != 0)
        iThreshold = new int[]{(int)Math.round(lthres),(int)Math.round(hthres)};
      Object[] oo1;
      // As in 2D, int volumes are labeled from their values and float volumes, or cleaned masks,
      // from the mask.
      if (volume != null && rmObjects <= 0 && rmHoles <= 0)
        oo1 = nroundness(width, height, depth, volume, iThreshold, what, neighbours, verbose, new xRoundness());
      else
        oo1 = nroundness(width, height, depth, mask, what, neighbours, verbose, new xRoundness());
      float[] roundnessVol = (float[]) oo1[0];
      if (showIma)
        xDisplay.DispVol(width, height, depth, 1024, 1024, 2, roundnessVol, "Roundness volume", true, 2);
      if (outputDir != null) {
        if (verbose > 0) System.out.println("write volume to "+outputDir);
        // The directory is created before writing, and file names are built from the preamble.
        xFile.mkdir(outputDir);
        xImageVolIO.writeVol32(outputDir, newFilePreamble, roundnessVol, new int[]{width, height, depth}, null);
      }

    }

    // Finish
    if (verbose > 0) {
      System.out.println("Finished at "+Calendar.getInstance().getTime());
      System.out.println("total processing time: "+
                         xTimer.calcDHMS(startTime+System.currentTimeMillis()));
    }
  }

  //
  // public static roundness methods
  //

  /**
   * Calculates roundness image from mask.
   */
  public static float[] roundness(int width, int height, boolean[] mask) {
    return roundness(width, height, 1, mask, 0, 0, null);
  }

  /**
   * Calculates roundness image from mask.
   */
  public static float[][] roundness(int width, int height, boolean[][] mask) {
    return roundness(width, height, 1, mask, 0, 0, null);
  }

  /**
   * Calculates roundness image volume from mask.
   */
  public static float[] roundness(int width, int height, int depth, boolean[] mask) {
    return roundness(width, height, depth, mask, 0, 0, null);
  }

  /**
   * Calculates roundness image volume from mask.
   */
  public static float[][] roundness(int width, int height, int depth, boolean[][] mask) {
    return roundness(width, height, depth, mask, 0, 0, null);
  }

  /**
   * Calculates roundness, size or diameter image volume from mask.
   */
  public static float[] roundness(int width, int height, int depth, boolean[] mask, int what) {
    return roundness(width, height, depth, mask, what, 0, null);
  }

  /**
   * Calculates roundness, size or diameter image volume from mask.
   */
  public static float[][] roundness(int width, int height, int depth, boolean[][] mask, int what) {
    return roundness(width, height, depth, mask, what, 0, null);
  }

  /**
   * Calculates roundness image from mask.
   */
  public static float[] roundness(int width, int height, int depth, boolean[] mask, Object statusReporter) {
    return roundness(width, height, depth, mask, 0, 0, statusReporter);
  }

  /**
   * Calculates roundness image from mask.
   */
  public static float[][] roundness(int width, int height, int depth, boolean[][] mask, Object statusReporter) {
    return roundness(width, height, depth, mask, 0, 0, statusReporter);
  }

  /**
   * Calculates roundness image from image region
   */
  public static float[] roundness(int width, int height, int[] image, int[] threshold) {
    return roundness(width, height, 1, image, threshold, 0, 0, null);
  }

  /**
   * Calculates roundness image from image region
   */
  public static float[][] roundness(int width, int height, int[][] image, int[] threshold) {
    return roundness(width, height, 1, image, threshold, 0, 0, null);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[] roundness(int width, int height, int depth, int[] image, int[] threshold) {
    return roundness(width, height, depth, image, threshold, 0, 0, null);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[][] roundness(int width, int height, int depth, int[][] image, int[] threshold) {
    return roundness(width, height, depth, image, threshold, 0, 0, null);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[] roundness(int width, int height, int depth, int[] image, int[] threshold, int what) {
    return roundness(width, height, depth, image, threshold, what, 0, null);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[][] roundness(int width, int height, int depth, int[][] image, int[] threshold, int what) {
    return roundness(width, height, depth, image, threshold, what, 0, null);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[] roundness(int width, int height, int depth, int[] image, int[] threshold, Object statusReporter) {
    return roundness(width, height, depth, image, threshold, 0, 0, statusReporter);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[][] roundness(int width, int height, int depth, int[][] image, int[] threshold, Object statusReporter) {
    return roundness(width, height, depth, image, threshold, 0, 0, statusReporter);
  }

  /**
   * Calculates roundness image from mask.
   * @param verbosity verbosity level.
   * @param statusReporter a status reporter with a method "printStatus(String)".
   * @return roundness image as a float array.
   */
  public static float[] roundness(int width, int height, int depth, boolean[] mask, int what, int verbosity, Object statusReporter) {
    return roundness(width, height, depth, mask, what, 6, verbosity, statusReporter);
  }

  /**
   * Calculates roundness image from mask.
   * @param verbosity verbosity level.
   * @param statusReporter a status reporter with a method "printStatus(String)".
   * @return roundness image as a float array.
   */
  public static float[] roundness(int width, int height, int depth, boolean[] mask, int what, int neighbours, int verbosity, Object statusReporter) {
    // Only the image part of the result is returned; the per-region statistics are dropped.
    return (float[]) nroundness(width, height, depth, mask, what, neighbours, verbosity, statusReporter)[0];
  }

  /**
   * Calculates roundness image from mask.
   * Statistics with area, diameter (= 2*r) and roundness are collected
   * for each region.
   * @param verbosity verbosity level.
   * @param statusReporter a status reporter with a method "printStatus(String)".
   * @return an array with two elements:<br>
   *         (0): roundness image as a float array<br>
   *         (1): a vector of statistics for each processed region.
   */
  public static Object[] nroundness(int width, int height, int depth, boolean[] mask, int what, int neighbours, int verbosity, Object statusReporter) {

    // Overall results
    float[] out = new float[width*height*depth];
    Vector results = new Vector();

    // Preprocessing
    if (depth == 1) {

      // 2D: possible number of neighbours = 4, 8
      neighbours = (neighbours > 6) ? 8 : 4;
      Object[]  nbo    = createNeighbours(width, height, neighbours);
      int[]     offset = (int[]) nbo[0];
      int[]     xoff   = (int[]) nbo[1];
      int[]     yoff   = (int[]) nbo[2];

      // Label mask
      int nThreads = 0;
      // nThreads is always 0 here, so one thread per available processor is used.
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][] imaa = xnLabeln.labelnBuf(width,height,mask,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        // The progress step is length/100+1; the +1 keeps the modulus nonzero when there are fewer
        // than 100 regions.
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        // A label region is processed only when its first pixel is set in the mask, so background
        // regions from the labeller are skipped. This relies on every pixel of one region sharing
        // the same mask value.
        if (imaa[i].length > 0 && mask[imaa[i][0]]) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 2D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness2D(imaa[i],width,height,mask,what,out,offset,xoff,yoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    } else {

      // 3D: possible number of neighbours = 6, 18, 26
      neighbours = (neighbours > 6) ? ((neighbours > 18) ? 26 : 18) : 6;
      Object[]  nbo     = createNeighbours(width, height, depth, neighbours);
      int[]     offset  = (int[]) nbo[0];
      int[]     xoff    = (int[]) nbo[1];
      int[]     yoff    = (int[]) nbo[2];
      int[]     zoff    = (int[]) nbo[3];

      // Label mask
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][] imaa = xnLabeln.labelnBuf(width,height,depth,mask,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        if (imaa[i].length > 0 && mask[imaa[i][0]]) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 3D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness3D(imaa[i],width,height,depth,mask,what,out,offset,xoff,yoff,zoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    }
    // Element 0 is the output image and element 1 the flat list of per-region results, three
    // values per region.
    return new Object[]{out,results};
  }

  /**
   * Calculates roundness image from mask.
   */
  public static float[][] roundness(int width, int height, int depth, boolean[][] mask, int what, int verbosity, Object statusReporter) {
    return roundness(width, height, depth, mask, what, 6, verbosity, statusReporter);
  }

  /**
   * Calculates roundness image from mask.
   */
  public static float[][] roundness(int width, int height, int depth, boolean[][] mask, int what, int neighbours, int verbosity, Object statusReporter) {
    return (float[][]) nroundness(width, height, depth, mask, what, neighbours, verbosity, statusReporter)[0];
  }

  /**
   * Calculates roundness image from mask.
   */
  public static Object[] nroundness(int width, int height, int depth, boolean[][] mask, int what, int neighbours, int verbosity, Object statusReporter) {

    // Overall results
    float [][] out = new float[depth][width*height];
    Vector results = new Vector();

    // Preprocessing
    if (depth == 1) {

      // 2D: possible number of neighbours = 4, 8
      neighbours = (neighbours > 6) ? 8 : 4;
      Object[]  nbo    = createNeighbours(width, height, neighbours);
      int[]     offset = (int[]) nbo[0];
      int[]     xoff   = (int[]) nbo[1];
      int[]     yoff   = (int[]) nbo[2];

      // Label mask
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][] imaa = xnLabeln.labelnBuf(width,height,mask[0],neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        if (imaa[i].length > 0 && mask[0][imaa[i][0]]) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 2D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness2D(imaa[i],width,height,mask[0],what,out[0],offset,xoff,yoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    } else {

      // 3D: possible number of neighbours = 6, 18, 26
      neighbours = (neighbours > 6) ? ((neighbours > 18) ? 26 : 18) : 6;
      // Sliced arrays need offsets that stay within one slice. The slice step comes from zoff,
      // which is why createNeighbours2 is used here and not createNeighbours.
      Object[]  nbo     = createNeighbours2(width, height, depth, neighbours);
      int[]     offset  = (int[]) nbo[0];
      int[]     xoff    = (int[]) nbo[1];
      int[]     yoff    = (int[]) nbo[2];
      int[]     zoff    = (int[]) nbo[3];

      // Label mask
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][][][] imaa = xnLabeln.labelnBuf(width,height,depth,mask,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        // Each region entry holds {index within slice, slice number}, so the mask is read as
        // mask[slice][index]. Only the first entry of the first slice decides whether the region
        // is foreground.
        if (imaa[i].length > 0 && mask[imaa[i][0][0][1]][imaa[i][0][0][0]]) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 3D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness3D(imaa[i],width,height,depth,mask,what,out,offset,xoff,yoff,zoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    }
    return new Object[]{out,results};
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[] roundness(int width, int height, int depth, int[] image, int[] threshold, int what, int verbosity, Object statusReporter) {
    return roundness(width, height, depth, image, threshold, what, 6, verbosity, statusReporter);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[] roundness(int width, int height, int depth, int[] image, int[] threshold, int what, int neighbours, int verbosity, Object statusReporter) {
    return (float[])nroundness(width, height, depth, image, threshold, what, neighbours, verbosity, statusReporter)[0];
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static Object[] nroundness(int width, int height, int depth, int[] image, int[] threshold, int what, int neighbours, int verbosity, Object statusReporter) {
    // Overall results
    float[] out = new float[width*height*depth];
    Vector results = new Vector();

    // Preprocessing
    if (depth == 1) {

      // 2D: possible number of neighbours = 4, 8
      neighbours = (neighbours > 6) ? 8 : 4;
      Object[] nbo     = createNeighbours(width, height, neighbours);
      int[]    offset  = (int[]) nbo[0];
      int[]    xoff    = (int[]) nbo[1];
      int[]    yoff    = (int[]) nbo[2];

      // Label image
      int background = guessBackval(image,threshold);
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][] imaa = xnLabeln.labelnBuf(width,height,image,background,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        int I = 0;
        if (imaa[i].length > 0) I = image[imaa[i][0]];
        // A region is kept when the value of its first pixel lies in the inclusive range
        // [threshold[0], threshold[1]]. With a null threshold every non-empty region is kept.
        if (imaa[i].length > 0 && (threshold == null || (threshold[0] <= I && I <= threshold[1]))) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 2D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness2D(imaa[i],width,height,image,what,out,offset,xoff,yoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    } else {

      // 3D: possible number of neighbours = 6, 18, 26
      neighbours = (neighbours > 6) ? ((neighbours > 18) ? 26 : 18) : 6;
      Object[] nbo     = createNeighbours(width, height, depth, neighbours);
      int[]    offset  = (int[]) nbo[0];
      int[]    xoff    = (int[]) nbo[1];
      int[]    yoff    = (int[]) nbo[2];
      int[]    zoff    = (int[]) nbo[3];

      // Label image
      int background = guessBackval(image,threshold);
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][] imaa = xnLabeln.labelnBuf(width,height,depth,image,background,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        int I = 0;
        if (imaa[i].length > 0) I = image[imaa[i][0]];
        if (imaa[i].length > 0 && (threshold == null || (threshold[0] <= I && I <= threshold[1]))) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 3D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness3D(imaa[i],width,height,depth,image,what,out,offset,xoff,yoff,zoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    }
    return new Object[] {out,results};
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[][] roundness(int width, int height, int depth, int[][] image, int[] threshold, int what, int verbosity, Object statusReporter) {
    return roundness(width, height, depth, image, threshold, what, 6, verbosity, statusReporter);
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static float[][] roundness(int width, int height, int depth, int[][] image, int[] threshold, int what, int neighbours, int verbosity, Object statusReporter) {
    return(float[][])nroundness(width, height, depth, image, threshold, what, neighbours, verbosity, statusReporter)[0];
  }

  /**
   * Calculates roundness volume from volume region
   */
  public static Object[] nroundness(int width, int height, int depth, int[][] image, int[] threshold, int what, int neighbours, int verbosity, Object statusReporter) {
    // Overall results
    float[][] out = new float[depth][width*height];
    Vector results = new Vector();

    // Preprocessing
    if (depth == 1) {

      // 2D: possible number of neighbours = 4, 8
      neighbours = (neighbours > 6) ? 8 : 4;
      Object[] nbo = createNeighbours(width, height, neighbours);
      int[]    offset  = (int[]) nbo[0];
      int[]    xoff    = (int[]) nbo[1];
      int[]    yoff    = (int[]) nbo[2];

      // Label image
      int background = guessBackval(image,threshold);
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][] imaa = xnLabeln.labelnBuf(width,height,image[0],background,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        int I = 0;
        if (imaa[i].length > 0) I = image[0][imaa[i][0]];
        if (imaa[i].length > 0 && (threshold == null || (threshold[0] <= I && I <= threshold[1]))) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 2D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness2D(imaa[i],width,height,image[0],what,out[0],offset,xoff,yoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    } else {

      // 3D: possible number of neighbours = 6, 18, 26
      neighbours = (neighbours > 6) ? ((neighbours > 18) ? 26 : 18) : 6;
      Object[] nbo = createNeighbours2(width, height, depth, neighbours);
      int[]    offset  = (int[]) nbo[0];
      int[]    xoff    = (int[]) nbo[1];
      int[]    yoff    = (int[]) nbo[2];
      int[]    zoff    = (int[]) nbo[3];

      // Label image
      int background = guessBackval(image,threshold);
      int nThreads = 0;
      if (nThreads <= 0) nThreads = Runtime.getRuntime().availableProcessors();
      int[][][][] imaa = xnLabeln.labelnBuf(width,height,depth,image,background,neighbours,nThreads);
      int count = 0;

      // Do roundness on each labeled object.
      for (int i = 0; i < imaa.length; i++) {
        if (statusReporter != null && verbosity > 0 && i%(imaa.length/100+1) == 0)
          showStatus(Math.round(100.0*i/imaa.length)+"% done, "+count+" regions found",statusReporter);
        int I = 0;
        // The first entry of the first slice holds {index, slice}, so its value is read as
        // image[slice][index].
        if (imaa[i].length > 0) I = image[imaa[i][0][0][1]][imaa[i][0][0][0]];
        if (imaa[i].length > 0 && (threshold == null || (threshold[0] <= I && I <= threshold[1]))) {
          count++;
          if (statusReporter != null && verbosity > 1)
            showStatus("Perform 3D roundness calculation, region "+count,statusReporter);
          // Do roundness
          Object[] oresults = roundness3D(imaa[i],width,height,depth,image,what,out,offset,xoff,yoff,zoff,statusReporter,count-1,verbosity);
          for (int p = 0; p < oresults.length; p++)
            results.add(oresults[p]);
        }
      }
    }
    return new Object[] {out,results};
  }

  //
  // per-region roundness methods
  //

  /**
   * Calculates roundness for one 2D segmented image object.
   * @param region region vector.
   * @param width image width.
   * @param height image height.
   * @param mask mask image.
   * @param what output value: 0 roundness, 1 size, 2 diameter.
   * @param out result image.
   * @param offset, xoff, yoff neighbourhood parameters.
   * @param statusReporter status reporter.
   * @param regionNo region number.
   * @param verbosity verbosity level.
   * @return an array with 3 elements:
   *   (0) # pixels of this object,
   *   (1) diameter of this object,
   *   (2) roundness of this object.
   */
  public static Object[] roundness2D(int[] region, int width, int height,
    boolean[] mask, int what, float[] out, int[] offset, int[] xoff, int[] yoff,
    Object statusReporter, int regionNo, int verbosity) {

    // Boundary of region
    int[] boundary1 = new int[region.length];
    // bindx counts the boundary pixels, which are collected first in a buffer sized for the whole
    // region.
    int bindx = 0;
    for (int i = 0; i < region.length; i++) {
      int ind = region[i];
      boolean isBoundaryIndex = false;
      for (int k = 0; !isBoundaryIndex && k < offset.length; k++) {
        int indk = ind+offset[k];
        // The neighbour's x and y are rebuilt from the index instead of trusting ind+offset. For
        // example, pixel x=0 with offset -1 would otherwise wrap to the previous row's last pixel.
        // indk is only read after the bounds test passes, because && short-circuits.
        int xin = ind%width+xoff[k];
        int yin = ind/width+yoff[k];
        // A pixel on the image edge whose only outside neighbours fall off the image is not a
        // boundary pixel. A region that fills the whole image therefore has an empty boundary, and
        // then maxr2 stays 0.
        if (0 <= xin && xin < width &&          // neighbour in image
            0 <= yin && yin < height &&
            !mask[indk])                        // and outside object mask
          isBoundaryIndex = true;
      }
      if (isBoundaryIndex)
        boundary1[bindx++] = ind;
    }
    int[] boundary = new int[bindx];
    System.arraycopy(boundary1,0,boundary,0,bindx);
    if (statusReporter != null && verbosity > 1)
      showStatus("2D roundness calculation, region "+regionNo+", boundary len. "+boundary.length,statusReporter);

    // Mean point
    double xm = 0;
    double ym = 0;
    for (int i = 0; i < region.length; i++) {
      xm += region[i]%width;
      ym += region[i]/width;
    }
    // The centroid uses every region pixel, while the distance loop below uses only boundary
    // pixels.
    xm /= region.length;
    ym /= region.length;

    // Maximum distance in boundary (squared)
    double maxr2 = 0;
    for (int i = 0; i < boundary.length; i++) {
      int x = boundary[i]%width;
      int y = boundary[i]/width;
      double r2 = Math.pow(xm-x,2)+Math.pow(ym-y,2);
      if (r2 > maxr2)
        maxr2 = r2;
    }
    // The diameter is twice the largest centroid-to-boundary distance. For a 3x3 square in a
    // larger image the centroid is (1,1), the largest r2 is 2 at the corners, and the diameter is
    // 2*sqrt(2) = 2.828.
    double diameter = 2*Math.sqrt(maxr2);

    // Compute roundness
    float rnd = (float) (4*region.length/(Math.PI*Math.pow(diameter,2)));
    // A zero diameter, such as a one-pixel region or an empty boundary, divides a positive count
    // by 0 and gives infinity. That case is mapped to this fixed finite value so the output image
    // holds no infinities.
    if (rnd == Float.POSITIVE_INFINITY)
        rnd = 2.546479f;
    float value = rnd;
    // Size instead of roundness
    if (what == 1)
      value = region.length;
    // Diameter instead of roundness
    else if (what == 2)
      value = (float) diameter;
    
    // Do result
    if (out != null)
      // Set output for all pixels in region
      for (int i = 0; i < region.length; i++)
        out[region[i]] = value;

    // Report statistics
    if (verbosity < 0) {
      // Per-region statistics are printed only for negative verbosity; positive levels drive the
      // status messages instead.
      xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
        new xParam().put(regionNo).put(region.length).put(diameter).put(rnd));
    }

    // Each region adds three values to the result list, in this order.
    return new Object[] {new Integer(region.length),new Double(diameter),new Double(rnd)};
  }

  /**
   * Calculates roundness for one 3D segmented image object.
   * @param region region vector.
   * @param width image width.
   * @param height image height.
   * @param mask binary mask.
   * @param what output value: 0 roundness, 1 size, 2 diameter.
   * @param out result image.
   * @param offset, xoff, yoff, zoff neighbourhood parameters.
   * @param statusReporter status reporter.
   * @param regionNo region number.
   * @param verbosity verbosity level.
   * @return an array with 3 elements:
   *   (0) # pixels of this object,
   *   (1) diameter of this object,
   *   (2) roundness of this object.
   */
  public static Object[] roundness3D(int[] region, int width, int height, int depth,
    boolean[] mask, int what, float[] out, int[] offset, int[] xoff, int[] yoff, int[] zoff,
    Object statusReporter, int regionNo, int verbosity) {

    // Surface of region
    int[] surface1 = new int[region.length];
    int bindx = 0;
    for (int i = 0; i < region.length; i++) {
      int ind = region[i];
      boolean isSurfaceIndex = false;
      for (int k = 0; !isSurfaceIndex && k < offset.length; k++) {
        int indk = ind+offset[k];
        int xin = ind%width+xoff[k];
        // The index spans all slices, so y must be taken modulo height. Without it y would grow by
        // height for every slice.
        int yin = (ind/width)%height+yoff[k];
        int zin = ind/(width*height)+zoff[k];
        if (0 <= xin && xin < width &&       // neighbour in image
            0 <= yin && yin < height &&
            0 <= zin && zin < depth &&
            !mask[indk])                     // and outside object mask
          isSurfaceIndex = true;
      }
      if (isSurfaceIndex)
        surface1[bindx++] = ind;
    }
    // The surface is collected here, but only its length is used, for the status message. The
    // diameter below is taken over all region voxels.
    int[] surface = new int[bindx];
    System.arraycopy(surface1,0,surface,0,bindx);
    if (statusReporter != null && verbosity > 1)
      showStatus("3D roundness calculation, region "+regionNo+", surface len. "+surface.length,statusReporter);

    // Mean point
    double xm = 0.0;
    double ym = 0.0;
    double zm = 0.;
    for (int i = 0; i < region.length; i++) {
      xm += region[i]%width;
      ym += (region[i]/width)%height;
      zm += region[i]/(width*height);
    }
    xm /= region.length;
    ym /= region.length;
    zm /= region.length;

    // Maximum distance in region (squared)
    double maxr2 = 0;
    for (int i = 0; i < region.length; i++) {
      int x = region[i]%width;
      int y = (region[i]/width)%height;
      int z = region[i]/(width*height);
      // Every region voxel is scanned here, not only the surface, so the cost is one pass over the
      // region.
      double r2 = Math.pow(xm-x,2)+Math.pow(ym-y,2)+Math.pow(zm-z,2);
      if (r2 > maxr2)
        maxr2 = r2;
    }
    double diameter = 2*Math.sqrt(maxr2);

    // Compute roundness
    float rnd = (float) (6*region.length/(Math.PI*Math.pow(diameter,3)));
    if (rnd == Float.POSITIVE_INFINITY)
        rnd = 2.546479f;
    float value = rnd;
    // Size instead of roundness
    if (what == 1)
      value = region.length;
    // Diameter instead of roundness
    else if (what == 2)
      value = (float) diameter;
  
    // Do result
    if (out != null)
      // Set output for all pixels in region
      for (int i = 0; i < region.length; i++)
        out[region[i]] = value;

    // Report statistics
    if (verbosity < 0) {
      xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
        new xParam().put(regionNo).put(region.length).put(diameter).put(rnd));
    }

    return new Object[] {new Integer(region.length),new Double(diameter),new Double(rnd)};
  }

  /**
   * Calculates roundness for one 3D segmented image object.
   * @param region region 3D vector (first index holds the slice).
   * @param width image width.
   * @param height image height.
   * @param mask binary mask.
   * @param what what to output: 0 roundness, 1 size, 2 diameter
   * @param out result image volume.
   * @param offset, xoff, yoff, zoff neighbourhood parameters.
   * @param statusReporter status reporter.
   * @param regionNo region number.
   * @param verbosity verbosity level.
   * @return an array with three elements<br>
   *   (0) # pixels of this object,<br>
   *   (1) diameter of this object,<br>
   *   (2) roundness of this object.
   */
  public static Object[] roundness3D(int[][][] region, int width, int height, int depth,
    boolean[][] mask, int what, float[][] out, int[] offset, int[] xoff, int[] yoff, int[] zoff,
    Object statusReporter, int regionNo, int verbosity) {

    // Surface of region
    // region.length counts slices, so the buffer is sized by the voxels of all slices.
    int voxels = 0;
    for (int i = 0; i < region.length; i++) voxels += region[i].length;
    int[][] surface1 = new int[voxels][];
    int bindx = 0;
    for (int i = 0; i < region.length; i++) {
      for (int j = 0; j < region[i].length; j++) {
        int[] v = region[i][j];
        boolean isSurfaceIndex = false;
        for (int k = 0; !isSurfaceIndex && k < offset.length; k++) {
          int indk = v[0]+offset[k];
          // v[0] is the index within the slice, so y needs no modulo, unlike the flat-index
          // version.
          int xin = v[0]%width+xoff[k];
          int yin = v[0]/width+yoff[k];
          int zin = v[1]+zoff[k];
          if (0 <= xin && xin < width &&       // neighbour in image
              0 <= yin && yin < height &&
              0 <= zin && zin < depth &&
              !mask[zin][indk])                // and outside object mask
            isSurfaceIndex = true;
        }
        if (isSurfaceIndex)
          surface1[bindx++] = v;
      }
    }
    int[][] surface = new int[bindx][];
    for (int i = 0; i < bindx; i++)
      surface[i] = surface1[i];

    // Mean point
    double xm = 0.0;
    double ym = 0.0;
    double zm = 0.;
    // The region is spread over slices with no single length, so voxels are counted here. The
    // count is a long, and for what == 1 it is stored as a float.
    long count = 0;
    for (int i = 0; i < region.length; i++)
      for (int j = 0; j < region[i].length; j++) {
        xm += region[i][j][0]%width;
        ym += region[i][j][0]/width;
        zm += region[i][j][1];
        count++;
      }
    xm /= count;
    ym /= count;
    zm /= count;
    // The number in this message is the total voxel count of the region.
    if (statusReporter != null && verbosity > 1)
      showStatus("3D roundness calculation, region "+regionNo+", surface len. "+count,statusReporter);

    // Maximum distance in region (squared)
    double maxr2 = 0;
    for (int i = 0; i < region.length; i++)
      for (int j = 0; j < region[i].length; j++) {
        int x = region[i][j][0]%width;
        int y = region[i][j][0]/width;
        int z = region[i][j][1];
        double r2 = Math.pow(xm-x,2)+Math.pow(ym-y,2)+Math.pow(zm-z,2);
        if (r2 > maxr2)
          maxr2 = r2;
      }
    double diameter = 2*Math.sqrt(maxr2);

    // Compute roundness
    float rnd = (float) (6*count/(Math.PI*Math.pow(diameter,3)));
    if (rnd == Float.POSITIVE_INFINITY)
        rnd = 2.546479f;
    float value = rnd;
    // Size instead of roundness
    if (what == 1)
      value = count;
    // Diameter instead of roundness
    else if (what == 2)
      value = (float) diameter;

    // Do result
    for (int i = 0; i < region.length; i++)
      for (int j = 0; j < region[i].length; j++)
        out[region[i][j][1]][region[i][j][0]] = value;

    // Report statistics
    if (verbosity < 0) {
      xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
        new xParam().put(regionNo).put(count).put(diameter).put(rnd));
    }

    // The size is a Long here, while the flat-array versions return an Integer.
    return new Object[] {new Long(count),new Double(diameter),new Double(rnd)};
  }

  /**
   * Calculates roundness for one 2D segmented image object.
   * @param region region vector.
   * @param width image width.
   * @param height image height.
   * @param image label image.
   * @param what output value: 0 roundness, 1 size, 2 diameter.
   * @param out result image.
   * @param offset, xoff, yoff neighbourhood parameters.
   * @param statusReporter status reporter.
   * @param regionNo region number.
   * @param verbosity verbosity level.
   * @return an array with 3 elements:
   *   (0) # pixels of this object,
   *   (1) diameter of this object,
   *   (2) roundness of this object.
   */
  public static Object[] roundness2D(int[] region, int width, int height,
    int[] image, int what, float[] out, int[] offset, int[] xoff, int[] yoff,
    Object statusReporter, int regionNo, int verbosity) {

    // Get connectivity value of region
    int con = image[region[0]];

    // Boundary of region
    int[] boundary1 = new int[region.length];
    int bindx = 0;
    for (int i = 0; i < region.length; i++) {
      int ind = region[i];
      boolean isBoundaryIndex = false;
      for (int k = 0; !isBoundaryIndex && k < offset.length; k++) {
	int indk = ind+offset[k];
	int xin = ind%width+xoff[k];
	int yin = ind/width+yoff[k];
	if (0 <= xin && xin < width &&          // neighbour in image
	    0 <= yin && yin < height &&
	    (image[indk] != con))               // and different to region value
	  isBoundaryIndex = true;
      }
      if (isBoundaryIndex)
	boundary1[bindx++] = ind;
    }
    int[] boundary = new int[bindx];
    System.arraycopy(boundary1,0,boundary,0,bindx);
    if (statusReporter != null && verbosity > 1)
      showStatus("2D roundness calculation, region "+regionNo+", boundary len. "+boundary.length,statusReporter);

    // Mean point
    double xm = 0.0;
    double ym = 0.0;
    for (int i = 0; i < region.length; i++) {
      xm += region[i]%width;
      ym += region[i]/width;
    }
    xm /= region.length;
    ym /= region.length;

    // Maximum distance in boundary (squared)
    double maxr2 = 0;
    for (int i = 0; i < boundary.length; i++) {
      int x = boundary[i]%width;
      int y = boundary[i]/width;
      double r2 = Math.pow(xm-x,2)+Math.pow(ym-y,2);
      if (r2 > maxr2)
        maxr2 = r2;
    }
    double diameter = 2*Math.sqrt(maxr2);

    // Compute roundness
    float rnd = (float) (4*region.length/(Math.PI*Math.pow(diameter,2)));
    // The same zero-diameter rule as in the mask version applies.
    if (rnd == Float.POSITIVE_INFINITY)
        rnd = 2.546479f;
    float value = rnd;
    // Size instead of roundness
    if (what == 1)
      value = region.length;
    // Diameter instead of roundness
    else if (what == 2)
      value = (float) diameter;

    // Do result
    if (out != null)
      // Set output for all pixels in region
      for (int i = 0; i < region.length; i++)
        out[region[i]] = value;

    // Report statistics
    if (verbosity < 0) {
      xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
        new xParam().put(regionNo).put(region.length).put(diameter).put(rnd));
    }

    return new Object[] {new Integer(region.length),new Double(diameter),new Double(rnd)};
  }

  /**
   * Calculates roundness for one 3D segmented image object.
   * @param region region vector.
   * @param width image width.
   * @param height image height.
   * @param image image with region labels.
   * @param what output value: 0 roundness, 1 size, 2 diameter.
   * @param out result image.
   * @param offset, xoff, yoff, zoff neighbourhood parameters.
   * @param statusReporter status reporter.
   * @param regionNo region number.
   * @param verbosity verbosity level.
   * @return an array with 3 elements:
   *   (0) # pixels of this object,
   *   (1) diameter of this object,
   *   (2) roundness of this object.
   */
  public static Object[] roundness3D(int[] region, int width, int height, int depth,
    int[] image, int what, float[] out, int[] offset, int[] xoff, int[] yoff, int[] zoff,
    Object statusReporter, int regionNo, int verbosity) {

    // Get connectivity value of region
    int con = image[region[0]];

    // Surface of region
    int[] surface1 = new int[region.length];
    int bindx = 0;
    for (int i = 0; i < region.length; i++) {
      int ind = region[i];
      boolean isSurfaceIndex = false;
      for (int k = 0; !isSurfaceIndex && k < offset.length; k++) {
        int indk = ind+offset[k];
        int xin = ind%width+xoff[k];
        int yin = (ind/width)%height+yoff[k];
        int zin = ind/(width*height)+zoff[k];
        if (0 <= xin && xin < width &&       // neighbour in image
            0 <= yin && yin < height &&
            0 <= zin && zin < depth &&
            (image[indk] != con))            // and different to region value
          isSurfaceIndex = true;
      }
      if (isSurfaceIndex)
        surface1[bindx++] = ind;
    }
    int[] surface = new int[bindx];
    System.arraycopy(surface1,0,surface,0,bindx);
    if (statusReporter != null && verbosity > 1)
      showStatus("3D roundness calculation, region "+regionNo+", surface len. "+surface.length,statusReporter);

    // Mean point
    double xm = 0.0;
    double ym = 0.0;
    double zm = 0.;
    for (int i = 0; i < region.length; i++) {
      xm += region[i]%width;
      ym += (region[i]/width)%height;
      zm += region[i]/(width*height);
    }
    xm /= region.length;
    ym /= region.length;
    zm /= region.length;

    // Maximum distance in region (squared)
    double maxr2 = 0;
    for (int i = 0; i < region.length; i++) {
      int x = region[i]%width;
      int y = (region[i]/width)%height;
      int z = region[i]/(width*height);
      double r2 = Math.pow(xm-x,2)+Math.pow(ym-y,2)+Math.pow(zm-z,2);
      if (r2 > maxr2)
        maxr2 = r2;
    }
    double diameter = 2*Math.sqrt(maxr2);

    // Compute roundness
    float rnd = (float) (6*region.length/(Math.PI*Math.pow(diameter,3)));
    if (rnd == Float.POSITIVE_INFINITY)
        rnd = 2.546479f;
    float value = rnd;
    // Size instead of roundness
    if (what == 1)
      value = region.length;
    // Diameter instead of roundness
    else if (what == 2)
      value = (float) diameter;

    // Do result
    if (out != null)
      // Set output for all pixels in region
      for (int i = 0; i < region.length; i++)
        out[region[i]] = value;

    // Report statistics
    if (verbosity < 0) {
      xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
        new xParam().put(regionNo).put(region.length).put(diameter).put(rnd));
    }

    return new Object[] {new Integer(region.length),new Double(diameter),new Double(rnd)};
  }

  /**
   * Calculates roundness for one 3D segmented image object.
   * @param region region 3D vector (first index holds the slice).
   * @param width image width.
   * @param height image height.
   * @param image image with region labels.
   * @param what what to calculate: 0 roundness, 1 size, 2 diameter.
   * @param out result image volume.
   * @param offset, xoff, yoff, zoff neighbourhood parameters.
   * @param statusReporter status reporter.
   * @param regionNo region number.
   * @param verbosity verbosity level.
   * @return an array with three elements:<br>
   *   (0) # pixels of this object,<br>
   *   (1) diameter of this object,<br>
   *   (2) roundness of this object.
   */
  public static Object[] roundness3D(int[][][] region, int width, int height, int depth,
    int[][] image, int what, float[][] out, int[] offset, int[] xoff, int[] yoff, int[] zoff,
    Object statusReporter, int regionNo, int verbosity) {

    // Get connectivity value of region
    int con = image[region[0][0][1]][region[0][0][0]];

    // Surface of region
    // region.length counts slices, so the buffer is sized by the voxels of all slices.
    int voxels = 0;
    for (int i = 0; i < region.length; i++) voxels += region[i].length;
    int[][] surface1 = new int[voxels][];
    int bindx = 0;
    for (int i = 0; i < region.length; i++) {
      for (int j = 0; j < region[i].length; j++) {
        int[] v = region[i][j];
        boolean isSurfaceIndex = false;
        for (int k = 0; !isSurfaceIndex && k < offset.length; k++) {
          int indk = v[0]+offset[k];
          int xin  = v[0]%width+xoff[k];
          int yin  = v[0]/width+yoff[k];
          int zin  = v[1]+zoff[k];
          if (0 <= xin && xin < width &&       // neighbour in image
              0 <= yin && yin < height &&
              0 <= zin && zin < depth &&
              (image[zin][indk] != con))       // and different to region value
            isSurfaceIndex = true;
        }
        if (isSurfaceIndex)
          surface1[bindx++] = v;
      }
    }
    int[][] surface = new int[bindx][];
    for (int i = 0; i < bindx; i++)
      surface[i] = surface1[i];

    // Mean point
    double xm   = 0.;
    double ym   = 0.;
    double zm   = 0.;
    long   count = 0;
    for (int i = 0; i < region.length; i++)
      for (int j = 0; j < region[i].length; j++) {
        xm += region[i][j][0]%width;
        ym += region[i][j][0]/width;
        zm += region[i][j][1];
        count++;
      }
    xm /= count;
    ym /= count;
    zm /= count;
    if (statusReporter != null && verbosity > 1)
      showStatus("3D roundness calculation, region "+regionNo+", surface len. "+count,statusReporter);

    // Maximum distance in region (squared)
    double maxr2 = 0;
    for (int i = 0; i < region.length; i++)
      for (int j = 0; j < region[i].length; j++) {
        int x = region[i][j][0]%width;
        int y = region[i][j][0]/width;
        int z = region[i][j][1];
        double r2 = Math.pow(xm-x,2)+Math.pow(ym-y,2)+Math.pow(zm-z,2);
        if (r2 > maxr2)
          maxr2 = r2;
      }
    double diameter  = 2*Math.sqrt(maxr2);

    // Compute roundness
    float rnd = (float) (6*count/(Math.PI*Math.pow(diameter,3)));
    if (rnd == Float.POSITIVE_INFINITY)
        rnd = 2.546479f;
    float value = rnd;
    // size intead of roundness
    if (what == 1)
      value = count;
    // diameter intead of roundness
    else if (what == 2)
      value = (float) diameter;

    // Do result
    for (int i = 0; i < region.length; i++)
      for (int j = 0; j < region[i].length; j++)
        out[region[i][j][1]][region[i][j][0]] = value;

    // Report statistics
    if (verbosity < 0) {
      xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
        new xParam().put(regionNo).put(count).put(diameter).put(rnd));
    }

    return new Object[] {new Long(count),new Double(diameter),new Double(rnd)};
  }

  //
  // auxiliary methods
  //

  /**
   * Guesses background value.
   */
  public static int guessBackval(int[] image, int[] threshold)
  {
    // Index 1 of the xMinMax.minmax result decides which heuristic applies. A null threshold
    // means no background, so every region is labeled.
    if (threshold == null)
      return Integer.MIN_VALUE;
    if (xMinMax.minmax(image)[1] > 0) {
      // heuristic for positive values
      if (threshold[0] > 0)
        return 0;
    } else {
      // heuristic for negative values: opaque black in ARGB
      if (threshold[0] > 0xff000000)
        return 0xff000000;
    }
    // Integer.MIN_VALUE is returned when neither heuristic applies. It is the smallest int value.
    return Integer.MIN_VALUE;
  }

  /**
   * Guesses background value.
   */
  public static int guessBackval(int[][] image, int[] threshold)
  {
    if (threshold == null)
      return Integer.MIN_VALUE;
    if (xMinMax.minmax(image)[1] > 0) {
      // heuristic for positive values
      if (threshold[0] > 0)
        return 0;
    } else {
      // heuristic for negative values: opaque black in ARGB
      if (threshold[0] > 0xff000000)
        return 0xff000000;
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Creates neighbourhood vector lists.
   */
  public static Object[] createNeighbours(int width, int height, int neighbours) {
    if (neighbours != 4 && neighbours != 8)
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    // Calculates pixel mask
    int[] x = new int[neighbours];
    int[] y = new int[neighbours];
    int n = 0;
    for (int j = -1; j <= 1; j++)
      for (int i = -1; i <= 1; i++) {
	int dx = Math.abs(i);
	int dy = Math.abs(j);
	// The centre (dx+dy == 0) is never included. For 4 neighbours only edge neighbours are taken;
	// for 8 the diagonals are added. Entries run row by row from j=-1.
	if (dx+dy == 1 || (dx+dy == 2 && neighbours == 8)) {
	  x[n] = i;
	  y[n] = j;
	  n++;
	}
      }
    // Offset
    int[] offset = new int[x.length];
    for (int i = 0; i < offset.length; i++)
      offset[i] = x[i]+y[i]*width;
    return new Object[] {offset,x,y};
  }

  /**
   * Creates 3D neighbourhood vector lists.
   */
  public static Object[] createNeighbours(int width, int height, int depth, int neighbours) {
    if (neighbours != 6 && neighbours != 18 && neighbours != 26)
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    // Calculates pixel mask
    int[] x = new int[neighbours];
    int[] y = new int[neighbours];
    int[] z = new int[neighbours];
    int n = 0;
    for (int k = -1; k <= 1; k++)
    for (int j = -1; j <= 1; j++)
      for (int i = -1; i <= 1; i++) {
        int dx = Math.abs(i);
        int dy = Math.abs(j);
        int dz = Math.abs(k);
        // 6 takes face neighbours, 18 adds edge neighbours and 26 adds corners. The counts match
        // the array sizes, so n never exceeds neighbours.
        if (dx+dy+dz == 1 || (dx+dy+dz == 2 && neighbours > 6) || (dx+dy+dz == 3 && neighbours == 26)) {
          x[n] = i;
          y[n] = j;
          z[n] = k;
          n++;
        }
      }
    // Offset
    int[] offset = new int[x.length];
    for (int i = 0; i < offset.length; i++)
      offset[i] = x[i]+y[i]*width+z[i]*width*height;
    return new Object[] {offset,x,y,z};
  }

  /**
   * Creates 3D neighbourhood vector lists. 2D offsets for neighbours
   * in one slice;
   */
  public static Object[] createNeighbours2(int width, int height, int depth, int neighbours) {
    if (neighbours != 6 && neighbours != 18 && neighbours != 26)
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    // Calculates pixel mask
    int[] x = new int[neighbours];
    int[] y = new int[neighbours];
    int[] z = new int[neighbours];
    int n = 0;
    for (int k = -1; k <= 1; k++)
      for (int j = -1; j <= 1; j++)
        for (int i = -1; i <= 1; i++) {
          int dx = Math.abs(i);
          int dy = Math.abs(j);
          int dz = Math.abs(k);
          if (dx+dy+dz == 1 || (dx+dy+dz == 2 && neighbours > 6) || (dx+dy+dz == 3 && neighbours == 26)) {
            x[n] = i;
            y[n] = j;
            z[n] = k;
            n++;
          }
        }
    // Offset
    int[] offset = new int[x.length];
    for (int i = 0; i < offset.length; i++)
      offset[i] = x[i]+y[i]*width;
    return new Object[] {offset,x,y,z};
  }

  /**
   * Show status message.
   */
  public static void showStatus(String status, Object statusReporter) {
    try {
      // printStatus(String) is looked up by reflection, so any object with a public method of that
      // name can serve as a reporter.
      statusReporter.getClass().getMethod("printStatus",new Class[] {String.class}).
        invoke(statusReporter,new Object[] {status});
    } catch (Exception e) {
      // Any failure, including a missing method, is printed and not rethrown, so a bad reporter
      // never stops the calculation.
      System.out.println(e.toString());
    }
  }
  /**
   * This is an instance method so that an xRoundness object can be passed as a status reporter, as
   * main does.
   */
  public void printStatus(String status) {
    System.out.println(status);
  }

}
