/*
 * Lists integer identifiers for attr entries as public static int fields whose decimal values
 * equal the hexadecimal numbers in their names. All share the high bytes 0x7f04, so they differ
 * only in the low 16 bits. The class is abstract and holds no instance state.
 */
package app.resources;

public abstract class AttrIds
{
  /**
   * Example: 0x7f040000 is 2130968576, and adding 0x3b9 (953) gives 2130969529. The fields are not
   * final, so any code can reassign them at run time, and they cannot serve as switch case labels.
   */
  public static int attr_7f0403b9 = 2130969529;
  public static int attr_7f0403bb = 2130969531;
  public static int attr_7f0403cf = 2130969551;
  public static int attr_7f0403e0 = 2130969568;
  public static int attr_7f040454 = 2130969684;
  public static int attr_7f04045f = 2130969695;
  public static int attr_7f04048f = 2130969743;
  public static int attr_7f0404aa = 2130969770;
  public static int attr_7f0404ab = 2130969771;
  public static int attr_7f040512 = 2130969874;
  public static int attr_7f040534 = 2130969908;
  public static int attr_7f0405bc = 2130970044;
  /**
   * Declaration order is not numeric: 0x7f04008a (2130968714) follows the larger 0x7f0405bc, and
   * the entries from here restart at the low end of the range.
   */
  public static int attr_7f04008a = 2130968714;
  public static int attr_7f0400e1 = 2130968801;
  public static int attr_7f040123 = 2130968867;
  public static int attr_7f040133 = 2130968883;
  public static int attr_7f04013a = 2130968890;
  public static int attr_7f04018e = 2130968974;
  public static int attr_7f0401dd = 2130969053;
  public static int attr_7f0401de = 2130969054;
  public static int attr_7f0401df = 2130969055;
  public static int attr_7f0402aa = 2130969258;
  public static int attr_7f0402ab = 2130969259;
  public static int attr_7f04034d = 2130969421;
  public static int attr_7f04034e = 2130969422;
  public static int attr_7f04035c = 2130969436;
  public static int attr_7f040364 = 2130969444;
  public static int attr_7f040367 = 2130969447;
  public static int attr_7f040371 = 2130969457;
  public static int attr_7f040378 = 2130969464;
  public static int attr_7f04039a = 2130969498;
  public static int attr_7f0403a9 = 2130969513;
  public static int attr_7f0403ad = 2130969517;
  public static int attr_7f0403af = 2130969519;
  public static int attr_7f0403b1 = 2130969521;
  public static int attr_7f0403b2 = 2130969522;
  public static int attr_7f0403b3 = 2130969523;
  public static int attr_7f0403b8 = 2130969528;
}
