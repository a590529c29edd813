// Stand-in for kotlin.Pair under its obfuscated name; only what the app's code needs.
package I1;

/**
 * A pair of two values, first and second.
 */
public final class g_2<A, B> {
  public final A first;
  public final B second;

  public g_2(A first, B second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
