/**
 * Maps the phone's key codes to the codes the game tests (GMIDlet's KEY_ constants): arrows -1 to
 * -4, select -5, soft keys -6 and -7, digits 48 to 57 and '*' 42. The host already sends these
 * codes, so they pass unchanged.
 */
public final class KeyMapper {

	public static int map(int keyCode) {
		return keyCode;
	}
}
