/*
 * Reads contributions to the com.st.stellar.model.lib.model extension point in two independent
 * ways. loadExtension walks the valid extensions once and fills ModelProvider's static registries:
 * it registers each "model" element's platform plugin URI as a library and an instance of each
 * "migration" element's class as a migration. getExtensionModelURIS and getExtensionMigrationURIS
 * instead scan all configuration elements on every call. For each file that exists, they return
 * descriptions holding the file name, the default flag and any filter pairs. Both ways build URIs
 * as platform:/plugin/<contributing bundle>/<path attribute>.
 */
package com.st.stellar.model.lib.extension;

import com.st.stellar.model.lib.ModelMigration;
import com.st.stellar.model.lib.utils.ModelProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.osgi.util.NLS;

public  class ModelInstanceExtensionParser {

  static final Logger LOG = Logger.getLogger(ModelInstanceExtensionParser.class);
	
	public final static String MODEL_EXTENSION_POINTS = "com.st.stellar.model.lib.model";
	
	/**
	 * The initialized flag is set after the scan even when the extension point is missing, so only
	 * the first call does any work; ModelProvider.init calls it.
	 */
	public static void loadExtension() {
		if (!initialized) {
		    IExtensionRegistry registry = Platform.getExtensionRegistry();
		    IExtensionPoint point = registry.getExtensionPoint(MODEL_EXTENSION_POINTS);
		    if (point != null) {
		      IExtension[] extensions = point.getExtensions();
		      for (IExtension extension : extensions) {
		        // Extensions the registry reports as no longer valid are skipped.
		        if (extension.isValid()) {
		    	    loadModelInstance(extension);
		    	    loadMigrationInstance(extension);
		        }
		      }
		    }
		    initialized=true;
		}
	}
	
	/**
	 * Registers each model element's file with ModelProvider.registerLib, without checking that it
	 * exists. Example: bundle a.b with filePath lib/x.mylang gives
	 * platform:/plugin/a.b/lib/x.mylang.
	 */
	private static void loadModelInstance(IExtension extension) {

		IConfigurationElement[] models = getConfigElements(extension,ELEM_MODEL);

		for(IConfigurationElement model : models){

			String filePath = model.getAttribute(FILEPATH_ATTRIBUTE);

			Map<String, String> keyValuePairs = new LinkedHashMap<>();
			String bundleName = model.getContributor().getName();
			// A missing filePath attribute is concatenated as the text null.
			String path = bundleName + '/' + filePath;
			// encode false takes the path as given, without percent-encoding it.
			URI uri = URI.createPlatformPluginURI(path, false);
			// compute extension
			String key = "extension";
			String value = uri.lastSegment();
			keyValuePairs.put(key, value);
			// compute if ModelLib is default one
			String defaultAtt = model.getAttribute(DEFAULT_ATTRIBUTE);
			key = DEFAULT_ATTRIBUTE;
			value = (defaultAtt != null) ? defaultAtt: "false" ;
			keyValuePairs.put(key, value);
			ModelProvider.registerLib(uri);
		}
	}

	/**
	 * For each migration element with a class attribute, creates that class through the registry
	 * and registers it under the raw model_uri attribute and the to version. Example: model_uri
	 * models/x.mylang and to 2 give the ModelProvider key models/x.mylang:2. Elements without a
	 * class register nothing.
	 */
	private static void loadMigrationInstance(IExtension extension) {
		IConfigurationElement[] models = getConfigElements(extension,ELEM_MIGRATION);		
		for(IConfigurationElement model : models){
			String modelUri = model.getAttribute(ATT_MODEL_URI);
			Map<String, String> keyValuePairs = new LinkedHashMap<>();
			String bundleName = model.getContributor().getName();
			String path = bundleName + '/' + modelUri;
			URI uri = URI.createPlatformPluginURI(path, false);
			// compute extension
			String version = model.getAttribute(ATT_TO_VERSION);
			String key = "extension";
			String value = uri.lastSegment();
			keyValuePairs.put(key, value);
			// compute if ModelLib is default one
			String defaultAtt = model.getAttribute(DEFAULT_ATTRIBUTE);
			key = DEFAULT_ATTRIBUTE;
			value = (defaultAtt != null) ? defaultAtt: "false" ;
			keyValuePairs.put(key, value);
			String className = model.getAttribute(ATT_CLASS);
			if (className!=null) {
				try {
				// The class is loaded from the contributing bundle; an object that is not a
				// ModelMigration raises a ClassCastException that this catch does not handle.
				ModelMigration migration = (ModelMigration) model.createExecutableExtension(ATT_CLASS);
				ModelProvider.registerMigration(modelUri, version, migration);
				} catch (CoreException e) {
					LOG.error(NLS.bind("Cannot find migration class '{0}'",className));
					LOG.error(e.getMessage());
				}
				
			}
		}
	}
	
