/*
 * Captures one scored combat observation against a target as a snapshot: three scores clamped to
 * [0,1], an optional warning type and level reduced to fixed tokens, and an ordered map of numeric
 * features copied from a FeatureVector plus derived warn flags. The constructor seeds the warn
 * flags. markDetectorWarn can later raise those flags and add detector fields parsed from a
 * free-text details string through putParsedDetail. dominantKind picks a LookKind from the scores
 * and the through-blocks flag, and toFeatureLine serialises the map in insertion order.
 */
package pulsar.pulsar.punish;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import pulsar.pulsar.combat.FeatureVector;
import pulsar.pulsar.combat.LookKind;

public final class PunishEvidenceEntry {
    public final long timeMs;
    public final String targetName;
    public final double cheat01;
    public final double reach01;
    public final double killaura01;
    public final boolean warn;
    public final String warnType;
    public final String warnLevel;
    /**
     * Insertion-ordered, so toFeatureLine lists vector keys first, then the warn flags, then
     * detector fields in the order they were first added. Putting an existing key again keeps its
     * position.
     */
    public final LinkedHashMap<String, Double> features;

    public PunishEvidenceEntry(long timeMs, String targetName, double cheat01, double reach01, double killaura01, FeatureVector fv) {
        // With no warning, type and level normalise to "", so every warn flag starts at 0.
        this(timeMs, targetName, cheat01, reach01, killaura01, fv, false, "", "");
    }

    public PunishEvidenceEntry(long timeMs, String targetName, double cheat01, double reach01,
                               double killaura01, FeatureVector fv, boolean warn, String warnType, String warnLevel) {
        this.timeMs = timeMs;
        this.targetName = targetName == null ? "unknown" : targetName;
        this.cheat01 = clamp01(cheat01);
        this.reach01 = clamp01(reach01);
        this.killaura01 = clamp01(killaura01);
        this.warn = warn;
        this.warnType = normalizeWarnType(warnType);
        this.warnLevel = normalizeWarnLevel(warnLevel);
        this.features = new LinkedHashMap<>();
        if (fv != null) {
            for (Map.Entry<String, Double> e : fv.asMap().entrySet()) {
                // Entries with null or blank keys or null values are skipped, so the map never
                // holds nulls.
                if (e == null || e.getKey() == null || e.getKey().trim().isEmpty() || e.getValue() == null) continue;
                this.features.put(e.getKey(), e.getValue());
            }
        }
        // The flags are written after the copied features, so they overwrite any same-named keys
        // from the vector.
        this.features.put("warnAny", warn ? 1.0 : 0.0);
        this.features.put("warnReach", (warn && "reach".equals(this.warnType)) ? 1.0 : 0.0);
        this.features.put("warnHitbox", (warn && "hitbox".equals(this.warnType)) ? 1.0 : 0.0);
        this.features.put("warnKillaura", (warn && "killaura".equals(this.warnType)) ? 1.0 : 0.0);
        this.features.put("warnAimAssist", (warn && "aimassist".equals(this.warnType)) ? 1.0 : 0.0);
        this.features.put("warnThroughBlocks", (warn && "throughblocks".equals(this.warnType)) ? 1.0 : 0.0);
        // A "high" level gives 1.0 even when warn is false. Otherwise any warning gives 0.62:
        // warn=true with level "med" yields 0.62, and warn=false with level "" yields 0.0.
        this.features.put("warnSeverity01", "high".equals(this.warnLevel) ? 1.0 : (warn ? 0.62 : 0.0));
    }

