package com.st.stellar.model.lib.client;

import com.st.stellar.model.lib.ModelMigration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The client's migration of lib/shapes.ecore from 1.0 to 2.0: keeps the file as it was at the
 * ".old" path, then moves the file's package to the 2.0 namespace.
 */
public class ShapesMigration implements ModelMigration {

	@Override
	public void apply(String oldPath, String newPath) {
		try {
			Path file = Paths.get(oldPath);
			String text = Files.readString(file);
			Files.writeString(Paths.get(newPath), text);
			Files.writeString(file, text.replace("http://client/shapes/1.0", "http://client/shapes/2.0"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
