/*
 * Turns each player's combat state into the percentages and coloured text shown in the
 * anti-cheat's player list and history menus, keeps persisted snapshots of those figures, and runs
 * the detection-history pipeline. Live figures come from the state's hit deque read newest first.
 * Persisted snapshots feed the same scoring path, which still prefers a live state whenever one
 * with hits exists. Snapshots are loaded from and saved to a YAML cache, and save requests are
 * coalesced through dirty and queued flags on the plugin. Detection events are queued on the
 * plugin and written in batches by an async timer to a MySQL sink or a YAML sink, switching to
 * YAML when MySQL fails. Reflective helpers fit a game profile into whatever setter or field the
 * server's skull meta offers.
 */
package pulsar.pulsar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pulsar.pulsar.admin.PacTargetLookup;
import pulsar.pulsar.combat.DecisionResult;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.Severity;
import pulsar.pulsar.history.HistoryEvent;
import pulsar.pulsar.history.MySqlHistorySink;
import pulsar.pulsar.history.PersistedPacData;
import pulsar.pulsar.history.PlayerHistorySummary;
import pulsar.pulsar.history.YamlHistorySink;

/**
 * Holds only the plugin reference. Every map, queue, flag and cache read or written below is a
 * field of the plugin, and hit-history lists passed between these methods are expected newest
 * first.
 */
final class PulsarPacModule {
  final PulsarAC plugin;

  PulsarPacModule(PulsarAC plugin) {
    this.plugin = plugin;
  }

                          /**
                           * The list, cache and history-menu entry points only forward to
                           * plugin.guiManager, which does the loading and rendering; nothing here
                           * keeps its own copy.
                           */
                          public void openDetectionsList(Player viewer, int page, boolean forceReload) {
    plugin.guiManager.openDetectionsList(viewer, page, forceReload);
  }

  public List<PlayerHistorySummary> getSharedPacListEntries(long nowMs) {
    return plugin.guiManager.getSharedPacListEntries(nowMs);
  }

  void refreshSharedPacListEntriesAsyncIfNeeded(long nowMs) {
    plugin.guiManager.refreshSharedPacListEntriesAsyncIfNeeded(nowMs);
  }

  public void invalidatePacListCaches() {
    plugin.guiManager.invalidatePacListCaches();
  }

                  /**
                   * Blends eight 0..1 signals from the live combat state into the list's trigger
                   * percentage. The score is the largest of 92% of the peak signal, the weighted
                   * blend and 90% of the lingering memory, and it is then capped below the medium
                   * band when recent hits are calm. Example: live 0.6, evidence 1.05 (0.5),
                   * last-five 0.4, 15-minute 0.3, lingering 0.5, three window hits (0.29), one
                   * strong hit (0.2) and no reach give a blend of 0.474, a peak term of 0.552 and
                   * a floor of 0.45, so 55 is returned; the cap is skipped because a strong hit
                   * exists.
                   */
                  public int computeLiveListTriggerPct(PlayerCombatState st, long now) {
    if (st == null) return 0;

    double live01 = PulsarCombatModule.clamp(PulsarCombatModule.displayDecisionConfidence01(st, now), 0.0, 1.0);
    // Evidence is scaled so that 2.1 or more saturates at 1.0, and negative evidence clamps to 0.
    double evidence01 = PulsarCombatModule.clamp(st.decision.evidence / 2.1, 0.0, 1.0);
    double avg15m01 = PulsarCombatModule.clamp(st.getCheatChance15mAvg01(now), 0.0, 1.0);
    double last5avg01 = PulsarCombatModule.clamp(averageLast5HitChance01(st), 0.0, 1.0);
    double lingering01 = PulsarCombatModule.clamp(st.getSuspicionMemory01(now), 0.0, 1.0);
    // One is subtracted so that a single suspicious hit in the window adds nothing; eight or more
    // saturate. The strong-threshold count below has no offset and saturates at five.
    double minuteBurst01 = PulsarCombatModule.clamp((countRecentSuspiciousHistoryHits(st, plugin.antiKaMlMemoryThreshold, now, plugin.antiKaMlMemoryWindowMs) - 1) / 7.0, 0.0, 1.0);
    double strongMinute01 = PulsarCombatModule.clamp(countRecentSuspiciousHistoryHits(st, plugin.antiKaMlMemoryStrongThreshold, now, plugin.antiKaMlMemoryWindowMs) / 5.0, 0.0, 1.0);
    // Reach counts come from the last second: each medium adds 0.14 and each high adds 0.24. Its
    // blend weight is 0.00, so it affects the result only through the calm gate further down.
    double reachBurst01 = PulsarCombatModule.clamp((st.getReachMedCount1s() * 0.14) + (st.getReachHighCount1s() * 0.24), 0.0, 1.0);

    double peak = Math.max(live01, Math.max(lingering01, Math.max(avg15m01, last5avg01)));
    double blended =
        (live01 * 0.31) +
        (evidence01 * 0.16) +
        (last5avg01 * 0.17) +
        (avg15m01 * 0.10) +
        (lingering01 * 0.18) +
        (minuteBurst01 * 0.05) +
        (strongMinute01 * 0.03) +
        (reachBurst01 * 0.00);

    // The memory floor keeps a remembered suspicion visible: with lingering at 0.8, the score
    // cannot drop below 0.72 whatever the blend says.
    double memoryFloor = lingering01 * 0.90;
    double score01 = PulsarCombatModule.clamp(Math.max(Math.max(peak * 0.92, blended), memoryFloor), 0.0, 1.0);

    // The calm limit sits five points under the configured medium band, clamped to 0.12..0.90, so
    // displayMediumPct 50 gives 0.45. All three conditions must hold: the last-five average is at
    // or under it, no last-five entry reaches the medium band itself, and each of the three newest
    // history lines is at or under it.
    double calmThreshold01 = PulsarCombatModule.clamp(((double)plugin.displayMediumPct - 5.0) / 100.0, 0.12, 0.90);
    boolean recentCalm = last5avg01 <= calmThreshold01
        && countRecentSuspiciousHits(st, PulsarCombatModule.clamp(((double)plugin.displayMediumPct) / 100.0, 0.20, 0.95)) <= 0
        && hasRecentCalmHitStreak(st, 3, calmThreshold01);
    // The cap is also refused when any strong hit is in the memory window or any reach count
    // exists, since one medium reach already gives 0.14. The cap can only lower the score, never
    // raise it.
    if (recentCalm && strongMinute01 <= 0.0 && reachBurst01 <= 0.10) {
      double calmCap01 = computeRecentCalmCap01(last5avg01, avg15m01, lingering01, live01, 0.18);
      score01 = Math.min(score01, calmCap01);
    }

    return (int) Math.round(score01 * 100.0);
  }

  /**
   * Averages the non-null entries of last5HitChance01 after clamping each to 0..1. An empty list,
   * or one holding only nulls, gives 0.0 rather than dividing by zero.
   */
  public double averageLast5HitChance01(PlayerCombatState st) {
    if (st == null || st.last5HitChance01.isEmpty()) return 0.0;
    double sum = 0.0;
    int n = 0;
    for (Double v : st.last5HitChance01) {
      if (v == null) continue;
      sum += PulsarCombatModule.clamp(v, 0.0, 1.0);
      n++;
    }
    return n <= 0 ? 0.0 : (sum / n);
  }

  /**
   * Walks lastHits from its tail, the newest end, and returns false as soon as a line's cheat
   * value exceeds maxCheat01. Null lines are skipped without counting, so true needs `needed`
   * non-null calm lines; with fewer lines in total the result is false.
   */
  boolean hasRecentCalmHitStreak(PlayerCombatState st, int needed, double maxCheat01) {
    if (st == null || needed <= 0 || st.lastHits.isEmpty()) return false;

    int calm = 0;
    Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
    while (it.hasNext() && calm < needed) {
      PlayerCombatState.HitHistoryLine line = it.next();
      if (line == null) continue;
      if (PulsarCombatModule.clamp(line.cheat01, 0.0, 1.0) > maxCheat01) return false;
      calm++;
    }
    return calm >= needed;
  }

                  /**
                   * Applies the same rule to a list that is already newest first, such as one
                   * built by stateHitsNewestFirst or stored in last30Hits. It returns true once
                   * the streak is long enough, so older lines are never inspected.
                   */
                  boolean hasRecentCalmHitStreak(List<PlayerCombatState.HitHistoryLine> hits, int needed, double maxCheat01) {
    if (hits == null || needed <= 0 || hits.isEmpty()) return false;

    int calm = 0;
    for (PlayerCombatState.HitHistoryLine line : hits) {
      if (line == null) continue;
      if (PulsarCombatModule.clamp(line.cheat01, 0.0, 1.0) > maxCheat01) return false;
      calm++;
      if (calm >= needed) return true;
    }
    return false;
  }

  /**
   * Builds the ceiling for calm players from scaled recent, 15-minute, lingering and raw figures.
   * The result is floored at minFloor01 and never exceeds four points under the medium band.
   * Example with displayMediumPct 50: recent 0.2 gives 0.33, 15-minute 0.25 gives 0.30, lingering
   * 0.4 gives 0.22, raw 0.3 gives 0.174 and the floor is 0.18, so the cap is 0.33, under the 0.46
   * limit. If the floor exceeds the limit, the limit wins.
   */
  double computeRecentCalmCap01(double recent01, double avg15m01, double lingering01, double raw01, double minFloor01) {
    double belowMedium01 = PulsarCombatModule.clamp((((double)plugin.displayMediumPct - 4.0) / 100.0), 0.12, 0.95);
    double cap01 = Math.max(recent01 * 1.65, avg15m01 * 1.20);
    cap01 = Math.max(cap01, lingering01 * 0.55);
    cap01 = Math.max(cap01, raw01 * 0.58);
    cap01 = Math.max(cap01, minFloor01);
    return Math.min(PulsarCombatModule.clamp(cap01, 0.0, 1.0), belowMedium01);
  }

