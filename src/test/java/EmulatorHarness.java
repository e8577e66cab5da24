/*
 * Runs the MIDlet inside MicroEmulator 2.0.4 in the test's own JVM, headless.
 *
 *	@RunWith(EmulatorHarness.Runner.class)
 *	public class StartTest {
 *		@Test
 *		public void menu() throws Exception {
 *			EmulatorHarness h = EmulatorHarness.start("/test.jad");
 *			h.waitUntil(20000, () -> RacingCanvas.appState == ...);
 *			h.key(GMIDlet.KEY_CENTER_SOFT);
 *
 * For each test method the Runner makes a fresh class loader (Loader, a MicroEmulator
 * MIDletClassLoader) that defines the game's classes from target/classes, instrumented as the
 * emulator does it for a MIDlet jar, and the test class from target/test-classes as it is. The
 * test and the running MIDlet so share one set of classes: a test reads RacingCanvas.appState and
 * calls the canvas directly, and every method begins with fresh static fields, as after a new
 * start on a phone. @BeforeClass and @AfterClass run once per method.
 *
 * The emulator itself (device, memory record stores, licence stand-in) lives once per JVM. What a
 * test method stores in RMS is still there for the next method of the same class (order the
 * methods with @FixMethodOrder(MethodSorters.NAME_ASCENDING)). Surefire forks one JVM per test
 * class, so each class begins with empty record stores. A JAD whose MRC-URL names 127.0.0.1 or
 * localhost gets the licence stand-in on a free port, and the MIDlet sees that port in MRC-URL.
 *
 * As in MicroEmulator: notifyDestroyed does not end the JVM and does not call destroyApp; the
 * emulator shows its launcher (destroyed() tells). platformRequest answers false; it is recorded.
 * After each method the Runner calls destroyApp(true) on a MIDlet still running.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.JadMidletEntry;
import org.microemu.util.JadProperties;

public final class EmulatorHarness {

	private static Emulator emulator;
	private static Loader loader;
	private static LicenseServer licenseServer;
	private static EmulatorHarness running;

	/** Uncaught throwables: of any thread, of a MIDlet thread, of startApp. */
	private static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	private static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

	private final Class<?> midletClass;
	private volatile MIDlet midlet;

	private EmulatorHarness(Class<?> midletClass) {
		this.midletClass = midletClass;
	}

	/**
	 * Starts the MIDlet that a JAD names (a file, else a test resource such as "/test.jad"), with
	 * the JAD's properties; keyValues override or add properties ("DemoTime", "1", ...). Returns
	 * once the MIDlet object exists; its startApp goes on in a thread of its own.
	 */
	public static EmulatorHarness start(String jad, String... keyValues) throws Exception {
		if (loader == null) {
			throw new IllegalStateException("run the test class with @RunWith(EmulatorHarness.Runner.class)");
		}
		stop();
		JadProperties props = new JadProperties();
		InputStream in = new File(jad).isFile() ? new FileInputStream(jad) : EmulatorHarness.class.getResourceAsStream(jad);
		try {
			props.read(in);
		} finally {
			in.close();
		}
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			props.getMainAttributes().putValue(keyValues[i], keyValues[i + 1]);
		}
		startEmulator();
		startLicenseServer(props);
		JadMidletEntry entry = (JadMidletEntry) props.getMidletEntries().get(0);
		final EmulatorHarness h = new EmulatorHarness(loader.loadClass(entry.getClassName()));
		platformRequests.clear();
		emulator.open(props, new MIDletEntry(entry.getName(), h.midletClass));
		running = h;
		new Thread("MIDlet start") {
			public void run() {
				emulator.initMIDlet(true);
			}
		}.start();
		h.waitUntil(10000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return h.midletClass.isInstance(MIDletBridge.getCurrentMIDlet());
			}
		});
		h.midlet = MIDletBridge.getCurrentMIDlet();
		return h;
	}

	/** Destroys the running MIDlet, if any (destroyApp(true)), and waits for its threads to end. */
	public static void stop() {
		EmulatorHarness h = running;
		running = null;
		if (h == null || h.midlet == null) {
			return;
		}
		MIDletContext context = MIDletBridge.getMIDletContext(h.midlet);
		if (context != null) {
			try {
				context.getMIDletAccess().destroyApp(true);
			} catch (Throwable e) {
				errors.add(e);
			}
		}
		long end = System.currentTimeMillis() + 7000;
		while (MIDletThread.hasRunningThreads(context) && System.currentTimeMillis() < end) {
			sleep(50);
		}
	}

	/** The MIDlet object (cast it to the MIDlet's class). */
	public MIDlet midlet() {
		return midlet;
	}

	/** The Displayable the MIDlet's Display shows now, or null. */
	public Displayable current() {
		DisplayAccess d = displayAccess();
		return d == null ? null : d.getCurrent();
	}

	/** Key events as the emulator's keypad sends them: through the Display's event queue. */
	public void press(int keyCode) {
		displayAccess().keyPressed(keyCode);
	}

	public void release(int keyCode) {
		displayAccess().keyReleased(keyCode);
	}

	/** Press, then release. */
	public void key(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	/** Waits until the condition holds (an exception in it counts as false); fails after timeoutMs. */
	public void waitUntil(long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms; uncaught errors: " + errors);
			}
			sleep(20);
		}
	}

	/** True once the MIDlet called notifyDestroyed. */
	public boolean destroyed() {
		return emulator.destroyed;
	}

	/** The URLs that the MIDlet passed to platformRequest, oldest first. */
	public List<String> platformRequests() {
		return new ArrayList<String>(platformRequests);
	}

	/** The request URIs that the licence stand-in received in this JVM, oldest first. */
	public List<?> licenseRequests() {
		return new ArrayList<Object>(licenseServer.requests);
	}

	/** Throwables that no one caught (startApp, MIDlet threads, event threads) in this JVM. */
	public List<Throwable> errors() {
		return new ArrayList<Throwable>(errors);
	}

	/** Writes the phone's screen as last painted to a PNG file. */
	public void screenshot(File png) throws IOException {
		J2SEMutableImage image = (J2SEMutableImage) emulator.context.getDisplayComponent().getDisplayImage();
		ImageIO.write((java.awt.image.RenderedImage) image.getImage(), "png", png);
	}

	private DisplayAccess displayAccess() {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		return context == null ? null : context.getMIDletAccess().getDisplayAccess();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static void startEmulator() {
		if (emulator != null) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				errors.add(e);
				e.printStackTrace();
			}
		});
		Logger.addAppender(new org.microemu.log.LoggerAppender() {
			public void append(LoggingEvent event) {
				String m = event.getMessage();
				if (event.getThrowable() != null && m != null
						&& (m.startsWith("MIDletThread throws") || m.indexOf("Unable to start MIDlet") >= 0)) {
					errors.add(event.getThrowable());
				}
			}
		});
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		emulator = new Emulator(new Context());
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** A MRC-URL on this machine gets the licence stand-in, on a free port that the URL then names. */
	private static void startLicenseServer(JadProperties props) throws IOException {
		String url = props.getProperty("MRC-URL");
		URI uri = url == null ? null : URI.create(url);
		if (uri == null || !("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))) {
			return;
		}
		if (licenseServer == null) {
			licenseServer = new LicenseServer(0);
		}
		props.getMainAttributes().putValue("MRC-URL", url.replace(uri.getHost() + ":" + uri.getPort(),
				"127.0.0.1:" + licenseServer.port()));
	}

	/** MicroEmulator's Common, given the JAD and the MIDlet class the way its launcher gets them. */
	static final class Emulator extends Common {
		final Context context;
		volatile boolean destroyed;

		Emulator(Context context) {
			super(context);
			this.context = context;
		}

		void open(JadProperties props, MIDletEntry entry) {
			jad = props;
			destroyed = false;
			Launcher.removeMIDletEntries();
			Launcher.setSuiteName(props.getSuiteName());
			Launcher.addMIDletEntry(entry);
			startLauncher(null);
		}

		public void notifyDestroyed(MIDletContext midletContext) {
			destroyed = true;
			super.notifyDestroyed(midletContext);
		}
	}

	/** As in MicroEmulator's Headless, but platformRequest is recorded. */
	static final class Context implements EmulatorContext {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			platformRequests.add(url);
			return false;
		}
	}

	/**
	 * Child-first: the test's own classes from target/test-classes as they are, the MIDlet's
	 * from target/classes (or -Dmidlet.classes) instrumented by MicroEmulator; the rest (JUnit,
	 * MicroEmulator, javax.microedition, this harness) from the parent.
	 */
	static final class Loader extends MIDletClassLoader {
		private final URLClassLoader tests;

		Loader() throws Exception {
			super(EmulatorHarness.class.getClassLoader());
			tests = new URLClassLoader(new URL[] { EmulatorHarness.class.getProtectionDomain().getCodeSource().getLocation() }, null);
			addURL(new File(System.getProperty("midlet.classes", "target/classes")).toURI().toURL());
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("delegating");
			configure(config, true);
		}

		protected Class findClass(String name) throws ClassNotFoundException {
			String file = name.replace('.', '/') + ".class";
			URL url = name.startsWith("EmulatorHarness") ? null : tests.findResource(file);
			if (url == null) {
				if (findResource(file) == null) {
					// Not the MIDlet's: loadClass asks the parent.
					throw new ClassNotFoundException(name);
				}
				return super.findClass(name);
			}
			try {
				InputStream in = url.openStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
				return defineClass(name, out.toByteArray(), 0, out.size());
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		/** Resources of the MIDlet, then of the tests; never of the libraries. */
		public URL getResource(String name) {
			URL url = findResource(name);
			return url != null ? url : tests.findResource(name);
		}
	}

	/** Runs each test method on the test class loaded anew by a fresh Loader, then stops the MIDlet. */
	public static final class Runner extends BlockJUnit4ClassRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		protected Statement classBlock(RunNotifier notifier) {
			return childrenInvoker(notifier);
		}

		protected void runChild(FrameworkMethod method, RunNotifier notifier) {
			Description description = describeChild(method);
			if (isIgnored(method)) {
				notifier.fireTestIgnored(description);
				return;
			}
			try {
				loader = new Loader();
				MIDletResourceLoader.classLoader = loader;
				BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(loader.loadClass(getTestClass().getName()));
				runner.filter(Filter.matchMethodDescription(description));
				runner.run(notifier);
			} catch (Throwable e) {
				notifier.fireTestStarted(description);
				notifier.fireTestFailure(new Failure(description, e));
				notifier.fireTestFinished(description);
			} finally {
				stop();
				loader = null;
			}
		}
	}
}
