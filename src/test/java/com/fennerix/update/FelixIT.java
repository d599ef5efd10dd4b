/*
 * The install path points at a temporary folder before the framework starts. The test installs
 * every bundle jar except the shell, starts them all and checks that each reached ACTIVE before
 * looking up the command processor. The processor is found by its interface name and called
 * through reflection, with the interface loaded from the service object's own class loader. The
 * session writes output and errors into one buffer, and the updateStatus text is looked up there.
 * The finally block stops the framework even when an assertion fails.
 */
package com.fennerix.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the bundles of the runtime that the build lays out in target/felix in a Felix framework
 * with Declarative Services and Gogo, and runs update: commands through Gogo's CommandProcessor.
 */
class FelixIT {

	@Test
	void updateCommandsAnswerInFelix(@TempDir Path install) throws Exception {
		// Set before the framework starts, so bundles that read the property when they activate
		// see the temporary folder.
		System.setProperty("fennerix.installPath", install.toString());
		// The first framework factory found by ServiceLoader is used. onFirstInit wipes the cache
		// folder on first init, so no bundle state carries over from an earlier run.
		Framework felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
				Map.of("org.osgi.framework.storage", install.resolve("felix-cache").toString(), "org.osgi.framework.storage.clean", "onFirstInit"));
		felix.start();
		try {
			List<Bundle> bundles = new ArrayList<>();
			try (Stream<Path> jars = Files.list(Paths.get(System.getProperty("felix.dir"), "bundle"))) {
				for (Path jar : (Iterable<Path>) jars::iterator) {
					// the shell reads the console; the test talks to the command processor itself
					if (!jar.getFileName().toString().contains("gogo.shell")) {
						bundles.add(felix.getBundleContext().installBundle(jar.toUri().toString()));
					}
				}
			}
			// Every bundle is installed before any is started, so bundles that depend on each
			// other can resolve whatever order the folder listing gave.
			for (Bundle b : bundles) {
				b.start();
			}
			for (Bundle b : bundles) {
				assertEquals(Bundle.ACTIVE, b.getState(), b.getSymbolicName());
			}

			ServiceTracker<Object, Object> tracker = new ServiceTracker<>(felix.getBundleContext(), "org.apache.felix.service.command.CommandProcessor", null);
			// Passing true tracks all services, including those whose interface class is not
			// visible to this bundle's class loader.
			tracker.open(true);
			// Waits up to ten seconds for the processor service to be registered.
			Object processor = tracker.waitForService(10000);
			Class<?> api = processor.getClass().getClassLoader().loadClass("org.apache.felix.service.command.CommandProcessor");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Object session = api.getMethod("createSession", InputStream.class, OutputStream.class, OutputStream.class).invoke(processor,
					InputStream.nullInputStream(), out, out);
			java.lang.reflect.Method execute = session.getClass().getMethod("execute", CharSequence.class);
			// setAccessible lets the public execute method be called even when the session's
			// implementation class is not public.
			execute.setAccessible(true);

			// Setting the track returns the new value, and calling the command without an argument
			// reads it back. The settings file then shows that the value was stored on disk.
			assertEquals("develop", execute.invoke(session, "update:updateTrack develop"));
			assertEquals("develop", execute.invoke(session, "update:updateTrack"));
			execute.invoke(session, "update:updateStatus");
			assertTrue(out.toString().contains("updateTrack: develop"), out.toString());
			assertTrue(Files.readString(install.resolve("settings.properties")).contains("update.track=develop"));
		} finally {
			felix.stop();
			felix.waitForStop(10000);
		}
	}

}
