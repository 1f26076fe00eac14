/*
 * Ten static methods each build an int array literal on every call and return
 * IntArrayDecoder.decode's result for it and a per-method int. Nothing is shared between methods
 * or kept between calls.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsG {

  /**
   * A single value with 521, the shortest array in this class.
   */
  static String string1() {
    final int[] encoded =
        {82662216};
    return IntArrayDecoder.decode(encoded, 521);
  }

  static String string2() {
    final int[] encoded =
        {32078888, 44822224, 87973303, 42146660, 75619855, 12147812};
    return IntArrayDecoder.decode(encoded, 287);
  }

  static String string3() {
    final int[] encoded =
        {49448920, 52174420, 93869990, 11341099, 6129909, 35246570, 77948928};
    return IntArrayDecoder.decode(encoded, 391);
  }

  static String string4() {
    final int[] encoded =
        {25063345, 25402234, 85501098, 2134380, 22668864, 82567707, 76832220, 41296618, 86147812,
         48921104};
    return IntArrayDecoder.decode(encoded, 383);
  }

  static String string5() {
    final int[] encoded = {54229972, 34742202, 66087770, 6249927, 92116696, 82067728};
    return IntArrayDecoder.decode(encoded, 117);
  }

  /**
   * Ten values go with 27; string8 also has ten values but passes 25, the smallest number in this
   * class.
   */
  static String string6() {
    final int[] encoded =
        {54553333, 54867784, 60987707, 42312220, 98574380, 77111116, 49762210, 80164436, 53004404,
         30547805};
    return IntArrayDecoder.decode(encoded, 27);
  }

  /**
   * Ten values, as in string4, string6 and string8, the longest arrays in this class.
   */
  static String string7() {
    final int[] encoded =
        {95181115, 7206630, 52866660, 53742198, 27303303, 85398760, 56593348, 59749945, 21772218,
         82637707};
    return IntArrayDecoder.decode(encoded, 430);
  }

  static String string8() {
    final int[] encoded =
        {13919891, 68471108, 90316630, 17855505, 90059990, 27081116, 97349756, 95206630, 54861109,
         92349909};
    return IntArrayDecoder.decode(encoded, 25);
  }

  /**
   * Nine values go with 545, the largest second argument here.
   */
  static String string9() {
    final int[] encoded =
        {74255575, 80821101, 52281115, 25874460, 95553315, 53675555, 79168880, 70475365, 1624400};
    return IntArrayDecoder.decode(encoded, 545);
  }

  /**
   * Nine values go with 140, the number EncodedStringsE.string2 and string6 also pass.
   */
  static String string10() {
    final int[] encoded =
        {44461101, 16407826, 87709909, 81279990, 19057812, 68266504, 46872242, 37858896, 87016606};
    return IntArrayDecoder.decode(encoded, 140);
  }
}
