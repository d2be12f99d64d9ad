package xjava.utilities;

public class xTimer {

  /**
   * Duration in days, hours, minutes and seconds.
   * @param millis duration in milliseconds.
   */
  public static String calcDHMS(long millis) {
    long s = millis/1000;
    // 90061001 ms gives "1 d 1 h 1 min 1.001 s".
    return (s/86400)+" d "+(s/3600%24)+" h "+(s/60%60)+" min "+(s%60)+"."+String.format("%03d", millis%1000)+" s";
  }

}
