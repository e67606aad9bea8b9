/*
 * Holds one pair of ints as a hash-map key, with an id and an occurrence count. Two patterns are
 * equal when both ints match, and the hash mixes both ints by shifting and complementing.
 */
package syvolia.bio;

final class Pattern {

  int a, b, hash, id, count = 1;

  private Pattern() {
  }

  public Pattern(int a, int b) {
    this.setPattern(a, b);
  }

  public int hashCode() {
    return hash;
  }

  public final int getPatternA() {
    return a;
  }

  public final int getPatternB() {
    return b;
  }

  /**
   * Resets the count to 1 and recomputes the hash, so an instance should change only while it is
   * not a key in a map.
   */
  public void setPattern(int a, int b) {
    this.a = a;
    this.b = b;
    count = 1;
    rehash();
  }

  public void rehash() {
    hash = a + ~ (a << 16) + (b << 8) + ~ (b >> 16);
  }

  public boolean equals(Object o) {

    Pattern p = (Pattern) o;
    if ( (p.a == a) && (p.b == b)) {
      return true;
    }
    return false;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getCount() {
    return count;
  }

  public void increment() {
    count++;
  }

}
