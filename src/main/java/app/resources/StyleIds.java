/*
 * Holds style entry identifiers under the prefix 0x7f14 (2132017152), in rising declaration order.
 */
package app.resources;

public abstract class StyleIds
{
  /**
   * Example: 0x16c is 364, so this value is 2132017152 plus 364, which is 2132017516. The fields
   * are not final, so they are read at run time rather than inlined as constants.
   */
  public static int style_7f14016c = 2132017516;
  public static int style_7f1403c1 = 2132018113;
  public static int style_7f1403c8 = 2132018120;
  public static int style_7f1403c9 = 2132018121;
  public static int style_7f14043b = 2132018235;
  public static int style_7f140470 = 2132018288;
  public static int style_7f14049f = 2132018335;
  public static int style_7f1404a7 = 2132018343;
  public static int style_7f1404b5 = 2132018357;
  public static int style_7f1404bf = 2132018367;
  public static int style_7f1404c0 = 2132018368;
  public static int style_7f1404c7 = 2132018375;
  public static int style_7f1404c8 = 2132018376;
  public static int style_7f1404e0 = 2132018400;
  public static int style_7f1404ec = 2132018412;
  public static int style_7f140503 = 2132018435;
  public static int style_7f14050b = 2132018443;
}
