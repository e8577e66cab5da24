import javax.microedition.media.TimeBase;

/**
 * TimeBase giving wall clock time in milliseconds.
 */
public final class SystemTimeBase implements TimeBase{
  public final long getTime() {
    long time = System.currentTimeMillis();
    return time;
  }
}
