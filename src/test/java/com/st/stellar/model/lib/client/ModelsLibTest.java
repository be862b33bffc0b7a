/*
 * Tests ModelsLib inside Equinox. It checks that the plug-in is active and its extension point
 * carries the client's extension, and that loadLib loads every registered library in order. It
 * also checks that loadLib stops at a missing file and that applyMigration runs ShapesMigration
 * only for the exact path and versions. The helpers lib and uris are shared with the other test
 * classes.
 */
package com.st.stellar.model.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.st.stellar.model.lib.ModelsLib;
import com.st.stellar.model.lib.extension.ModelInstanceExtensionParser;
import com.st.stellar.model.lib.utils.ModelProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

@RunWith(EquinoxRunner.class)
public class ModelsLibTest {

	/**
	 * Builds a platform:/plugin URI without encoding, e.g. units.xmi gives
	 * platform:/plugin/com.st.stellar.model.lib.client/lib/units.xmi.
	 */
	static URI lib(String file) {
		return URI.createPlatformPluginURI(Host.CLIENT + "/lib/" + file, false);
	}

	/**
	 * URI strings in the resource set's order, so tests can compare with a plain list.
	 */
	static List<String> uris(ResourceSet resourceSet) {
		List<String> uris = new ArrayList<>();
		for (Resource resource : resourceSet.getResources()) {
			uris.add(resource.getURI().toString());
		}
		return uris;
	}

	@Test
	public void extensionPointIsInTheRegistry() {
		Bundle bundle = FrameworkUtil.getBundle(ModelProvider.class);
		assertEquals(ModelProvider.ID, bundle.getSymbolicName());
		// ACTIVE shows that Host's start loop started the plug-in.
		assertEquals(Bundle.ACTIVE, bundle.getState());
		IExtensionPoint point = Platform.getExtensionRegistry()
				.getExtensionPoint(ModelInstanceExtensionParser.MODEL_EXTENSION_POINTS);
		assertNotNull(point);
		List<String> contributors = new ArrayList<>();
		for (IExtension extension : point.getExtensions()) {
			contributors.add(extension.getContributor().getName());
		}
		assertTrue(contributors.contains(Host.CLIENT));
	}

	@Test
	public void loadLibLoadsEveryLibraryInRegistrationOrder() {
		ResourceSet resourceSet = new ResourceSetImpl();
		new ModelsLib().loadLib(resourceSet);
		assertEquals(List.of(lib("shapes.ecore").toString(), lib("colors.ecore").toString(),
				lib("units.xmi").toString()), uris(resourceSet));
		List<String> names = new ArrayList<>();
		for (Resource resource : resourceSet.getResources()) {
			// The cast expects each library's first root to be an EPackage.
			names.add(((EPackage) resource.getContents().get(0)).getName());
		}
		assertEquals(List.of("shapes", "colors", "units"), names);
	}

	@Test
	public void loadLibStopsAtAMissingFileAndKeepsWhatItLoaded() {
		// The provider is created before LIB_LIST is saved, so the finally block restores the list
		// as the provider built it.
		ModelProvider.getInstance();
		List<URI> registered = new ArrayList<>(ModelProvider.LIB_LIST);
		// The list is emptied and refilled so the missing file sits between two existing ones.
		ModelProvider.LIB_LIST.clear();
		try {
			ModelProvider.registerLib(lib("shapes.ecore"));
			ModelProvider.registerLib(lib("missing.ecore"));
			ModelProvider.registerLib(lib("colors.ecore"));
			ResourceSet resourceSet = new ResourceSetImpl();
			try {
				new ModelsLib().loadLib(resourceSet);
				fail("a missing library must fail");
			} catch (Exception e) {
				// The failure must itself be an IOException, not a wrapper around one.
				assertTrue(e.toString(), e instanceof IOException);
			}
			// The missing library's resource stays in the set after its load fails, and
			// colors.ecore is never reached.
			assertEquals(List.of(lib("shapes.ecore").toString(), lib("missing.ecore").toString()), uris(resourceSet));
			assertTrue(resourceSet.getResources().get(0).isLoaded());
		} finally {
			// LIB_LIST is static, so the saved entries are put back even when an assertion fails.
			ModelProvider.LIB_LIST.clear();
			ModelProvider.LIB_LIST.addAll(registered);
		}
	}

	@Test
	public void applyMigrationCallsTheContributedMigration() throws Exception {
		Path file = Client.copyOfShapes();
		String original = Files.readString(file);
		Path old = file.resolveSibling("shapes.old");

		// No migration matches version 3.0, and the full platform URI on the next line does not
		// match the relative key either.
		ModelsLib.applyMigration("lib/shapes.ecore", "1.0", "3.0", file.toString());
		ModelsLib.applyMigration(lib("shapes.ecore").toString(), "1.0", "2.0", file.toString());
		assertEquals(original, Files.readString(file));
		// Neither call touched the file, so no shapes.old exists yet.
		assertFalse(Files.exists(old));

		// The exact key runs ShapesMigration: shapes.old keeps the original text and the copy
		// moves to the 2.0 namespace.
		ModelsLib.applyMigration("lib/shapes.ecore", "1.0", "2.0", file.toString());
		assertEquals(original, Files.readString(old));
		assertTrue(Files.readString(file).contains("nsURI=\"http://client/shapes/2.0\""));
	}
}
