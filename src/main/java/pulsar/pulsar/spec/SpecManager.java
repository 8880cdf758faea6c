/*
 * Runs the admin spectator camera for an anticheat plugin. recordCandidateHit and recordDetect
 * feed per-player suspect records, and each moderator in spec mode gets the top suspect: the most
 * detects, then the most recent hit. A once-a-second tick keeps moderators in SPECTATOR, replaces
 * targets that went offline and teleports the camera back when it drifts too far. A lock map lets
 * automatic selection give each target to one moderator at a time. Each session snapshots the
 * moderator's hit-notify and hologram settings and restores them on stop; with no local suspect,
 * the moderator is routed to another network server through the plugin's proxy lookup.
 */
package pulsar.pulsar.spec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import pulsar.pulsar.PulsarAC;
import pulsar.pulsar.admin.HitNotifySetting;
import pulsar.pulsar.admin.SpecSession;
import pulsar.pulsar.admin.SpecSuspect;

/**
 * Admin spectator / camera manager.
 *
 * Binds to PulsarAC functionality (holograms / hitnotify / whereis routing).
 */
public final class SpecManager {
    // ---------------- Spectator / camera (auto-suspect assignment) ----------------
    //
    // `/pac spec` puts the admin into SPECTATOR and shows them the current
    // priority suspect: the player with the highest "detects" score, tie-broken by recency.
    private static final double SPEC_TRIGGER_CHANCE = 0.45D;

    /**
     * A hit counts toward the streak only if its chance is at least SPEC_TRIGGER_CHANCE (0.45),
     * and a lower one resets it. For example, chances 0.5, 0.6, 0.3 give streaks 1, 2, 0, so
     * waiting moderators are not woken.
     */
    private static final int SPEC_TRIGGER_CONSECUTIVE_HITS = 3;

    /**
     * A target skipped with "next" is left out of automatic selection for 5 minutes (300000 ms)
     * for every moderator, not only for the one who skipped it.
     */
    private static final long SPEC_SKIP_COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * Suspects whose last hit is more than 10 minutes (600000 ms) old are pruned and never chosen.
     */
    private static final long SPEC_SUSPECT_TTL_MS = 10L * 60L * 1000L;
    /**
     * Kept squared so it can be compared with distanceSquared directly: 100 blocks is 10000. The
     * tick re-teleports only past this distance or when the worlds differ.
     */
    private static final double SPEC_MAX_DISTANCE_SQ = 100.0D * 100.0D;
    /**
     * Tighter threshold, 8 blocks (64 squared), used once when a target is assigned so the camera
     * starts close.
     */
    private static final double SPEC_REPOSITION_DISTANCE_SQ = 8.0D * 8.0D;
    /**
     * Horizontal distance in blocks behind the target's facing direction where the camera is
     * placed.
     */
    private static final double SPEC_NEARBY_DISTANCE = 4.5D;

    /**
     * Source of the shared hit-notify map, the hologram viewer set and the network lookups.
     */
    private final PulsarAC plugin;

    /**
     * Keyed by moderator id; an entry means that moderator is in spec mode, and a null targetId
     * means the session is waiting.
     */
    private final ConcurrentHashMap<UUID, SpecSession> specSessions = new ConcurrentHashMap<>();
    /**
     * Keyed by target id, holding the id of the moderator watching it. Automatic selection skips
     * targets locked by someone else, while assignSpecTarget overwrites any existing entry.
     */
    private final ConcurrentHashMap<UUID, UUID> specTargetLocks = new ConcurrentHashMap<>();
    /**
     * Per-player detect count, streak of high-chance hits and last hit time, pruned by
     * SPEC_SUSPECT_TTL_MS.
     */
    private final ConcurrentHashMap<UUID, SpecSuspect> specSuspects = new ConcurrentHashMap<>();
    /**
     * Target id mapped to the epoch millisecond until which "next" keeps it out of selection.
     */
    private final ConcurrentHashMap<UUID, Long> specGlobalSkipUntilMs = new ConcurrentHashMap<>();

    /**
     * Null while no timer is running; startTask checks it so at most one timer is scheduled.
     */
    private BukkitTask specTask = null;

