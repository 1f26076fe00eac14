/*
 * Five static methods each rebuild an int array of fifteen to thirty values per call and return
 * IntArrayDecoder.decode's result for it with a per-method int. No state links them.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsH {

  /**
   * Thirty values, as in string2, the longest arrays in this class.
   */
  static String string1() {
    final int[] encoded = {97932230, 53433339, 10155540, 2739855, 36825535, 11353303, 22798968, 90438760, 70564388, 1512198, 33225495, 77123333, 10038936, 65044440, 99396696, 2957665, 11346618, 40607679, 96981109, 98699909, 10521095, 5058896, 66905540, 17985485, 527847, 57258808, 52194456, 82704380, 98061105, 5123300};
    return IntArrayDecoder.decode(encoded, 371);
  }

  static String string2() {
    final int[] encoded = {65709891, 7625555, 78041109, 34503138, 51095585, 35769990, 44259945, 41596696, 16075605, 95142102, 51519900, 91773138, 84171112, 71689972, 15056582, 65748968, 99741101, 72912228, 39538368, 59784340, 36278880, 54545525, 99913348, 82656726, 77678640, 9752216, 98837679, 92906726, 94449909, 98952228};
    return IntArrayDecoder.decode(encoded, 150);
  }

  /**
   * Fifteen values make the shortest array here.
   */
  static String string3() {
    final int[] encoded = {94244396, 83982234, 39257798, 91702228, 39216606, 94357770, 86218928,
      77006390, 3059891, 76678928, 70493315, 93681118, 16373315, 29466696, 60452242};
    return IntArrayDecoder.decode(encoded, 230);
  }

  /**
   * Twenty values go with 462, which EncodedStringsE.string7 also passes.
   */
  static String string4() {
    final int[] encoded = {91976582, 72673330, 61758800, 78166684, 62516666, 53608840, 45717700, 96178368, 94783291, 72463336, 17432224, 16937322, 46162130, 1051099, 32363348, 86593315, 36897826, 36679945, 53485580, 31653363};
    return IntArrayDecoder.decode(encoded, 462);
  }

  /**
   * Sixteen values; because the array is local, it is new on each call, so decode never sees one
   * changed by an earlier call.
   */
  static String string5() {
    final int[] encoded = {
      74708680, 24278880, 85904420, 413348, 61074484, 41415415, 68297707, 16942220, 55161100, 33842154, 62983303, 32808920, 33926690, 68651097, 61969927, 51127707
    };
    return IntArrayDecoder.decode(encoded, 295);
  }
}
