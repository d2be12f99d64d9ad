package xjava.printf;

import java.util.Locale;

public class xFormat {

  /**
   * Prints C-style formatted text to standard output.
   */
  public static void printf(String format, xParam params) {
    // Locale.ROOT prints '.' as the decimal point whatever the default locale.
    System.out.print(String.format(Locale.ROOT, format, params.values.toArray()));
  }

}
