package xjava.utilities;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class xArgs {

  // Declared options, in the order they were put.
  private final ArrayList<String>  names = new ArrayList<String>();
  private final ArrayList<String>  keys  = new ArrayList<String>();
  private final ArrayList<Character> types = new ArrayList<Character>();
  private final ArrayList<String>  helps = new ArrayList<String>();
  private final ArrayList<Integer> mins  = new ArrayList<Integer>();

  /**
   * Declares an option that takes one value ('i', 'd', 's') or none ('b').
   * The key is the first word of the name.
   */
  public xArgs put(String name, char type, String help) {
    // A min of -1 marks an option with a single value.
    return put(name, type, help, -1);
  }

  /**
   * Declares an option that takes all following words up to the next key,
   * at least min of them, as an int[] ('i') or double[] ('d').
   */
  public xArgs put(String name, char type, String help, int min) {
    names.add(name);
    // "-n  <n>" gives the key "-n". The rest shows only in the usage.
    keys.add(name.trim().split("\\s+")[0]);
    types.add(type);
    helps.add(help);
    mins.add(min);
    return this;
  }

  /**
   * Parses the command line. Returns one entry per put option, in the order
   * they were put, and null for each option not given. -u prints the usage
   * and ends the program; a wrong option or value prints what is wrong and
   * the usage, and ends the program with status 1.
   */
  public static Object[] getArgs(String[] argv, String className, String description, xArgs args) {
    Object[] o = new Object[args.keys.size()];
    try {
      for (int i = 0; i < argv.length; i++) {
        // -u is honoured anywhere on the line, even after other options.
        if (argv[i].equals("-u")) {
          args.usage(className, description);
          System.exit(0);
        }
        // If a key is declared twice, the first wins. An option given twice keeps its last value.
        int k = args.keys.indexOf(argv[i]);
        if (k < 0)
          throw new IllegalArgumentException("Unknown option "+argv[i]);
        char type = args.types.get(k);
        int min = args.mins.get(k);
        if (type == 'b') {
          o[k] = Boolean.TRUE;
        } else if (min < 0) {
          // Any word that is not a key counts as a value, so "-1" is a negative number, not an
          // option.
          if (i+1 >= argv.length || argv[i+1].equals("-u") || args.keys.contains(argv[i+1]))
            throw new IllegalArgumentException("Missing value for option "+argv[i]);
          o[k] = value(argv[i], argv[++i], type);
        } else {
          int j = i+1;
          // A list runs to the next key, -u or the end. "-t -16777215 0 -n" gives -t two values.
          while (j < argv.length && !argv[j].equals("-u") && !args.keys.contains(argv[j]))
            j++;
          if (j-i-1 < min)
            throw new IllegalArgumentException("Option "+argv[i]+" needs at least "+min+" values");
          // 'i' gives int[], any other type double[].
          Object list = (type == 'i') ? new int[j-i-1] : new double[j-i-1];
          for (int n = 0; n < j-i-1; n++)
            Array.set(list, n, value(argv[i], argv[i+1+n], type));
          o[k] = list;
          // The loop's i++ then lands on the word after the list.
          i = j-1;
        }
      }
    } catch (IllegalArgumentException e) {
      System.out.println(e.getMessage());
      args.usage(className, description);
      // Status 1 separates errors from the 0 after -u.
      System.exit(1);
    }
    return o;
  }

  /**
   * Converts one word to the value of an option type.
   */
  private static Object value(String key, String word, char type) {
    try {
      // Rejects "1.5" and values beyond the int range.
      if (type == 'i') return Integer.valueOf(word);
      if (type == 'd') return Double.valueOf(word);
      return word;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Option "+key+": '"+word+"' is not "+(type == 'i' ? "an int" : "a number"));
    }
  }

  /**
   * Prints the usage with all options.
   */
  private void usage(String className, String description) {
    System.out.println("Usage: java "+className+" [options]\n\n"+description+"\n\nOptions:");
    for (int i = 0; i < names.size(); i++)
      System.out.println("  "+names.get(i)+"\n        "+helps.get(i));
    System.out.println("  -u\n        Print this usage.");
  }

}
