import java.io.PrintStream;

/**
 * Static logging streams and a clock that can run on game ticks.
 */
public final class Log {

	/** Text output stream used for logging. */
	public static PrintStream out = System.out;

	/** Text output stream used for error messages. */
	public static PrintStream err = System.err;

	/** Tick counter advanced by idle(). */
	public static long tickCount = 0;

	/** Tick interval defaults to 100 millis. */
	public static long tickInterval = 100;

	/** Clock flag decides measuring time between tick calls or real time. */
	public static boolean useRealClock = false;

	// //////////////////////////////////////////////////////////////////////////

	public static long now() {
		// Simulated time is tickCount * tickInterval, so 25 ticks at 100 ms gives 2500.
		if (useRealClock)
			return System.currentTimeMillis();
		else
			return tickCount * tickInterval;
	}

	// //////////////////////////////////////////////////////////////////////////

	public static void copyArray(Object src, int srcPos, Object dest,
			int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	// //////////////////////////////////////////////////////////////////////////

	public static void idle() {
		tickCount++;
	}
}
