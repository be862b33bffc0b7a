/*
 * Contract for a model migration that receives an old path and a new path.
 */
package com.st.stellar.model.lib;

public interface ModelMigration {
	public void apply(String oldPath, String newPath);
}
