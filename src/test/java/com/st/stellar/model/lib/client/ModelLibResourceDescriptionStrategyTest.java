/*
 * Checks that ModelLibResourceDescriptionStrategy, bound through a Guice module for a generic
 * ecore language, exports the names of shapes.ecore's objects in document order. The test runs
 * under plain JUnit, reads the model from the test class path and registers the Ecore resource
 * factory itself.
 */
package com.st.stellar.model.lib.client;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.st.stellar.model.lib.ModelLibResourceDescriptionStrategy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.xtext.resource.IDefaultResourceDescriptionStrategy;
import org.eclipse.xtext.resource.IEObjectDescription;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.generic.AbstractGenericResourceRuntimeModule;
import org.junit.Test;

/**
 * Xtext does not resolve inside Equinox here, so this runs as a standalone Xtext language would.
 */
public class ModelLibResourceDescriptionStrategyTest {

	/**
	 * Declares an ecore language whose resource descriptions use the strategy under test.
	 */
	public static class EcoreLibModule extends AbstractGenericResourceRuntimeModule {
		@Override
		protected String getLanguageName() {
			return "com.st.stellar.model.lib.client.EcoreLib";
		}

		@Override
		protected String getFileExtensions() {
			return "ecore";
		}

		/**
		 * Xtext modules turn bind methods into Guice bindings, so this one binds the default
		 * description strategy to the library's strategy.
		 */
		public Class<? extends IDefaultResourceDescriptionStrategy> bindIDefaultResourceDescriptionStrategy() {
			return ModelLibResourceDescriptionStrategy.class;
		}
	}

	@Test
	public void exportsTheNamesOfAModelsObjects() {
		IResourceDescription.Manager manager = Guice.createInjector(new EcoreLibModule())
				.getInstance(IResourceDescription.Manager.class);
		ResourceSet resourceSet = new ResourceSetImpl();
		// Standalone there is no extension registry to supply the ecore factory, so it is mapped
		// by hand.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		Resource resource = resourceSet.getResource(URI.createURI(getClass().getResource("/lib/shapes.ecore").toString()), true);
		List<String> names = new ArrayList<>();
		for (IEObjectDescription exported : manager.getResourceDescription(resource).getExportedObjects()) {
			names.add(exported.getName().toString());
		}
		// The package comes first, then its classifiers: shapes, Shape, Circle.
		assertEquals(List.of("shapes", "Shape", "Circle"), names);
	}
}
