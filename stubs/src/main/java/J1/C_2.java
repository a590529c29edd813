// Stand-in for kotlin-stdlib map functions under their obfuscated names; only the members the app
// calls.
package J1;

import I1.g_2;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * z0 = mapOf(vararg pairs), x0 = mapCapacity(expectedSize).
 */
public final class C_2 {
  private static final int INT_MAX_POWER_OF_TWO = 1 << 30;

  private C_2() {}

  /** A map of the pairs in argument order; a later pair with the same key replaces the value. */
  @SafeVarargs
  public static <K, V> Map<K, V> z0(g_2<? extends K, ? extends V>... pairs) {
    LinkedHashMap<K, V> map = new LinkedHashMap<>(x0(pairs.length));
    for (g_2<? extends K, ? extends V> pair : pairs) {
      map.put(pair.first, pair.second);
    }
    return map;
  }

  /** The initial capacity for a hash map that is to hold expectedSize entries without rehashing. */
  public static int x0(int expectedSize) {
    if (expectedSize < 3) {
      return expectedSize + 1;
    }
    if (expectedSize < INT_MAX_POWER_OF_TWO) {
      return (int) (expectedSize / 0.75f + 1.0f);
    }
    return Integer.MAX_VALUE;
  }
}
