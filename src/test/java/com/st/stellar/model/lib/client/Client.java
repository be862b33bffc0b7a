/*
 * Runs a demo of the model library inside the running platform. It loads every registered library
 * into a resource set and prints each resource, then prints the model and migration descriptions
 * for the ecore and xmi extensions. It copies the contributed shapes.ecore to a temporary folder,
 * migrates it from 1.0 to 2.0 and prints the migrated file and its shapes.old sibling. Last, it
 * lists the local models of a new workspace project and loads only the xmi libraries through this
 * class. The tests also call copyOfShapes and createProject, which need the workspace and client
 * bundle that Host starts.
 */
package com.st.stellar.model.lib.client;

import com.st.stellar.model.lib.ModelsLib;
import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.utils.ModelProvider;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * The example: a user's plug-in calling the model library, run inside Equinox by {@link Host}.
 */
public class Client implements Runnable {

	@Override
	public void run() {
		try {
			ResourceSet resourceSet = new ResourceSetImpl();
			new ModelsLib().loadLib(resourceSet);
			print("loadLib", resourceSet);

			ModelProvider provider = ModelProvider.getInstance();
			for (String ext : List.of("ecore", "xmi")) {
				for (ExtensionDescription model : provider.getModels(ext)) {
					System.out.println("getModels(" + ext + "): " + ModelProvider.displayString(model.getURI())
							+ " " + model.getKeyValuePairs());
				}
				for (ExtensionDescription migration : provider.getMigrations(ext)) {
					System.out.println("getMigrations(" + ext + "): " + migration.getURI() + " " + migration.getKeyValuePairs());
				}
			}

			Path copy = copyOfShapes();
			// The key is the bundle-relative path with both versions; ModelsLibTest shows that a
			// full platform URI or a 1.0 to 3.0 request leaves the file untouched.
			ModelsLib.applyMigration("lib/shapes.ecore", "1.0", "2.0", copy.toString());
			// The migration writes the unmigrated text beside the copy with the extension
			// replaced, so shapes.ecore gives shapes.old.
			Path old = copy.resolveSibling("shapes.old");
			System.out.println("applyMigration: " + copy + "\n" + Files.readString(copy));
			System.out.println("applyMigration: " + old + "\n" + Files.readString(old));

			// notes.txt is there to show that only ecore and xmi files are listed; the resource
			// only has to lie inside the demo project.
			IProject project = createProject("demo", "model/a.ecore", "model/sub/b.xmi", "notes.txt");
			Resource resource = resourceSet.createResource(URI.createPlatformResourceURI("demo/model/a.ecore", true));
			System.out.println("getLocalModels(" + project.getName() + ", [ecore, xmi]): "
					+ provider.getLocalModels(resource, Arrays.asList("ecore", "xmi")));

			ResourceSet byClass = new ResourceSetImpl();
			// Naming a class and one extension loads only that extension's libraries;
			// ModelProviderTest expects a single file:/lib/units.xmi resource.
			provider.loadLib(Client.class, byClass, "xmi");
			print("loadLib(Client.class, xmi)", byClass);
		} catch (Exception e) {
			// Runnable.run cannot throw checked exceptions, so every failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/** Copies the contributed lib/shapes.ecore into a new temporary folder. */
	public static Path copyOfShapes() throws Exception {
		// Each call makes a new temporary directory, so Files.copy never finds an existing target.
		Path copy = Files.createTempDirectory("migration").resolve("shapes.ecore");
		// EMF's URI converter opens the platform:/plugin URI of the client bundle, which resolves
		// only inside the running framework.
		try (InputStream in = new ResourceSetImpl().getURIConverter()
				.createInputStream(URI.createPlatformPluginURI(Host.CLIENT + "/lib/shapes.ecore", false))) {
			Files.copy(in, copy);
		}
		return copy;
	}

	/** Creates and opens a workspace project holding the given files, each holding its own name. */
	public static IProject createProject(String name, String... files) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Creating a project whose name already exists in the workspace fails, so callers pick
		// distinct names such as demo and local.
		project.create(null);
		project.open(null);
		for (String file : files) {
			// Files are written straight to disk under the project's location, bypassing the
			// workspace API.
			Path path = project.getLocation().toFile().toPath().resolve(file);
			Files.createDirectories(path.getParent());
			// Each file's content is its own relative path, for example model/sub/b.xmi.
			Files.writeString(path, file);
		}
		// Without this refresh the workspace would not see the files just written to disk.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	private static void print(String call, ResourceSet resourceSet) {
		for (Resource resource : resourceSet.getResources()) {
			System.out.println(call + ": " + resource.getURI() + " " + resource.getContents());
		}
	}
}
