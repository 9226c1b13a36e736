/*
 * Holds layout entry identifiers under the prefix 0x7f0d (2131558400), declared in rising order.
 * Each decimal value is the prefix plus the hex entry in the field's name.
 */
package app.resources;

public abstract class LayoutIds
{
  /**
   * Example: 0x38 is 56, giving 2131558456, and the three fields from here step by one.
   */
  public static int layout_7f0d0038 = 2131558456;
  public static int layout_7f0d0039 = 2131558457;
  public static int layout_7f0d003a = 2131558458;
  public static int layout_7f0d0070 = 2131558512;
  public static int layout_7f0d0071 = 2131558513;
  public static int layout_7f0d0072 = 2131558514;
  public static int layout_7f0d0074 = 2131558516;
  public static int layout_7f0d0075 = 2131558517;
  public static int layout_7f0d0076 = 2131558518;
  public static int layout_7f0d00c0 = 2131558592;
  public static int layout_7f0d00c1 = 2131558593;
  public static int layout_7f0d00c2 = 2131558594;
  public static int layout_7f0d00c4 = 2131558596;
  public static int layout_7f0d00c6 = 2131558598;
  public static int layout_7f0d00c9 = 2131558601;
  public static int layout_7f0d00ca = 2131558602;
  public static int layout_7f0d00cf = 2131558607;
  public static int layout_7f0d00d0 = 2131558608;
}
