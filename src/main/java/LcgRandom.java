public final class LcgRandom
{
	private static long seed = Log.now();

	public static String text=null;
	public static long counter = 0;
	public static int limit = 0;
	public static int count = 0;

	// linear congruential step, returns the top bits of the 48-bit state
	public static int nextBits( int bits )
	{
		seed = ((seed * 25214903917L) + 11) & ((1L << 48) - 1);

		return (int)(seed >>> (48 - bits));
	}
}
