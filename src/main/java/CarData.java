/**
 * Per-car tables read from "/l": speedFactors scales a car's speed for the speedometer;
 * levels1 and levels2 are kept as read.
 */
public final class CarData {

	public static byte[] speedFactors;
	public static byte[] levels1;
	public static byte[] levels2;
}
