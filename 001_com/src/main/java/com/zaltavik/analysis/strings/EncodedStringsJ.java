/*
 * Ten static methods each pair a freshly built int array literal with an int of their own, pass
 * both to IntArrayDecoder.decode and return its result. They keep no state, so they can be called
 * in any order. Arrays run from one value in string6 to seventeen in string3.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsJ {

  /**
   * Nine values go with 584, the largest second argument in this class.
   */
  static String string1() {
    final int[] encoded =
        {28175485, 83747770, 99425500, 16925570, 77004444, 42248840, 58545500, 74309657, 71934400};
    return IntArrayDecoder.decode(encoded, 584);
  }

  static String string2() {
    final int[] encoded =
        {30792206, 81161097, 64656654, 66118808, 97425430, 64353303, 58565570, 71892230, 27484420,
         34655555, 89377770};
    return IntArrayDecoder.decode(encoded, 120);
  }

  /**
   * Seventeen values make the longest array here.
   */
  static String string3() {
    final int[] encoded =
        {77101097, 44262198, 73329891, 78599999, 79028936, 3694440, 50458928, 64924300, 28174420,
         14203348, 47315430, 85211101, 18724456, 30416690, 97424420, 41968888, 70382220};
    return IntArrayDecoder.decode(encoded, 151);
  }

  static String string4() {
    final int[] encoded =
        {9888776, 26577770, 83753300, 50421114, 38679999, 88388840, 44817700};
    return IntArrayDecoder.decode(encoded, 128);
  }

  static String string5() {
    final int[] encoded =
        {95505510, 45748776, 76069945, 37826648};
    return IntArrayDecoder.decode(encoded, 87);
  }

  /**
   * A single value makes the shortest array here.
   */
  static String string6() {
    final int[] encoded =
        {16207315};
    return IntArrayDecoder.decode(encoded, 561);
  }

  /**
   * Nine values go with 486, the same number EncodedStringsB.string2 passes with forty values.
   */
  static String string7() {
    final int[] encoded =
        {11251116, 79716714, 65155525, 96723348, 28175580, 55777707, 40704456, 99764292, 69306600};
    return IntArrayDecoder.decode(encoded, 486);
  }

  static String string8() {
    final int[] encoded =
        {13964464, 6561119, 74613315, 60975580, 12706696, 42111101, 45233342, 20098680, 10057805,
         20436606, 8467798, 40851078, 56263291, 31483327, 25055505};
    return IntArrayDecoder.decode(encoded, 136);
  }

  /**
   * Sixteen values; the array is local, so each call builds it again before decode receives it.
   */
  static String string9() {
    final int[] encoded =
        {83105580, 61886714, 84063315, 87095580, 38692232, 97544404, 81112228, 2187455, 65895585,
         24171116, 8278832, 24318672, 82531111, 49333321, 17099909, 30036660};
    return IntArrayDecoder.decode(encoded, 362);
  }

  /**
   * Ten values go with 84, the smallest second argument here.
   */
  static String string10() {
    final int[] encoded =
        {98015575, 3406696, 32799873, 70028928, 80925585, 98207805, 31099603, 53601111, 12714400,
         54564404};
    return IntArrayDecoder.decode(encoded, 84);
  }
}
