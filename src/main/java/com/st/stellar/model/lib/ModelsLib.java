package com.st.stellar.model.lib;

import com.st.stellar.model.lib.utils.ModelProvider;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * This class collect registered emf libs and provide interface for use it.
 */
public class ModelsLib {


	/**
	 * Delegates to the shared provider, whose first use reads every contribution of the extension
	 * point.
	 */
	public void loadLib(ResourceSet resourceSet) {
		ModelProvider.getInstance().loadLib(resourceSet);
	}

	/**
	 * This is static, unlike loadLib, but uses the same singleton.
	 */
	public static void applyMigration(String uri, String from, String to, String path) {
		ModelProvider.getInstance().applyMigration(uri, from, to, path);
	}


}
