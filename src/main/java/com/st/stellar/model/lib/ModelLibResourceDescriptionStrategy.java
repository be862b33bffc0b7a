/*
 * Xtext resource description strategy that adds nothing to the default one.
 */
package com.st.stellar.model.lib;

import org.eclipse.xtext.resource.impl.DefaultResourceDescriptionStrategy;

public class ModelLibResourceDescriptionStrategy extends DefaultResourceDescriptionStrategy {
}
