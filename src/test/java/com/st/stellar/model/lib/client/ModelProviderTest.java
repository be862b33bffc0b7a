/*
 * Tests ModelProvider inside Equinox through its shared instance. The tests cover loading one
 * extension's libraries through a class and the model and migration descriptions per extension.
 * They also cover listing a workspace project's files with ComponentVisitor, shortening display
 * strings, replacing file extensions and the static migration registry. The lib and uris helpers
 * come from ModelsLibTest, and the workspace project from Client.createProject.
 */
package com.st.stellar.model.lib.client;

import static com.st.stellar.model.lib.client.ModelsLibTest.lib;
import static com.st.stellar.model.lib.client.ModelsLibTest.uris;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.st.stellar.model.lib.ModelMigration;
import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.utils.ModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ModelProviderTest {

	/**
	 * JUnit creates a new test object for each test method, so getInstance is asked again every
	 * time.
	 */
	private final ModelProvider provider = ModelProvider.getInstance();

	@Test
	public void loadLibThroughAClassLoadsOnlyThatExtension() {
		ResourceSet resourceSet = new ResourceSetImpl();
		provider.loadLib(ModelProviderTest.class, resourceSet, "xmi");
		// Only the xmi library is loaded, addressed as file:/lib/units.xmi rather than by a
		// platform:/plugin URI.
		assertEquals(List.of("file:/lib/units.xmi"), uris(resourceSet));
		// The resource is loaded, not just created.
		assertTrue(resourceSet.getResources().get(0).isLoaded());
	}

	@Test
	public void getModelsAndGetMigrationsDescribeTheFilesOfAnExtension() {
		List<ExtensionDescription> models = provider.getModels("ecore");
		assertEquals(2, models.size());
		assertEquals(lib("shapes.ecore"), models.get(0).getURI());
		// Only shapes.ecore is the default model and carries the extra domain pair; colors.ecore
		// below has just the two common pairs.
		assertEquals(Map.of("extension", "shapes.ecore", "default", "true", "domain", "geometry"),
				models.get(0).getKeyValuePairs());
		assertEquals(lib("colors.ecore"), models.get(1).getURI());
		assertEquals(Map.of("extension", "colors.ecore", "default", "false"), models.get(1).getKeyValuePairs());
		// An extension with no models gives an empty list, not null.
		assertTrue(provider.getModels("txt").isEmpty());

		List<ExtensionDescription> migrations = provider.getMigrations("ecore");
		assertEquals(1, migrations.size());
		assertEquals(lib("shapes.ecore"), migrations.get(0).getURI());
		// The same file's migration description reports default false although its model
		// description says true.
		assertEquals(Map.of("extension", "shapes.ecore", "default", "false"), migrations.get(0).getKeyValuePairs());
		assertTrue(provider.getMigrations("xmi").isEmpty());
	}

	@Test
	public void getLocalModelsListsTheProjectFilesOfTheExtensions() throws Exception {
		// Files at three depths plus two non-model names, so the listing must descend and filter.
		IProject project = Client.createProject("local", "a.ecore", "sub/b.xmi", "sub/deep/c.ecore", "d.txt", "README");
		ResourceSet resourceSet = new ResourceSetImpl();
		Resource resource = resourceSet.createResource(URI.createPlatformResourceURI("local/sub/b.xmi", true));
		// Results are project-relative file URIs; the HashSet ignores the order of the visit.
		assertEquals(Set.of(URI.createFileURI("a.ecore"), URI.createFileURI("sub/b.xmi"),
				URI.createFileURI("sub/deep/c.ecore")), new HashSet<>(provider.getLocalModels(resource, List.of("ecore", "xmi"))));

		// A name without a dot matches only a null in the list; the match is on the whole extension.
		ArrayList<IResource> files = new ArrayList<>();
		project.accept(new ModelProvider.ComponentVisitor(files, Arrays.asList(null, "ecor")),
				IResource.NONE);
		// Only README is collected: d.txt has another extension, and the ecore files fail the
		// whole-extension match against ecor.
		assertEquals(List.of(project.getFile("README")), files);

		Resource elsewhere = resourceSet.createResource(URI.createPlatformResourceURI("nosuchproject/m.ecore", true));
		// A resource in a project that does not exist gives an empty list.
		assertTrue(provider.getLocalModels(elsewhere, Arrays.asList("ecore")).isEmpty());
	}

	@Test
	public void displayStringStripsOnlyThePluginsOwnLibFolder() {
		assertEquals("units.xmi", ModelProvider.displayString(
				URI.createPlatformPluginURI(ModelProvider.ID + "/lib/units.xmi", false)));
		// The client's lib folder is another bundle, so its URI string comes back whole.
		assertEquals(lib("units.xmi").toString(), ModelProvider.displayString(lib("units.xmi")));
	}

	@Test
	public void replaceFileExtension() {
		assertEquals("a/m.old", provider.replaceFileExtension("a/m.ecore", "old"));
		// The new extension may be given with or without its dot.
		assertEquals("a/m.old", provider.replaceFileExtension("a/m.ecore", ".old"));
		// A path without an extension gets one appended.
		assertEquals("a/m.old", provider.replaceFileExtension("a/m", "old"));
		// A name that only starts with a dot keeps it, so ".project" becomes ".project.old".
		assertEquals(".project.old", provider.replaceFileExtension(".project", "old"));
	}

	@Test
	public void registerMigrationReplacesAndRefusesNull() {
		// Two distinct no-op lambdas, so assertSame can tell which one is registered.
		ModelMigration first = (oldPath, newPath) -> { };
		ModelMigration second = (oldPath, newPath) -> { };
		try {
			assertNull(ModelProvider.registerMigration("lib/test.ecore", "9", first));
			// Like Map.put, registering returns the previous migration for the same path and
			// version.
			assertSame(first, ModelProvider.registerMigration("lib/test.ecore", "9", second));
			// A null migration returns null and leaves the stored one in place.
			assertNull(ModelProvider.registerMigration("lib/test.ecore", "9", null));
			// The map key is the path, a colon and the version.
			assertSame(second, ModelProvider.MIGRATION_MAP.get("lib/test.ecore:9"));
		} finally {
			// MIGRATION_MAP is static and outlives this test, so the test key is removed even when
			// an assertion fails.
			ModelProvider.MIGRATION_MAP.remove("lib/test.ecore:9");
		}
	}
}
