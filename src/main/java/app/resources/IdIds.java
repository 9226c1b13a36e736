/*
 * Lists id entry identifiers under the prefix 0x7f0a, which is 2131361792. Each decimal value is
 * that prefix plus the low 16 bits shown in hex in the field's name. As in the other classes here,
 * the fields are public, static and not final.
 */
package app.resources;

public abstract class IdIds
{
  /**
   * Example: 0x2bd is 701, so this value is 2131361792 plus 701, which is 2131362493.
   */
  public static int id_7f0a02bd = 2131362493;
  public static int id_7f0a02c4 = 2131362500;
  public static int id_7f0a02c6 = 2131362502;
  public static int id_7f0a02ca = 2131362506;
  public static int id_7f0a034a = 2131362634;
  public static int id_7f0a0359 = 2131362649;
  public static int id_7f0a035a = 2131362650;
  public static int id_7f0a0395 = 2131362709;
  /**
   * The run from 0x7f0a0395 to 0x7f0a039d skips 0x0397, so these values go 2131362709, 2131362710,
   * then 2131362712 onward.
   */
  public static int id_7f0a0396 = 2131362710;
  public static int id_7f0a0398 = 2131362712;
  public static int id_7f0a0399 = 2131362713;
  public static int id_7f0a039a = 2131362714;
  public static int id_7f0a039b = 2131362715;
  public static int id_7f0a039c = 2131362716;
  public static int id_7f0a039d = 2131362717;
  public static int id_7f0a03b5 = 2131362741;
  /**
   * Order restarts here: 0x7f0a00a0 (2131361952) is lower than every field above it, and the run
   * climbs again to 0x7f0a02ba, just below the first field.
   */
  public static int id_7f0a00a0 = 2131361952;
  public static int id_7f0a00ac = 2131361964;
  public static int id_7f0a00ae = 2131361966;
  public static int id_7f0a00ca = 2131361994;
  public static int id_7f0a00ea = 2131362026;
  public static int id_7f0a00eb = 2131362027;
  public static int id_7f0a0161 = 2131362145;
  public static int id_7f0a01ab = 2131362219;
  public static int id_7f0a01d5 = 2131362261;
  public static int id_7f0a01d6 = 2131362262;
  public static int id_7f0a01d7 = 2131362263;
  public static int id_7f0a01da = 2131362266;
  public static int id_7f0a01dc = 2131362268;
  public static int id_7f0a01dd = 2131362269;
  public static int id_7f0a01df = 2131362271;
  public static int id_7f0a01e6 = 2131362278;
  public static int id_7f0a02ab = 2131362475;
  public static int id_7f0a02ad = 2131362477;
  public static int id_7f0a02ae = 2131362478;
  public static int id_7f0a02af = 2131362479;
  public static int id_7f0a02b0 = 2131362480;
  public static int id_7f0a02b6 = 2131362486;
  public static int id_7f0a02b7 = 2131362487;
  public static int id_7f0a02b8 = 2131362488;
  public static int id_7f0a02b9 = 2131362489;
  public static int id_7f0a02ba = 2131362490;
}
