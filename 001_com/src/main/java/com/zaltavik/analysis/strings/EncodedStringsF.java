/*
 * Ten static, package-private methods pair a fresh int array literal with a per-method int and
 * return the string IntArrayDecoder.decode produces from them. They hold no state, so call order
 * does not matter. Arrays range from five values in string5 to twenty-five in string10.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsF {

  /**
   * Thirteen values go with 431, the number EncodedStringsB.string4 passes with its thirty-value
   * array.
   */
  static String string1() {
    final int[] encoded =
        {8501111, 68921112, 99152232, 11678888, 65018936, 90522232, 71886606, 13433330, 42829873,
         94982196, 44598864, 52304404, 82204400};
    return IntArrayDecoder.decode(encoded, 431);
  }

  static String string2() {
    final int[] encoded =
        {87975560, 74107798, 83056666, 69784436, 63545555, 30923348, 85713315, 76927777, 79461110,
         27248760, 13962210, 49482200};
    return IntArrayDecoder.decode(encoded, 354);
  }

  static String string3() {
    final int[] encoded =
        {56944448, 61913342, 41687777, 78317763, 70593333, 58296696, 11587735, 96638888, 385550,
         3037665, 42576594, 94599936, 70283291, 22564440, 18341110, 77489909, 94736648};
    return IntArrayDecoder.decode(encoded, 414);
  }

  /**
   * Twenty values go with 527, the largest second argument in this class.
   */
  static String string4() {
    final int[] encoded =
        {32639945, 41034460, 3971095, 87781112, 54273342, 88314444, 57883327, 34889999, 89961116,
         41483315, 6832222, 43242220, 21526570, 51015560, 87464388, 68174396, 66342214, 68888776,
         7648824, 99573303};
    return IntArrayDecoder.decode(encoded, 527);
  }

  /**
   * Five values make the shortest array here.
   */
  static String string5() {
    final int[] encoded = {72711103, 98166702, 19148808, 91047805, 60798928};
    return IntArrayDecoder.decode(encoded, 252);
  }

  static String string6() {
    final int[] encoded = {16299936, 30856702, 79333291, 89864476, 22837707, 19424420};
    return IntArrayDecoder.decode(encoded, 276);
  }

  static String string7() {
    final int[] encoded =
        {63381102, 24427679, 86896594, 91991101, 78514392, 42759999, 10928888, 93068856};
    return IntArrayDecoder.decode(encoded, 435);
  }

  /**
   * Six values go with 81, the smallest number here, which EncodedStringsA.string5 also passes
   * with a one-value array.
   */
  static String string8() {
    final int[] encoded = {46528896, 62257777, 37033342, 92192232, 94689873, 65209972};
    return IntArrayDecoder.decode(encoded, 81);
  }

  static String string9() {
    final int[] encoded =
        {58351116, 633357, 51941105, 17465580, 40067812, 47585505, 85686684};
    return IntArrayDecoder.decode(encoded, 325);
  }

  /**
   * Twenty-five values make the longest array in this class, and all are rebuilt on each call
   * before decode sees them.
   */
  static String string10() {
    final int[] encoded =
        {38842230, 22164452, 44662216, 79956570, 91581107, 70889909, 36237847, 65786570, 58824388,
         80523297, 55142198, 81832222, 81564468, 4089990, 13931116, 72546570, 56217784,
         32654432, 68539873, 73265605, 37745505, 93995570, 1117665, 10397735, 97286600};
    return IntArrayDecoder.decode(encoded, 357);
  }
}
