// Stand-in for a kotlin-reflect fragment (the type attributes data class, renamed); only what the
// app's code needs.
package app.types;

/**
 * Attributes of a type use: kind, enabled, extra and info.
 */
public final class TypeAttributes {
  public final Object kind;
  public final boolean enabled;
  public final Object extra;
  public final Object info;

  public TypeAttributes(Object kind, boolean enabled, Object extra, Object info) {
    this.kind = kind;
    this.enabled = enabled;
    this.extra = extra;
    this.info = info;
  }

  /**
   * The data class's copy with defaults: a set bit in mask keeps base's value instead of the given
   * one. The bits are kind 1, enabled 2, extra 4 and info 5, so mask 31 sets only info and mask 59
   * only enabled; bits 0 and 3 select nothing.
   */
  public static TypeAttributes copy(TypeAttributes base, Object kind, boolean enabled, Object extra,
      Object info, int mask) {
    return new TypeAttributes(
        (mask & (1 << 1)) != 0 ? base.kind : kind,
        (mask & (1 << 2)) != 0 ? base.enabled : enabled,
        (mask & (1 << 4)) != 0 ? base.extra : extra,
        (mask & (1 << 5)) != 0 ? base.info : info);
  }
}
