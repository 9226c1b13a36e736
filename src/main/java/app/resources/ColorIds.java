/*
 * Lists color entry identifiers as mutable public static int fields under the shared prefix
 * 0x7f07, which is 2131165184 in decimal. Each field's name carries the same number in
 * hexadecimal, so the entry part is the value minus that prefix.
 */
package app.resources;

/**
 * Abstract and holding only static fields, so values are read through the class name and no
 * instance is needed.
 */
public abstract class ColorIds
{
  /**
   * Example: 0x3a5 is 933, and 2131165184 plus 933 gives 2131166117. The next four fields step by
   * one, up to 0x7f0703a9.
   */
  public static int color_7f0703a5 = 2131166117;
  public static int color_7f0703a6 = 2131166118;
  public static int color_7f0703a7 = 2131166119;
  public static int color_7f0703a8 = 2131166120;
  public static int color_7f0703a9 = 2131166121;
  public static int color_7f0703ae = 2131166126;
  public static int color_7f0703af = 2131166127;
  public static int color_7f07041b = 2131166235;
  public static int color_7f07041c = 2131166236;
  public static int color_7f07041e = 2131166238;
  public static int color_7f070422 = 2131166242;
  public static int color_7f070423 = 2131166243;
  public static int color_7f070424 = 2131166244;
  public static int color_7f070430 = 2131166256;
  public static int color_7f070431 = 2131166257;
  public static int color_7f070432 = 2131166258;
  public static int color_7f070433 = 2131166259;
  public static int color_7f070434 = 2131166260;
  public static int color_7f070449 = 2131166281;
  public static int color_7f07044b = 2131166283;
  public static int color_7f070468 = 2131166312;
  public static int color_7f07048a = 2131166346;
  public static int color_7f070497 = 2131166359;
  public static int color_7f0704a4 = 2131166372;
  public static int color_7f0704a5 = 2131166373;
  public static int color_7f0704a6 = 2131166374;
  /**
   * Placed out of numeric order between 0x7f0704a6 and 0x7f0704a7: 0x96 is 150, so this value is
   * 2131165334, far below its neighbours.
   */
  public static int color_7f070096 = 2131165334;
  public static int color_7f0704a7 = 2131166375;
  /**
   * From here the list restarts near the low end and climbs back to 0x7f0703a4 (2131166116), just
   * below the first field declared.
   */
  public static int color_7f0700a0 = 2131165344;
  public static int color_7f0700af = 2131165359;
  public static int color_7f0700b0 = 2131165360;
  public static int color_7f0700b6 = 2131165366;
  public static int color_7f070135 = 2131165493;
  public static int color_7f070136 = 2131165494;
  public static int color_7f070139 = 2131165497;
  public static int color_7f07013a = 2131165498;
  public static int color_7f07013b = 2131165499;
  public static int color_7f070177 = 2131165559;
  public static int color_7f070179 = 2131165561;
  public static int color_7f07017b = 2131165563;
  public static int color_7f07017c = 2131165564;
  public static int color_7f07024a = 2131165770;
  public static int color_7f070300 = 2131165952;
  public static int color_7f070390 = 2131166096;
  public static int color_7f070391 = 2131166097;
  public static int color_7f070392 = 2131166098;
  public static int color_7f070398 = 2131166104;
  public static int color_7f07039b = 2131166107;
  public static int color_7f0703a0 = 2131166112;
  public static int color_7f0703a1 = 2131166113;
  public static int color_7f0703a2 = 2131166114;
  public static int color_7f0703a3 = 2131166115;
  public static int color_7f0703a4 = 2131166116;
}
