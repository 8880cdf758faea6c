/*
 * Pulls individual values out of JSON text with regular expressions instead of a full parser. Each
 * lookup builds a regex from a template by putting the quoted key into its %s slot, then takes the
 * first match anywhere in the text, at any nesting level. parseFlat runs this over a fixed list of
 * boolean and number keys and gathers those it finds into one map.
 */
package pulsar.pulsar.net;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JsonMini {
  /**
   * Each template's %s slot is filled with Pattern.quote(key), so regex characters in a key match
   * literally. The string capture is lazy, so it ends at the first double quote after the opening
   * one.
   */
  public static final Pattern P_STRING = Pattern.compile("\"%s\"\\s*:\\s*\"(.*?)\"");
  /**
   * Accepts an optional minus sign, digits, and an optional fraction. For example "reach": 3.25
   * captures 3.25.
   */
  public static final Pattern P_NUM = Pattern.compile("\"%s\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)");
  public static final Pattern P_BOOL = Pattern.compile("\"%s\"\\s*:\\s*(true|false)");
  /**
   * Returns the first matching value, or null when the key is absent or any step throws.
   */
  public static String getString(String json, String key) {
    try { Pattern p = Pattern.compile(String.format(Locale.ROOT, P_STRING.pattern(), Pattern.quote(key))); Matcher m = p.matcher(json); if (!m.find()) return null; return m.group(1); } catch (Exception e) { return null; }
  }
  /**
   * Keys that are missing or don't match their pattern are simply absent from the map. Booleans
   * are stored as Boolean and numbers as Double.
   */
  public static Map<String,Object> parseFlat(String json) {
    Map<String,Object> m = new HashMap<>();
    extractBool(m, json, "los"); extractBool(m, json, "rayHit"); extractBool(m, json, "onGround");
    String[] nums = {"reach","aimAngleDeg","rayDist","pingMs","cps1s","hits1s","attempts1s","targets2s","angleMean1s","angleStd1s","angleMin1s","angleBelow5Frac1s","angleBelow10Frac1s","aimSnaps1s","speedXZ","accelXZ","deltaYaw","deltaPitch","yawSpeed","pitchSpeed","yawAccel","pitchAccel","yawJerk","pitchJerk","moveYaw","headMoveYawDiff","gcdYaw","gcdPitch","postAttackSnaps1s","badPreAngleAttacks1s","attemptAngleMean1s","attemptAngleStd1s","attemptAngleBelow5Frac1s","attemptAngleBelow10Frac1s","attackYawSpeedMax1s","attackPitchSpeedMax1s","attackHeadMoveYawDiffMean1s","yawSignChanges1s","pitchSignChanges1s","yawJerkAbsMean1s","pitchJerkAbsMean1s","trackSamples1s","trackAngleMean1s","trackAngleStd1s","trackAngleMin1s","trackLockFrac2p5_1s","trackLockFrac4_0_1s","trackTargetMove1s","pursuitSamples1s","pursuitDistMean1s","pursuitDistMin1s","pursuitApproachMean1s","pursuitApproachMax1s","pursuitApproachFrac1s","pursuitAlignMean1s","pursuitAlignStd1s","pursuitStrafeFrac1s","pursuitCloseFrac1s","hbChaseReachLeniencyScore1s"};
    for (String k : nums) extractNum(m, json, k);
    return m;
  }
  /**
   * Stores nothing when there is no match, so a caller must treat a missing key as unknown, not as
   * zero.
   */
  public static void extractNum(Map<String,Object> m, String json, String key) { try { Pattern p = Pattern.compile(String.format(Locale.ROOT, P_NUM.pattern(), Pattern.quote(key))); Matcher mt = p.matcher(json); if (mt.find()) m.put(key, Double.parseDouble(mt.group(1))); } catch (Exception ignored) {} }
  public static void extractBool(Map<String,Object> m, String json, String key) { try { Pattern p = Pattern.compile(String.format(Locale.ROOT, P_BOOL.pattern(), Pattern.quote(key))); Matcher mt = p.matcher(json); if (mt.find()) m.put(key, Boolean.parseBoolean(mt.group(1))); } catch (Exception ignored) {} }

}