  /**
   * Packs the live state into a throwaway summary so that live views use the same display-index
   * path as the list. Because the summary carries this player's id, pacHitsForCompute finds the
   * live state again and scores its newest 200 hits (or fewer) rather than the 30 collected here.
   * The historical and detect-count fields are zeroed.
   */
  int computeLiveDisplayIndexPct(PlayerCombatState st, long nowMs) {
    if (st == null) return 0;

    PlayerHistorySummary s = new PlayerHistorySummary(st.playerId);
    s.currentTriggerPct = computeLiveListTriggerPct(st, nowMs);
    s.currentConfidencePct = (int) Math.round(PulsarCombatModule.clamp(st.getSuspicionMemory01(nowMs), 0.0, 1.0) * 100.0);
    s.chance15mPct = (int) Math.round(PulsarCombatModule.clamp(st.getCheatChance15mAvg01(nowMs), 0.0, 1.0) * 100.0);
    s.heatPct = (int) Math.round(plugin.displayModule.getAntiCheatHeat(st.playerId) * 100.0);
    s.recentHitAvgPct = (int) Math.round(PulsarCombatModule.clamp(averageLast5HitChance01(st), 0.0, 1.0) * 100.0);
    s.suspiciousHits5 = countRecentSuspiciousHits(st, 0.72);
    s.reachMed1s = st.getReachMedCount1s();
    s.reachHigh1s = st.getReachHighCount1s();
    s.currentEma = st.decision.ema;
    s.currentEvidence = st.decision.evidence;

    // Copies at most 30 lines into the summary, newest first. Nulls are copied too and are skipped
    // later by the readers.
    Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
    while (it.hasNext() && s.last30Hits.size() < 30) s.last30Hits.add(it.next());
    s.dominantType = dominantTypeFromHits(s.last30Hits);
    s.historicalSeverityPct = 0;
    s.detectCountPct = 0;
    return computePacDisplayIndexPct(s);
  }

                  /**
                   * Builds the same summary from a persisted snapshot for players without live
                   * figures. Heat is fixed at 0, and stored hits are copied up to pacListMaxShown.
                   * A missing snapshot or id gives 0. If a live state with hits exists for the id,
                   * pacHitsForCompute still prefers those hits.
                   */
                  public int computePersistedPacDisplayIndexPct(PersistedPacData data) {
    if (data == null || data.uuid == null) return 0;

    PlayerHistorySummary s = new PlayerHistorySummary(data.uuid);
    s.name = data.name;
    s.online = data.online;
    s.currentTriggerPct = data.currentTriggerPct;
    s.currentConfidencePct = data.currentConfidencePct;
    s.chance15mPct = data.chance15mPct;
    s.heatPct = 0;
    s.recentHitAvgPct = data.recentHitAvgPct;
    s.suspiciousHits5 = data.suspiciousHits5;
    s.reachMed1s = data.reachMed1s;
    s.reachHigh1s = data.reachHigh1s;
    s.currentEma = data.currentEma;
    s.currentEvidence = data.currentEvidence;
    s.dominantType = data.dominantType;
    if (data.lastHits != null) {
      s.last30Hits.addAll(copyHitHistoryLines(data.lastHits, plugin.pacListMaxShown));
    }
    return computePacDisplayIndexPct(s);
  }

                          /**
                           * Counts last-five entries at or above the threshold. The comparison is
                           * inclusive, so a 0.72 entry counts for threshold 0.72, and nulls are
                           * ignored.
                           */
                          public int countRecentSuspiciousHits(PlayerCombatState st, double threshold01) {
    if (st == null || st.last5HitChance01.isEmpty()) return 0;
    int count = 0;
    for (Double v : st.last5HitChance01) {
      if (v == null) continue;
      if (PulsarCombatModule.clamp(v, 0.0, 1.0) >= threshold01) count++;
    }
    return count;
  }

  /**
   * Counts history lines at or above threshold01 within windowMs of nowMs. It walks newest first
   * and stops at the first line older than the window, which relies on lastHits being in time
   * order. Example: now 100000, window 60000, lines at 99000 (0.8), 70000 (0.9) and 30000 (0.95)
   * with threshold 0.7 give 2; the third line stops the walk.
   */
  int countRecentSuspiciousHistoryHits(PlayerCombatState st, double threshold01, long nowMs, long windowMs) {
    if (st == null || st.lastHits.isEmpty()) return 0;

    int count = 0;
    Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
    while (it.hasNext()) {
      PlayerCombatState.HitHistoryLine line = it.next();
      if (line == null) continue;
      if ((nowMs - line.ms) > windowMs) break;
      if (PulsarCombatModule.clamp(line.cheat01, 0.0, 1.0) >= threshold01) count++;
    }
    return count;
  }

  /**
   * Works like the count above but on one per-line score: type 0 reads r01 and type 2 reads k01.
   * Any other type reads 0.0, so it counts nothing unless threshold01 is 0 or below, in which case
   * every line in the window counts.
   */
  int countRecentTypeHistoryHits(PlayerCombatState st, long nowMs, long windowMs, double threshold01, int type) {
    if (st == null || st.lastHits.isEmpty()) return 0;

    int count = 0;
    Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
    while (it.hasNext()) {
      PlayerCombatState.HitHistoryLine line = it.next();
      if (line == null) continue;
      if ((nowMs - line.ms) > windowMs) break;

      double value;
      switch (type) {
        case 0:
          value = line.r01;
          break;
        case 2:
          value = line.k01;
          break;
        default:
          value = 0.0;
          break;
      }
      if (PulsarCombatModule.clamp(value, 0.0, 1.0) >= threshold01) count++;
    }
    return count;
  }

                  /**
                   * Averages r01 and k01 over the non-null lines and picks the larger if it
                   * reaches 0.28; a tie goes to KILLAURA. Example: averages of 0.30 and 0.30 give
                   * KILLAURA, 0.35 and 0.20 give REACH, and 0.25 and 0.27 give NORMAL. Null or
                   * empty input, or a list of only null lines, gives NORMAL.
                   */
                  public String dominantTypeFromHits(List<PlayerCombatState.HitHistoryLine> hits) {
    if (hits == null || hits.isEmpty()) return "NORMAL";
    double r = 0.0, k = 0.0;
    int n = 0;
    for (PlayerCombatState.HitHistoryLine line : hits) {
      if (line == null) continue;
      r += line.r01;
      k += line.k01;
      n++;
    }
    if (n <= 0) return "NORMAL";
    double ra = r / n;
    double ka = k / n;
    if (ka >= ra && ka >= 0.28) return "KILLAURA";
    if (ra >= 0.28) return "REACH";
    return "NORMAL";
  }

                  /**
                   * Mixes the stored detection count (saturating at 18, weight 0.70) with the mean
                   * level of recentDetections, or of last3 when that is empty (weight 0.30).
                   * Example: a count of 9 gives 0.5, and one high plus one med event give 0.85, so
                   * 0.35 + 0.255 rounds to 61. With no events, the level part is 0.
                   */
                  public int computeHistoricalSeverityPct(PlayerHistorySummary s) {
    if (s == null) return 0;

    double count01 = PulsarCombatModule.clamp(s.count / 18.0, 0.0, 1.0);
    double level01 = 0.0;
    int n = 0;

    List<HistoryEvent> severitySource = s.recentDetections.isEmpty() ? s.last3 : s.recentDetections;

    for (HistoryEvent ev : severitySource) {
      if (ev == null) continue;
      String lvl = ev.level == null ? "" : ev.level.toLowerCase(Locale.ROOT);
      // The substring checks run in this order, so a level containing both high and low counts as
      // high. Unrecognised or null levels weigh 0.45.
      if (lvl.contains("high")) level01 += 1.0;
      else if (lvl.contains("med")) level01 += 0.70;
      else if (lvl.contains("low")) level01 += 0.35;
      else level01 += 0.45;
      n++;
    }
    if (n > 0) level01 /= n;

    double score01 = PulsarCombatModule.clamp((count01 * 0.70) + (level01 * 0.30), 0.0, 1.0);
    return (int) Math.round(score01 * 100.0);
  }

                  /**
                   * Combines a short-term part that saturates at 4 detections with a long-term
                   * part that saturates at 14. Example: 2 detections give 0.5 and 0.143, so 0.325
                   * + 0.05 rounds to 38; 4 give 75; 14 or more give 100; zero or negative give 0.
                   */
                  public int computeDetectCountPressurePct(int detectCount) {
    double burst01 = PulsarCombatModule.clamp(detectCount / 4.0, 0.0, 1.0);
    double longTerm01 = PulsarCombatModule.clamp(detectCount / 14.0, 0.0, 1.0);
    return (int) Math.round(PulsarCombatModule.clamp((burst01 * 0.65) + (longTerm01 * 0.35), 0.0, 1.0) * 100.0);
  }

  boolean windowHasRealDetect(List<PlayerCombatState.HitHistoryLine> hits) {
    if (hits == null) return false;
    for (PlayerCombatState.HitHistoryLine h : hits) {
      if (h != null && h.detect) return true;
    }
    return false;
  }

  /**
   * Takes the largest ms over all non-null lines rather than the first, so list order does not
   * matter. A result of 0 means no line has a positive timestamp.
   */
  long newestHitMs(List<PlayerCombatState.HitHistoryLine> hits) {
    long m = 0L;
    if (hits != null) for (PlayerCombatState.HitHistoryLine h : hits) if (h != null && h.ms > m) m = h.ms;
    return m;
  }

                    /**
                     * Fades linearly from 1.0 at the newest hit to 0.0 once windowMs has passed on
                     * the wall clock. Example: a window of 180000 with the newest hit 45 seconds
                     * ago gives 0.75. No timestamped hit gives 0.0, and a hit stamped in the
                     * future clamps to 1.0.
                     */
                    double idleDecay(List<PlayerCombatState.HitHistoryLine> hits, double windowMs) {
    long newest = newestHitMs(hits);
    if (newest <= 0) return 0.0;
    double idle = System.currentTimeMillis() - newest;
    return PulsarCombatModule.clamp(1.0 - (idle / windowMs), 0.0, 1.0);
  }

  /**
   * Returns the stored display value of the first non-null line. That line is the newest only
   * because callers pass newest-first lists, and nothing is recomputed here.
   */
  private double newestDisplay(List<PlayerCombatState.HitHistoryLine> newestFirst, boolean heat) {
    if (newestFirst == null) return 0.0;
    for (PlayerCombatState.HitHistoryLine h : newestFirst) {
      if (h == null) continue;
      return heat ? h.displayHeat : h.displayIndex;
    }
    return 0.0;
  }

/**
 * The group index is the newest line's stored index faded over three minutes; the group heat below
 * uses the stored heat faded over five minutes.
 */
@SuppressWarnings("unused")
                              double groupIndex01(List<PlayerCombatState.HitHistoryLine> newestFirst) {
    double v = newestDisplay(newestFirst, false) * idleDecay(newestFirst, 180000.0);
    return PulsarCombatModule.clamp(v, 0.0, 1.0);
  }

@SuppressWarnings("unused")
                              double groupHeat01(List<PlayerCombatState.HitHistoryLine> newestFirst) {
    double v = newestDisplay(newestFirst, true) * idleDecay(newestFirst, 300000.0);
    return PulsarCombatModule.clamp(v, 0.0, 1.0);
  }

  /**
   * Formats the epoch millis in the JVM's default zone when ms is positive. It falls back to the
   * stored text when ms is not positive or formatting fails. A new formatter is created on each
   * call rather than shared.
   */
  public String formatHitDateTime(PlayerCombatState.HitHistoryLine hl) {
    if (hl == null) return "";
    if (hl.ms > 0) {
      try { return new SimpleDateFormat("dd.MM HH:mm:ss").format(new Date(hl.ms)); } catch (Exception ignored) {}
    }
    return hl.time == null ? "" : hl.time;
  }