	/**
	 * Only loadExtension reads or sets this flag, and nothing resets it.
	 */
	private static boolean initialized = false;
	
	// Element definitions	
	public static final String ELEM_MODEL = "model";
	private static final String FILEPATH_ATTRIBUTE = "filePath";
	private static final String DEFAULT_ATTRIBUTE = "default";
	/**
	 * Child element of a model or migration whose key and value attributes become extra
	 * description properties.
	 */
	private static final String FILTER_ELEMENT = "filter";
	private static final String FILTER_VALUE_ATTRIBUTE = "value";
	private static final String FILTER_KEY_ATTRIBUTE = "key";

	/**
	 * Static map shared by all instances; each constructor call puts the same four options again,
	 * and both URI scans pass it to URIConverter.exists.
	 */
	private static final Map<Object, Object> LOAD_OPTIONS = new LinkedHashMap<>();

	/**
	 * Fills LOAD_OPTIONS with a connection timeout of 1 and three XMLResource options; the static
	 * scans see these only after an instance has been constructed.
	 */
	public ModelInstanceExtensionParser() {
		LOAD_OPTIONS.put(URIConverter.OPTION_TIMEOUT, Integer.valueOf(1));
		LOAD_OPTIONS.put(XMLResource.OPTION_DEFER_ATTACHMENT, Boolean.TRUE);
		LOAD_OPTIONS.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
		LOAD_OPTIONS.put(XMLResource.OPTION_USE_DEPRECATED_METHODS, Boolean.TRUE);
	}

	public static final String ELEM_MIGRATION = "migration";
	public static final String ATT_INSTANCE = "instance";
	public static final String ATT_FROM_VERSION = "from";
	public static final String ATT_TO_VERSION = "to";
	public static final String ATT_MODEL_URI = "model_uri";
	public static final String ATT_CLASS = "class";
	
	
	/**
	 * Builds a new map on each call from the model elements of all contributions, in registry
	 * order. Properties go in as extension (the file's last segment), then default ("false" when
	 * absent), then the filter pairs, so a filter keyed default or extension overwrites those
	 * values. Files the converter cannot find are logged and left out; several elements naming one
	 * file share one list.
	 */
	public static Map<URI, List<ExtensionDescription>> getExtensionModelURIS() {
		Map<URI, List<ExtensionDescription>> ret = new LinkedHashMap<URI, List<ExtensionDescription>>();

		// compute configuration elements in com.st.stellar.model.lib.model
		IConfigurationElement[] files = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(MODEL_EXTENSION_POINTS);

		URIConverter converter = new ResourceSetImpl().getURIConverter();
		for (IConfigurationElement file : files) {
			// Prints each element's name, and for model elements its value, declaring extension
			// and attribute names, to standard output.
			System.out.println(file.getName());
			if (file.getName().equals(ELEM_MODEL)) {
				System.out.println(file.getValue());
				System.out.println(file.getDeclaringExtension());
				for (String attributeName : file.getAttributeNames()) {
					System.out.println("attribute: " + attributeName);
				}
				
				String filePath = file.getAttribute(FILEPATH_ATTRIBUTE);
			
				Map<String, Object> keyValuePairs = new LinkedHashMap<>();
				String bundleName = file.getContributor().getName();

				String path = bundleName + '/' + filePath;
				URI uri = URI.createPlatformPluginURI(path, false);
				
				// compute extension
				String key = "extension";
				// Example: platform:/plugin/a.b/lib/x.mylang gives x.mylang, the whole file name.
				String value = uri.lastSegment();
				keyValuePairs.put(key, value);
				
				// compute filters
				IConfigurationElement[] children = file.getChildren(FILTER_ELEMENT);
				
				// compute if ModelLib is default one
				String defaultAtt = file.getAttribute(DEFAULT_ATTRIBUTE);
				key = DEFAULT_ATTRIBUTE;
				value = (defaultAtt != null) ? defaultAtt: "false" ;
				keyValuePairs.put(key, value);
				
				for (IConfigurationElement child : children) {
					String childKey = child.getAttribute(FILTER_KEY_ATTRIBUTE);
					String childValue = child.getAttribute(FILTER_VALUE_ATTRIBUTE);
					// A repeated filter key replaces the earlier value but keeps its first
					// position in the LinkedHashMap.
					keyValuePairs.put(childKey, childValue);
				}
				
				if (!converter.exists(uri, LOAD_OPTIONS)) {
					LOG.error(String.format(
							"The provided uri '%1$s' doesn't point to an existing file.", uri.toString()));
					
				}
				else {					
					if (!ret.containsKey(uri)) {
						ret.put(uri, new ArrayList<ExtensionDescription>());
					}
					ret.get(uri).add(new ExtensionDescription(keyValuePairs, uri));
				}
			}
		}
		return ret;
	}

