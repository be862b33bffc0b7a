package com.st.stellar.model.lib.client;

import java.util.Map;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;

/**
 * Runs a test class as loaded from the client bundle, inside the Equinox that {@link Host} starts
 * once for all test classes.
 */
public class EquinoxRunner extends BlockJUnit4ClassRunner {

	private static Bundle client;

	public EquinoxRunner(Class<?> testClass) throws Exception {
		super(client().loadClass(testClass.getName()));
	}

	private static synchronized Bundle client() throws Exception {
		if (client == null) {
			client = Host.client(Host.start(Map.of(
					"org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*",
					"osgi.parentClassloader", "app")));
		}
		return client;
	}
}
