/*
 * Ten static methods each rebuild a short int array literal per call and return what
 * IntArrayDecoder.decode makes of it with a method-specific int. No state is kept between calls,
 * so the methods run independently and in any order.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsD {

  static String string1() {
    final int[] encoded =
        {51183336, 88055540, 81993291, 87567847, 37399909, 45772228, 88148584, 1356600};
    return IntArrayDecoder.decode(encoded, 184);
  }

  static String string2() {
    final int[] encoded =
        {23188896, 54862216, 62676582, 76784484, 53025505, 80412228, 87182152, 73459909, 67092236,
         27665505, 15802216};
    return IntArrayDecoder.decode(encoded, 424);
  }

  static String string3() {
    final int[] encoded =
        {94957784, 55043324, 22518776, 82824484, 64697707, 39996684, 14336498, 21979747, 87145525,
         17623309, 22004440};
    return IntArrayDecoder.decode(encoded, 23);
  }

  /**
   * Two values only, the shortest array in this class, against eleven in string2 and string3.
   */
  static String string4() {
    final int[] encoded = {54922232, 63328920};
    return IntArrayDecoder.decode(encoded, 376);
  }

  static String string5() {
    final int[] encoded = {46622210, 95653345, 15569585, 37802234, 20604464, 56567728};
    return IntArrayDecoder.decode(encoded, 556);
  }

  /**
   * Ten values go with 9, the smallest second argument passed in this class; string7 passes the
   * largest, 587.
   */
  static String string6() {
    final int[] encoded =
        {11721100, 41879945, 45844448, 89587756, 45313291, 44747847, 94146468, 23398776, 82456654,
         95089909};
    return IntArrayDecoder.decode(encoded, 9);
  }

  static String string7() {
    final int[] encoded = {54716594, 73026696, 74241115};
    return IntArrayDecoder.decode(encoded, 587);
  }

  static String string8() {
    final int[] encoded = {5874460, 86157665, 29883315, 15377700};
    return IntArrayDecoder.decode(encoded, 428);
  }

  static String string9() {
    final int[] encoded = {66542202, 8589855, 44324420, 42136600};
    return IntArrayDecoder.decode(encoded, 196);
  }

  /**
   * Five values; like every method here, the array is a new local each call, so nothing decode
   * does to it persists.
   */
  static String string10() {
    final int[] encoded =
        {81962230, 53331117, 85774392, 59439855, 53405540};
    return IntArrayDecoder.decode(encoded, 48);
  }
}