    /**
     * A type flag already at 1 is never cleared here, but warnSeverity01 is overwritten, so a
     * later medium mark lowers an earlier high one to 0.62. A type that normalises to "" leaves
     * the entry untouched. "useandhit" sets the common fields but no type flag.
     */
    public void markDetectorWarn(String detectType, String level, double signal01, long markTimeMs, String details) {
        String type = normalizeWarnType(detectType);
        if (type.isEmpty()) return;

        this.features.put("warnAny", 1.0);
        this.features.put("warnSeverity01", "high".equals(normalizeWarnLevel(level)) ? 1.0 : 0.62);
        // A negative mark time is stored as 0.
        this.features.put("detectorMarkTimeMs", (double) Math.max(0L, markTimeMs));
        this.features.put("detectorSignal01", clamp01(signal01));

        if ("reach".equals(type)) this.features.put("warnReach", 1.0);
        if ("hitbox".equals(type)) this.features.put("warnHitbox", 1.0);
        if ("killaura".equals(type)) this.features.put("warnKillaura", 1.0);
        if ("aimassist".equals(type)) this.features.put("warnAimAssist", 1.0);
        if ("throughblocks".equals(type)) this.features.put("warnThroughBlocks", 1.0);

        // Lower-casing with the root locale makes the token matches below case-insensitive.
        String low = details == null ? "" : details.toLowerCase(Locale.ROOT);
        // The two specific contexts are checked first, and any other "ctx=" value gets 0.5. With
        // no ctx token, an earlier detailUseContext is kept.
        if (low.contains("ctx=eat-hit")) {
            this.features.put("detailUseContext", 1.0);
        } else if (low.contains("ctx=shield-hit")) {
            this.features.put("detailUseContext", 2.0);
        } else if (low.contains("ctx=")) {
            this.features.put("detailUseContext", 0.5);
        }

        putParsedDetail(low, "usems=", "detailUseMs");
        putParsedDetail(low, "gap=", "detailWallGap");
        putParsedDetail(low, "samples=", "detailBlockedSamples");
        putParsedDetail(low, "block=", "detailBlockDistance");
    }

    /**
     * Reads the digits, dots, minus signs and slashes right after the first match of token. For
     * example, "samples=" in "samples=3/8 gap=0.4" stores key=3 and keyTotal=8. Text must already
     * be lower-case, because matching is case-sensitive. A parse failure is swallowed and keeps
     * what was already stored, so "3/" stores key=3 but no Total.
     */
    public void putParsedDetail(String lowDetails, String token, String key) {
        if (lowDetails == null || token == null || key == null) return;
        int idx = lowDetails.indexOf(token);
        if (idx < 0) return;
        int start = idx + token.length();
        int end = start;
        while (end < lowDetails.length()) {
            char c = lowDetails.charAt(end);
            if ((c < '0' || c > '9') && c != '.' && c != '-' && c != '/') break;
            end++;
        }
        if (end <= start) return;
        String raw = lowDetails.substring(start, end);
        try {
            if (raw.contains("/")) {
                String[] parts = raw.split("/", 2);
                this.features.put(key, Double.parseDouble(parts[0]));
                if (parts.length > 1) this.features.put(key + "Total", Double.parseDouble(parts[1]));
            } else {
                this.features.put(key, Double.parseDouble(raw));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reach wins a tie with killaura. A through-blocks flag of 0.5 or more overrides both scores.
     */
    public LookKind dominantKind() {
        double best = reach01;
        LookKind kind = LookKind.REACH;
        if (killaura01 > best) {
            best = killaura01;
            kind = LookKind.KILLAURA;
        }
        if (features.getOrDefault("warnThroughBlocks", 0.0) >= 0.5) {
            return LookKind.THROUGHBLOCKS;
        }
        return kind;
    }

    /**
     * Each value is written with six decimals in the US locale, so the separator is always '.',
     * giving text such as "warnAny=1.000000;warnReach=0.000000".
     */
    public String toFeatureLine() {
        StringBuilder sb = new StringBuilder(Math.max(128, features.size() * 18));
        boolean first = true;
        for (Map.Entry<String, Double> e : features.entrySet()) {
            if (!first) sb.append(';');
            first = false;
            sb.append(e.getKey()).append('=').append(String.format(Locale.US, "%.6f", e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Trims, lower-cases and removes underscores, hyphens and spaces before matching aliases, so
     * "Kill_Aura" and "ka" both give "killaura". Anything unrecognised gives "".
     */
    public static String normalizeWarnType(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
        if (s.equals("reach")) return "reach";
        if (s.equals("hitbox")) return "hitbox";
        if (s.equals("killaura") || s.equals("ka")) return "killaura";
        if (s.equals("aimassist") || s.equals("aim")) return "aimassist";
        if (s.equals("useandhit") || s.equals("usehit") || s.equals("useandattack")
                || s.equals("shieldhit") || s.equals("eathit")) {
            return "useandhit";
        }
        if (s.equals("throughblocks") || s.equals("throughblock") || s.equals("throughwall")
                || s.equals("wallhit") || s.equals("hitthroughblocks")) {
            return "throughblocks";
        }
        return "";
    }

    /**
     * Only "high" and "med"/"medium" are recognised; every other level, including "low", becomes
     * "".
     */
    public static String normalizeWarnLevel(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.equals("high")) return "high";
        if (s.equals("med") || s.equals("medium")) return "medium";
        return "";
    }

    /**
     * NaN and both infinities map to 0 rather than to the nearest bound, so +Infinity gives 0.0,
     * not 1.0.
     */
    public static double clamp01(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
