/*
 * Holds the registries of model libraries and migrations and loads the libraries into EMF resource
 * sets. ModelInstanceExtensionParser.loadExtension fills the static LIB_LIST and MIGRATION_MAP.
 * The lazily built singleton's init calls it after grouping model and migration descriptions by
 * file extension into the instance's own maps. getModels and getMigrations read those maps, the
 * loadLib methods load the listed library files, and applyMigration runs a registered
 * ModelMigration chosen by model URI and target version. getLocalModels lists files with given
 * extensions in a resource's workspace project.
 */
package com.st.stellar.model.lib.utils;

import com.st.stellar.model.lib.ModelMigration;
import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.extension.ModelInstanceExtensionParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.MapExtensions;

/**
 * This class collect registered emf libs and provide interface for use it.
 */
@SuppressWarnings({"restriction"})
public class ModelProvider {
	
	// Also the bundle name that displayString strips.
	public final static String ID = "com.st.stellar.model.lib";
	private static final Logger LOG = Logger.getLogger(ModelProvider.class);
	
	// ****************************************
	// LIBS
	// ****************************************
	
	public static List<URI> LIB_LIST = new ArrayList<URI>();
	
	
	// Appends without a duplicate check, so a URI registered twice is loaded twice by the loadLib
	// methods.
	public static boolean registerLib(URI uri){
		LOG.info("add " + uri.toString());
		return LIB_LIST.add(uri);
	}
	
	
	
	// ****************************************
	// MIGRATIONS
	// ****************************************
	
	public final static Map<String,ModelMigration> MIGRATION_MAP = new LinkedHashMap<String,ModelMigration>();
	
	
	// Keys the migration as uri:version and returns the migration it replaced, or null when the
	// key is new or toApply is null. Example: models/x.mylang and 2 give key models/x.mylang:2; a
	// null version gives models/x.mylang:null.
	public static ModelMigration registerMigration(String uri, String version, ModelMigration toApply){
		ModelMigration registered = null;

		if (toApply != null){
			LOG.info("add migration: URI " + uri + ", version " +version+" "+ toApply);
			String key = uri+":"+version;
			registered = MIGRATION_MAP.put(key, toApply);
		}
		else {
			LOG.error("add migration failed: URI " + uri + ", version " + version + " null");
		}
		
		return registered;
	}
	
	
	// The key is built from uri and to, matching registerMigration; with no entry nothing happens.
	// The migration receives path as old path and path with its extension replaced by .old as new
	// path, e.g. models/a.mylang and models/a.old.
	public void applyMigration(String uri, String from, String to, String path){
		String key = uri+":"+to;
		ModelMigration migration = MIGRATION_MAP.get(key);
		if (migration != null){
			String oldFile = path;
			String newFile = replaceFileExtension(oldFile, "old");
			migration.apply(oldFile, newFile);
		}
	}
	
	
	// A dot is prepended to ext when missing. Examples with old: x.mylang gives x.old, Makefile
	// gives Makefile.old, and .project, whose only dot is at index 0, gives .project.old.
	public String replaceFileExtension(String filePath, String ext){
		String newExtension = ext;
		if (!newExtension.startsWith(".")){
			newExtension = "."+newExtension;
		}
		int lastPeriodIndex = filePath.lastIndexOf(".");
		if (lastPeriodIndex <=0){
			return filePath + newExtension;
		}
		String withoutExtension = filePath.substring(0, lastPeriodIndex);
		return withoutExtension + newExtension;
	}
	
	// ****************************************
	// SINGLETON
	// ****************************************

	private static ModelProvider INSTANCE = null;

