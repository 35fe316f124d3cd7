import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game once, headless in MicroEmulator, and runs each test class as a class of the
 * MIDlet's own class loader: only that loader rewrites Class.getResourceAsStream for the game,
 * and through it the tests share the game's statics.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
	private static MIDletClassLoader loader;

	public MidletRunner(Class<?> testClass) throws Exception
	{
		super(midletClass(testClass));
	}

	private static synchronized Class<?> midletClass(Class<?> testClass) throws Exception
	{
		if (loader == null)
		{
			Headless.main(new String[] { "PhantomMansion" });
			loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			// the annotations that JUnit looks for, and the emulator's statics, come from the parent
			loader.disableClassPreporcessing("org.junit.Test");
			loader.disableClassPreporcessing("org.junit.Before");
			loader.disableClassPreporcessing("org.microemu.MIDletBridge");
		}
		return loader.loadClass(testClass.getName());
	}
}
