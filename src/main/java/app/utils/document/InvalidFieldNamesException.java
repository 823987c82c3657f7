/*
 * Gathers one message per invalid field name for a failed MongoDB field-name check, kept in
 * insertion order and exposed only as a read-only map.
 */
package app.utils.document;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvalidFieldNamesException extends RuntimeException {
  protected final Map problems = new LinkedHashMap();

  public InvalidFieldNamesException(Collection dollarNames, Collection dotNames,
      Collection arrayIndexNames, Collection collisionNames) {

    super("invalid field names for MongoDB");
    // Collisions are entered first; if a name appears in several groups, the later put replaces
    // its message but keeps its first position, so "a.$" in both the dollar and dot groups ends
    // with the dot message.
    collisionNames.forEach(
        name -> problems.put(name, "field name collision : " + name));
    dollarNames.forEach(
        name -> problems.put(name, "field names cannot contain '$' : " + name));
    dotNames.forEach(
        name -> problems.put(name, "field names cannot contain '.' : " + name));
    arrayIndexNames.forEach(name -> problems.put(name,
        "invalid array index in dot notation : " + name));
  }

  public Map getProblems() {
    return Collections.unmodifiableMap(problems);
  }

  public String toString() {
    return String.format("%s\n\n%s", this.getMessage(), problems.toString());
  }

}