  /**
   * Copies up to 200 lines from the deque's tail, so index 0 is the newest hit. A null state gives
   * an empty list.
   */
  List<PlayerCombatState.HitHistoryLine> stateHitsNewestFirst(PlayerCombatState st) {
    List<PlayerCombatState.HitHistoryLine> out = new ArrayList<>(200);
    if (st == null || st.lastHits == null) return out;
    Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
    while (it.hasNext() && out.size() < 200) out.add(it.next());
    return out;
  }

  /**
   * Picks the hits a summary is scored on: the live state's newest 200 when the player has a state
   * with hits, otherwise the summary's own last30Hits, otherwise an empty list. A summary without
   * a uuid always uses its own lines.
   */
  List<PlayerCombatState.HitHistoryLine> pacHitsForCompute(PlayerHistorySummary s) {
    if (s == null || s.uuid == null) return (s != null && s.last30Hits != null) ? s.last30Hits : new ArrayList<>();
    PlayerCombatState st = plugin.states.get(s.uuid);
    if (st != null && st.lastHits != null && !st.lastHits.isEmpty()) {
      return stateHitsNewestFirst(st);
    }
    return (s.last30Hits != null) ? s.last30Hits : new ArrayList<>();
  }

                  /**
                   * The display index is the faded group index. While an active detection exists,
                   * it is raised to at least 90 faded over three minutes. Example: a base of 30
                   * with the newest hit 90 seconds ago gives max(30, 45) = 45. With no hits, the
                   * detect floor fades to 0 as well.
                   */
                  public int computePacDisplayIndexPct(PlayerHistorySummary s) {
    if (s == null) return 0;
    List<PlayerCombatState.HitHistoryLine> hits = pacHitsForCompute(s);
    int base = hits.isEmpty() ? 0 : (int) Math.round(PulsarCombatModule.clamp(groupIndex01(hits), 0.0, 1.0) * 100.0);
    if (hasActiveDetect(s)) base = Math.max(base, (int) Math.round(90.0 * idleDecay(hits, 180000.0)));
    return base;
  }

                  /**
                   * The average here and the maximum below both read the first `needed` non-null
                   * lines from the start of the list, which are the newest for newest-first input.
                   * With fewer lines they use what exists, and no lines give 0.0.
                   */
                  double averageRecentHits01(List<PlayerCombatState.HitHistoryLine> hits, int needed) {
    if (hits == null || hits.isEmpty() || needed <= 0) return 0.0;
    double sum = 0.0;
    int n = 0;
    for (PlayerCombatState.HitHistoryLine line : hits) {
      if (line == null) continue;
      sum += PulsarCombatModule.clamp(line.cheat01, 0.0, 1.0);
      n++;
      if (n >= needed) break;
    }
    return n <= 0 ? 0.0 : (sum / n);
  }

                  /**
                   * Returns the largest clamped value seen, so a negative stored score reads as 0.
                   */
                  double maxRecentHits01(List<PlayerCombatState.HitHistoryLine> hits, int needed) {
    if (hits == null || hits.isEmpty() || needed <= 0) return 0.0;
    double out = 0.0;
    int n = 0;
    for (PlayerCombatState.HitHistoryLine line : hits) {
      if (line == null) continue;
      out = Math.max(out, PulsarCombatModule.clamp(line.cheat01, 0.0, 1.0));
      n++;
      if (n >= needed) break;
    }
    return out;
  }

                /**
                 * Counts lines at or above thr among the first `window` non-null lines of
                 * last30Hits only. Unlike the display figures, it never looks at the live state.
                 */
                public int recentSpikeCount(PlayerHistorySummary s, double thr, int window) {
    if (s == null || s.last30Hits == null || window <= 0) return 0;
    int c = 0, seen = 0;
    for (PlayerCombatState.HitHistoryLine line : s.last30Hits) {
      if (line == null) continue;
      if (PulsarCombatModule.clamp(line.cheat01, 0.0, 1.0) >= thr) c++;
      seen++;
      if (seen >= window) break;
    }
    return c;
  }

                /**
                 * The sort priority is the display index, lowered for players whose newest hits
                 * look calm. Every calm condition must hold. The cap is then the largest of the
                 * scaled recent figures, 44% of the trigger and 0.12, limited to eight points
                 * under the medium band (clamped to 0.16..0.58). Example with displayMediumPct 50:
                 * a three-hit average of 0.2, a maximum of 0.3 and a trigger of 60 give candidates
                 * 0.324, 0.26, 0.264 and 0.12, so the priority is at most 32. The cap never raises
                 * the index.
                 */
                int computePacSortPriorityPct(PlayerHistorySummary s) {
    int displayPct = computePacDisplayIndexPct(s);
    if (s == null) return displayPct;

    double recent3Avg01 = averageRecentHits01(s.last30Hits, 3);
    double recent3Max01 = maxRecentHits01(s.last30Hits, 3);
    // With displayMediumPct 50, the three-hit average must be at most 0.40 and the maximum at most
    // 0.44.
    boolean calmTop = recent3Avg01 <= PulsarCombatModule.clamp((((double)plugin.displayMediumPct - 10.0) / 100.0), 0.08, 0.85)
        && recent3Max01 <= PulsarCombatModule.clamp((((double)plugin.displayMediumPct - 6.0) / 100.0), 0.12, 0.90)
        && s.suspiciousHits5 <= 0
        && s.detectCountPct <= 15
        && s.historicalSeverityPct <= 15
        && s.reachHigh1s <= 0;
    if (!calmTop) return displayPct;

    double cap01 = Math.max(recent3Max01 * 1.08, recent3Avg01 * 1.30);
    cap01 = Math.max(cap01, PulsarCombatModule.clamp(s.currentTriggerPct / 100.0, 0.0, 1.0) * 0.44);
    cap01 = Math.max(cap01, 0.12);
    cap01 = Math.min(cap01, PulsarCombatModule.clamp((((double)plugin.displayMediumPct - 8.0) / 100.0), 0.16, 0.58));
    return Math.min(displayPct, (int) Math.round(cap01 * 100.0));
  }

                int computePacListFactorPct(PlayerHistorySummary s) {
    if (s == null) return 0;
    return computePacDisplayIndexPct(s);
  }

                  /**
                   * Heat follows the index logic, using the stored heat, a five-minute fade and an
                   * active-detection floor of 80 instead of 90.
                   */
                  public int computePacListHeatPct(PlayerHistorySummary s) {
    if (s == null) return 0;
    List<PlayerCombatState.HitHistoryLine> hits = pacHitsForCompute(s);
    int base = hits.isEmpty() ? 0 : (int) Math.round(PulsarCombatModule.clamp(groupHeat01(hits), 0.0, 1.0) * 100.0);
    if (hasActiveDetect(s)) base = Math.max(base, (int) Math.round(80.0 * idleDecay(hits, 300000.0)));
    return base;
  }

  /**
   * Decides when old detections stop counting as active. Only online players can have them hidden.
   * The newest detection must be over 150 seconds old or carry no timestamp, and the newest 3 and
   * 10 hits must all sit under fixed calm limits, with no suspicious last-five hit and no high
   * reach. Example: a newest detection 200 seconds old, three hits averaging 0.2 with a maximum of
   * 0.3, and ten averaging 0.25 with a maximum of 0.4 hide it.
   */
  boolean shouldHideStaleRecentDetections(PlayerHistorySummary s) {
    if (s == null || !s.online || s.recentDetections.isEmpty()) return false;

    long newestDetMs = 0L;
    for (HistoryEvent e : s.recentDetections) if (e != null && e.tsMs > newestDetMs) newestDetMs = e.tsMs;
    if (newestDetMs > 0L && (System.currentTimeMillis() - newestDetMs) <= 150000L) return false;

    double recent3Avg01 = averageRecentHits01(s.last30Hits, 3);
    double recent3Max01 = maxRecentHits01(s.last30Hits, 3);
    double recent10Avg01 = averageRecentHits01(s.last30Hits, 10);
    double recent10Max01 = maxRecentHits01(s.last30Hits, 10);
    boolean calm = s.suspiciousHits5 <= 0
        && s.reachHigh1s <= 0
        && recent3Avg01 <= 0.34
        && recent3Max01 <= 0.42
        && recent10Avg01 <= 0.36
        && recent10Max01 <= 0.52;
    return calm;
  }

                              /**
                               * Head severity is the faded group index without the
                               * active-detection floor; no hits give 0.
                               */
                              int computeListHeadSeverityPct(PlayerHistorySummary s) {
    if (s == null) return 0;
    List<PlayerCombatState.HitHistoryLine> hits = pacHitsForCompute(s);
    if (hits.isEmpty()) return 0;
    return (int) Math.round(PulsarCombatModule.clamp(groupIndex01(hits), 0.0, 1.0) * 100.0);
  }

                              boolean hasActiveDetect(PlayerHistorySummary s) {
    return s != null && s.recentDetections != null && !s.recentDetections.isEmpty() && !shouldHideStaleRecentDetections(s);
  }

                  /**
                   * Live fail counts override everything: more than 3 gives the high band plus the
                   * count, and 1 to 3 gives the medium band plus the count, so results can exceed
                   * 100. Example: displayHighPct 80 with 5 fails gives 85. Without fails, spikes
                   * of 0.90 or more among the newest 15 lines raise the head severity: four or
                   * more raise it to high, two or three to medium.
                   */
                  public int computeListItemSeverityPct(PlayerHistorySummary s) {
    int fails = (s == null || s.uuid == null) ? 0 : plugin.liveFailsFor(s.uuid);
    if (fails > 3) return plugin.displayHighPct + fails;
    if (fails >= 1) return plugin.displayMediumPct + fails;

    int sev = computeListHeadSeverityPct(s);
    int spikes = recentSpikeCount(s, 0.90, 15);
    if (spikes >= 4) sev = Math.max(sev, plugin.displayHighPct);
    else if (spikes >= 2) sev = Math.max(sev, plugin.displayMediumPct);
    return sev;
  }

  /**
   * Raises the item severity to the high band when both the plugin-level index and heat reach it
   * or more than three fails exist. Otherwise it raises it to medium when either reaches the high
   * band or any fail exists. It never lowers the base, and a missing uuid returns the base
   * unchanged.
   */
  public int effectiveListSeverityPct(PlayerHistorySummary s) {
    int base = computeListItemSeverityPct(s);
    if (s == null || s.uuid == null) return base;

    int idx = plugin.computePacDisplayIndexPct(s);
    int heat = plugin.computePacListHeatPct(s);
    int fails = plugin.liveFailsFor(s.uuid);
    boolean bothHot = idx >= plugin.displayHighPct && heat >= plugin.displayHighPct;
    boolean oneHot = idx >= plugin.displayHighPct || heat >= plugin.displayHighPct;

    int eff = base;
    if (bothHot || fails > 3) eff = Math.max(eff, plugin.displayHighPct);
    else if (oneHot || fails >= 1) eff = Math.max(eff, plugin.displayMediumPct);
    return eff;
  }

