/*
 * Stand-in (stub) for JSR-135's javax.microedition.media.TimeBase, which MicroEmulator 2.0.4 lacks.
 * On a phone the host supplies it. Here it is on the MIDlet's compile classpath and on the
 * emulator's classpath (target/racing-stubs.jar), never inside the MIDlet jar.
 */
package javax.microedition.media;

public interface TimeBase {
	long getTime();
}