    public SpecManager(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null for a null id, for a moderator without a session and for a session that is
     * still waiting for a target.
     */
    public UUID getWatchedTargetId(UUID moderatorId) {
        if (moderatorId == null) return null;
        SpecSession s = specSessions.get(moderatorId);
        return s == null ? null : s.targetId;
    }


    // --------------------------------------------------------------------
    // Spectator camera
    // --------------------------------------------------------------------

    private String pfx(String body) {
        // Adds the plugin prefix, then translates the color codes of the message.
        return PulsarAC.color(plugin.prefixed(body));
    }

    /**
     * Every path returns true. args[1], when present, is "stop", "next" or a player name; with no
     * second argument the command starts auto mode, or only reports the status if a session
     * already exists.
     */
    public boolean handleCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(pfx("&cЭта команда доступна только игрокам."));
            return true;
        }
        if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.spec")) {
            sender.sendMessage(pfx("&cНет прав: &fpulsarac.ac.spec"));
            return true;
        }
        Player moderator = (Player) sender;
        SpecSession session = specSessions.get(moderator.getUniqueId());
        if (args.length >= 2) {
            String mode = args[1].toLowerCase(Locale.ROOT);
            if (mode.equals("stop")) {
                if (session == null) {
                    moderator.sendMessage(pfx("&7Спек не активен."));
                    return true;
                }
                stopSpecSession(moderator, true, "&aСпек остановлен. Настройки восстановлены.");
                return true;
            }
            if (mode.equals("next")) {
                if (session == null) {
                    moderator.sendMessage(pfx("&7Спек не активен. Используй &f/pac spec&7."));
                    return true;
                }
                // The old target is put on the global skip list and released before the next
                // choice, so it cannot be picked again right away.
                UUID oldTarget = session.targetId;
                if (oldTarget != null) {
                    specGlobalSkipUntilMs.put(oldTarget, System.currentTimeMillis() + SPEC_SKIP_COOLDOWN_MS);
                    releaseSpecTargetLock(moderator.getUniqueId(), oldTarget);
                    session.targetId = null;
                    session.targetAssignedMs = 0L;
                }
                // If neither a local nor a remote suspect is found, the session stays open in
                // waiting mode at the moderator's start point, and the tick keeps trying.
                if (!assignNextSpecTarget(moderator, session)) returnSpecModeratorToOriginAndWait(moderator, session);
                return true;
            }
            // Tries the exact name first, then Bukkit's looser getPlayer lookup.
            Player manualTarget = Bukkit.getPlayerExact(args[1]);
            if (manualTarget == null) manualTarget = Bukkit.getPlayer(args[1]);
            if (manualTarget == null || !manualTarget.isOnline()) {
                // Not on this server: if it's on another network server, move the admin there
                // to spectate.
                String netSrv = plugin.networkServerFor(args[1]);
                // No session is created or changed on this path; the move is requested through the
                // plugin's where-query.
                if (netSrv != null) {
                    moderator.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &7Игрок &f" + args[1] + " &7на сервере сети &f" + netSrv + "&7 — перемещаю тебя туда для спека..."));
                    plugin.pendingProxyLookupByName.put(moderator.getUniqueId(), args[1].toLowerCase(Locale.ROOT));
                    plugin.sendWhereQueryAll(moderator, args[1], null);
                    return true;
                }
                moderator.sendMessage(pfx("&cИспользование: &f/pac spec [ник|next|stop]"));
                return true;
            }
            // The previous notify and hologram state is read before applySpecWatchSettings
            // overwrites it, because restoreSpecSession depends on this snapshot.
            if (session == null) {
                HitNotifySetting oldNotify = plugin.hitNotifySettingsMap().get(moderator.getUniqueId());
                boolean oldHolo = plugin.holographicViewersSet().contains(moderator.getUniqueId());
                session = new SpecSession(moderator, oldHolo, oldNotify);
                specSessions.put(moderator.getUniqueId(), session);
                // Errors are swallowed here; the tick sets SPECTATOR again every second in any
                // case.
                try { moderator.setGameMode(GameMode.SPECTATOR); } catch (Throwable ignored) { }
                startTask();
            }
            // Passing hits 0 and manual true selects the message without a detect count.
            assignSpecTarget(moderator, session, manualTarget, 0, true);
            return true;
        }
        // A plain "/pac spec" during an active session only reports its state and does not change
        // the target.
        if (session != null) {
            Player target = session.targetId == null ? null : Bukkit.getPlayer(session.targetId);
            moderator.sendMessage(pfx(target == null
                    ? "&7Спек уже активен: жду игрока с детектом. &f/pac spec stop &7— выход."
                    : "&7Спек уже активен: смотрю за &f" + target.getName() + "&7. &f/pac spec next &7— следующий."));
            return true;
        }
        HitNotifySetting oldNotify = plugin.hitNotifySettingsMap().get(moderator.getUniqueId());
        boolean oldHolo = plugin.holographicViewersSet().contains(moderator.getUniqueId());
        session = new SpecSession(moderator, oldHolo, oldNotify);
        specSessions.put(moderator.getUniqueId(), session);
        try { moderator.setGameMode(GameMode.SPECTATOR); } catch (Throwable ignored) { }
        startTask();
        // When assignment succeeds, assignSpecTarget or the cross-server path has already sent its
        // own message, so this one only covers starting in waiting mode.
        if (!assignNextSpecTarget(moderator, session)) {
            moderator.sendMessage(pfx("&aАвто-спек включён. &7Телепорт к игроку при первом же детекте. &f/pac spec next &7— след. игрок, &f/pac spec stop &7— выход."));
        }
        return true;
    }

    /**
     * A 20-tick delay and period, about one second at 20 ticks per second; a second call does
     * nothing while the timer exists.
     */
    public void startTask() {
        if (specTask != null) return;
        specTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /**
     * Ends every session: online moderators get their settings, game mode and location restored,
     * while offline ones are only cleaned up. Iterates over a copy because both calls remove map
     * entries.
     */
    public void stopTask() {
        if (specTask != null) {
            specTask.cancel();
            specTask = null;
        }
        for (UUID moderatorId : new ArrayList<>(specSessions.keySet())) {
            Player moderator = Bukkit.getPlayer(moderatorId);
            if (moderator != null && moderator.isOnline()) stopSpecSession(moderator, true, null);
            else cleanupSpecSession(moderatorId);
        }
        specSuspects.clear();
    }

    /**
     * Runs on the server thread once a second through the timer set up in startTask.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        // Pruning happens before the empty check, so stale suspect and skip entries are removed
        // even when nobody is spectating.
        pruneSpecSuspects(now);
        if (specSessions.isEmpty()) return;
        for (Map.Entry<UUID, SpecSession> entry : new ArrayList<>(specSessions.entrySet())) {
            UUID moderatorId = entry.getKey();
            SpecSession session = entry.getValue();
            Player moderator = Bukkit.getPlayer(moderatorId);
            if (moderator == null || !moderator.isOnline()) {
                cleanupSpecSession(moderatorId);
                continue;
            }
            // Puts the moderator back into SPECTATOR if anything changed their game mode since the
            // last tick.
            try { if (moderator.getGameMode() != GameMode.SPECTATOR) moderator.setGameMode(GameMode.SPECTATOR); } catch (Throwable ignored) { }
            // Waiting sessions retry selection every tick; the cross-server attempt inside is
            // limited by its own 8-second cooldown.
            if (session.targetId == null) { assignNextSpecTarget(moderator, session); continue; }
            Player target = Bukkit.getPlayer(session.targetId);
            // The target has gone offline, so its lock is released and a replacement is chosen in
            // the same tick.
            if (target == null || !target.isOnline()) {
                releaseSpecTargetLock(moderatorId, session.targetId);
                session.targetId = null;
                session.targetAssignedMs = 0L;
                assignNextSpecTarget(moderator, session);
                continue;
            }
            // Watch settings are applied again each tick, which also rebuilds the target's
            // hologram every second.
            applySpecWatchSettings(moderator, target);
            keepModeratorNearSpecTarget(moderator, target);
        }
    }

    /**
     * Teleports only when the worlds differ or the distance exceeds 100 blocks. The world check
     * runs first because distanceSquared throws across worlds, and any error falls back to a
     * teleport. Clearing the spectator target keeps the moderator as a free camera instead of the
     * target's first-person view.
     */
    private void keepModeratorNearSpecTarget(Player moderator, Player target) {
        if (moderator == null || target == null || !moderator.isOnline() || !target.isOnline()) return;
        try {
            if (!moderator.getWorld().equals(target.getWorld()) || moderator.getLocation().distanceSquared(target.getLocation()) > SPEC_MAX_DISTANCE_SQ) teleportModeratorNearSpecTarget(moderator, target);
        } catch (Throwable ignored) { teleportModeratorNearSpecTarget(moderator, target); }
        try { moderator.setSpectatorTarget(null); } catch (Throwable ignored) { }
    }

    /**
     * Same flow as keepModeratorNearSpecTarget but with the 8-block threshold, used once at
     * assignment.
     */
    private void placeModeratorNearSpecTarget(Player moderator, Player target) {
        if (moderator == null || target == null || !moderator.isOnline() || !target.isOnline()) return;
        try {
            if (!moderator.getWorld().equals(target.getWorld()) || moderator.getLocation().distanceSquared(target.getLocation()) > SPEC_REPOSITION_DISTANCE_SQ) teleportModeratorNearSpecTarget(moderator, target);
        } catch (Throwable ignored) { teleportModeratorNearSpecTarget(moderator, target); }
        try { moderator.setSpectatorTarget(null); } catch (Throwable ignored) { }
    }

    /**
     * Moves the moderator to the spot from computeSpecNearbyLocation; a failed teleport is ignored
     * and the tick tries again.
     */
    private void teleportModeratorNearSpecTarget(Player moderator, Player target) {
        if (moderator == null || target == null || !moderator.isOnline() || !target.isOnline()) return;
        Location nearby = computeSpecNearbyLocation(target);
        try { moderator.teleport(nearby); } catch (Throwable ignored) { }
    }

    /**
     * Flattens the facing vector to the horizontal plane and steps 4.5 blocks back along it. For
     * example, a target at (10, 64, 10) facing (1, 0, 0) gives (5.5, 65.2, 10). Looking straight
     * up or down leaves no horizontal part, so +Z is used and the camera lands 4.5 blocks toward
     * -Z.
     */
    private Location computeSpecNearbyLocation(Player target) {
        Location base = target.getLocation().clone();
        Vector direction = base.getDirection();
        if (direction == null || direction.lengthSquared() < 0.000001D) direction = new Vector(0, 0, 1);
        direction.setY(0);
        if (direction.lengthSquared() < 0.000001D) direction = new Vector(0, 0, 1);
        direction.normalize();
        Location nearby = base.clone().subtract(direction.multiply(SPEC_NEARBY_DISTANCE));
        // The step used a zero Y component, so height comes only from this line: 1.2 above the
        // target's feet.
        nearby.setY(base.getY() + 1.2D);
        nearby.setYaw(base.getYaw());
        // Copies the target's pitch limited to between -35 and 35 degrees; a target looking down
        // at -60 gives -35.
        nearby.setPitch(Math.min(35.0F, Math.max(-35.0F, base.getPitch())));
        return nearby;
    }

    /**
     * Replaces the moderator's notify setting with one bound to the target's id and marks them as
     * a hologram viewer. The values this overwrites live only in the session snapshot.
     */
    private void applySpecWatchSettings(Player moderator, Player target) {
        if (moderator == null || target == null) return;
        UUID moderatorId = moderator.getUniqueId();
        UUID targetId = target.getUniqueId();
        plugin.holographicViewersSet().add(moderatorId);
        // Explicit "watch this player" notify setting.
        plugin.hitNotifySettingsMap().put(moderatorId, new HitNotifySetting(-1.0D, targetId));
        plugin.recreateHologramForTarget(target);
    }

    /**
     * Picks the suspect with the most detects, and among equal counts the latest lastHitMs. With A
     * at 3 detects hit at 1000 and B at 3 hit at 2000, B wins, but C with 5 beats both. Suspects
     * are skipped if they have no detect, are stale, are on the global skip list, are offline, are
     * the moderator, or are locked by another moderator. Starting from -1 lets the first
     * qualifying suspect win.
     */
    private boolean assignNextSpecTarget(Player moderator, SpecSession session) {
        if (moderator == null || session == null) return false;
        long now = System.currentTimeMillis();
        pruneSpecSuspects(now);
        Player best = null;
        int bestDetects = -1;
        long bestLast = -1L;
        for (SpecSuspect suspect : specSuspects.values()) {
            if (suspect == null || suspect.detects < 1 || suspect.lastHitMs <= 0L || now - suspect.lastHitMs > SPEC_SUSPECT_TTL_MS) continue;
            Long gskip = specGlobalSkipUntilMs.get(suspect.playerId);
            if (gskip != null && gskip > now) continue;
            Player candidate = Bukkit.getPlayer(suspect.playerId);
            if (candidate == null || !candidate.isOnline()) continue;
            if (candidate.getUniqueId().equals(moderator.getUniqueId())) continue;
            UUID lockedBy = specTargetLocks.get(candidate.getUniqueId());
            if (lockedBy != null && !lockedBy.equals(moderator.getUniqueId())) continue;
            if (suspect.detects > bestDetects || (suspect.detects == bestDetects && suspect.lastHitMs > bestLast)) {
                best = candidate; bestDetects = suspect.detects; bestLast = suspect.lastHitMs;
            }
        }
        if (best == null) {
            // No priority suspect on this server — consider suspects on other servers of the
            // network. If one exists, move the admin over to it and spec them there.
            return tryCrossServerAutoSpec(moderator);
        }
        UUID moderatorId = moderator.getUniqueId();
        // Drops the old lock before switching so the previous target can be chosen by others.
        if (session.targetId != null && !session.targetId.equals(best.getUniqueId())) releaseSpecTargetLock(moderatorId, session.targetId);
        return assignSpecTarget(moderator, session, best, bestDetects, false);
    }

    // Per-admin cooldown (ms) until the next cross-server auto-spec attempt.
    private final ConcurrentHashMap<UUID, Long> crossSpecCooldown = new ConcurrentHashMap<>();

    /** No priority suspect locally: move the admin to one running on another server of the network. */
    private boolean tryCrossServerAutoSpec(Player moderator) {
        // Returns true when a move was requested, not when spectating has started. It returns
        // false when the proxy is off, the 8-second per-moderator cooldown is running or no remote
        // suspect name comes back; the cooldown is set only when a name is found.
        if (moderator == null || !plugin.isProxyEnabled()) return false;
        long now = System.currentTimeMillis();
        Long cd = crossSpecCooldown.get(moderator.getUniqueId());
        if (cd != null && cd > now) return false;
        String bestName = plugin.bestRemoteSuspectName(moderator.getName());
        if (bestName == null) return false;
        crossSpecCooldown.put(moderator.getUniqueId(), now + 8000L);
        moderator.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &7Игрок &f" + bestName + " &7с детектом на другом сервере сети — перемещаю тебя туда..."));
        plugin.pendingProxyLookupByName.put(moderator.getUniqueId(), bestName.toLowerCase(Locale.ROOT));
        plugin.sendWhereQueryAll(moderator, bestName, null);
        return true;
    }

    /**
     * hits is used only in the chat message. Sets the lock, records the target and time, applies
     * watch settings, then places the camera close.
     */
    private boolean assignSpecTarget(Player moderator, SpecSession session, Player target, int hits, boolean manual) {
        if (moderator == null || session == null || target == null || !target.isOnline()) return false;
        UUID moderatorId = moderator.getUniqueId();
        if (session.targetId != null && !session.targetId.equals(target.getUniqueId())) releaseSpecTargetLock(moderatorId, session.targetId);
        // An unconditional put, so a manual choice takes the lock from any moderator who held it.
        specTargetLocks.put(target.getUniqueId(), moderatorId);
        session.targetId = target.getUniqueId();
        session.targetAssignedMs = System.currentTimeMillis();
        try { moderator.setGameMode(GameMode.SPECTATOR); } catch (Throwable ignored) { }
        applySpecWatchSettings(moderator, target);
        placeModeratorNearSpecTarget(moderator, target);
        if (manual) moderator.sendMessage(pfx("&aСпек: камера на &f" + target.getName() + "&7. &f/pac spec next &7— следующий, &f/pac spec stop &7— выход."));
        else moderator.sendMessage(pfx("&aСпек: камера на &f" + target.getName() + " &7(детектов: " + hits + "). &f/pac spec next &7— следующий, &f/pac spec stop &7— выход."));
        return true;
    }

    /**
     * The session is removed first: a repeated call then returns early, and onGameModeChange stops
     * blocking the game mode change made during restore.
     */
    private void stopSpecSession(Player moderator, boolean restore, String message) {
        if (moderator == null) return;
        UUID moderatorId = moderator.getUniqueId();
        SpecSession session = specSessions.remove(moderatorId);
        if (session == null) return;
        if (session.targetId != null) releaseSpecTargetLock(moderatorId, session.targetId);
        if (restore) restoreSpecSession(moderator, session);
        if (message != null && !message.isEmpty()) moderator.sendMessage(pfx(message));
    }

    /**
     * Puts back the saved notify setting or removes the one spec added, and switches holograms to
     * their old state. Then it sets the saved game mode, or SURVIVAL if none was saved, and
     * teleports to the saved location. Each step is guarded so that one failing does not skip the
     * rest.
     */
    private void restoreSpecSession(Player moderator, SpecSession session) {
        if (moderator == null || session == null) return;
        UUID moderatorId = moderator.getUniqueId();
        if (session.hadNotifySetting) plugin.hitNotifySettingsMap().put(moderatorId, session.previousNotifySetting);
        else plugin.hitNotifySettingsMap().remove(moderatorId);
        if (session.hadHolographic) plugin.enableHolographic(moderator);
        else plugin.disableHolographic(moderator);
        try { moderator.setSpectatorTarget(null); } catch (Throwable ignored) { }
        try { moderator.setGameMode(session.returnGameMode == null ? GameMode.SURVIVAL : session.returnGameMode); } catch (Throwable ignored) { }
        try { if (session.returnLocation != null) moderator.teleport(session.returnLocation); } catch (Throwable ignored) { }
    }

    /**
     * Used when the moderator is offline, so game mode and location are not restored. The notify
     * and hologram entries are removed outright rather than reset to their saved values.
     */
    private void cleanupSpecSession(UUID moderatorId) {
        if (moderatorId == null) return;
        SpecSession session = specSessions.remove(moderatorId);
        if (session != null && session.targetId != null) releaseSpecTargetLock(moderatorId, session.targetId);
        plugin.hitNotifySettingsMap().remove(moderatorId);
        plugin.holographicViewersSet().remove(moderatorId);
    }

    /**
     * computeIfPresent removes the entry when the lambda returns null, so only a lock held by this
     * moderator is released, and a lock taken over by someone else stays.
     */
    private void releaseSpecTargetLock(UUID moderatorId, UUID targetId) {
        if (moderatorId == null || targetId == null) return;
        specTargetLocks.computeIfPresent(targetId, (k, v) -> moderatorId.equals(v) ? null : v);
    }

    /**
     * Counts only streaks of high-chance hits and refreshes lastHitMs; it does not add detects.
     * Once the streak reaches 3, every further qualifying hit wakes waiting moderators again, but
     * selection still needs at least one detect.
     */
    public void recordCandidateHit(Player attacker, double chance01, long now) {
        if (attacker == null) return;
        UUID id = attacker.getUniqueId();
        SpecSuspect suspect = specSuspects.computeIfAbsent(id, SpecSuspect::new);
        if (chance01 >= SPEC_TRIGGER_CHANCE) suspect.consecutiveHits++; else suspect.consecutiveHits = 0;
        suspect.lastHitMs = now;
        if (suspect.consecutiveHits >= SPEC_TRIGGER_CONSECUTIVE_HITS) assignWaitingSpecModerators(attacker);
    }

    /**
     * Each detect adds one to the count and marks the time, which makes the player selectable and
     * wakes waiting moderators. Players who are offline are ignored.
     */
    public void recordDetect(Player suspect, long now) {
        if (suspect == null || !suspect.isOnline()) return;
        UUID id = suspect.getUniqueId();
        SpecSuspect state = specSuspects.computeIfAbsent(id, SpecSuspect::new);
        state.detects++;
        state.lastHitMs = now;
        assignWaitingSpecModerators(suspect);
    }

    /**
     * The session stays open with no target, so the tick keeps looking for a suspect after the
     * teleport back.
     */
    private void returnSpecModeratorToOriginAndWait(Player moderator, SpecSession session) {
        if (moderator == null || session == null) return;
        try { if (session.returnLocation != null) moderator.teleport(session.returnLocation); } catch (Throwable ignored) { }
        moderator.sendMessage(pfx("&7Других игроков с детектом сейчас нет. Вернул на исходную точку, жду следующего. &f/pac spec stop &7— выход."));
    }

    /**
     * Does nothing if the suspect is already watched. Each waiting moderator runs the full
     * selection, which may choose a higher-ranked suspect instead, and the loop stops as soon as
     * this suspect gets locked.
     */
    private void assignWaitingSpecModerators(Player suspect) {
        if (suspect == null || !suspect.isOnline()) return;
        if (specTargetLocks.containsKey(suspect.getUniqueId())) return;
        for (Map.Entry<UUID, SpecSession> entry : new ArrayList<>(specSessions.entrySet())) {
            SpecSession session = entry.getValue();
            if (session == null) continue;
            if (session.targetId != null) continue;
            Player moderator = Bukkit.getPlayer(entry.getKey());
            if (moderator == null || !moderator.isOnline()) { cleanupSpecSession(entry.getKey()); continue; }
            assignNextSpecTarget(moderator, session);
            if (specTargetLocks.containsKey(suspect.getUniqueId())) return;
        }
    }

    /**
     * Removes suspects with no recorded hit or older than the 10-minute TTL, and skip entries
     * whose time has passed.
     */
    private void pruneSpecSuspects(long now) {
        Iterator<Map.Entry<UUID, SpecSuspect>> it = specSuspects.entrySet().iterator();
        while (it.hasNext()) {
            SpecSuspect suspect = it.next().getValue();
            if (suspect == null || suspect.lastHitMs <= 0L || now - suspect.lastHitMs > SPEC_SUSPECT_TTL_MS) it.remove();
        }
        Iterator<Map.Entry<UUID, Long>> git = specGlobalSkipUntilMs.entrySet().iterator();
        while (git.hasNext()) {
            Long until = git.next().getValue();
            if (until == null || until <= now) git.remove();
        }
    }


    /**
     * A quitting moderator is only cleaned up, since they cannot be restored while offline. A
     * quitting target loses its lock, and the moderator who held it falls back to waiting, so the
     * next tick picks a replacement.
     */
    public void handlePlayerQuit(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        if (specSessions.containsKey(id)) { cleanupSpecSession(id); return; }
        UUID moderatorId = specTargetLocks.remove(id);
        if (moderatorId == null) return;
        SpecSession session = specSessions.get(moderatorId);
        if (session != null) { session.targetId = null; session.targetAssignedMs = 0L; }
    }

    /**
     * For moderators in a session, any change away from SPECTATOR is cancelled. On the next tick
     * SPECTATOR is set again, once it is checked that the player is still online and still has a
     * session.
     */
    public void onGameModeChange(PlayerGameModeChangeEvent e) {
        Player player = e.getPlayer();
        if (player == null) return;
        if (!specSessions.containsKey(player.getUniqueId())) return;
        if (e.getNewGameMode() == GameMode.SPECTATOR) return;
        e.setCancelled(true);
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player live = Bukkit.getPlayer(player.getUniqueId());
            if (live == null || !live.isOnline() || !specSessions.containsKey(live.getUniqueId())) return;
            try { live.setGameMode(GameMode.SPECTATOR); } catch (Throwable ignored) { }
        });
    }
}