  /**
   * Uses fixed cutoffs of 70 and 35, unlike the band methods below, which read the configured high
   * and medium percentages.
   */
  ChatColor triggerColor(int pct) {
    if (pct >= 70) return ChatColor.RED;
    if (pct >= 35) return ChatColor.GOLD;
    return ChatColor.GREEN;
  }

  String triggerBandName(int pct) {
    if (pct >= plugin.displayHighPct) return "ВЫСОКИЙ";
    if (pct >= plugin.displayMediumPct) return "СРЕДНИЙ";
    return "НИЗКИЙ";
  }

  public String triggerBandLabelColored(int pct) {
    return plugin.displayModule.colorizeIndicatorText(pct, triggerBandName(pct));
  }

  String pctAmpColor(int pct) {
    if (pct >= plugin.displayHighPct) return "&c";
    return "&6";
  }

  public String onlineStateLabel(boolean online) {
    return online ? (ChatColor.GREEN + "ОНЛАЙН") : (ChatColor.DARK_GRAY + "ОФФЛАЙН");
  }

  String triggerLevelLabel(int pct) {
    if (pct >= plugin.displayHighPct) return ChatColor.RED + "Критический";
    if (pct >= plugin.displayMediumPct) return ChatColor.GOLD + "Подозрительный";
    return ChatColor.GREEN + "Низкий";
  }

  /**
   * Draws a ten-cell bar. The percentage is clamped to 0..100 and divided by ten with half-up
   * rounding, so 45 fills five cells and 44 fills four. Filled cells take the trigger colour and
   * the rest are dark grey, followed by the value text for the clamped figure.
   */
  public String formatListIndexBar(int pct) {
    int bars = 10;
    int normalized = Math.max(0, Math.min(100, pct));
    int filled = (int) Math.round(normalized / 10.0);
    ChatColor accent = triggerColor(normalized);

    StringBuilder sb = new StringBuilder(96);
    sb.append(ChatColor.DARK_GRAY).append("[");
    for (int i = 0; i < bars; i++) {
      if (i < filled) sb.append(accent).append('■');
      else sb.append(ChatColor.DARK_GRAY).append('■');
    }
    sb.append(ChatColor.DARK_GRAY).append("] ").append(accent)
      .append(plugin.displayModule.formatChanceValue(PulsarDisplayModule.legacyPctTo01(normalized)));
    return sb.toString();
  }

                  
  /**
   * Lays out up to maxHits scores, perRow per line, separated by two dark-grey spaces; a partial
   * last row is still added. Example: seven hits with perRow 3 give rows of 3, 3 and 1. Null lines
   * are skipped without using a slot.
   */
  public void appendHitPercentRows(List<String> lore, List<PlayerCombatState.HitHistoryLine> hits, int maxHits, int perRow) {
    if (lore == null || hits == null || hits.isEmpty() || maxHits <= 0 || perRow <= 0) return;

    StringBuilder row = new StringBuilder(96);
    int shown = 0;
    int inRow = 0;

    boolean showSingleSpikes = spikeSuspicionActive(hits);

    for (int i = 0; i < hits.size(); i++) {
      PlayerCombatState.HitHistoryLine h = hits.get(i);
      if (h == null) continue;
      if (shown >= maxHits) break;
      if (inRow > 0) row.append(ChatColor.DARK_GRAY).append("  ");
      row.append(plugin.displayModule.formatChanceColored(visualSmoothHitDisplay(hits, i, showSingleSpikes)));
      shown++;
      inRow++;
      if (inRow >= perRow) {
        lore.add(row.toString());
        row.setLength(0);
        inRow = 0;
      }
    }

    if (inRow > 0) lore.add(row.toString());
  }

                              /**
                               * Looks for two lines with a cheat value of 0.30 or more whose list
                               * indexes differ by at most 2, so at most one line lies between
                               * them. pairMs keeps the newest timestamp of any such pair, and the
                               * result is true only if that pair falls within the last five
                               * minutes. The first qualifying line cannot pair because
                               * lastSpikeIdx starts at -100. Example: indexes 0 (0.5) and 2 (0.4)
                               * with a 0.1 line between them form a pair.
                               */
                              public boolean spikeSuspicionActive(List<PlayerCombatState.HitHistoryLine> hits) {
    if (hits == null || hits.size() < 2) return false;
    long now = System.currentTimeMillis();
    int lastSpikeIdx = -100;
    long lastSpikeMs = 0L;
    long pairMs = -1L;
    for (int i = 0; i < hits.size(); i++) {
      PlayerCombatState.HitHistoryLine h = hits.get(i);
      if (h == null) continue;
      double cheat01 = PulsarCombatModule.clamp(h.cheat01, 0.0, 1.0);
      if (cheat01 < 0.30) continue;
      if (i - lastSpikeIdx <= 2) pairMs = Math.max(pairMs, Math.max(h.ms, lastSpikeMs));
      lastSpikeIdx = i;
      lastSpikeMs = h.ms;
    }
    return pairMs > 0L && (now - pairMs) <= 300_000L;
  }

  /**
   * Returns the clamped cheat value at index i, or 0.0 for an index out of range or a null line.
   */
  public double visualSmoothHitDisplay(List<PlayerCombatState.HitHistoryLine> hits, int i, boolean showSingleSpikes) {
    if (hits == null || i < 0 || i >= hits.size()) return 0.0;
    PlayerCombatState.HitHistoryLine h = hits.get(i);
    if (h == null) return 0.0;

    return PulsarCombatModule.clamp(h.cheat01, 0.0, 1.0);
  }

  public void openHistoryMenu(Player viewer, UUID target, String name, int page) {
    plugin.guiManager.openHistoryMenu(viewer, target, name, page);
  }

                  /**
                   * Tries the online name first, then the offline record. Both pass through the
                   * sanitiser, which falls back to the short uuid when the name is null or cleans
                   * to nothing.
                   */
                  public String getNameForUuid(UUID uuid) {
    Player online = Bukkit.getPlayer(uuid);
    if (online != null) return sanitizePacDisplayName(online.getName(), uuid);
    OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
    return sanitizePacDisplayName(off != null ? off.getName() : null, uuid);
  }

  /**
   * Matches on the enum name, so any material named with the NETHERITE_ prefix and an armour-slot
   * suffix counts without a constant list.
   */
  static boolean isNetheriteArmorMaterial(Material material) {
    if (material == null) return false;
    String name = material.name();
    return name.startsWith("NETHERITE_") && (
        name.endsWith("HELMET") ||
        name.endsWith("CHESTPLATE") ||
        name.endsWith("LEGGINGS") ||
        name.endsWith("BOOTS")
    );
  }

