/*
 * Overrides keys so that the property names come back in case-insensitive order. The keys are
 * copied into a Vector and sorted on every call, and a key that is not a String makes the
 * comparator throw.
 */
package org.dratedor.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

class SortedProperties extends Properties {

  /**
   * Returns an enumeration of the keys in this hashtable, sorted alphabetically.
   */
  public synchronized Enumeration keys() {
    Enumeration keysToSort = super.keys();
    Vector sortedKeys = new Vector(size());
    while (keysToSort.hasMoreElements()) {
      sortedKeys.add(keysToSort.nextElement());
    }
    Collections.sort(sortedKeys, String.CASE_INSENSITIVE_ORDER);
    return sortedKeys.elements();
  }
}
