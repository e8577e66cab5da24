import javax.microedition.media.TimeBase;

/**
 * TimeBase giving wall clock time in microseconds, as TimeBase.getTime is defined.
 */
public final class SystemTimeBase implements TimeBase{
  public final long getTime() {
    return System.currentTimeMillis() * 1000;
  }
}
