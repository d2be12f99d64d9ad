package xjava.file;

import java.io.File;

public class xFile {

  /**
   * Creates a directory with any missing parents.
   */
  public static void mkdir(String dir) {
    // Succeeds quietly where the directory already exists.
    new File(dir).mkdirs();
  }

}
