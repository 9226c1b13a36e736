/*
 * Holds string entry identifiers under the prefix 0x7f13, which is 2131951616 in decimal, with the
 * entry number in the low 16 bits as spelled in each field name. Fields are declared in rising
 * order.
 */
package app.resources;

public abstract class StringIds
{
  /**
   * Example: 0x37 is 55, so 2131951616 plus 55 gives 2131951671.
   */
  public static int string_7f130037 = 2131951671;
  public static int string_7f130044 = 2131951684;
  public static int string_7f130045 = 2131951685;
  public static int string_7f130046 = 2131951686;
  public static int string_7f130047 = 2131951687;
  public static int string_7f1300aa = 2131951786;
  public static int string_7f1300e1 = 2131951841;
  public static int string_7f130184 = 2131952004;
  public static int string_7f130185 = 2131952005;
  public static int string_7f130186 = 2131952006;
  public static int string_7f130187 = 2131952007;
  public static int string_7f130194 = 2131952020;
  public static int string_7f130195 = 2131952021;
  public static int string_7f13019a = 2131952026;
  public static int string_7f13019b = 2131952027;
  public static int string_7f1301a3 = 2131952035;
  /**
   * The fields 0x7f1301aa through 0x7f1301b0 form a gapless run of seven, from 2131952042 to
   * 2131952048.
   */
  public static int string_7f1301aa = 2131952042;
  public static int string_7f1301ab = 2131952043;
  public static int string_7f1301ac = 2131952044;
  public static int string_7f1301ad = 2131952045;
  public static int string_7f1301ae = 2131952046;
  public static int string_7f1301af = 2131952047;
  public static int string_7f1301b0 = 2131952048;
  public static int string_7f1301d4 = 2131952084;
  public static int string_7f1301f6 = 2131952118;
}