  /**
   * Counts worn armour pieces that are netherite. Empty slots and AIR are skipped, and any failure
   * while reading equipment gives 0.
   */
  int countNetheriteArmorPieces(Player player) {
    if (player == null) return 0;
    try {
      if (player.getEquipment() == null) return 0;
      ItemStack[] armor = player.getEquipment().getArmorContents();
      if (armor == null || armor.length == 0) return 0;
      int count = 0;
      for (ItemStack item : armor) {
        if (item == null || item.getType() == Material.AIR) continue;
        if (isNetheriteArmorMaterial(item.getType())) count++;
      }
      return count;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Adds one line per detection with its time, type and level, skipping nulls without using a
   * slot. The post-increment check limits output to maxDetections lines.
   */
  public void appendRecentDetectionRows(List<String> lore, List<HistoryEvent> detections, int maxDetections, UUID uuid) {
    if (lore == null || detections == null || detections.isEmpty() || maxDetections <= 0) return;
    int shown = 0;
    for (HistoryEvent ev : detections) {
      if (ev == null) continue;
      if (shown++ >= maxDetections) break;
      lore.add(ChatColor.DARK_GRAY + "• " + ChatColor.GRAY + formatHistoryEventTime(ev) + ChatColor.DARK_GRAY + " • " + formatDetectType(ev.type) + ChatColor.DARK_GRAY + " • " + formatDetectLevel(ev.level));
    }
  }

  /**
   * The stored time text wins. Otherwise the timestamp is formatted with the plugin's
   * HISTORY_TS_FMT, and with neither a dash is shown.
   */
  String formatHistoryEventTime(HistoryEvent ev) {
    if (ev == null) return "—";
    if (ev.time != null && !ev.time.isEmpty()) return ev.time;
    if (ev.tsMs > 0L) return PulsarAC.HISTORY_TS_FMT.get().format(new Date(ev.tsMs));
    return "—";
  }

  boolean applyCustomHeadTexture(SkullMeta meta, String textureBase64, UUID seedUuid) {
    return false;
  }

  /**
   * Tries each public single-argument setter named setProfile, setOwnerProfile or
   * setPlayerProfile, in getMethods order, adapting the profile to its parameter type; the first
   * that gets an adapted value wins. Any throwable there abandons the setters, and the method
   * falls back to writing a declared field named profile.
   */
  boolean applyProfileToMeta(SkullMeta meta, Object profile, Class<?> gameProfileClass) {
    if (meta == null || profile == null) return false;

    try {
      for (Method m : meta.getClass().getMethods()) {
        if ((m.getName().equals("setProfile") || m.getName().equals("setOwnerProfile") || m.getName().equals("setPlayerProfile")) && m.getParameterCount() == 1) {
          Object adapted = adaptProfileValue(m.getParameterTypes()[0], profile, gameProfileClass);
          if (adapted != null) {
            m.setAccessible(true);
            m.invoke(meta, adapted);
            return true;
          }
        }
      }
    } catch (Throwable ignored) {
    }

    // The field is searched up the class chain because it may be declared on a superclass of the
    // runtime meta class. Running past the top of the chain without finding it returns false.
    Field profileField = null;
    Class<?> c = meta.getClass();
    while (c != null && profileField == null) {
      try {
        profileField = c.getDeclaredField("profile");
      } catch (NoSuchFieldException ignored) {
        c = c.getSuperclass();
      }
    }
    if (profileField == null) return false;

    try {
      profileField.setAccessible(true);
      Object adapted = adaptProfileValue(profileField.getType(), profile, gameProfileClass);
      if (adapted == null) return false;
      profileField.set(meta, adapted);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Turns a game profile into a value for targetType, trying in order: the profile itself when
   * assignable; for ResolvableProfile, a static single-argument factory, then a single-argument
   * constructor, then any constructor whose arguments can be built from id, name and properties;
   * finally a platform profile carrying the texture, if it is an instance of targetType. A null
   * result means nothing fitted.
   */
  Object adaptProfileValue(Class<?> targetType, Object gameProfile, Class<?> gameProfileClass) {
    if (targetType == null || gameProfile == null) return null;

    try {
      if (targetType.isAssignableFrom(gameProfileClass)) return gameProfile;
    } catch (Throwable ignored) {
    }

    String typeName = targetType.getName();
    if ("net.minecraft.world.item.component.ResolvableProfile".equals(typeName)) {
      try {
        for (Method m : targetType.getDeclaredMethods()) {
          if (!Modifier.isStatic(m.getModifiers())) continue;
          if (!targetType.isAssignableFrom(m.getReturnType())) continue;
          if (m.getParameterCount() != 1) continue;
          if (!m.getParameterTypes()[0].isAssignableFrom(gameProfileClass)) continue;
          m.setAccessible(true);
          Object out = m.invoke(null, gameProfile);
          if (out != null) return out;
        }
      } catch (Throwable ignored) {
      }

      try {
        for (Constructor<?> ctor : targetType.getDeclaredConstructors()) {
          Class<?>[] params = ctor.getParameterTypes();
          if (params.length == 1 && params[0].isAssignableFrom(gameProfileClass)) {
            ctor.setAccessible(true);
            return ctor.newInstance(gameProfile);
          }
        }
      } catch (Throwable ignored) {
      }

      // Id, name and properties are read through the profile's own getters. Each failed read
      // leaves that value null, and the constructors are still tried.
      try {
        UUID id = null;
        String name = null;
        Object properties = null;
        try { id = (UUID) gameProfileClass.getMethod("getId").invoke(gameProfile); } catch (Throwable ignored) {}
        try { name = (String) gameProfileClass.getMethod("getName").invoke(gameProfile); } catch (Throwable ignored) {}
        try { properties = gameProfileClass.getMethod("getProperties").invoke(gameProfile); } catch (Throwable ignored) {}

        for (Constructor<?> ctor : targetType.getDeclaredConstructors()) {
          Object[] args = buildResolvableProfileArgs(ctor.getParameterTypes(), id, name, properties, gameProfile, gameProfileClass);
          if (args == null) continue;
          ctor.setAccessible(true);
          try {
            Object out = ctor.newInstance(args);
            if (out != null) return out;
          } catch (Throwable ignored) {
          }
        }
      } catch (Throwable ignored) {
      }
    }

    try {
      Object bukkitProfile = createBukkitProfileWithTexture(gameProfile, gameProfileClass);
      if (bukkitProfile != null && targetType.isInstance(bukkitProfile)) {
        return bukkitProfile;
      }
    } catch (Throwable ignored) {
    }

    return null;
  }

  /**
   * Fills a constructor's arguments by parameter type. Profile-compatible types get the profile,
   * UUID gets the id, String gets the name, and a type matching the properties object gets that
   * object. Optionals get the name, then the id, then empty. Collections and maps get the
   * properties when of that kind, else empty ones. Other objects get null and primitives their
   * zero. Example: (Optional, Optional, Map) with Map properties gives (name, id, properties). A
   * null parameter or any failure gives null.
   */
  Object[] buildResolvableProfileArgs(Class<?>[] params, UUID id, String name, Object properties, Object gameProfile, Class<?> gameProfileClass) {
    if (params == null) return null;
    Object[] args = new Object[params.length];
    int optionalIndex = 0;
    for (int i = 0; i < params.length; i++) {
      Class<?> param = params[i];
      try {
        if (param == null) return null;
        // This check comes first, so a parameter declared as Object receives the profile rather
        // than the name or id.
        if (param.isAssignableFrom(gameProfileClass)) {
          args[i] = gameProfile;
          continue;
        }
        if (param == UUID.class) {
          args[i] = id;
          continue;
        }
        if (param == String.class) {
          args[i] = name;
          continue;
        }
        if (param.isInstance(properties)) {
          args[i] = properties;
          continue;
        }
        if (param.getName().equals("java.util.Optional")) {
          if (optionalIndex == 0) args[i] = Optional.ofNullable(name);
          else if (optionalIndex == 1) args[i] = Optional.ofNullable(id);
          else args[i] = Optional.empty();
          optionalIndex++;
          continue;
        }
        if (Collection.class.isAssignableFrom(param)) {
          if (properties instanceof Collection) args[i] = properties;
          else args[i] = Collections.emptyList();
          continue;
        }
        if (Map.class.isAssignableFrom(param)) {
          if (properties instanceof Map) args[i] = properties;
          else args[i] = Collections.emptyMap();
          continue;
        }
        if (!param.isPrimitive()) {
          args[i] = null;
          continue;
        }
        if (param == boolean.class) { args[i] = Boolean.FALSE; continue; }
        if (param == int.class) { args[i] = 0; continue; }
        if (param == long.class) { args[i] = 0L; continue; }
        if (param == double.class) { args[i] = 0.0D; continue; }
        if (param == float.class) { args[i] = 0.0F; continue; }
        if (param == short.class) { args[i] = (short)0; continue; }
        if (param == byte.class) { args[i] = (byte)0; continue; }
        if (param == char.class) { args[i] = (char)0; continue; }
        return null;
      } catch (Throwable ignored) {
        return null;
      }
    }
    return args;
  }

  /**
   * Builds a platform player profile carrying the texture of the given game profile; a missing
   * texture gives null at once. The factory is looked up as createPlayerProfile, then as
   * createProfile, and a profile with no id gets a random UUID. The texture is applied as a
   * property, then as a skin URL, then as a property once more, and null is returned if none
   * succeeds.
   */
  Object createBukkitProfileWithTexture(Object gameProfile, Class<?> gameProfileClass) {
    if (gameProfile == null || gameProfileClass == null) return null;
    String textureValue = extractTextureValue(gameProfile, gameProfileClass);
    if (textureValue == null || textureValue.isEmpty()) return null;

    try {
      UUID profileId = null;
      String profileName = null;
      try { profileId = (UUID) gameProfileClass.getMethod("getId").invoke(gameProfile); } catch (Throwable ignored) {}
      try { profileName = (String) gameProfileClass.getMethod("getName").invoke(gameProfile); } catch (Throwable ignored) {}

      Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
      Method createProfile = null;
      try {
        createProfile = bukkitClass.getMethod("createPlayerProfile", UUID.class, String.class);
      } catch (NoSuchMethodException ignored) {
      }
      if (createProfile == null) {
        try {
          createProfile = bukkitClass.getMethod("createProfile", UUID.class, String.class);
        } catch (NoSuchMethodException ignored) {
        }
      }
      if (createProfile == null) return null;

      Object bukkitProfile = createProfile.invoke(null, profileId == null ? UUID.randomUUID() : profileId, profileName);
      if (bukkitProfile == null) return null;
      if (applyExactProfileProperty(bukkitProfile, textureValue)) {
        return bukkitProfile;
      }

      if (applyTextureUrlToBukkitProfile(bukkitProfile, textureValue)) {
        return bukkitProfile;
      }

      if (!applyPaperProfileProperty(bukkitProfile, textureValue)) {
        return null;
      }
      return bukkitProfile;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Decodes the skin URL from the texture value and sets it on the profile's textures object.
   * Writing the textures back is attempted, but a failure there is ignored, so success only means
   * setSkin ran.
   */
  boolean applyTextureUrlToBukkitProfile(Object bukkitProfile, String textureValue) {
    if (bukkitProfile == null || textureValue == null || textureValue.isEmpty()) return false;
    try {
      String skinUrl = decodeTextureUrl(textureValue);
      if (skinUrl == null || skinUrl.isEmpty()) return false;
      Method getTextures = bukkitProfile.getClass().getMethod("getTextures");
      Object textures = getTextures.invoke(bukkitProfile);
      if (textures == null) return false;
      Method setSkin = textures.getClass().getMethod("setSkin", URL.class);
      setSkin.invoke(textures, new URL(skinUrl));
      try {
        Method setTextures = bukkitProfile.getClass().getMethod("setTextures", getTextures.getReturnType());
        setTextures.invoke(bukkitProfile, textures);
      } catch (Throwable ignored) {
      }
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Tries the org.bukkit ProfileProperty class first and the com.destroystokyo one second; a class
   * that cannot be loaded just makes that attempt fail.
   */
  boolean applyExactProfileProperty(Object bukkitProfile, String textureValue) {
    if (bukkitProfile == null || textureValue == null || textureValue.isEmpty()) return false;
    if (tryApplyProfilePropertyClass(bukkitProfile, textureValue, "org.bukkit.profile.ProfileProperty")) {
      return true;
    }
    return tryApplyProfilePropertyClass(bukkitProfile, textureValue, "com.destroystokyo.paper.profile.ProfileProperty");
  }

  /**
   * Creates a textures property of the named class and attaches it through a single-argument
   * setProperty that accepts it, or else by adding it to the collection returned by getProperties.
   * Returns false when the class or the property is unavailable, or when neither route works.
   */
  boolean tryApplyProfilePropertyClass(Object bukkitProfile, String textureValue, String className) {
    if (bukkitProfile == null || textureValue == null || textureValue.isEmpty()) return false;
    try {
      Class<?> propClass = Class.forName(className);
      Object prop = newProfilePropertyInstance(propClass, textureValue);
      if (prop == null) return false;

      for (Method m : bukkitProfile.getClass().getMethods()) {
        if (!m.getName().equals("setProperty")) continue;
        if (m.getParameterCount() != 1) continue;
        if (!m.getParameterTypes()[0].isAssignableFrom(propClass) && !m.getParameterTypes()[0].isInstance(prop)) continue;
        m.setAccessible(true);
        m.invoke(bukkitProfile, prop);
        return true;
      }
      try {
        Method getProperties = bukkitProfile.getClass().getMethod("getProperties");
        Object props = getProperties.invoke(bukkitProfile);
        if (props instanceof Collection) {
          ((Collection<Object>) props).add(prop);
          return true;
        }
      } catch (Throwable ignored) {
      }
      return false;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Builds a property named textures with the texture value: first through a (name, value)
   * constructor, then (name, value, signature) with a null signature, then any declared
   * constructor with two or more parameters. In that last pass, a String at index 0 gets the name
   * and every other String gets the value, booleans get true and other types get null; the first
   * instance created wins.
   */
  Object newProfilePropertyInstance(Class<?> propClass, String textureValue) {
    if (propClass == null || textureValue == null || textureValue.isEmpty()) return null;
    try {
      try {
        return propClass.getConstructor(String.class, String.class).newInstance("textures", textureValue);
      } catch (NoSuchMethodException ignored) {
      }
      try {
        return propClass.getConstructor(String.class, String.class, String.class).newInstance("textures", textureValue, null);
      } catch (NoSuchMethodException ignored) {
      }
      for (Constructor<?> ctor : propClass.getDeclaredConstructors()) {
        Class<?>[] params = ctor.getParameterTypes();
        if (params.length < 2) continue;
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
          Class<?> param = params[i];
          if (param == String.class) {
            args[i] = (i == 0) ? "textures" : textureValue;
          } else if (param == boolean.class || param == Boolean.class) {
            args[i] = Boolean.TRUE;
          } else {
            args[i] = null;
          }
        }
        ctor.setAccessible(true);
        try {
          Object out = ctor.newInstance(args);
          if (out != null) return out;
        } catch (Throwable ignored) {
        }
      }
      return null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  boolean applyPaperProfileProperty(Object bukkitProfile, String textureValue) {
    return applyExactProfileProperty(bukkitProfile, textureValue);
  }

  /**
   * Base64-decodes the texture value as UTF-8 JSON and returns the first quoted http or https
   * value under a url key. Invalid Base64, no match or a blank input give an empty string rather
   * than null.
   */
  String decodeTextureUrl(String textureValue) {
    if (textureValue == null || textureValue.isEmpty()) return "";
    try {
      String json = new String(Base64.getDecoder().decode(textureValue), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile("\\\"url\\\"\\s*:\\s*\\\"(https?://[^\\\"]+)\\\"").matcher(json);
      if (!m.find()) return "";
      return m.group(1);
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * Reads the profile's properties map and takes its textures entry as an iterable. It returns the
   * first non-empty value read through value(), or through getValue() if that fails. A missing map
   * or entry, or any other failure, gives an empty string.
   */
  String extractTextureValue(Object gameProfile, Class<?> gameProfileClass) {
    try {
      Object propertyMap = gameProfileClass.getMethod("getProperties").invoke(gameProfile);
      Object textures = propertyMap.getClass().getMethod("get", Object.class).invoke(propertyMap, "textures");
      if (!(textures instanceof Iterable)) return "";
      for (Object entry : (Iterable<?>) textures) {
        if (entry == null) continue;
        try {
          Object value = entry.getClass().getMethod("value").invoke(entry);
          if (value instanceof String && !((String) value).isEmpty()) return (String) value;
        } catch (Throwable ignored1) {
          try {
            Object value = entry.getClass().getMethod("getValue").invoke(entry);
            if (value instanceof String && !((String) value).isEmpty()) return (String) value;
          } catch (Throwable ignored2) {
          }
        }
      }
      return "";
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * The substring checks run in order, so reach wins over hit, and hit wins over killaura or ka.
   * Example: reach_ka shows REACH, while any other type containing ka shows KILLAURA. Unmatched
   * types are shown upper-cased in grey.
   */
  String formatDetectType(String type) {
    if (type == null) return ChatColor.GRAY + "НЕИЗВЕСТНО";
    String t = type.toLowerCase(Locale.ROOT);
    if (t.contains("reach")) return ChatColor.LIGHT_PURPLE + "REACH";
    if (t.contains("hit")) return ChatColor.AQUA + "ХИТБОКС";
    if (t.contains("killaura") || t.contains("ka")) return ChatColor.RED + "КИЛЛАУРА";
    if (t.contains("normal")) return ChatColor.GREEN + "НОРМА";
    return ChatColor.GRAY + type.toUpperCase(Locale.ROOT);
  }

  /**
   * Anything that contains neither high nor low, including med, is shown as medium.
   */
  String formatDetectLevel(String level) {
    if (level == null) return ChatColor.GRAY + "НЕИЗВ.";
    String l = level.toLowerCase(Locale.ROOT);
    if (l.contains("high")) return ChatColor.RED + "ВЫСОКИЙ";
    if (l.contains("low")) return ChatColor.GREEN + "НИЗКИЙ";
    return ChatColor.GOLD + "СРЕДНИЙ";
  }

/**
 * Clears stored detections off the main thread, then finishes on the main thread, where live
 * states, hologram maps and the viewer's messages are handled. On success it resets each state's
 * 15-minute chance data, suspicion memory and decision state, and empties the hologram memory
 * maps; hit history stays. List caches are invalidated even when clearing failed.
 */
@SuppressWarnings({"deprecation", "unchecked"})
  public void clearEntirePacListAsync(CommandSender actor) {
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      boolean ok = true;
      String err = null;
      try {
        if (plugin.historySink != null) plugin.historySink.clearAll();
        // The pending queue is emptied after the sink, so events queued before the wipe are not
        // written afterwards. If clearAll throws, the queue is left as it was.
        plugin.historyQueue.clear();
      } catch (Exception ex) {
        ok = false;
        err = ex.getMessage();
      }

      final boolean fOk = ok;
      final String fErr = err;
      Bukkit.getScheduler().runTask(plugin, () -> {
        invalidatePacListCaches();
        if (fOk) {
          long now = System.currentTimeMillis();
          for (PlayerCombatState st : plugin.states.values()) {
            if (st == null) continue;
            st.chance15m.clear();
            st.cachedChance15m = 0.0;
            st.lastChanceCalcMs = 0L;
            st.restoreSuspicionMemory(now, 0.0);
            PulsarCombatModule.resetDecisionState(st.decision);
            st.decision.combatEvents3s.clear();
          }
          plugin.holoMemLast5.clear();
          plugin.holoMemLast100.clear();
          plugin.holoMemAvgAll.clear();
          plugin.holoShownChance.clear();
          actor.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.prefixed("&aДетекты pac list очищены. &7История ударов (pac history) сохранена.")));
          if (actor instanceof Player) openDetectionsList((Player) actor, 0, true);
        } else {
          actor.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.prefixed("&cОшибка очистки pac list: &f" + (fErr == null ? "unknown" : fErr))));
        }
      });
    });
  }

  /**
   * Runs in three steps. On the main thread it empties every live state's hit deque and last-five
   * list; off-thread it clears and saves the persisted snapshots; back on the main thread it
   * reports. Because the live lists go first, any snapshot taken in between copies empty hit
   * lists. Detections and warnings are left intact, and the save does nothing when persistence is
   * disabled or not yet loaded.
   */
  public void clearAllHitHistoryAsync(CommandSender actor) {
    Bukkit.getScheduler().runTask(plugin, () -> {
      try {
        for (PlayerCombatState st : plugin.states.values()) {
          if (st == null) continue;
          st.lastHits.clear();
          st.last5HitChance01.clear();
        }
        invalidatePacListCaches();
      } catch (Throwable ignored) {
      }
      // This message is sent whether or not the live clearing above threw.
      actor.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.prefixed("&7Очищаю историю ударов...")));
      Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
        boolean ok = true;
        String err = null;
        try {
          plugin.persistedPacData.clear();
          savePersistedPacDataNow();
        } catch (Throwable ex) {
          ok = false;
          err = String.valueOf(ex.getMessage());
        }
        boolean fOk = ok;
        String fErr = err;
        Bukkit.getScheduler().runTask(plugin, () -> {
          invalidatePacListCaches();
          if (fOk) {
            actor.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.prefixed(
                "&aИстория ударов (pac history) очищена у всех игроков. &7Детекты/варны сохранены.")));
            // The viewer may have left during the async save, so the list only reopens for a
            // player who is still online.
            if (actor instanceof Player && ((Player) actor).isOnline()) {
              openDetectionsList((Player) actor, 0, true);
            }
          } else {
            actor.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.prefixed("&cОшибка очистки истории ударов: &f" + (fErr == null ? "unknown" : fErr))));
          }
        });
      });
    });
  }

  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    return plugin.pacCommandHandler.onTabComplete(sender, command, alias, args);
  }

  /**
   * Resolves a name in this order: the exact online name, an online match through
   * Bukkit.getPlayer, a persisted name ignoring case, a persisted name starting with the
   * lowercased input, and finally the server's offline record. Persisted matches compare trimmed
   * names, and with several prefix matches the map's iteration order decides. A blank input gives
   * null, as does a failed offline lookup.
   */
  public PacTargetLookup resolvePacTarget(String raw) {
    if (raw == null || raw.trim().isEmpty()) return null;

    Player online = Bukkit.getPlayerExact(raw);
    if (online == null) online = Bukkit.getPlayer(raw);
    if (online != null) return new PacTargetLookup(online.getUniqueId(), online.getName());

    String needle = raw.trim().toLowerCase(Locale.ROOT);
    for (PersistedPacData data : plugin.persistedPacData.values()) {
      if (data == null || data.uuid == null || data.name == null) continue;
      String name = data.name.trim();
      if (name.equalsIgnoreCase(raw)) return new PacTargetLookup(data.uuid, name);
    }
    for (PersistedPacData data : plugin.persistedPacData.values()) {
      if (data == null || data.uuid == null || data.name == null) continue;
      String name = data.name.trim();
      if (name.toLowerCase(Locale.ROOT).startsWith(needle)) return new PacTargetLookup(data.uuid, name);
    }

    try {
      OfflinePlayer off = Bukkit.getOfflinePlayer(raw);
      if (off == null || off.getUniqueId() == null) return null;
      return new PacTargetLookup(off.getUniqueId(), off.getName() == null ? raw : off.getName());
    } catch (Throwable ignored) {
      return null;
    }
  }

  public String safePacName(String name, UUID uuid) {
    return sanitizePacDisplayName(name, uuid);
  }

  /**
   * Removes colour formatting in stages: the platform strip first, then two-character codes led by
   * § or & or the other marker in the pattern, then hex sequences, and finally any leftover
   * markers become spaces before trimming. Example: &aPlayer1§r becomes Player1. An empty result
   * falls back to the short uuid, or to unknown when there is no uuid.
   */
  public String sanitizePacDisplayName(String name, UUID uuid) {
    String cleaned = name == null ? "" : name;
    cleaned = ChatColor.stripColor(cleaned);
    if (cleaned == null) cleaned = name == null ? "" : name;
    cleaned = cleaned.replaceAll("(?i)[\u0412§&][0-9A-FK-ORX]", "");
    cleaned = cleaned.replaceAll("(?i)[\u0412§&]x([\u0412§&][0-9A-F]){6}", "");
    cleaned = cleaned.replace('§', ' ').replace('&', ' ');
    cleaned = cleaned.trim();
    if (!cleaned.isEmpty()) return cleaned;
    return uuid == null ? "unknown" : plugin.adminModule.shortUuid(uuid);
  }

  /**
   * Copies each non-null line into a new HitHistoryLine, keeping source order and stopping at
   * maxHits, so the result shares no line objects with the source.
   */
  public List<PlayerCombatState.HitHistoryLine> copyHitHistoryLines(Iterable<PlayerCombatState.HitHistoryLine> src, int maxHits) {
    List<PlayerCombatState.HitHistoryLine> out = new ArrayList<>();
    if (src == null || maxHits <= 0) return out;
    for (PlayerCombatState.HitHistoryLine h : src) {
      if (h == null) continue;
      out.add(new PlayerCombatState.HitHistoryLine(h.ms, h.time, h.target, h.cheat01, h.r01, h.k01, h.detect, h.displayIndex, h.displayHeat));
      if (out.size() >= maxHits) break;
    }
    return out;
  }

  /**
   * Returns the best snapshot available: a fresh one for an online player with a live state,
   * otherwise a copy of the stored snapshot marked offline, otherwise an empty one named with
   * fallbackName. An online player without a state therefore gets the stored copy.
   */
  public PersistedPacData buildPacDataSnapshot(UUID uuid, String fallbackName) {
    if (uuid == null) return null;

    Player online = Bukkit.getPlayer(uuid);
    if (online != null) {
      PlayerCombatState st = plugin.states.get(uuid);
      if (st != null) {
        PersistedPacData data = snapshotPacData(uuid, online.getName(), true, st, System.currentTimeMillis());
        if (data != null) return data;
      }
    }

    PersistedPacData stored = plugin.persistedPacData.get(uuid);
    if (stored != null) {
      PersistedPacData copy = stored.copy();
      copy.online = false;
      return copy;
    }

    PersistedPacData empty = new PersistedPacData(uuid);
    empty.name = fallbackName;
    return empty;
  }

    /**
     * Captures the list figures from the live state into a new snapshot. Up to 1000 of the newest
     * hits are stored newest first; they are the live line objects themselves, not copies, and the
     * dominant type is computed over all of them. With no state, only the name, online flag and
     * time are filled, and the type defaults to NORMAL.
     */
    PersistedPacData snapshotPacData(UUID uuid, String name, boolean online, PlayerCombatState st, long nowMs) {
    if (uuid == null) return null;

    PersistedPacData data = new PersistedPacData(uuid);
    data.name = name;
    data.online = online;
    data.updatedAtMs = nowMs;

    if (st != null) {
      data.currentTriggerPct = computeLiveListTriggerPct(st, nowMs);
      data.currentConfidencePct = (int) Math.round(PulsarCombatModule.clamp(st.getSuspicionMemory01(nowMs), 0.0, 1.0) * 100.0);
      data.chance15mPct = (int) Math.round(PulsarCombatModule.clamp(st.getCheatChance15mAvg01(nowMs), 0.0, 1.0) * 100.0);
      data.recentHitAvgPct = (int) Math.round(PulsarCombatModule.clamp(averageLast5HitChance01(st), 0.0, 1.0) * 100.0);
      data.suspiciousHits5 = countRecentSuspiciousHits(st, 0.72);
      data.reachMed1s = st.getReachMedCount1s();
      data.reachHigh1s = st.getReachHighCount1s();
      data.currentEma = st.decision.ema;
      data.currentEvidence = st.decision.evidence;

      List<PlayerCombatState.HitHistoryLine> lastHits = new ArrayList<>(1000);
      Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
      while (it.hasNext() && lastHits.size() < 1000) {
        lastHits.add(it.next());
      }
      data.lastHits.addAll(lastHits);
      data.dominantType = dominantTypeFromHits(lastHits);
    }

    if (data.dominantType == null || data.dominantType.trim().isEmpty()) {
      data.dominantType = "NORMAL";
    }

    return data;
  }

  /**
   * Replaces the stored snapshot only when persistence is enabled; nothing is written to disk
   * here.
   */
  void updatePersistedPacDataFromState(UUID uuid, String name, boolean online, PlayerCombatState st, long nowMs) {
    if (!plugin.persistPacDataEnabled || uuid == null) return;
    PersistedPacData data = snapshotPacData(uuid, name, online, st, nowMs);
    if (data == null) return;
    plugin.persistedPacData.put(uuid, data);
  }

                  /**
                   * Rebuilds the live lists from a snapshot whose hits are newest first. The deque
                   * is filled in reverse so its tail ends up newest, which is what
                   * descendingIterator readers expect.
                   */
                  void restorePersistedPacData(PlayerCombatState st, PersistedPacData data) {
    if (st == null || data == null) return;

    st.lastHits.clear();
    for (int i = data.lastHits.size() - 1; i >= 0; i--) {
      PlayerCombatState.HitHistoryLine h = data.lastHits.get(i);
      if (h != null) st.lastHits.addLast(h);
    }

    st.last5HitChance01.clear();
    // The five newest are the first five, added oldest first so the newest ends at the tail.
    for (int i = Math.min(5, data.lastHits.size()) - 1; i >= 0; i--) {
      PlayerCombatState.HitHistoryLine h = data.lastHits.get(i);
      if (h != null) st.last5HitChance01.addLast(PulsarCombatModule.clamp(h.cheat01, 0.0, 1.0));
    }

    // Suspicion memory is restored with the snapshot's own time, not the current time, and the
    // hologram's shown chance is seeded with the stored trigger value.
    st.restoreSuspicionMemory(data.updatedAtMs, PulsarCombatModule.clamp(data.currentConfidencePct / 100.0, 0.0, 1.0));
    plugin.holoShownChance.put(st.playerId, PulsarCombatModule.clamp(data.currentTriggerPct / 100.0, 0.0, 1.0));
  }

  /**
   * Refreshes stored snapshots for online players that have a live state; all others keep their
   * old snapshot.
   */
  void snapshotAllOnlinePacData() {
    if (!plugin.persistPacDataEnabled) return;
    long now = System.currentTimeMillis();
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (p == null) continue;
      PlayerCombatState st = plugin.states.get(p.getUniqueId());
      if (st == null) continue;
      updatePersistedPacDataFromState(p.getUniqueId(), p.getName(), true, st, now);
    }
  }

