/*
 * Tests the extension parser against the client bundle's contributions inside Equinox.
 * clientExtension picks the client's extension of the model extension point, and the query tests
 * read its configuration elements. The URI test checks that models and migrations are grouped by
 * file in contribution order. The last test installs a second bundle from the client's faulty/
 * folder, captures the parser's log4j output and builds a new ModelProvider. It checks that a
 * missing file is logged and left out, and that equal contributions of one file count once. It
 * then uninstalls and refreshes that bundle so later tests see only the client's contributions.
 */
package com.st.stellar.model.lib.client;

import static com.st.stellar.model.lib.client.ModelsLibTest.lib;
import static com.st.stellar.model.lib.extension.ModelInstanceExtensionParser.ELEM_MIGRATION;
import static com.st.stellar.model.lib.extension.ModelInstanceExtensionParser.ELEM_MODEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.extension.ModelInstanceExtensionParser;
import com.st.stellar.model.lib.utils.ModelProvider;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The runner loads this class from the client bundle, so the extension registry and the bundle's
 * classes are reachable.
 */
@RunWith(EquinoxRunner.class)
public class ModelInstanceExtensionParserTest {

	private static IExtension clientExtension() {
		for (IExtension extension : Platform.getExtensionRegistry()
				.getExtensionPoint(ModelInstanceExtensionParser.MODEL_EXTENSION_POINTS).getExtensions()) {
			if (extension.getContributor().getName().equals(Host.CLIENT)) {
				return extension;
			}
		}
		// Fails the test when the client contributes nothing to the extension point.
		throw new AssertionError("no extension of " + Host.CLIENT);
	}

	@Test
	public void extensionUrisGroupTheExistingFilesOfTheContributions() {
		Map<URI, List<ExtensionDescription>> models = ModelInstanceExtensionParser.getExtensionModelURIS();
		// The keys must come out in contribution order, since List.copyOf keeps the map's
		// iteration order for comparison.
		assertEquals(List.of(lib("shapes.ecore"), lib("colors.ecore"), lib("units.xmi")), List.copyOf(models.keySet()));
		// shapes.ecore has exactly one model description; its migration goes into the separate map
		// checked next.
		assertEquals(1, models.get(lib("shapes.ecore")).size());
		Map<URI, List<ExtensionDescription>> migrations = ModelInstanceExtensionParser.getExtensionMigrationURIS();
		assertEquals(List.of(lib("shapes.ecore")), List.copyOf(migrations.keySet()));
		// The migration description of shapes.ecore reports default false.
		assertEquals(Map.of("extension", "shapes.ecore", "default", "false"),
				migrations.get(lib("shapes.ecore")).get(0).getKeyValuePairs());
	}

	@Test
	public void configElementQueries() {
		IExtension extension = clientExtension();
		assertEquals(3, ModelInstanceExtensionParser.getConfigElements(extension, ELEM_MODEL).length);
		// A name with no matching elements gives an empty array here but null from
		// getConfigElement, as asserted below.
		assertEquals(0, ModelInstanceExtensionParser.getConfigElements(extension, "filter").length);
		IConfigurationElement migration = ModelInstanceExtensionParser.getConfigElement(extension, ELEM_MIGRATION);
		assertEquals(ShapesMigration.class.getName(), migration.getAttribute(ModelInstanceExtensionParser.ATT_CLASS));
		assertNull(ModelInstanceExtensionParser.getConfigElement(extension, "filter"));
		// The migration element yields "shapes" here, while the first model element yields null.
		assertEquals("shapes", ModelInstanceExtensionParser.getInstanceAttributes(extension, migration));
		assertNull(ModelInstanceExtensionParser.getInstanceAttributes(extension,
				ModelInstanceExtensionParser.getConfigElement(extension, ELEM_MODEL)));
	}

	/** A second bundle brings a missing file, and one file contributed three times, twice with the same filter. */
	@Test
	public void missingFilesAreLoggedAndLeftOutAndEqualContributionsCountOnce() throws Exception {
		// Makes sure the shared instance exists while only the client's contributions are
		// installed.
		ModelProvider.getInstance();
		Bundle client = FrameworkUtil.getBundle(getClass());
		BundleContext context = client.getBundleContext();
		// Host installs the client by a directory reference ending in a slash, so appending
		// faulty/ points at a subfolder of the client's classes.
		Bundle faulty = context.installBundle(client.getLocation() + "faulty/");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// Attached before the bundle starts and the provider reads it, so errors logged while
		// parsing are captured.
		Logger.getLogger(ModelInstanceExtensionParser.class).addAppender(appender);
		try {
			faulty.start();
			// A new provider, not the shared one, so init reads the registry again with the faulty
			// bundle's extension in it.
			ModelProvider provider = new ModelProvider();
			provider.init();
			String bundle = "platform:/plugin/" + faulty.getSymbolicName();
			assertTrue(log.toString(), log.toString().contains(
					"ERROR - The provided uri '" + bundle + "/lib/missing.ecore' doesn't point to an existing file."));
			// missing.ecore is absent, leaving only the client's two ecore files in order.
			assertEquals(List.of(lib("shapes.ecore"), lib("colors.ecore")),
					provider.getModels("ecore").stream().map(ExtensionDescription::getURI).toList());
			List<ExtensionDescription> twice = provider.getModels("xmi");
			// units.xmi plus twice.xmi once per distinct key-value set: three contributions, two
			// of them equal, give two entries.
			assertEquals(3, twice.size());
			assertEquals(Map.of("extension", "twice.xmi", "default", "false", "k", "1"), twice.get(1).getKeyValuePairs());
			assertEquals(Map.of("extension", "twice.xmi", "default", "false", "k", "2"), twice.get(2).getKeyValuePairs());
		} finally {
			Logger.getLogger(ModelInstanceExtensionParser.class).removeAppender(appender);
			faulty.uninstall();
			CountDownLatch refreshed = new CountDownLatch(1);
			// Refreshing through the system bundle (id 0) drops the uninstalled bundle's wiring;
			// the listener releases the latch when the refresh finishes.
			context.getBundle(0).adapt(FrameworkWiring.class).refreshBundles(List.of(faulty), e -> refreshed.countDown());
			// Waits at most 30 seconds for that refresh.
			refreshed.await(30, TimeUnit.SECONDS);
		}
	}
}
