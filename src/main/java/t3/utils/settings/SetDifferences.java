package t3.utils.settings;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class SetDifferences {
  /**
   * @param actual set to subtract from
   * @param subtracted map whose keys are subtracted
   * @param <T> set parameterized type
   * @return the elements of {@code actual} that are not keys of {@code subtracted}
   */
  public static <T> Set<T> difference(Set<T> actual, Map<T, ?> subtracted) {
    // Returns the elements of actual that are not keys of subtracted, e.g. actual {a,b,c} with
    // keys {b,d} gives {a,c}. The result is an unmodifiable Guava view that reflects later changes
    // to either input.
    return Sets.difference(actual, Sets.intersection(actual, subtracted.keySet()));
  }
}
