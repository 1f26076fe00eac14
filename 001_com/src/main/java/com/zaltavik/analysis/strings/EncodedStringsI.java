/*
 * Ten static methods each build a small int array of two to four values per call and return what
 * IntArrayDecoder.decode yields for it and a per-method int. No state is shared between them.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsI {

  static String string1() {
    final int[] encoded =
        {11513291, 11956630, 40566600};
    return IntArrayDecoder.decode(encoded, 418);
  }

  static String string2() {
    final int[] encoded =
        {38236666, 28266630, 5374400};
    return IntArrayDecoder.decode(encoded, 166);
  }

  /**
   * Four values go with 408; string10 also has four values but passes 50, the smallest number in
   * this class.
   */
  static String string3() {
    final int[] encoded = {23857721, 63778776, 12219945, 18412200};
    return IntArrayDecoder.decode(encoded,  408);
  }

  static String string4() {
    final int[] encoded = {38218896, 5396630, 14285500};
    return IntArrayDecoder.decode(encoded, 529);
  }

  /**
   * Two values, as in string8, the shortest arrays here.
   */
  static String string5() {
    final int[] encoded = {
      74693354, 58164396
    };
    return IntArrayDecoder.decode(encoded, 104);
  }

  static String string6() {
    final int[] encoded = {
      28142198, 16208840, 22127700
    };
    return IntArrayDecoder.decode(encoded, 119);
  }

  static String string7() {
    final int[] encoded = {
      64851118, 61557707, 44898912
    };
    return IntArrayDecoder.decode(encoded, 311);
  }

  static String string8() {
    final int[] encoded = {
      86641118, 75273330
    };
    return IntArrayDecoder.decode(encoded, 243);
  }

  /**
   * Three values go with 544, the largest second argument here.
   */
  static String string9() {
    final int[] encoded = {
      43781110, 64691101, 26995580
    };
    return IntArrayDecoder.decode(encoded, 544);
  }

  static String string10() {
    final int[] encoded = {
      58344464, 10696726, 76805560, 66613303
    };
    return IntArrayDecoder.decode(encoded, 50);
  }
}
