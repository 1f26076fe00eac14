/*
 * Ten package-private static methods, none sharing state, each pair a fresh int array literal with
 * their own int, hand both to IntArrayDecoder.decode and return its result unchanged. Arrays here
 * run from six values in string10 up to fifty-six in string1, longer than in most sibling classes.
 * Each array is rebuilt on every call, so every call repeats both the allocation and the decode.
 */
package com.zaltavik.analysis.strings;

/** Encoded strings, decoded again on every call. */
class EncodedStringsB {

  /**
   * Fifty-six values, the longest array in this class; each fits in at most eight digits, well
   * below Integer.MAX_VALUE, so the literal needs no long type.
   */
  static String string1() {
    final int[] encoded =
        {66551032, 82591115, 80575505, 535580, 54525160, 83409909, 89328960, 96645580, 26597798,
         23827679, 26344380, 98603315, 31522220, 30731116, 21301032, 8393183, 25196192, 81978808,
         88632240, 43571116, 3751114, 38549873, 26844380, 9355525, 29543330, 55132232, 28151032,
         14563129, 26578256, 84147343, 99765220, 15485160, 12735575, 86699909, 31205550, 65938800,
         24748664, 19391116, 80284388, 26873348, 25966606, 49003183, 66187273, 32012098, 44501039,
         79524176, 22562204, 59007679, 60086630, 83683324, 19542232, 66531105, 15911109, 21196606,
         75303183, 33739288};
    return IntArrayDecoder.decode(encoded, 370);
  }

  /**
   * Forty values are paired with 486, the same second argument EncodedStringsJ.string7 passes, so
   * the number alone does not single out one method.
   */
  static String string2() {
    final int[] encoded =
        {10319288, 96684348, 74385360, 46959621, 34041082, 17063207, 77788256, 31141115, 48059909,
         45629990, 66973300, 11299747, 25046696, 53086582, 65627812, 56701101, 88788488, 18352078,
         42706294, 1648312, 14241032, 56376390, 71532156, 9554272, 98375160, 24334160, 30572204,
         94411097, 32822210, 51275540, 4548928, 45772210, 1597763, 6755505, 56247427, 17366288,
         1209288, 26426474, 93321082, 95066192};
    return IntArrayDecoder.decode(encoded, 486);
  }

  static String string3() {
    final int[] encoded =
        {98341097, 34405590, 94363315, 17669900, 41645540, 41074484, 68149855, 23057679, 19665500,
         73324460, 18168760, 25098776, 3443330, 41801097, 92636648, 60318968, 77724460, 31639945,
         37624460, 78296570, 47638856, 49981101, 42818968, 8572190, 27404400, 8265525, 49821099,
         10055475};
    return IntArrayDecoder.decode(encoded, 361);
  }

  /**
   * Thirty values go with 431, a number also passed by EncodedStringsF.string1.
   */
  static String string4() {
    final int[] encoded =
        {31743297, 29665485, 21515540, 83847756, 48522196, 66173291, 1863297, 95362214, 91112154,
         43432202, 84754460, 73872230, 57752194, 20509927, 1127707, 6053225, 15872202, 22218968,
         49899630, 56335585, 17546660, 71333297, 6517812, 97675525, 58371111, 71796660, 842156,
         64476582, 71431109, 56968808};
    return IntArrayDecoder.decode(encoded, 431);
  }

  /**
   * Seven values; the array is local and rebuilt each call, so any change decode might make to it
   * never carries over.
   */
  static String string5() {
    final int[] encoded =
        {60763297, 14148896, 69993291, 1582200, 67878920, 20051105, 95077700};
    return IntArrayDecoder.decode(encoded, 564);
  }

  /**
   * Twenty-four values; its second argument, 167, is used by no other method in this class.
   */
  static String string6() {
    final int[] encoded =
        {49161105, 96202220, 4255590, 74143333, 49502214, 75377707, 93327595, 28629990, 46755525,
         90085580, 50034484, 10354332, 49294404, 20314440, 13824400, 23065385, 12256606, 1397805,
         86216690, 63624388, 91091103, 82625505, 41556192, 73433174};
    return IntArrayDecoder.decode(encoded, 167);
  }

  static String string7() {
    final int[] encoded =
        {14069873, 8651110, 85795500, 69171114, 71507777, 35416630, 20457700, 57784184, 23679873,
         29728896, 96284448, 87668368, 52187455, 79634396, 36777812, 5783315, 87053354, 45763315,
         24391116, 33477847, 3386504, 91112208, 22218912, 34718808, 50271097, 74098800};
    return IntArrayDecoder.decode(encoded, 320);
  }

  /**
   * Twenty-one values go with 106, which EncodedStringsC.string5 also passes alongside a
   * different, fifteen-value array.
   */
  static String string8() {
    final int[] encoded =
        {36651099, 14675585, 71918912, 39914456, 40739909, 89977770, 35421116, 10744260, 84609891,
         75573348, 12879945, 65144472, 43129945, 47473348, 73453363, 56861084, 10848832, 4266684,
         16113303, 83552194, 68597700};
    return IntArrayDecoder.decode(encoded, 106);
  }

  static String string9() {
    final int[] encoded =
        {16517763, 20697455, 88973297, 38823348, 23318840, 61915590, 11403315, 24658928, 50901105,
         84632202, 75405575};
    return IntArrayDecoder.decode(encoded, 301);
  }

  /**
   * This is the shortest array in this class, with six values.
   */
  static String string10() {
    final int[] encoded =
        {99104468, 60347805, 3931101, 17914456, 26911073, 7614400};
    return IntArrayDecoder.decode(encoded, 581);
  }
}
