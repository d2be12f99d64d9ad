package xjava.printf;

import java.util.ArrayList;

public class xParam {

  // Values in the order they were put.
  final ArrayList<Object> values = new ArrayList<Object>();

  /**
   * Adds a value (int, long, float or double).
   */
  public xParam put(Object value) {
    // Returns this so calls chain. Put order is argument order.
    values.add(value);
    return this;
  }

}