	// Synchronized lazy creation: the first call builds the instance and runs init, which scans
	// the extension registry; later calls return the same object.
	public static synchronized ModelProvider getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ModelProvider();
			INSTANCE.init();
		}
		return INSTANCE;
	}

	// ****************************************
	// MODEL REGISTRATION
	// ****************************************

	private final Map<String, Map<String, Set<ExtensionDescription>>> MODELS_MAP = new LinkedHashMap<String, Map<String, Set<ExtensionDescription>>>();

	// Both maps are keyed by extension, then by the same extension again, so each inner map holds
	// one entry whose set ignores descriptions equal to one already stored.
	private final Map<String, Map<String, Set<ExtensionDescription>>> MIGRATIONS_MAP = new LinkedHashMap<String, Map<String, Set<ExtensionDescription>>>();

	// Groups contributed models, then migrations, by file extension, then reads the extension point
	// again to fill LIB_LIST and MIGRATION_MAP.
	public void init() {
		
		Map<URI, List<ExtensionDescription>> extensionURIS = ModelInstanceExtensionParser.getExtensionModelURIS();
		
		Set<URI> keys = extensionURIS.keySet();
		for (URI uri : keys) {
			InputOutput.<URI>println(uri);
			List<ExtensionDescription> extensions = extensionURIS.get(uri);
			// Matches a dot-free name, one character, then a dot-free extension: x.mylang gives
			// mylang, while a.b.mylang does not match and its descriptions are not registered.
			Pattern pattern = Pattern.compile("^[^\\.]+.([^\\.]+)$");
			for (ExtensionDescription desc : extensions) {
				// The match depends only on the URI, so every description in the list gets the
				// same extension.
				Matcher matcher = pattern.matcher(uri.lastSegment());
				boolean found = matcher.find();
				if (found) {
					String ext = matcher.group(1);
					registerModel(ext, desc);
				}
			}
		}
		
		// Groups contributed migrations the same way, by the file extension of their model_uri.
		Map<URI, List<ExtensionDescription>> migrationURIS = ModelInstanceExtensionParser.getExtensionMigrationURIS();
		Pattern migrationPattern = Pattern.compile("^[^\\.]+.([^\\.]+)$");
		for (URI uri : migrationURIS.keySet()) {
			Matcher matcher = migrationPattern.matcher(uri.lastSegment());
			if (matcher.find()) {
				String ext = matcher.group(1);
				MIGRATIONS_MAP.computeIfAbsent(ext, k -> new LinkedHashMap<String, Set<ExtensionDescription>>())
						.computeIfAbsent(ext, k -> new LinkedHashSet<ExtensionDescription>()).addAll(migrationURIS.get(uri));
			}
		}
		
		// Fills LIB_LIST and MIGRATION_MAP; the parser's static flag makes only the first such
		// call scan.
		ModelInstanceExtensionParser.loadExtension();
	}

	/**
	 * Registers a model description under its file extension.
	 * @param ext
	 * @param extensionDescription
	 */
	public void registerModel(String ext, ExtensionDescription extensionDescription) {
		// Creates the containers for ext on first use, so a new extension needs no prior setup.
		if (!this.MODELS_MAP.containsKey(ext)) {
			LinkedHashMap<String, Set<ExtensionDescription>> newMap = new LinkedHashMap<String, Set<ExtensionDescription>>();
			MODELS_MAP.put(ext, newMap);
		}
		Map<String, Set<ExtensionDescription>> descriptionMap = MODELS_MAP.get(ext);
		if (!descriptionMap.containsKey(ext)) {
			LinkedHashSet<ExtensionDescription> newSet = new LinkedHashSet<ExtensionDescription>();
			descriptionMap.put(ext, newSet);
		}
		descriptionMap.get(ext)
				.add(extensionDescription);
	}

	// ****************************************
	// REGISTRY
	// ****************************************
	/**
	 * register resources in app
	 * @param clazz
	 * @param resourceSet
	 * @param ext
	 */
	public void loadLib(Class<?> clazz,ResourceSet resourceSet, String ext) {
		// Loads only libraries whose file extension equals ext, reading them through clazz's class
		// loader rather than the platform URI, while holding the LIB_LIST lock.
		try {
			synchronized (LIB_LIST) {
				for (URI lib : LIB_LIST) {
					boolean matches = lib.fileExtension().equals(ext);
					if (matches) {
						// The file's path inside its bundle: platform:/plugin/<bundle>/lib/x.ext gives lib/x.ext.
						URL url = clazz.getClassLoader().getResource(String.join("/", lib.segmentsList().subList(2, lib.segmentCount())));
						try (InputStream stream = url.openStream()) {
							// The resource is keyed by a file URI built from the URL's path, while
							// its content comes from the already opened stream.
							Resource resource = resourceSet.createResource(URI
									.createFileURI(url.getPath()));
							String urlPath = url.getPath();
							LOG.info("loading library "+ urlPath);
							resource.load(stream, resourceSet.getLoadOptions());
						}
					}
				}
				
			}
		} catch (final Throwable t) {
			// Any failure, such as an I/O error or a library that clazz's loader cannot find, is
			// rethrown unchecked through sneakyThrow and stops the remaining libraries.
			throw Exceptions.sneakyThrow(t);
		}
	}
	
	/**
	 * register resources in app
	 * @param resourceSet
	 */
	public void loadLib(ResourceSet resourceSet) {
		// Loads every registered library, whatever its extension, by its platform plugin URI, in
		// registration order and under the LIB_LIST lock; the first failure is rethrown unchecked.
		try {
			synchronized (LIB_LIST) {
				for (final URI uri : LIB_LIST) {
					Resource resource = resourceSet.createResource(uri);
					String urlPath = uri.path();
					LOG.info("loading library "+ urlPath);
					resource.load(resourceSet.getLoadOptions());				
				}
			}
		} catch (final Throwable t) {
			throw Exceptions.sneakyThrow(t);
		}
	}

	// Returns a new list copying the descriptions stored for ext in insertion order, or an empty
	// list for an unknown ext. The key filter keeps the single inner entry, as inner keys always
	// equal the outer one.
	public List<ExtensionDescription> getModels(String ext) {
		final List<ExtensionDescription> models = CollectionLiterals
				.<ExtensionDescription>newArrayList();
		Map<String, Set<ExtensionDescription>> exts = this.MODELS_MAP
				.get(ext);
		if (exts != null) {
			final Functions.Function2<String, Set<ExtensionDescription>, Boolean> sameExtension = (String k,
					Set<ExtensionDescription> v) -> {
				return Boolean.valueOf(k.equals(ext));
			};
			final Map<String, Set<ExtensionDescription>> comps = MapExtensions
					.<String, Set<ExtensionDescription>> filter(
							exts, sameExtension );
			final Set<Map.Entry<String, Set<ExtensionDescription>>> names = comps.entrySet();
			for (final Map.Entry<String, Set<ExtensionDescription>> c : names) {
				Set<ExtensionDescription> values = c.getValue();
				for (final ExtensionDescription v : values) {
					models.add(v);
				}
			}
		}
		return models;
	}
	
	// Same as getModels over MIGRATIONS_MAP; the results describe migration model files, not
	// ModelMigration objects.
	public List<ExtensionDescription> getMigrations(String ext) {
		final List<ExtensionDescription> models = CollectionLiterals
				.<ExtensionDescription>newArrayList();
		Map<String, Set<ExtensionDescription>> exts = this.MIGRATIONS_MAP
				.get(ext);
		if (exts != null) {
			final Functions.Function2<String, Set<ExtensionDescription>, Boolean> sameExtension = (String k,
					Set<ExtensionDescription> v) -> {
				return Boolean.valueOf(k.equals(ext));
			};
			final Map<String, Set<ExtensionDescription>> comps = MapExtensions
					.<String, Set<ExtensionDescription>> filter(
							exts, sameExtension );
			final Set<Map.Entry<String, Set<ExtensionDescription>>> names = comps.entrySet();
			for (final Map.Entry<String, Set<ExtensionDescription>> c : names) {
				Set<ExtensionDescription> values = c.getValue();
				for (final ExtensionDescription v : values) {
					models.add(v);
				}
			}
		}
		return models;
	}
	
	
	// Strips this bundle's lib folder prefix, e.g.
	// platform:/plugin/com.st.stellar.model.lib/lib/core/x.mylang gives core/x.mylang. The prefix
	// is used as a regular expression, so its dots match any character.
	public static String displayString(URI uri){
		return uri.toString().replaceAll("platform:/plugin/" + ID + "/lib/", "");
	}
	

    private IFile getFile(URI uri) {
        IFile file = null;
        // Needs a platform:/resource URI with more than two segments, as in
        // platform:/resource/proj/x.mylang; anything else gives null. getFile only builds a
        // handle, so the file need not exist.
        if (uri.isPlatformResource() && uri.segmentCount() > 2) {
          IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
          String platformString = uri.toPlatformString(true);
          Path path = new Path(platformString);
          file = root.getFile(path);
        }

      return file;
    }
    
    
	// Returns the project-relative paths, as file URIs, of files in the resource's project whose
	// extension is listed. A resource outside the workspace, or a CoreException during the walk,
	// gives an empty list; other failures are rethrown unchecked.
	public List<URI> getLocalModels(Resource resource, List<String> extensions) {
		List<URI> handles;
		try {
			final ArrayList<IResource> files = CollectionLiterals.<IResource>newArrayList();
			IFile file = this.getFile(resource.getURI());
			if (file == null) {
				return CollectionLiterals.<URI>newArrayList();
			}
			IProject project = file.getProject();
			ComponentVisitor visitor = new ComponentVisitor(files, extensions);
			handles = CollectionLiterals.<URI>newArrayList();
			try {
				// Member flags NONE leave phantom, hidden and team-private members out of the
				// walk.
				project.accept(visitor, IResource.NONE);
			} catch (final Throwable t) {
				if (t instanceof CoreException) {
					final CoreException e = (CoreException)t;
					LOG.error(e.getMessage());
					return handles;
				} else {
					throw Exceptions.sneakyThrow(t);
				}
			}

			Iterator<IResource> iter = files.iterator();
			
			while (iter.hasNext()){
				// The cast holds because the visitor collects only files.
				IFile f = (IFile) iter.next();
				// Example: models/a.mylang, with OS separators; createFileURI turns it into a
				// relative file URI, not a workspace one.
				String relativePath = f.getProjectRelativePath().toOSString();
				final URI uri = URI.createFileURI(relativePath);
				handles.add(uri);
			}
		} catch (final Throwable t) {
			throw Exceptions.sneakyThrow(t);
		}
		return handles;
	}
	
    // Collects into a caller-owned list each file whose extension appears in the given list.
    public static class ComponentVisitor implements IResourceProxyVisitor {
		
        private List<IResource> _list;
        private List<String> _extensions;
        
        public ComponentVisitor(ArrayList<IResource> list, List<String> extensions) {
          this._list = list;
          this._extensions = extensions;
        }
        
        /**
         * Returns false for a file, which has no members, and true for projects and folders so the
         * walk descends; a name without a dot has a null extension.
         */
        public boolean visit(IResourceProxy proxy) throws CoreException {
          int type = proxy.getType();
          if (type == IResource.FILE) {
            String name = proxy.getName();
            String ext = new Path(name).getFileExtension();
            // Compared one by one, as contains(null) throws on an immutable list such as List.of.
            boolean listed = _extensions.stream().anyMatch(e -> Objects.equals(e, ext));
            if (listed) {
              _list.add(proxy.requestResource());
            }
            return false;
			} else
				return true;
		}
	}
}
