/*
 * Ten package-private static methods each build an int array literal and return what
 * IntArrayDecoder.decode yields for that array and a second int chosen per method. No fields
 * exist, so the methods share no state and may be called in any order. Each call allocates its
 * array anew, so whatever decode does to one array cannot reach a later call.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsA {

  /**
   * Eleven values go with the number 63, and editing one without the other changes the pair decode
   * receives.
   */
  static String string1() {
    final int[] encoded =
        {21566468, 48098888, 29103330, 63286270, 37694444, 45512228, 65171103, 27539873, 91591110,
         75847735, 7985495};
    return IntArrayDecoder.decode(encoded, 63);
  }

  static String string2() {
    final int[] encoded =
        {62013351, 95472232, 65063327, 34055475, 20492230, 28302222, 14568936, 38514456, 93426594,
         87731101};
    return IntArrayDecoder.decode(encoded, 563);
  }

  static String string3() {
    final int[] encoded =
        {76157819, 19554464, 60192218, 26708760, 47776654, 31102202, 91367700, 32877735, 44825585,
         63328872};
    return IntArrayDecoder.decode(encoded, 11);
  }

  static String string4() {
    final int[] encoded =
        {40833297, 3122216, 29101105, 56834396, 4256642, 71935525, 29985500};
    return IntArrayDecoder.decode(encoded, 489);
  }

  /**
   * This array has one element only, like string6; the longest, in string10, has twelve.
   */
  static String string5() {
    final int[] encoded = {36783114};
    return IntArrayDecoder.decode(encoded, 81);
  }

  static String string6() {
    final int[] encoded = {62795305};
    return IntArrayDecoder.decode(encoded, 387);
  }

  static String string7() {
    final int[] encoded =
        {72297777, 51342228, 47925515, 51775485, 13069990, 23824420, 43015495};
    return IntArrayDecoder.decode(encoded, 334);
  }

  static String string8() {
    final int[] encoded =
        {50915515, 86817777, 92141111, 83572206, 55359972, 19278808, 93082090, 90637784, 86811108,
         45806582, 26796726};
    return IntArrayDecoder.decode(encoded, 364);
  }

  static String string9() {
    final int[] encoded =
        {25872210, 2061115, 15914320, 94845570, 69575555, 56254436, 10758888, 40292232, 76374420,
         74186666, 49252220};
    return IntArrayDecoder.decode(encoded, 176);
  }

  static String string10() {
    final int[] encoded =
        {39051112, 28926684, 11307777, 7637763, 88676666, 26354464, 34784420, 90802222, 90499990,
         44663225, 79439909, 18562242};
    return IntArrayDecoder.decode(encoded, 335);
  }
}
