package harness;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class inside headless MicroEmulator: the test and the game classes are loaded through the
 * emulator's instrumenting MIDletClassLoader (so resource lookups, threads and timers behave as in the
 * emulator), with lcdui on the default device and record stores in memory. An instance of the MIDlet,
 * RenroNex.KApp, is made current but not started; startMidlet() starts one as the emulator does. Tests reach
 * the emulator only through this class (its classes must not be loaded twice).
 */
public class Emulator extends BlockJUnit4ClassRunner {
	private static MIDletClassLoader loader;
	private static Common common;
	/**
	 * destroyed is set only by the notifyDestroyed override below; midlet is the instance the
	 * tests run under.
	 */
	private static MIDlet destroyed, midlet;
	private static MIDletContext midletContext;
	private static java.io.File resources;

	/**
	 * Built once and shared by every runner, so the emulator's classes are loaded a single time.
	 */
	static synchronized ClassLoader loader() throws Exception {
		if (loader == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				// Reads the static loader at call time, so it sees the loader assigned further
				// down.
				public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }
				// No URL is ever opened; every request reports that it was not handled.
				public boolean platformRequest(String url) { return false; }
			};
			common = new Common(context) {
				public void notifyDestroyed(MIDletContext midlet) {
					// Recorded before the emulator ends the MIDlet, so startMidlet can report it.
					destroyed = midlet.getMIDlet();
					super.notifyDestroyed(midlet);
				}
			};
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			args.add("RenroNex.KApp");
			common.initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			loader = new MIDletClassLoader(Emulator.class.getClassLoader());
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("relaxed");
			loader.configure(config, true);
			java.net.URL tests = Emulator.class.getProtectionDomain().getCodeSource().getLocation();
			loader.addURL(tests);
			// The game classes sit beside the test classes: for example .../target/test-classes/
			// resolves to .../target/classes/.
			loader.addURL(new java.net.URL(tests, "../classes/"));
			// The MIDlet loader does not process this class, so the tests it loads share this
			// Emulator class and its static fields.
			loader.disableClassPreporcessing(Emulator.class);
			loader.disableClassPreporcessing(org.microemu.Injected.class);
			loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
			loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
			loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
			resources = java.nio.file.Files.createTempDirectory("res").toFile();
			// java.io.File deletes in the reverse order of registration, so files added later by
			// resource() go first and the folder is empty when its turn comes.
			resources.deleteOnExit();
			loader.addURL(resources.toURI().toURL());
			// lcdui finds resources through this static loader.
			MIDletResourceLoader.classLoader = loader;
			// the game's MIDlet, made (not started) and made current as the emulator does before startApp:
			// lcdui finds resources (Image.createImage) through the current MIDlet's class
			midletContext = new MIDletContext();
			MIDletBridge.setThreadMIDletContext(midletContext);
			midlet = (MIDlet) loader.loadClass("RenroNex.KApp").newInstance();
			MIDletBridge.setCurrentMIDlet(midlet);
		}
		return loader;
	}

	/** Starts RenroNex.KApp as the emulator does (org.microemu.app.Headless); returns the MIDlet that ended, if any. */
	public static MIDlet startMidlet() {
		destroyed = null;
		// Cleared so that initMIDlet builds its own context and does not reuse the tests' one.
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.setCurrentMIDlet(null); // so that the emulator does not end the tests' MIDlet
		common.initMIDlet(true);
		// Put back after the start, so later tests use this loader and MIDlet again.
		MIDletResourceLoader.classLoader = loader;
		MIDletBridge.setThreadMIDletContext(midletContext);
		MIDletBridge.setCurrentMIDlet(midlet);
		return destroyed;
	}

	/** Puts a resource (e.g. a test script archive) at path on the MIDlet's class path. */
	public static void resource(String path, byte[] data) throws java.io.IOException {
		java.io.File f = new java.io.File(resources, path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), data);
		f.deleteOnExit();
	}

	private final Class<?> loaded;

	public Emulator(Class<?> k) throws Exception {
		super(k);
		// The test class is loaded again through the emulator's loader, and tests run on that
		// copy.
		loaded = loader().loadClass(k.getName());
	}

	protected Object createTest() throws Exception {
		return loaded.getConstructor().newInstance();
	}

	protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				try {
					// Found by name on the loaded copy, so only methods without arguments can run.
					loaded.getMethod(method.getName()).invoke(test);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Unwrapped so that JUnit reports the assertion itself.
					throw e.getCause();
				}
			}
		};
	}
}
