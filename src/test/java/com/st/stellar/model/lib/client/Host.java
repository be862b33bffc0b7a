/*
 * Starts an OSGi framework, found through ServiceLoader, in a new temporary storage and instance
 * area. Every class path entry whose manifest names a bundle is installed in place, except the
 * framework's own org.eclipse.osgi. The bundles are then resolved, and the resolved non-fragment
 * ones are started, with the Felix SCR bundle first. client finds the client bundle by symbolic
 * name. main uses both to load and run Client through that bundle's class loader and then stops
 * the framework. EquinoxRunner calls start with its own extra properties.
 */
package com.st.stellar.model.lib.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Does the host's part and no more: starts Equinox with every bundle on the class path, among them
 * the plug-in (target/classes) and this client (target/test-classes). main runs the example client.
 */
public final class Host {

	/**
	 * Symbolic name of the client bundle, which also prefixes its class names and its
	 * platform:/plugin URIs.
	 */
	public static final String CLIENT = "com.st.stellar.model.lib.client";

	public static void main(String[] args) throws Exception {
		Framework framework = start(Map.of());
		// The client's classes live in its bundle's class loader: reach them through a JDK type.
		Runnable client = (Runnable) client(framework).loadClass(CLIENT + ".Client").getConstructor().newInstance();
		client.run();
		framework.stop();
		// Waits at most 30 seconds for the framework to shut down.
		framework.waitForStop(30000);
	}

	public static Framework start(Map<String, String> properties) throws Exception {
		// A new directory on each call, so the framework storage and the workspace always start
		// empty.
		Path area = Files.createTempDirectory("equinox");
		Map<String, String> config = new HashMap<>(properties);
		config.put(Constants.FRAMEWORK_STORAGE, area.resolve("storage").toString());
		// The instance area is the workspace location; createProject builds its projects here.
		config.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
		// Takes the first FrameworkFactory on the class path; iterator().next() throws if there is
		// none.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		// init without start gives a bundle context for installing while no bundle runs yet.
		framework.init();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Manifest manifest = manifest(new File(entry));
			String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			// The symbolic name may carry directives, e.g. "org.eclipse.osgi; singleton:=true"
			// splits to "org.eclipse.osgi", which is skipped because the framework jar already
			// runs as the system bundle.
			if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi")) {
				// The reference: prefix makes Equinox use the directory or jar where it lies
				// instead of copying it into storage.
				bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
			}
		}
		framework.start();
		// Bundles that fail to resolve stay INSTALLED, so the state check below skips them.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		// org.eclipse.core.resources gets its content type manager through Declarative Services.
		bundles.sort((a, b) -> Boolean.compare(!isScr(a), !isScr(b)));
		for (Bundle bundle : bundles) {
			// Fragments cannot be started, so only RESOLVED bundles without a Fragment-Host header
			// are.
			if (bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		return framework;
	}

	public static Bundle client(Framework framework) {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (CLIENT.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException(CLIENT + " is not installed");
	}

	private static boolean isScr(Bundle bundle) {
		return "org.apache.felix.scr".equals(bundle.getSymbolicName());
	}

	/**
	 * Returns null for a directory with no META-INF/MANIFEST.MF; a jar without a manifest also
	 * yields null from getManifest.
	 */
	private static Manifest manifest(File entry) throws Exception {
		if (entry.isDirectory()) {
			File file = new File(entry, "META-INF/MANIFEST.MF");
			if (!file.isFile()) {
				return null;
			}
			try (InputStream in = new FileInputStream(file)) {
				return new Manifest(in);
			}
		}
		try (JarFile jar = new JarFile(entry)) {
			return jar.getManifest();
		}
	}
}