  /**
   * Reloads the snapshot map from pac-cache.yml in the data folder. The map is cleared first, even
   * when persistence is disabled, so old entries never outlive a reload. Entries whose key is not
   * a UUID are skipped, every loaded player starts offline, and at most 1000 hits per player are
   * kept. Any failure is logged and leaves whatever was already loaded.
   */
  @SuppressWarnings("unchecked")
  void loadPersistedPacData() {
    plugin.persistedPacData.clear();
    if (!plugin.persistPacDataEnabled) return;

    if (plugin.persistedPacDataFile == null) plugin.persistedPacDataFile = new File(plugin.getDataFolder(), "pac-cache.yml");
    try {
      if (!plugin.persistedPacDataFile.exists()) return;
      YamlConfiguration yml = YamlConfiguration.loadConfiguration(plugin.persistedPacDataFile);
      ConfigurationSection playersSec = yml.getConfigurationSection("players");
      if (playersSec == null) return;

      for (String key : playersSec.getKeys(false)) {
        UUID uuid;
        try { uuid = UUID.fromString(key); } catch (Exception ignored) { continue; }
        ConfigurationSection sec = playersSec.getConfigurationSection(key);
        if (sec == null) continue;

        PersistedPacData data = new PersistedPacData(uuid);
        data.name = sec.getString("name", "");
        data.updatedAtMs = sec.getLong("updatedAtMs", 0L);
        data.online = false;
        data.currentTriggerPct = sec.getInt("currentTriggerPct", 0);
        data.currentConfidencePct = sec.getInt("currentConfidencePct", 0);
        // This is the same key savePersistedPacDataNow writes, so renaming only one side breaks
        // the round trip.
        data.chance15mPct = sec.getInt("chance10mPct", 0);
        data.recentHitAvgPct = sec.getInt("recentHitAvgPct", 0);
        data.suspiciousHits5 = sec.getInt("suspiciousHits5", 0);
        data.reachMed1s = sec.getInt("reachMed1s", 0);
        data.reachHigh1s = sec.getInt("reachHigh1s", 0);
        data.currentEma = sec.getDouble("currentEma", 0.0);
        data.currentEvidence = sec.getDouble("currentEvidence", 0.0);
        data.dominantType = sec.getString("dominantType", "NORMAL");

        List<?> rawHits = sec.getList("lastHits");
        if (rawHits != null) {
          for (Object raw : rawHits) {
            if (!(raw instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) raw;
            long ms = (m.get("ms") instanceof Number) ? ((Number) m.get("ms")).longValue() : 0L;
            String time = String.valueOf(m.get("time") == null ? "" : m.get("time"));
            String target = String.valueOf(m.get("target") == null ? "" : m.get("target"));
            // Older rows may carry cheatPct, rPct or kPct instead of the 0..1 keys; either form is
            // passed through legacyStoredChanceTo01, and a missing value reads as 0.0.
            double cheat01 = PulsarDisplayModule.legacyStoredChanceTo01((m.get("cheat01") instanceof Number) ? ((Number) m.get("cheat01")).doubleValue() : ((m.get("cheatPct") instanceof Number) ? ((Number) m.get("cheatPct")).doubleValue() : 0.0));
            double r01 = PulsarDisplayModule.legacyStoredChanceTo01((m.get("r01") instanceof Number) ? ((Number) m.get("r01")).doubleValue() : ((m.get("rPct") instanceof Number) ? ((Number) m.get("rPct")).doubleValue() : 0.0));
            double k01 = PulsarDisplayModule.legacyStoredChanceTo01((m.get("k01") instanceof Number) ? ((Number) m.get("k01")).doubleValue() : ((m.get("kPct") instanceof Number) ? ((Number) m.get("kPct")).doubleValue() : 0.0));
            // detect may be stored as a boolean or a number, where nonzero means true. The save
            // writes the key only for true, so a missing key reads as false.
            boolean detect = (m.get("detect") instanceof Boolean) ? ((Boolean) m.get("detect")) : ((m.get("detect") instanceof Number) && ((Number) m.get("detect")).intValue() != 0);
            // Rows without stored display values use the cheat value for both index and heat.
            double di = (m.get("di") instanceof Number) ? ((Number) m.get("di")).doubleValue() : cheat01;
            double dh = (m.get("dh") instanceof Number) ? ((Number) m.get("dh")).doubleValue() : cheat01;
            data.lastHits.add(new PlayerCombatState.HitHistoryLine(ms, time, target, cheat01, r01, k01, detect, di, dh));
            if (data.lastHits.size() >= 1000) break;
          }
        }
        plugin.persistedPacData.put(uuid, data);
      }
    } catch (Throwable ex) {
      plugin.getLogger().warning("PAC cache: load failed: " + ex.getMessage());
    }
  }

  /**
   * Writes the entire snapshot map to disk, replacing the file. While persistedPacDataLoaded is
   * false nothing is written, so a map that has not been filled cannot replace the file. The lock
   * keeps two saves from writing the file at once, and errors are logged rather than thrown.
   */
  public void savePersistedPacDataNow() {
    if (!plugin.persistPacDataEnabled) return;
    if (!plugin.persistedPacDataLoaded) return;
    if (plugin.persistedPacDataFile == null) plugin.persistedPacDataFile = new File(plugin.getDataFolder(), "pac-cache.yml");
    synchronized (plugin.persistedPacDataLock) {
      try {
        YamlConfiguration yml = new YamlConfiguration();
        for (PersistedPacData data : plugin.persistedPacData.values()) {
          if (data == null || data.uuid == null) continue;
          String base = "players." + data.uuid.toString();
          yml.set(base + ".name", data.name);
          yml.set(base + ".updatedAtMs", data.updatedAtMs);
          yml.set(base + ".online", data.online);
          yml.set(base + ".currentTriggerPct", data.currentTriggerPct);
          yml.set(base + ".currentConfidencePct", data.currentConfidencePct);
          yml.set(base + ".chance10mPct", data.chance15mPct);
          yml.set(base + ".recentHitAvgPct", data.recentHitAvgPct);
          yml.set(base + ".suspiciousHits5", data.suspiciousHits5);
          yml.set(base + ".reachMed1s", data.reachMed1s);
          yml.set(base + ".reachHigh1s", data.reachHigh1s);
          yml.set(base + ".currentEma", data.currentEma);
          yml.set(base + ".currentEvidence", data.currentEvidence);
          yml.set(base + ".dominantType", data.dominantType);

          List<Map<String, Object>> rawHits = new ArrayList<>();
          int count = 0;
          for (PlayerCombatState.HitHistoryLine h : data.lastHits) {
            if (h == null) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ms", h.ms);
            row.put("time", h.time);
            row.put("target", h.target);
            row.put("cheat01", h.cheat01);
            row.put("r01", h.r01);
            row.put("k01", h.k01);
            row.put("di", h.displayIndex);
            row.put("dh", h.displayHeat);
            if (h.detect) row.put("detect", true);
            rawHits.add(row);
            count++;
            if (count >= 1000) break;
          }
          yml.set(base + ".lastHits", rawHits);
        }
        File parent = plugin.persistedPacDataFile.getParentFile();
        if (parent != null) parent.mkdirs();
        yml.save(plugin.persistedPacDataFile);
      } catch (Throwable ex) {
        plugin.getLogger().warning("PAC cache: save failed: " + ex.getMessage());
      }
    }
  }

  /**
   * Coalesces save requests: each call marks the data dirty, but only one delayed task is queued
   * at a time. The task runs 400 ticks later (20 seconds at 20 ticks per second), clears the
   * queued flag and saves once if dirty, so ten requests in that span cause one write. A request
   * arriving after the flag clears queues a new task. If scheduling throws, the flags reset and
   * the save runs at once on the caller's thread.
   */
  public void requestPersistedPacDataSave() {
    if (!plugin.persistPacDataEnabled) return;
    synchronized (plugin.persistedPacDataSaveScheduleLock) {
      plugin.persistedPacDataSaveDirty = true;
      if (plugin.persistedPacDataSaveQueued) return;
      plugin.persistedPacDataSaveQueued = true;
    }
    try {
      Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
        synchronized (plugin.persistedPacDataSaveScheduleLock) {
          plugin.persistedPacDataSaveQueued = false;
          if (!plugin.persistedPacDataSaveDirty) return;
          plugin.persistedPacDataSaveDirty = false;
        }
        savePersistedPacDataNow();
      }, 400L);
    } catch (Throwable ex) {
      synchronized (plugin.persistedPacDataSaveScheduleLock) {
        plugin.persistedPacDataSaveQueued = false;
        plugin.persistedPacDataSaveDirty = false;
      }
      savePersistedPacDataNow();
    }
  }

  /**
   * Closes any previous sink first, flushing its queue, then reads the settings with floors of 100
   * entries and 1 second. With MySQL enabled, that sink is tried and kept on success; on failure,
   * or with MySQL off, the YAML sink is used. If both fail, the sink stays null and events are no
   * longer queued.
   */
  void initHistorySubsystem() {
    closeHistorySubsystem();
    plugin.historyEnabled = plugin.getConfig().getBoolean("history.enabled", true);
    plugin.historyMaxEntries = Math.max(100, plugin.getConfig().getInt("history.maxEntries", 5000));
    plugin.historyFlushSeconds = Math.max(1, plugin.getConfig().getInt("history.flushSeconds", 5));
    if (!plugin.historyEnabled) return;

    boolean mysqlEnabled = plugin.getConfig().getBoolean("mysql.enabled", false);
    if (mysqlEnabled) {
      try {
        plugin.historySink = new MySqlHistorySink(plugin);
        plugin.getLogger().info("History: using MySQL (table: " + ((MySqlHistorySink) plugin.historySink).table + ")");
        return;
      } catch (Exception ex) {
        plugin.getLogger().warning("History: MySQL init failed, falling back to history.yml: " + ex.getMessage());
        try { if (plugin.historySink != null) plugin.historySink.close(); } catch (Exception ignored) {}
        plugin.historySink = null;
      }
    }
    try {
      plugin.historySink = new YamlHistorySink(plugin);
    } catch (Exception ex) {
      plugin.historySink = null;
      plugin.getLogger().warning("History: YAML init failed: " + ex.getMessage());
    }
  }

  /**
   * Replaces any running flush timer with an async one that fires every historyFlushSeconds.
   * Seconds convert to ticks at 20 per second with a 20-tick floor, so 5 seconds gives 100 ticks.
   */
  void startHistoryFlushTask() {
    if (plugin.historyFlushTask != null) { plugin.historyFlushTask.cancel(); plugin.historyFlushTask = null; }
    if (!plugin.historyEnabled) return;
    long period = Math.max(20L, plugin.historyFlushSeconds * 20L);
    plugin.historyFlushTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> flushHistoryQueue(false), period, period);
  }

  /**
   * Cancels the timer, then flushes everything left on the calling thread.
   */
  void stopHistoryFlushTask() {
    if (plugin.historyFlushTask != null) { plugin.historyFlushTask.cancel(); plugin.historyFlushTask = null; }
    flushHistoryQueue(true);
  }

  void closeHistorySubsystem() {
    try { flushHistoryQueue(true); } catch (Exception ignored) {}
    if (plugin.historySink != null) {
      try { plugin.historySink.close(); } catch (Exception ignored) {}
    }
    plugin.historySink = null;
  }

  /**
   * An empty forced type means the type is taken from the reach and killaura scores.
   */
  void recordDetectionHistory(Player attacker, DecisionResult dr, long nowMs) {
    recordDetectionHistory(attacker, dr, nowMs, "");
  }

  /**
   * Records only warnings of HIGH severity. The type is the normalised forced type; when that
   * normalises to unknown it comes from the higher of the reach and killaura scores, and it
   * becomes killaura when still empty or unknown. The type is remembered for punishment even when
   * history is off, and the queued event always has level high.
   */
  void recordDetectionHistory(Player attacker, DecisionResult dr, long nowMs, String forcedDetectType) {
    if (attacker == null || dr == null) return;
    if (!dr.shouldWarn) return;
    if (dr.severity != Severity.HIGH) return;

    String detectType = plugin.detectionModule.normalizeHostDetectType(forcedDetectType);
    if ("unknown".equalsIgnoreCase(detectType)) {
      detectType = plugin.detectionModule.normalizeHostDetectType(PulsarCombatModule.topType(dr.reachScore, dr.killauraScore));
    }
    if (detectType == null || detectType.isEmpty()) detectType = "killaura";
    if ("unknown".equalsIgnoreCase(detectType)) detectType = "killaura";
    plugin.detectionModule.rememberPunishDetectType(attacker.getUniqueId(), detectType, nowMs);
    String level = "high";

    if (!plugin.historyEnabled) return;
    if (plugin.historySink == null) return;

    String timeStr = PulsarAC.HISTORY_TS_FMT.get().format(new Date(nowMs));
    plugin.historyQueue.add(new HistoryEvent(nowMs, timeStr, attacker.getName(), attacker.getUniqueId(), detectType, level));
  }

  void recordSimpleHistory(Player player, String type, String level, long nowMs) {
    recordSimpleHistory(player, type, level, nowMs, 0.0, null);
  }

  void recordSimpleHistory(Player player, String type, String level, long nowMs, double confidence) {
    recordSimpleHistory(player, type, level, nowMs, confidence, null);
  }

  /**
   * Keeps only high levels, compared case-insensitively; a null or empty level counts as med and
   * is dropped. The normalised type is remembered for punishment before the history checks, and
   * the event is queued with its time formatted once.
   */
  @SuppressWarnings("deprecation")
  void recordSimpleHistory(Player player, String type, String level, long nowMs, double confidence, String details) {
    if (player == null) return;

    String t = plugin.detectionModule.normalizeHostDetectType(type);
    String l = (level == null || level.isEmpty()) ? "med" : level;
    if (!"high".equalsIgnoreCase(l)) return;
    plugin.detectionModule.rememberPunishDetectType(player.getUniqueId(), t, nowMs);

    if (!plugin.historyEnabled) return;
    if (plugin.historySink == null) return;

    String timeStr = PulsarAC.HISTORY_TS_FMT.get().format(new Date(nowMs));
    plugin.historyQueue.add(new HistoryEvent(nowMs, timeStr, player.getName(), player.getUniqueId(), t, l));
  }

  /**
   * Moves up to 500 queued events to the sink per call, and a successful write zeroes
   * cachedPersistedSummariesAtMs. A failed write puts the batch back at the tail of the queue,
   * behind anything queued meanwhile, and a MySQL sink is closed and replaced by a YAML one. With
   * history off or no sink, a forced flush discards the queue instead.
   */
  void flushHistoryQueue(boolean force) {
    if (!plugin.historyEnabled || plugin.historySink == null) {
      if (force) plugin.historyQueue.clear();
      return;
    }
    List<HistoryEvent> batch = new ArrayList<>();
    int maxBatch = 500;
    while (batch.size() < maxBatch) {
      HistoryEvent ev = plugin.historyQueue.poll();
      if (ev == null) break;
      batch.add(ev);
    }
    if (batch.isEmpty()) return;

    try {
      plugin.historySink.writeBatch(batch, plugin.historyMaxEntries);
      plugin.cachedPersistedSummariesAtMs = 0L;
    } catch (Exception ex) {
      for (HistoryEvent ev : batch) plugin.historyQueue.add(ev);
      plugin.getLogger().warning("History: write failed (" + plugin.historySink.name() + "): " + ex.getMessage());

      if (plugin.historySink instanceof MySqlHistorySink) {
        try { plugin.historySink.close(); } catch (Exception ignored) {}
        plugin.historySink = null;
        try {
          plugin.historySink = new YamlHistorySink(plugin);
          plugin.getLogger().warning("History: switched to history.yml");
        } catch (Exception ex2) {
          plugin.getLogger().warning("History: YAML fallback failed: " + ex2.getMessage());
        }
      }
    }

    // A forced flush keeps sending batches, at most 50 more, so one call can move up to 25500
    // events; 1200 queued events leave in batches of 500, 500 and 200. If writes keep failing, the
    // re-queued events make all 50 loops run.
    if (force) {
      int loops = 0;
      while (!plugin.historyQueue.isEmpty() && loops++ < 50) flushHistoryQueue(false);
    }
  }

}