	/**
	 * Returned map contains, for the existing files named by "migration" elements :
	 * - key : platform plugin URI of the model_uri file
	 * - value : list of descriptions contributed for that file.
	 */
	public static Map<URI, List<ExtensionDescription>> getExtensionMigrationURIS() {
		// Mirrors getExtensionModelURIS for migration elements, reading model_uri instead of
		// filePath and printing nothing.
		Map<URI, List<ExtensionDescription>> ret = new LinkedHashMap<URI, List<ExtensionDescription>>();

		// compute configuration elements in com.st.stellar.model.lib.model
		IConfigurationElement[] files = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(MODEL_EXTENSION_POINTS);

		URIConverter converter = new ResourceSetImpl().getURIConverter();
		for (IConfigurationElement file : files) {
			if (!file.getName().equals(ELEM_MIGRATION)) {
				continue;
			}
			String filePath = file.getAttribute(ATT_MODEL_URI);
		
			Map<String, Object> keyValuePairs = new LinkedHashMap<>();
			String bundleName = file.getContributor().getName();

			String path = bundleName + '/' + filePath;
			URI uri = URI.createPlatformPluginURI(path, false);
			
			// compute extension
			String key = "extension";
			String value = uri.lastSegment();
			keyValuePairs.put(key, value);
			
			// compute filters
			IConfigurationElement[] children = file.getChildren(FILTER_ELEMENT);
			
			// compute if ModelLib is default one
			String defaultAtt = file.getAttribute(DEFAULT_ATTRIBUTE);
			key = DEFAULT_ATTRIBUTE;
			value = (defaultAtt != null) ? defaultAtt: "false" ;
			keyValuePairs.put(key, value);
			
			for (IConfigurationElement child : children) {
				String childKey = child.getAttribute(FILTER_KEY_ATTRIBUTE);
				String childValue = child.getAttribute(FILTER_VALUE_ATTRIBUTE);
				keyValuePairs.put(childKey, childValue);
			}
			
			// A migration whose model file is not found is logged and left out of this result,
			// though loadExtension still registers its class.
			if (!converter.exists(uri, LOAD_OPTIONS)) {
				LOG.error(String.format(
						"The provided uri '%1$s' doesn't point to an existing file.", uri.toString()));				
			}
			else {					
				if (!ret.containsKey(uri)) {
					ret.put(uri, new ArrayList<ExtensionDescription>());
				}
				ret.get(uri).add(new ExtensionDescription(keyValuePairs, uri));
			}
		}
		return ret;
	}


	/**
	 * Returns the top-level elements of one extension with the given name, in declaration order,
	 * or an empty array; nested children are not searched.
	 */
	public static IConfigurationElement[] getConfigElements(IExtension extension, String element) {
	    ArrayList<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
	    final IConfigurationElement[] configs = extension.getConfigurationElements();
	    for (IConfigurationElement c : configs) {
	      if (c.getName().equals(element)) {
	        list.add(c);
	      }
	    }
	    return list.toArray(new IConfigurationElement[list.size()]);
	}

	/**
	 * Same search, but returns only the first match, or null when none matches.
	 */
	public static  IConfigurationElement getConfigElement(IExtension extension, String element) {
	    final IConfigurationElement[] configs = extension.getConfigurationElements();
	    for (IConfigurationElement c : configs) {
	      if (c.getName().equals(element)) {
	        return c;
	      }
	    }
	    return null;
	}
	
	/**
	 * Returns the instance attribute of config, or null when it is absent or when reading it
	 * throws, for example InvalidRegistryObjectException for a removed contribution; the error is
	 * logged.
	 */
	public static String getInstanceAttributes(IExtension extension, IConfigurationElement config) {
	    try {
	      return config.getAttribute(ATT_INSTANCE);
	    } catch (Exception e) {
	      LOG.error(e.getMessage());
	    }
	    return null;
	}

}
