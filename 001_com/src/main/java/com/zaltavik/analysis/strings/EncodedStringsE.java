/*
 * Ten static methods each return IntArrayDecoder.decode applied to a freshly built int array and a
 * fixed int of their own. Nothing is stored between calls, so every call repeats the allocation
 * and the decode.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsE {

  static String string1() {
    final int[] encoded =
        {91421100, 60007707, 85193354, 47129945, 91814396, 11272202, 70573219, 51113300};
    return IntArrayDecoder.decode(encoded, 543);
  }

  /**
   * Six values go with 140, the same number string6 passes with a seven-value array, so the second
   * argument does not identify the method.
   */
  static String string2() {
    final int[] encoded =
        {39187777, 48084448, 34671101, 59642220, 45709945, 55083300};
    return IntArrayDecoder.decode(encoded, 140);
  }

  static String string3() {
    final int[] encoded = {54092230, 17664400, 3563321, 54021086, 82244404, 75195570};
    return IntArrayDecoder.decode(encoded, 343);
  }

  static String string4() {
    final int[] encoded = {34952224, 14682210, 85199990, 1326612, 38098888};
    return IntArrayDecoder.decode(encoded, 351);
  }

  static String string5() {
    final int[] encoded =
        {75827693, 47387756, 5437735, 63285505, 61408880, 52692232, 48132172, 84974404, 82305570};
    return IntArrayDecoder.decode(encoded, 419);
  }

  static String string6() {
    final int[] encoded = {61464392, 10821097, 3757812, 59594464, 69199909, 16015570, 50521121};
    return IntArrayDecoder.decode(encoded, 140);
  }

  /**
   * Thirteen values make the longest array here, with 462, which EncodedStringsH.string4 also
   * uses.
   */
  static String string7() {
    final int[] encoded =
        {76724396, 58361108, 95856630, 4149909, 52547770, 99972232, 11858688, 41591101, 28818912,
         12961078, 78225485, 74273327, 76874404};
    return IntArrayDecoder.decode(encoded, 462);
  }

  static String string8() {
    final int[] encoded = {13407735, 79723327, 23581115, 80201105};
    return IntArrayDecoder.decode(encoded, 177);
  }

  /**
   * A single value, as in string10; these are the shortest arrays in this class.
   */
  static String string9() {
    final int[] encoded = {46103294};
    return IntArrayDecoder.decode(encoded, 85);
  }

  static String string10() {
    final int[] encoded = {82874436};
    return IntArrayDecoder.decode(encoded, 121);
  }
}
