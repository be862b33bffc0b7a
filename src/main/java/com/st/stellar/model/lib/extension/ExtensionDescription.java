/*
 * Value object pairing a contributed model file's URI with its property map. Equality and hashing
 * cover both fields, so two descriptions of the same file with equal properties count as one in a
 * set.
 */
package com.st.stellar.model.lib.extension;

import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * Stores the properties of a contributed model together with its URI.
 */
public class ExtensionDescription {

  /** Store the properties */
  private final Map<String, Object> _keyValuePairs;

  /** Model uri */
  private final URI _uri;

  /**
   * Package-private, so only code in this package builds descriptions; the map is kept by
   * reference.
   */
  ExtensionDescription(Map<String, Object> keyValuePairs, URI uri) {
    this._keyValuePairs = keyValuePairs;
    this._uri = uri;
  }

  public Map<String, Object> getKeyValuePairs() {
    return _keyValuePairs;
  }

  public URI getURI() {
    return _uri;
  }

  @Override
  public int hashCode() {
    // A null field hashes as 0, consistent with equals, which treats two nulls as equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_uri == null) ? 0 : _uri.hashCode());
    result = prime * result + ((_keyValuePairs == null) ? 0 : _keyValuePairs.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ExtensionDescription other = (ExtensionDescription) obj;
    if (_uri == null) {
      if (other._uri != null)
        return false;
    } else if (!_uri.equals(other._uri))
      return false;
    if (_keyValuePairs == null) {
      if (other._keyValuePairs != null)
        return false;
    } else if (!_keyValuePairs.equals(other._keyValuePairs))
      return false;
    return true;
  }

}
