// Stand-in for a kotlin-stdlib collections function under its obfuscated name; only the members the
// app calls.
package J1;

import java.util.Collection;

/**
 * l0 = collectionSizeOrDefault(10).
 */
public final class q_2 {
  private q_2() {}

  /** The size of a Collection; 10 for any other Iterable. */
  public static int l0(Iterable<?> iterable) {
    return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
  }
}
