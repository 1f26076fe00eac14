/*
 * Ten static methods with no shared state each build an int array literal on every call and return
 * the result of IntArrayDecoder.decode on it together with a per-method int. Array sizes range
 * from four values, in string7 and string10, to fifteen in string5.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsC {

  /**
   * The class and its methods have no access modifier, so only code in com.zaltavik.analysis.strings
   * can call them.
   */
  static String string1() {
    // Thirteen values are handed to decode together with 229, and neither is reused elsewhere in
    // this class.
    final int[] encoded =
        {46155560, 32698912, 88743333, 26868872, 64182222, 75454464, 25959945, 74475555, 11302220,
         4233249, 50548936, 82728784, 9331067};
    return IntArrayDecoder.decode(encoded, 229);
  }

  static String string2() {
    final int[] encoded =
        {52244448, 22911097, 87044396, 95374428, 99746582, 88305515, 33485505, 74961078, 17406582,
         59965545, 5562202};
    return IntArrayDecoder.decode(encoded, 274);
  }

  /**
   * Thirteen values, like string1, but with 53, the smallest second argument in this class.
   */
  static String string3() {
    final int[] encoded =
        {25972206, 47248776, 82211109, 77795505, 75393195, 68119891, 76978792, 96168888, 47573351,
         69302220, 2531116, 3797511, 9134400};
    return IntArrayDecoder.decode(encoded, 53);
  }

  /**
   * Fourteen values go with 343, a second argument EncodedStringsE.string3 also uses with a
   * six-value array.
   */
  static String string4() {
    final int[] encoded =
        {77926696, 15535520, 60038840, 32231114, 80091100, 36773240, 28958776, 24793342, 27895580,
         85236726, 62309702, 18489873, 78775545, 85125505};
    return IntArrayDecoder.decode(encoded, 343);
  }

  /**
   * Fifteen values make the longest array here; its number 106 also appears in
   * EncodedStringsB.string8.
   */
  static String string5() {
    final int[] encoded =
        {15621116, 6369936, 59742210, 10862228, 88227700, 13848640, 93913291, 38304456, 55946696,
         504484, 13057588, 40728888, 95241107, 88039909, 24532220};
    return IntArrayDecoder.decode(encoded, 106);
  }

  static String string6() {
    final int[] encoded =
        {21678920, 44456600, 23896642, 36657602, 15246606, 24033342, 53422230, 56496630, 54099999,
         11137770};
    return IntArrayDecoder.decode(encoded, 262);
  }

  /**
   * Four values, tied with string10 for the shortest array in this class.
   */
  static String string7() {
    final int[] encoded = {45455515, 45084412, 90709945, 66876600};
    return IntArrayDecoder.decode(encoded, 223);
  }

  static String string8() {
    final int[] encoded =
        {67891112, 11798864, 95524388, 12616696, 54441102, 12805555, 96153342, 11407763};
    return IntArrayDecoder.decode(encoded, 188);
  }

  static String string9() {
    final int[] encoded =
        {5174460, 96453348, 58708776, 48551084, 11356666, 20526642, 5404404, 66146660};
    return IntArrayDecoder.decode(encoded, 439);
  }

  static String string10() {
    final int[] encoded = {15704420, 40541109, 55949909, 1584420};
    return IntArrayDecoder.decode(encoded, 76);
  }
}
