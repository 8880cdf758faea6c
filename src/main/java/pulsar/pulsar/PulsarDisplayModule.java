/*
 * Shows players who turned on the holographic view a floating INDEX line above each other player
 * within 50 blocks, and formats the chance, index and heat values that line and other displays
 * print. A repeating task decides for each online target whether any enabled viewer can see it,
 * then creates, moves, retexts and shows or hides a two-line hologram per viewer. Where the server
 * has TextDisplay it uses a real hidden-by-default entity and per-plugin visibility; otherwise it
 * builds an armor stand reflectively and sends raw packets. Viewer sets, the hologram map, score
 * histories, tasks and caches all live on the plugin, so the task, enable/disable calls and
 * formatters share them. Glow helpers build scoreboard-team and metadata packets through
 * ProtocolLib.
 */
package pulsar.pulsar;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.InternalStructure;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

import pulsar.pulsar.combat.DecisionResult;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.gui.GlowBand;
import pulsar.pulsar.gui.HoloPair;
import pulsar.pulsar.history.PlayerHistorySummary;

/**
 * Keeps no state of its own besides the plugin reference; every map, set and task it reads or
 * writes is a plugin field, so other modules see the same holograms and viewers.
 */
final class PulsarDisplayModule {
    final PulsarAC plugin;

    PulsarDisplayModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /* Holographic */
    void startHolographicTask() {
        // Only one timer runs at a time: a call while the task field is set does nothing, and
        // stopHolographicTask clears the field so a later start can schedule again.
        if (plugin.holographicTask != null) return;

        // First run comes after 1 tick, then every holographicUpdatePeriodTicks, but never more
        // often than every 2 ticks; a configured 1 or 0 becomes 2.
        plugin.holographicTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            List<Player> activeViewers = getOnlineHolographicViewers();
            // With no enabled viewer online, every hologram entity is removed rather than hidden,
            // so ensureHologram has to rebuild them once a viewer comes back.
            if (activeViewers.isEmpty()) {
                removeAllHolograms();
                return;
            }

            long now = System.currentTimeMillis();
            plugin.pacModule.refreshSharedPacListEntriesAsyncIfNeeded(now);

            // Keyed by UUID so updateHologram can tell whether a viewer it once showed the
            // hologram to is still an active viewer.
            Map<UUID, Player> activeViewersById = new HashMap<>();
            for (Player viewer : activeViewers) {
                if (viewer == null || !viewer.isOnline()) continue;
                activeViewersById.put(viewer.getUniqueId(), viewer);
            }

            Set<UUID> maintainedTargets = new HashSet<>();

            for (Player target : Bukkit.getOnlinePlayers()) {
                if (target == null || !target.isOnline()) continue;

                // A target that no viewer can currently see loses its hologram entirely, not just
                // its visibility; it is rebuilt on the first tick a viewer is back in range.
                if (!shouldMaintainHologramForTarget(target, activeViewers)) {
                    removeHologram(target.getUniqueId());
                    continue;
                }

                maintainedTargets.add(target.getUniqueId());
                ensureHologram(target);
                // Read back after ensureHologram because creation can fail and leave no pair
                // stored, in which case this target is skipped for the tick.
                HoloPair pair = plugin.holographicStands.get(target.getUniqueId());
                if (pair == null) continue;
                updateHologram(target, pair, now, activeViewersById);
            }

            // Iterates a copy because removeHologram deletes from holographicStands. This sweep
            // also clears pairs for players who logged out, who never appear in the online loop
            // above.
            for (Map.Entry<UUID, HoloPair> entry : new ArrayList<>(plugin.holographicStands.entrySet())) {
                UUID targetId = entry.getKey();
                HoloPair pair = entry.getValue();
                Player target = Bukkit.getPlayer(targetId);
                if (target == null || !target.isOnline() || pair == null || !maintainedTargets.contains(targetId)) {
                    removeHologram(targetId);
                }
            }
        }, 1L, Math.max(2L, plugin.holographicUpdatePeriodTicks));
    }

    void stopHolographicTask() {
        if (plugin.holographicTask != null) {
            plugin.holographicTask.cancel();
            plugin.holographicTask = null;
        }
        if (plugin.holographicEnableWarmupTask != null) {
            plugin.holographicEnableWarmupTask.cancel();
            plugin.holographicEnableWarmupTask = null;
        }
    }

    /**
     * Stops at the first online viewer instead of building a list, for callers that only need a
     * yes or no.
     */
    boolean hasAnyOnlineHoloViewer() {
        if (plugin.holographicViewers.isEmpty()) return false;
        for (UUID id : plugin.holographicViewers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) return true;
        }
        return false;
    }

    /**
     * Offline or unknown UUIDs stay in holographicViewers; they are only filtered out of the
     * returned list.
     */
    List<Player> getOnlineHolographicViewers() {
        List<Player> viewers = new ArrayList<>();
        for (UUID id : plugin.holographicViewers) {
            Player viewer = Bukkit.getPlayer(id);
            if (viewer != null && viewer.isOnline()) {
                viewers.add(viewer);
            }
        }
        return viewers;
    }

    /**
     * True as soon as one viewer passes canViewerSeeHologram; the target's location is read once
     * and reused for every viewer check.
     */
    boolean shouldMaintainHologramForTarget(Player target, Collection<Player> activeViewers) {
        if (target == null || !target.isOnline() || activeViewers == null || activeViewers.isEmpty()) return false;
        Location base = target.getLocation();
        for (Player viewer : activeViewers) {
            if (canViewerSeeHologram(viewer, target, base)) return true;
        }
        return false;
    }

    /**
     * A viewer sees a target's hologram only while both are online, the viewer is still enabled,
     * any spectate restriction matches the target, they are different players, they share a world,
     * and they are at most 50 blocks apart.
     */
    boolean canViewerSeeHologram(Player viewer, Player target, Location targetBase) {
        if (viewer == null || target == null || !viewer.isOnline() || !target.isOnline()) return false;
        UUID viewerId = viewer.getUniqueId();
        // Rechecked here so a viewer disabled since the caller built its list is refused.
        if (!plugin.holographicViewers.contains(viewerId)) return false;

        // A viewer watching someone through specManager sees only that player's hologram; a null
        // result means no restriction.
        UUID specWatch = plugin.specManager == null ? null : plugin.specManager.getWatchedTargetId(viewerId);
        if (specWatch != null && !specWatch.equals(target.getUniqueId())) return false;
        if (viewerId.equals(target.getUniqueId())) return false;
        if (!viewer.getWorld().equals(target.getWorld())) return false;

        Location base = targetBase != null ? targetBase : target.getLocation();
        try {
            // distanceSquared throws for locations in different worlds; the world check above
            // already rules that out, and any other failure counts as not visible.
            double distanceSquared = viewer.getLocation().distanceSquared(base);
            // Visible within 50 blocks.
            return distanceSquared <= 2500.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Asks for a position resend when the world changed, no base was recorded yet (NaN), the
     * target moved far enough, or the last send is 1200 ms old.
     */
    boolean shouldResyncHologramPosition(HoloPair pair, Location base, long nowMs) {
        if (pair == null || base == null || base.getWorld() == null) return false;

        UUID worldId = base.getWorld().getUID();
        if (pair.lastWorldId == null || !worldId.equals(pair.lastWorldId)) {
            return true;
        }

        if (Double.isNaN(pair.lastBaseX) || Double.isNaN(pair.lastBaseY) || Double.isNaN(pair.lastBaseZ)) {
            return true;
        }

        double dx = base.getX() - pair.lastBaseX;
        double dy = base.getY() - pair.lastBaseY;
        double dz = base.getZ() - pair.lastBaseZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        // 0.002025 is 0.045 squared: a move of 0.04 blocks gives 0.0016 and is ignored, a move of
        // 0.05 blocks gives 0.0025 and triggers a resend.
        if (distSq >= 0.002025) {
            return true;
        }

        // Without movement the position is still resent periodically; sent at 5,000 ms and now
        // 6,200 ms gives 1,200 and returns true.
        long elapsedSinceSentMs = nowMs - pair.lastPosSentAt;
        return elapsedSinceSentMs >= 1200L;
    }

    /**
     * Called after each teleport so the next shouldResyncHologramPosition compares against the
     * position actually sent; it also restarts the 1200 ms clock.
     */
    void rememberHologramBasePosition(HoloPair pair, Location base, long nowMs) {
        if (pair == null || base == null || base.getWorld() == null) return;
        pair.lastWorldId = base.getWorld().getUID();
        pair.lastBaseX = base.getX();
        pair.lastBaseY = base.getY();
        pair.lastBaseZ = base.getZ();
        pair.lastPosSentAt = nowMs;
    }

    /**
     * Same steps the timer performs for one target, usable between timer runs, for example from
     * the enable warmup or delayed recreation.
     */
    void refreshSingleTargetHologram(Player target, long nowMs) {
        if (target == null || !target.isOnline()) return;

        List<Player> activeViewers = getOnlineHolographicViewers();
        // Checked against every online viewer, not only the caller's, so the hologram is removed
        // only when nobody can see it.
        if (activeViewers.isEmpty() || !shouldMaintainHologramForTarget(target, activeViewers)) {
            removeHologram(target.getUniqueId());
            return;
        }

        ensureHologram(target);
        HoloPair pair = plugin.holographicStands.get(target.getUniqueId());
        if (pair == null) return;

        Map<UUID, Player> activeViewersById = new HashMap<>();
        for (Player viewer : activeViewers) {
            if (viewer == null || !viewer.isOnline()) continue;
            activeViewersById.put(viewer.getUniqueId(), viewer);
        }

        updateHologram(target, pair, nowMs, activeViewersById);
    }

    /**
     * Skipped for a player who is an enabled viewer at the moment of the call; otherwise the same
     * destroy pass for every stored hologram runs three more times, at 1, 10 and 20 ticks.
     */
    void scheduleDestroyHologramsFor(Player p) {
        if (p == null) return;

        // ✅ CRITICAL:
        // Не запускай отложенную зачистку для игрока, если он СНОВА является viewer'ом.
        if (plugin.holographicViewers.contains(p.getUniqueId())) return;

        Bukkit.getScheduler().runTaskLater(plugin, () -> sendDestroyHolograms(p), 1L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendDestroyHolograms(p), 10L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendDestroyHolograms(p), 20L);
    }

    /* Glow */
    void startGlowTask() {
        // No-op: glow is cut out of this build.
    }

    void stopGlowTask() {
        if (plugin.glowTask != null) {
            plugin.glowTask.cancel();
            plugin.glowTask = null;
        }
    }

    boolean hasAnyOnlineGlowViewer() {
        // Always false because glow was cut out of this build.
        return false;
    }

    /**
     * Thresholds are inclusive: with displayHighPct 80 and displayMediumPct 50, pct 80 is RED, 65
     * is ORANGE and 49 is GREEN.
     */
    GlowBand glowBandForPct(int pct) {
        if (pct >= plugin.displayHighPct) return GlowBand.RED;
        if (pct >= plugin.displayMediumPct) return GlowBand.ORANGE;
        return GlowBand.GREEN;
    }

    /**
     * Dashes are stripped from the UUID and its first 10 hex digits kept, so "pg" plus 10 digits
     * plus one band letter gives 13 characters; the three bands of one viewer differ only in that
     * last letter.
     */
    String glowTeamName(UUID viewerId, GlowBand band) {
        // 13 chars (<=16), stable per viewer.
        String id = viewerId.toString().replace("-", "");
        String suffix = band == GlowBand.RED ? "r" : (band == GlowBand.ORANGE ? "o" : "g");
        return "pg" + id.substring(0, 10) + suffix;
    }

    void enableGlow(Player viewer) {
        if (viewer == null) return;
        // Glow is disabled; only tell the viewer so.
        viewer.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.prefixed("&cGlow-подсветка полностью вырезана из этой сборки.")));
    }

    void disableGlow(Player viewer) {
        // No-op: glow packets are not created in this build.
    }

    /**
     * Sends the three band teams once per viewer and remembers that in glowTeamsBootstrapped;
     * sendGlowTeamCreate swallows its own errors, so the viewer is marked even if a packet failed.
     */
    void bootstrapGlowTeams(Player viewer) {
        if (viewer == null || !viewer.isOnline() || plugin.protocolManager == null) return;

        UUID viewerId = viewer.getUniqueId();
        if (plugin.glowTeamsBootstrapped.contains(viewerId)) return;

        sendGlowTeamCreate(viewer, GlowBand.GREEN);
        sendGlowTeamCreate(viewer, GlowBand.ORANGE);
        sendGlowTeamCreate(viewer, GlowBand.RED);

        plugin.glowTeamsBootstrapped.add(viewerId);
    }

    void updateGlowForViewer(Player viewer, long nowMs) {
        // No-op: glow is cut out of this build.
    }

    void clearGlowForViewer(Player viewer, boolean removeTeams) {
        // No-op: there is no glow state to clear.
    }

    /**
     * Builds the shared flags byte from the entity's live state, one bit per probe; each probe
     * sits in its own try so one failing call leaves the other bits intact. A null entity gives 0.
     */
    byte computeEntityFlags(Entity entity) {
        byte flags = 0x00;
        if (entity == null) return flags;

        try {
            if (entity.getFireTicks() > 0) flags |= 0x01;
        } catch (Throwable ignored) {}

        try {
            // Sneaking is read through the Player cast; only if that throws is the same method
            // tried reflectively, so non-players never set this bit.
            if (entity instanceof Player && ((Player) entity).isSneaking()) flags |= 0x02;
        } catch (Throwable ignored) {
            try {
                if (callBooleanNoArg(entity, "isSneaking")) flags |= 0x02;
            } catch (Throwable ignored2) {}
        }

        try {
            if (entity instanceof Player && ((Player) entity).isSprinting()) flags |= 0x08;
        } catch (Throwable ignored) {
            try {
                if (callBooleanNoArg(entity, "isSprinting")) flags |= 0x08;
            } catch (Throwable ignored2) {}
        }

        try {
            // Swimming and gliding are read reflectively and only for living entities, so servers
            // lacking those methods simply leave the bit clear.
            if (entity instanceof LivingEntity && callBooleanNoArg(entity, "isSwimming")) {
                flags |= 0x10;
            }
        } catch (Throwable ignored) {}

        try {
            if (callBooleanNoArg(entity, "isInvisible")) flags |= 0x20;
        } catch (Throwable ignored) {}

        try {
            if (callBooleanNoArg(entity, "isGlowing")) flags |= 0x40;
        } catch (Throwable ignored) {}

        try {
            if (entity instanceof LivingEntity && callBooleanNoArg(entity, "isGliding")) {
                flags |= 0x80;
            }
        } catch (Throwable ignored) {}

        return flags;
    }

    /**
     * Looks up a public no-argument method by name and returns true only when it yields
     * Boolean.TRUE; a missing method, a non-Boolean result or any exception gives false.
     */
    boolean callBooleanNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isEmpty()) return false;
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sends one viewer a metadata packet for the target whose flags mirror the target's real state
     * except the glowing bit, which follows the argument; e.g., a sneaking target with glowing
     * true gets 0x02 | 0x40 = 0x42.
     */
    void sendLocalGlowMetadata(Player viewer, Entity target, boolean glowing) {
        if (plugin.protocolManager == null || viewer == null || target == null) return;
        try {
            WrappedDataWatcher watcher = new WrappedDataWatcher();
            WrappedDataWatcher.Serializer byteSer = WrappedDataWatcher.Registry.get(Byte.class);
            byte flags = computeEntityFlags(target);
            if (glowing) flags |= 0x40;
            else flags &= (byte) ~0x40;

            // Only watcher index 0 is written, so other metadata of the entity is left to the
            // server's own packets.
            watcher.setObject(new WrappedDataWatcher.WrappedDataWatcherObject(0, byteSer), flags);

            PacketContainer meta = plugin.protocolManager.createPacket(PacketType.Play.Server.ENTITY_METADATA);
            meta.getIntegers().write(0, target.getEntityId());
            meta.getWatchableCollectionModifier().write(0, watcher.getWatchableObjects());
            plugin.protocolManager.sendServerPacket(viewer, meta);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends two team packets under the same name: the first writes 0 into the mode integer with
     * style and an empty entry list, the second writes 2 and the style again. Any failure silently
     * stops the sequence.
     */
    void sendGlowTeamCreate(Player viewer, GlowBand band) {
        if (viewer == null || plugin.protocolManager == null || band == null) return;
        try {
            PacketContainer packet = plugin.protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
            packet.getStrings().write(0, glowTeamName(viewer.getUniqueId(), band));
            packet.getIntegers().write(0, 0);
            applyGlowTeamStyle(packet, viewer, band);
            writeGlowTeamEntries(packet, Collections.emptyList());
            plugin.protocolManager.sendServerPacket(viewer, packet);

            PacketContainer updatePacket = plugin.protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
            updatePacket.getStrings().write(0, glowTeamName(viewer.getUniqueId(), band));
            updatePacket.getIntegers().write(0, 2);
            applyGlowTeamStyle(updatePacket, viewer, band);
            plugin.protocolManager.sendServerPacket(viewer, updatePacket);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes name, prefix, suffix, the two "always" rule strings, an integer 0 and the color,
     * first into the optional nested structure when the packet has one, then onto the packet
     * itself; every write is guarded alone because packet layouts differ in which fields exist.
     */
    void applyGlowTeamStyle(PacketContainer packet, Player viewer, GlowBand band) {
        if (packet == null || band == null) return;
        try {
            Optional<InternalStructure> optStruct = packet.getOptionalStructures().read(0);
            if (optStruct != null && optStruct.isPresent()) {
                InternalStructure struct = optStruct.get();
                try { struct.getChatComponents().write(0, WrappedChatComponent.fromText(glowTeamName(viewer.getUniqueId(), band))); } catch (Throwable ignored) {}
                try { struct.getChatComponents().write(1, WrappedChatComponent.fromText(band.legacyPrefix)); } catch (Throwable ignored) {}
                try { struct.getChatComponents().write(2, WrappedChatComponent.fromText(ChatColor.RESET.toString())); } catch (Throwable ignored) {}
                try { struct.getStrings().write(0, "always"); } catch (Throwable ignored) {}
                try { struct.getStrings().write(1, "always"); } catch (Throwable ignored) {}
                try { struct.getIntegers().write(0, 0); } catch (Throwable ignored) {}
                // The ChatColor is mapped onto the server's EnumChatFormat class by ProtocolLib;
                // if that class is not found, trySetGlowTeamColorReflective below tries by field
                // type instead.
                try { struct.getEnumModifier(ChatColor.class, MinecraftReflection.getMinecraftClass("EnumChatFormat")).write(0, band.teamColor); } catch (Throwable ignored) {}
                trySetGlowTeamColorReflective(struct, band);
                // The edited structure is written back so the packet carries the changes.
                packet.getOptionalStructures().write(0, Optional.of(struct));
            }
        } catch (Throwable ignored) {
        }

        try { packet.getChatComponents().write(0, WrappedChatComponent.fromText(glowTeamName(viewer.getUniqueId(), band))); } catch (Throwable ignored) {}
        try { packet.getChatComponents().write(1, WrappedChatComponent.fromText(band.legacyPrefix)); } catch (Throwable ignored) {}
        try { packet.getChatComponents().write(2, WrappedChatComponent.fromText(ChatColor.RESET.toString())); } catch (Throwable ignored) {}
        trySetGlowTeamColorReflective(packet, band);
    }

    /**
     * Unwraps a getHandle result if there is one, finds the first field typed as an enum named
     * EnumChatFormat or ChatFormatting while walking up the class chain, and sets the band's color
     * by constant name. Nothing changes when no such field or constant exists.
     */
    void trySetGlowTeamColorReflective(Object wrapper, GlowBand band) {
        if (wrapper == null || band == null) return;
        try {
            Object handle = wrapper;
            try {
                Method m = wrapper.getClass().getMethod("getHandle");
                m.setAccessible(true);
                Object raw = m.invoke(wrapper);
                if (raw != null) handle = raw;
            } catch (Throwable ignored) {
            }

            Class<?> colorEnumClass = null;
            for (Class<?> c = handle.getClass(); c != null && c != Object.class && colorEnumClass == null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Class<?> ft = f.getType();
                    String n = ft.getSimpleName();
                    if (ft.isEnum() && ("EnumChatFormat".equals(n) || "ChatFormatting".equals(n))) {
                        colorEnumClass = ft;
                        break;
                    }
                }
            }
            if (colorEnumClass == null) return;

            Object enumValue = null;
            // Matched by name, so band.teamColor must share its constant name with the server
            // enum; a missing name leaves enumValue null and ends the method.
            try { enumValue = Enum.valueOf(colorEnumClass.asSubclass(Enum.class), band.teamColor.name()); } catch (Throwable ignored) {}
            if (enumValue == null) return;

            // Every field of that enum type in the class chain is overwritten, not just the first
            // one found.
            for (Class<?> c = handle.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() != colorEnumClass) continue;
                    f.setAccessible(true);
                    f.set(handle, enumValue);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    void sendGlowTeamRemove(Player viewer, GlowBand band) {
        if (viewer == null || plugin.protocolManager == null || band == null) return;
        try {
            PacketContainer packet = plugin.protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
            packet.getStrings().write(0, glowTeamName(viewer.getUniqueId(), band));
            // Mode 1 with only the team name; no style or entries are needed for removal.
            packet.getIntegers().write(0, 1);
            plugin.protocolManager.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null or empty entries send nothing. The mode integer is 3 when adding and 4 when removing.
     */
    void sendGlowTeamEntries(Player viewer, GlowBand band, Collection<String> entries, boolean add) {
        if (viewer == null || plugin.protocolManager == null || band == null || entries == null || entries.isEmpty()) return;
        try {
            PacketContainer packet = plugin.protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
            packet.getStrings().write(0, glowTeamName(viewer.getUniqueId(), band));
            packet.getIntegers().write(0, add ? 3 : 4);
            writeGlowTeamEntries(packet, entries);
            plugin.protocolManager.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies entries into a new list so later changes to the caller's collection don't reach the
     * packet. The first Collection-typed field is tried; if that write throws, raw field position
     * 2 is used instead.
     */
    void writeGlowTeamEntries(PacketContainer packet, Collection<String> entries) {
        if (packet == null) return;
        List<String> list = new ArrayList<>();
        if (entries != null) list.addAll(entries);

        boolean written = false;
        try {
            packet.getSpecificModifier(Collection.class).write(0, list);
            written = true;
        } catch (Throwable ignored) {
        }

        if (!written) {
            try {
                packet.getModifier().write(2, list);
            } catch (Throwable ignored) {
            }
        }
    }

    /* Legacy hook */
    void startLegacyCombatHook() {
        // no-op
    }

    void stopLegacyCombatHook() {
        // no-op
    }

    void updateLegacyCombatHook(Player attacker, PlayerCombatState st, DecisionResult dr, long now) {
        // no-op
    }

    /**
     * Reports every attack as not handled.
     */
    boolean handleLegacyCombatEntityAttack(Player attacker, PlayerCombatState st, int entityId, long now) {
        // no-op
        return false;
    }

    double getLegacyAuxMlBoost01(Player attacker, long now) {
        return 0;
    }

    void clearLegacyCombatHookState(UUID viewerId) {
        // no-op
    }

    void clearLegacyCombatHookStateForPlayer(Player viewer, boolean removeState) {
        // no-op
    }

    /* Packet viewer visibility */
    void sendDestroyEntityId(Player viewer, int entityId) {
        // Entity ids of zero or below are ignored, matching the 0 that the id getters return on
        // failure.
        if (plugin.protocolManager == null || viewer == null) return;
        if (entityId <= 0) return;
        try {
            PacketContainer destroy = plugin.protocolManager.createPacket(PacketType.Play.Server.ENTITY_DESTROY);
            destroy.getIntegerArrays().write(0, new int[]{entityId});
            plugin.protocolManager.sendServerPacket(viewer, destroy);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps degrees onto 256 steps per turn and floors: 90 gives 64, 180 gives 128, 270 gives 192
     * which wraps to -64 as a byte, and -90 gives -64 directly.
     */
    static byte angleToByte(float angle) {
        return (byte) Math.floor(angle * 256.0f / 360.0f);
    }

    /* Holographic */
    public void enableHolographic(Player viewer) {
        // Registers the viewer and then shows nearby holograms in batches over several ticks
        // instead of all at once; later changes are handled by the main holographic task.
        if (viewer == null) return;

        plugin.holographicViewers.add(viewer.getUniqueId());
        // Forgets what this viewer was shown without sending destroys, so each hologram is treated
        // as a first show and fully spawned again.
        invalidateLocalHologramsForViewer(viewer, false);

        List<Player> snapshot = new ArrayList<>();
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target == null || !target.isOnline()) continue;
            snapshot.add(target);
        }
        // An empty snapshot leaves any running warmup untouched.
        if (snapshot.isEmpty()) return;

        // Batches hold at least 4 targets even if the configured size is smaller.
        int batchSize = Math.max(4, plugin.lifecycleModule.holographicEnableBatchSize());
        UUID viewerId = viewer.getUniqueId();

        // One field holds the warmup, so a warmup still running for another viewer is cancelled
        // when this one starts.
        if (plugin.holographicEnableWarmupTask != null) {
            plugin.holographicEnableWarmupTask.cancel();
            plugin.holographicEnableWarmupTask = null;
        }

        plugin.holographicEnableWarmupTask = new BukkitRunnable() {
            int index = 0;

            @Override
            public void run() {
                Player liveViewer = Bukkit.getPlayer(viewerId);
                // Stops early when the viewer logs out or is disabled, clearing the shared field
                // so a new warmup can start.
                if (liveViewer == null || !liveViewer.isOnline() || !plugin.holographicViewers.contains(viewerId)) {
                    plugin.holographicEnableWarmupTask = null;
                    cancel();
                    return;
                }

                long now = System.currentTimeMillis();
                int processed = 0;
                // Skipped targets count toward the batch too; with 10 targets and a batch of 4,
                // runs handle 4, 4 and 2 and the task ends on the third tick.
                while (index < snapshot.size() && processed < batchSize) {
                    Player target = snapshot.get(index++);
                    processed++;
                    if (target == null || !target.isOnline()) continue;
                    if (!shouldMaintainHologramForTarget(target, Collections.singletonList(liveViewer))) continue;

                    ensureHologram(target);
                    HoloPair pair = plugin.holographicStands.get(target.getUniqueId());
                    if (pair == null) continue;

                    // refreshSingleTargetHologram updates the hologram for every active viewer,
                    // not only the one being warmed up.
                    refreshSingleTargetHologram(target, now);
                }

                if (index >= snapshot.size()) {
                    plugin.holographicEnableWarmupTask = null;
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Removes the viewer first so scheduleDestroyHologramsFor does not skip it, destroys now and
     * again on later ticks, and drops all hologram entities once no enabled viewer is online.
     */
    public void disableHolographic(Player viewer) {
        if (viewer == null) return;
        plugin.holographicViewers.remove(viewer.getUniqueId());
        sendDestroyHolograms(viewer);
        scheduleDestroyHologramsFor(viewer);
        if (!hasAnyOnlineHoloViewer()) {
            removeAllHolograms();
        }
    }

    /**
     * destroyLocalHoloForViewer already clears both per-viewer records; they are cleared again
     * here after the destroy.
     */
    void sendDestroyHolograms(Player viewer) {
        if (viewer == null) return;
        UUID viewerId = viewer.getUniqueId();
        for (HoloPair pair : plugin.holographicStands.values()) {
            if (pair == null) continue;
            destroyLocalHoloForViewer(viewer, pair);
            pair.shownToViewers.remove(viewerId);
            pair.viewerSpawnAtMs.remove(viewerId);
        }
    }

    /**
     * Returns the text after the last dot of the server class's package name, or "" when there is
     * no dot or the lookup throws.
     */
    String craftBukkitVersionToken() {
        try {
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            int idx = pkg.lastIndexOf('.');
            return idx >= 0 ? pkg.substring(idx + 1) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * With an empty token the simple name is loaded as given; otherwise it is prefixed with
     * net.minecraft.server and the token. A missing class throws ClassNotFoundException to the
     * caller.
     */
    Class<?> nmsClass(String simpleName) throws ClassNotFoundException {
        String version = craftBukkitVersionToken();
        if (version == null || version.isEmpty()) {
            return Class.forName(simpleName);
        }
        return Class.forName("net.minecraft.server." + version + "." + simpleName);
    }

    /**
     * True when the EntityType enum has a TEXT_DISPLAY constant; valueOf throws otherwise. It is
     * evaluated again on every call.
     */
    boolean supportsModernTextDisplayHolograms() {
        try {
            EntityType.valueOf("TEXT_DISPLAY");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only Bukkit entities of type TEXT_DISPLAY qualify; reflectively built armor stands are not
     * Bukkit entities and get false.
     */
    boolean isModernTextDisplayHandle(Object handle) {
        if (!(handle instanceof Entity)) return false;
        try {
            return ((Entity) handle).getType() == EntityType.valueOf("TEXT_DISPLAY");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called reflectively so servers without setVisibleByDefault just skip it.
     */
    void setEntityVisibleByDefault(Entity entity, boolean visible) {
        if (entity == null) return;
        try {
            Method m = entity.getClass().getMethod("setVisibleByDefault", boolean.class);
            m.setAccessible(true);
            m.invoke(entity, visible);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the per-plugin showEntity(Plugin, Entity) overload reflectively; if it is missing
     * nothing happens. hideEntityFromViewer below mirrors this.
     */
    void showEntityToViewer(Player viewer, Object handle) {
        if (viewer == null || handle == null) return;
        if (!(handle instanceof Entity)) return;
        Entity entity = (Entity) handle;
        try {
            Method m = viewer.getClass().getMethod("showEntity", Plugin.class, Entity.class);
            m.setAccessible(true);
            m.invoke(viewer, plugin, entity);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable ignored) {
        }
    }

    void hideEntityFromViewer(Player viewer, Object handle) {
        if (viewer == null || handle == null) return;
        if (!(handle instanceof Entity)) return;
        Entity entity = (Entity) handle;
        try {
            Method m = viewer.getClass().getMethod("hideEntity", Plugin.class, Entity.class);
            m.setAccessible(true);
            m.invoke(viewer, plugin, entity);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns a spawned TextDisplay into a hologram line that is hidden by default, does not fall,
     * save or take damage, faces the viewer and renders centered without shadow or background.
     * Every setter is guarded alone so a missing one does not stop the rest.
     */
    void configureModernTextDisplay(Entity entity, String text) {
        if (entity == null) return;

        try { entity.setCustomName(null); } catch (Throwable ignored) {}
        try { entity.setSilent(true); } catch (Throwable ignored) {}
        try { entity.setInvulnerable(true); } catch (Throwable ignored) {}
        try { entity.setGravity(false); } catch (Throwable ignored) {}
        // Not persistent, so the entity is not saved with the world.
        try { entity.setPersistent(false); } catch (Throwable ignored) {}
        // Hidden by default so only viewers passed to showEntityToViewer see it; this is why
        // forceHideHologramIdFromNonViewers skips TextDisplay holograms.
        setEntityVisibleByDefault(entity, false);

        updateModernTextDisplayText(entity, text);
        configureModernTextDisplayMotion(entity);

        try {
            Class<?> displayBillboard = Class.forName("org.bukkit.entity.Display$Billboard");
            Object center = Enum.valueOf(displayBillboard.asSubclass(Enum.class), "CENTER");
            Method m = entity.getClass().getMethod("setBillboard", displayBillboard);
            m.setAccessible(true);
            m.invoke(entity, center);
        } catch (Throwable ignored) {
        }

        try {
            Class<?> textAlignment = Class.forName("org.bukkit.entity.TextDisplay$TextAlignment");
            Object center = Enum.valueOf(textAlignment.asSubclass(Enum.class), "CENTER");
            Method m = entity.getClass().getMethod("setAlignment", textAlignment);
            m.setAccessible(true);
            m.invoke(entity, center);
        } catch (Throwable ignored) {
        }

        try {
            Method m = entity.getClass().getMethod("setLineWidth", int.class);
            m.setAccessible(true);
            m.invoke(entity, 240);
        } catch (Throwable ignored) {
        }

        try {
            Method m = entity.getClass().getMethod("setSeeThrough", boolean.class);
            m.setAccessible(true);
            m.invoke(entity, false);
        } catch (Throwable ignored) {
        }

        try {
            Method m = entity.getClass().getMethod("setShadowed", boolean.class);
            m.setAccessible(true);
            m.invoke(entity, false);
        } catch (Throwable ignored) {
        }

        try {
            Method m = entity.getClass().getMethod("setDefaultBackground", boolean.class);
            m.setAccessible(true);
            m.invoke(entity, false);
        } catch (Throwable ignored) {
        }

        try {
            Method m = entity.getClass().getMethod("setViewRange", float.class);
            m.setAccessible(true);
            m.invoke(entity, 0.75f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Text with nothing visible after stripping color codes and spaces is set to "", so color-only
     * strings render no label.
     */
    void updateModernTextDisplayText(Entity entity, String text) {
        if (entity == null) return;
        String finalText = text == null ? "" : text;
        try {
            Method m = entity.getClass().getMethod("setText", String.class);
            m.setAccessible(true);
            m.invoke(entity, hasVisibleHoloText(finalText) ? finalText : "");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Teleport and interpolation of 2 ticks with no delay make position changes glide between
     * timer runs instead of jumping.
     */
    void configureModernTextDisplayMotion(Entity entity) {
        if (entity == null) return;
        try {
            Method m = entity.getClass().getMethod("setTeleportDuration", int.class);
            m.setAccessible(true);
            m.invoke(entity, 2);
        } catch (Throwable ignored) {
        }
        try {
            Method m = entity.getClass().getMethod("setInterpolationDuration", int.class);
            m.setAccessible(true);
            m.invoke(entity, 2);
        } catch (Throwable ignored) {
        }
        try {
            Method m = entity.getClass().getMethod("setInterpolationDelay", int.class);
            m.setAccessible(true);
            m.invoke(entity, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same token rule as nmsClass, but under org.bukkit.craftbukkit.
     */
    Class<?> craftClass(String suffix) throws ClassNotFoundException {
        String version = craftBukkitVersionToken();
        if (version == null || version.isEmpty()) {
            return Class.forName("org.bukkit.craftbukkit." + suffix);
        }
        return Class.forName("org.bukkit.craftbukkit." + version + "." + suffix);
    }

    /**
     * Returns null on a null target or name and on any failure, including a missing method, so
     * callers only test for null.
     */
    Object invokeNoArgs(Object target, String methodName) {
        if (target == null || methodName == null) return null;
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    Object getNmsWorldHandle(World world) {
        if (world == null) return null;
        try {
            Method m = world.getClass().getMethod("getHandle");
            return m.invoke(world);
        } catch (Throwable ignored) {
            return null;
        }
    }

    Object getNmsPlayerHandle(Player player) {
        return player == null ? null : invokeNoArgs(player, "getHandle");
    }

    /**
     * Reads the connection from the NMS player through the public field "playerConnection" and, if
     * that fails, the field "b"; null when neither works.
     */
    Object getPlayerConnection(Player player) {
        Object handle = getNmsPlayerHandle(player);
        if (handle == null) return null;
        try {
            Field f = handle.getClass().getField("playerConnection");
            return f.get(handle);
        } catch (Throwable ignored) {
        }
        try {
            Field f = handle.getClass().getField("b");
            return f.get(handle);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The send method is looked up once per connection class and cached. The chosen method is the
     * first public one-argument method whose parameter, other than Object, accepts Packet, or whose
     * parameter type name ends with "Packet". If none is found nothing is cached, so the lookup repeats on the
     * next call.
     */
    void sendNmsPacket(Player viewer, Object packet) {
        if (viewer == null || !viewer.isOnline() || packet == null) return;
        try {
            Object connection = getPlayerConnection(viewer);
            if (connection == null) return;
            Class<?> connectionClass = connection.getClass();
            Method send = plugin.connectionSendPacketMethodCache.get(connectionClass);
            if (send == null) {
                // nmsClass throws when Packet cannot be found, which drops this packet through the
                // outer catch and leaves the cache empty.
                Class<?> packetClass = nmsClass("Packet");
                for (Method m : connectionClass.getMethods()) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length != 1) continue;
                    // The parameter must be Packet itself or one of its supertypes other than
                    // Object; failing that, a parameter type whose name ends in "Packet" is
                    // accepted.
                    if (packetClass != null && params[0] != Object.class && params[0].isAssignableFrom(packetClass)) {
                        send = m;
                        break;
                    }
                    if (params[0].getName().endsWith("Packet")) {
                        send = m;
                        break;
                    }
                }
                if (send == null) return;
                plugin.connectionSendPacketMethodCache.put(connectionClass, send);
            }
            send.invoke(connection, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Color codes are translated first, then the text becomes an NMS chat component through
     * CraftChatMessage.fromStringOrNull, then the first element of fromString, then the
     * ChatComponentText constructor; null if all three fail.
     */
    Object createChatComponentText(String text) {
        String rendered = PulsarCombatModule.color(text == null ? "" : text);
        try {
            String version = craftBukkitVersionToken();
            String utilClassName = (version == null || version.isEmpty())
                    ? "org.bukkit.craftbukkit.util.CraftChatMessage"
                    : "org.bukkit.craftbukkit." + version + ".util.CraftChatMessage";
            Class<?> utilClass = Class.forName(utilClassName);
            try {
                Method m = utilClass.getMethod("fromStringOrNull", String.class);
                m.setAccessible(true);
                Object comp = m.invoke(null, rendered);
                if (comp != null) return comp;
            } catch (Throwable ignored) {
            }
            try {
                Method m = utilClass.getMethod("fromString", String.class, boolean.class);
                m.setAccessible(true);
                Object out = m.invoke(null, rendered, Boolean.TRUE);
                if (out != null && out.getClass().isArray() && Array.getLength(out) > 0) {
                    Object first = Array.get(out, 0);
                    if (first != null) return first;
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }

        try {
            Class<?> chatClass = nmsClass("ChatComponentText");
            Constructor<?> ctor = chatClass.getConstructor(String.class);
            ctor.setAccessible(true);
            return ctor.newInstance(rendered);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A string made only of color codes and spaces counts as invisible, as does null.
     */
    boolean hasVisibleHoloText(String text) {
        if (text == null) return false;
        String stripped = ChatColor.stripColor(text);
        if (stripped == null) stripped = text;
        return !stripped.trim().isEmpty();
    }

    /**
     * TextDisplay handles get their text set directly; armor-stand handles get an NMS custom name
     * plus a name-visible flag that is on only when the text is visible.
     */
    void setFakeHoloName(Object nmsEntity, String text) {
        if (nmsEntity == null) return;
        String finalText = text == null ? "" : text;

        if (isModernTextDisplayHandle(nmsEntity)) {
            updateModernTextDisplayText((Entity) nmsEntity, finalText);
            return;
        }

        try {
            Object chat = createChatComponentText(finalText);
            Class<?> iChat = nmsClass("IChatBaseComponent");
            Method setName = nmsEntity.getClass().getMethod("setCustomName", iChat);
            setName.setAccessible(true);
            setName.invoke(nmsEntity, chat);
        } catch (Throwable ignored) {
        }
        try {
            Method setVisible = nmsEntity.getClass().getMethod("setCustomNameVisible", boolean.class);
            setVisible.setAccessible(true);
            setVisible.invoke(nmsEntity, hasVisibleHoloText(finalText));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bukkit entities are teleported; if that throws, or for NMS handles, setLocation with zero
     * yaw and pitch is tried, then setPosition.
     */
    void setFakeHoloLocation(Object nmsEntity, Location loc) {
        if (nmsEntity == null || loc == null) return;
        if (nmsEntity instanceof Entity) {
            try {
                Entity entity = (Entity) nmsEntity;
                // Motion settings are reapplied before each teleport so the move is interpolated.
                if (isModernTextDisplayHandle(entity)) {
                    configureModernTextDisplayMotion(entity);
                }
                entity.teleport(loc);
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            Method setLocation = nmsEntity.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
            setLocation.setAccessible(true);
            setLocation.invoke(nmsEntity, loc.getX(), loc.getY(), loc.getZ(), 0.0f, 0.0f);
            return;
        } catch (Throwable ignored) {
        }
        try {
            Method setPos = nmsEntity.getClass().getMethod("setPosition", double.class, double.class, double.class);
            setPos.setAccessible(true);
            setPos.invoke(nmsEntity, loc.getX(), loc.getY(), loc.getZ());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bukkit entities give null, so metadata packets are only built for armor-stand handles.
     */
    Object getFakeHoloDataWatcher(Object nmsEntity) {
        if (nmsEntity == null) return null;
        if (nmsEntity instanceof Entity) return null;
        try {
            Method m = nmsEntity.getClass().getMethod("getDataWatcher");
            m.setAccessible(true);
            return m.invoke(nmsEntity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 0 means no usable id; every packet sender treats ids of zero or below as nothing to send.
     */
    int getFakeHoloEntityId(Object nmsEntity) {
        if (nmsEntity == null) return 0;
        if (nmsEntity instanceof Entity) {
            try {
                return ((Entity) nmsEntity).getEntityId();
            } catch (Throwable ignored) {
                return 0;
            }
        }
        try {
            Method m = nmsEntity.getClass().getMethod("getId");
            m.setAccessible(true);
            Object out = m.invoke(nmsEntity);
            return out instanceof Number ? ((Number) out).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * NMS handles are tried with the getters getUniqueID, getUniqueId and cs in that order; the
     * first UUID result wins, otherwise null.
     */
    UUID getFakeHoloUuid(Object nmsEntity) {
        if (nmsEntity == null) return null;
        if (nmsEntity instanceof Entity) {
            try {
                return ((Entity) nmsEntity).getUniqueId();
            } catch (Throwable ignored) {
                return null;
            }
        }
        for (String name : new String[]{"getUniqueID", "getUniqueId", "cs"}) {
            try {
                Method m = nmsEntity.getClass().getMethod(name);
                m.setAccessible(true);
                Object out = m.invoke(nmsEntity);
                if (out instanceof UUID) return (UUID) out;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Only NMS handles get raw spawn, teleport and metadata packets; Bukkit entities return null
     * here, and sendNmsPacket ignores a null packet.
     */
    Object createSpawnLivingPacket(Object nmsEntity) {
        if (nmsEntity == null) return null;
        if (nmsEntity instanceof Entity) return null;
        try {
            Class<?> entityLivingClass = nmsClass("EntityLiving");
            Constructor<?> ctor = nmsClass("PacketPlayOutSpawnEntityLiving").getConstructor(entityLivingClass);
            return ctor.newInstance(nmsEntity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    Object createMetadataPacket(int entityId, Object dataWatcher) {
        if (entityId <= 0 || dataWatcher == null) return null;
        try {
            Class<?> dataWatcherClass = nmsClass("DataWatcher");
            Constructor<?> ctor = nmsClass("PacketPlayOutEntityMetadata").getConstructor(int.class, dataWatcherClass, boolean.class);
            return ctor.newInstance(entityId, dataWatcher, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    Object createTeleportPacket(Object nmsEntity) {
        if (nmsEntity == null) return null;
        if (nmsEntity instanceof Entity) return null;
        try {
            Class<?> entityClass = nmsClass("Entity");
            Constructor<?> ctor = nmsClass("PacketPlayOutEntityTeleport").getConstructor(entityClass);
            return ctor.newInstance(nmsEntity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    Object createDestroyPacket(int entityId) {
        if (entityId <= 0) return null;
        try {
            Constructor<?> ctor = nmsClass("PacketPlayOutEntityDestroy").getConstructor(int[].class);
            // The int array is wrapped in an Object array so it reaches the constructor as its
            // single argument.
            return ctor.newInstance(new Object[]{new int[]{entityId}});
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Spawns a real TextDisplay into the world when the server has that type; if that is missing
     * or spawning throws, an NMS armor stand is built reflectively. Null only when the location
     * has no world or both paths fail.
     */
    Object createFakeHoloEntity(Location loc, String text) {
        if (loc == null || loc.getWorld() == null) return null;
        if (supportsModernTextDisplayHolograms()) {
            try {
                EntityType textDisplayType = EntityType.valueOf("TEXT_DISPLAY");
                Entity display = loc.getWorld().spawnEntity(loc, textDisplayType);
                configureModernTextDisplay(display, text);
                return display;
            } catch (Throwable ignored) {
                // Fall back to a legacy armor stand.
            }
        }

        try {
            Object nmsWorld = getNmsWorldHandle(loc.getWorld());
            if (nmsWorld == null) return null;
            Class<?> worldClass = nmsClass("World");
            Class<?> armorStandClass = nmsClass("EntityArmorStand");
            Constructor<?> ctor = armorStandClass.getConstructor(worldClass, double.class, double.class, double.class);
            // The stand is only constructed here; it reaches viewers through spawn packets sent by
            // sendSpawnPacketHolo.
            Object stand = ctor.newInstance(nmsWorld, loc.getX(), loc.getY(), loc.getZ());
            try {
                Method m = armorStandClass.getMethod("setInvisible", boolean.class);
                m.setAccessible(true);
                m.invoke(stand, true);
            } catch (Throwable ignored) {
            }
            try {
                Method m = armorStandClass.getMethod("setSmall", boolean.class);
                m.setAccessible(true);
                m.invoke(stand, true);
            } catch (Throwable ignored) {
            }
            try {
                Method m = armorStandClass.getMethod("setMarker", boolean.class);
                m.setAccessible(true);
                m.invoke(stand, true);
            } catch (Throwable ignored) {
            }
            // setNoGravity is tried first; setGravity(false) is the fallback when that method is
            // absent or fails.
            try {
                Method m = armorStandClass.getMethod("setNoGravity", boolean.class);
                m.setAccessible(true);
                m.invoke(stand, true);
            } catch (Throwable ignored) {
                try {
                    Method m2 = armorStandClass.getMethod("setGravity", boolean.class);
                    m2.setAccessible(true);
                    m2.invoke(stand, false);
                } catch (Throwable ignored2) {
                }
            }
            try {
                Method m = armorStandClass.getMethod("setSilent", boolean.class);
                m.setAccessible(true);
                m.invoke(stand, true);
            } catch (Throwable ignored) {
            }
            try {
                Method m = armorStandClass.getMethod("setInvulnerable", boolean.class);
                m.setAccessible(true);
                m.invoke(stand, true);
            } catch (Throwable ignored) {
            }
            setFakeHoloLocation(stand, loc);
            setFakeHoloName(stand, text);
            return stand;
        } catch (Throwable ignored) {
            return null;
        }
    }

    boolean hasVisiblePacketHoloLine(HoloPair pair, int lineIndex) {
        if (pair == null) return false;
        String text = lineIndex == 1 ? pair.lastLine1Text : lineIndex == 2 ? pair.lastLine2Text : pair.lastLine3Text;
        return hasVisibleHoloText(text);
    }

    /**
     * TextDisplay lines are shown or hidden per the stored text; armor-stand lines get a spawn
     * packet followed by a metadata packet. Either packet may be null and is then skipped by
     * sendNmsPacket.
     */
    void sendSpawnPacketHolo(Player viewer, HoloPair pair, int lineIndex) {
        if (viewer == null || pair == null) return;
        Object handle = lineIndex == 1 ? pair.line1Handle : lineIndex == 2 ? pair.line2Handle : pair.line3Handle;
        int entityId = lineIndex == 1 ? pair.line1EntityId : lineIndex == 2 ? pair.line2EntityId : pair.line3EntityId;
        if (handle == null) return;

        if (isModernTextDisplayHandle(handle)) {
            String text = lineIndex == 1 ? pair.lastLine1Text : lineIndex == 2 ? pair.lastLine2Text : pair.lastLine3Text;
            if (hasVisibleHoloText(text)) {
                showEntityToViewer(viewer, handle);
            } else {
                hideEntityFromViewer(viewer, handle);
            }
            return;
        }

        if (entityId <= 0) return;
        Object spawn = createSpawnLivingPacket(handle);
        Object meta = createMetadataPacket(entityId, getFakeHoloDataWatcher(handle));
        sendNmsPacket(viewer, spawn);
        sendNmsPacket(viewer, meta);
    }

    /**
     * TextDisplay lines move with their real teleport, so only armor-stand lines need this packet.
     */
    void sendTeleportPacketHolo(Player viewer, HoloPair pair, int lineIndex) {
        if (viewer == null || pair == null) return;
        Object handle = lineIndex == 1 ? pair.line1Handle : lineIndex == 2 ? pair.line2Handle : pair.line3Handle;
        if (handle == null) return;
        if (isModernTextDisplayHandle(handle)) return;
        sendNmsPacket(viewer, createTeleportPacket(handle));
    }

    /**
     * For TextDisplay lines a metadata refresh means reapplying show or hide from the stored text,
     * which also hides a line whose text became empty.
     */
    void sendMetadataPacketHolo(Player viewer, HoloPair pair, int lineIndex) {
        if (viewer == null || pair == null) return;
        Object handle = lineIndex == 1 ? pair.line1Handle : lineIndex == 2 ? pair.line2Handle : pair.line3Handle;
        int entityId = lineIndex == 1 ? pair.line1EntityId : lineIndex == 2 ? pair.line2EntityId : pair.line3EntityId;
        if (handle == null) return;
        if (isModernTextDisplayHandle(handle)) {
            String text = lineIndex == 1 ? pair.lastLine1Text : lineIndex == 2 ? pair.lastLine2Text : pair.lastLine3Text;
            if (hasVisibleHoloText(text)) {
                showEntityToViewer(viewer, handle);
            } else {
                hideEntityFromViewer(viewer, handle);
            }
            return;
        }
        if (entityId <= 0) return;
        sendNmsPacket(viewer, createMetadataPacket(entityId, getFakeHoloDataWatcher(handle)));
    }

    /**
     * A null handle is not a TextDisplay, so it falls to the id check and with id 0 sends nothing.
     */
    void sendDestroyPacketHolo(Player viewer, HoloPair pair, int lineIndex) {
        if (viewer == null || pair == null) return;
        Object handle = lineIndex == 1 ? pair.line1Handle : lineIndex == 2 ? pair.line2Handle : pair.line3Handle;
        int entityId = lineIndex == 1 ? pair.line1EntityId : lineIndex == 2 ? pair.line2EntityId : pair.line3EntityId;

        if (isModernTextDisplayHandle(handle)) {
            hideEntityFromViewer(viewer, handle);
            return;
        }

        if (entityId <= 0) return;
        sendNmsPacket(viewer, createDestroyPacket(entityId));
    }

    /**
     * Sends destroys for every stored hologram to this viewer and forgets they were shown, so the
     * next update spawns them again if allowed.
     */
    void hideAllHologramsFromViewer(Player viewer) {
        if (viewer == null) return;
        UUID viewerId = viewer.getUniqueId();
        for (HoloPair pair : plugin.holographicStands.values()) {
            if (pair == null) continue;
            destroyLocalHoloForViewer(viewer, pair);
            pair.shownToViewers.remove(viewerId);
            pair.viewerSpawnAtMs.remove(viewerId);
        }
    }

    Object createLocalHoloStand(Location loc, String text) {
        return createFakeHoloEntity(loc, text);
    }

    void updateLocalHoloText(Object stand, String text) {
        setFakeHoloName(stand, text);
    }

    void teleportLocalHolo(Object stand, Location loc) {
        setFakeHoloLocation(stand, loc);
    }

    /**
     * Only Bukkit entities are removed from the world; armor-stand handles are left as they are
     * and disappear for viewers through the destroy packets.
     */
    void removeLocalHoloEntity(Object stand) {
        if (stand instanceof Entity) {
            try { ((Entity) stand).remove(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Deletes the current pair at once and, if any viewer is online, rebuilds it through
     * refreshSingleTargetHologram at 1, 8, 20 and 40 ticks; each run rechecks that the target is
     * still online.
     */
    public void recreateHologramForTarget(Player target) {
        if (target == null) return;
        UUID targetId = target.getUniqueId();
        removeHologram(targetId);

        if (!hasAnyOnlineHoloViewer()) return;

        long[] delays = new long[]{1L, 8L, 20L, 40L};
        for (long delay : delays) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player live = Bukkit.getPlayer(targetId);
                if (live == null || !live.isOnline()) return;
                refreshSingleTargetHologram(live, System.currentTimeMillis());
            }, delay);
        }
    }

    void forceHideHologramIdFromNonViewers(int entityId) {
        // TextDisplay holograms are spawned hidden by default, so raw destroy
        // packets are only sent for the legacy armor-stand fallback, and only
        // with at most 40 players online.
        if (supportsModernTextDisplayHolograms()) return;
        if (entityId <= 0) return;
        // shieldLikeServer skips these raw destroy broadcasts, and
        // forceHideAllHologramsFromNonViewers checks it the same way.
        if (plugin.shieldLikeServer) return;

        int online;
        try {
            online = Bukkit.getOnlinePlayers().size();
        } catch (Throwable ignored) {
            online = 0;
        }
        if (online > 40) return;

        // One destroy packet per online player who is not an enabled viewer.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer == null || !viewer.isOnline()) continue;
            if (plugin.holographicViewers.contains(viewer.getUniqueId())) continue;
            sendNmsPacket(viewer, createDestroyPacket(entityId));
        }
    }

    /**
     * Hides every stored hologram from each non-viewer and resets their shown state; capped at 40
     * online players like the single-id version.
     */
    void forceHideAllHologramsFromNonViewers() {
        if (plugin.shieldLikeServer) return;

        int online;
        try {
            online = Bukkit.getOnlinePlayers().size();
        } catch (Throwable ignored) {
            online = 0;
        }
        if (online > 40) return;

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer == null || !viewer.isOnline()) continue;
            if (plugin.holographicViewers.contains(viewer.getUniqueId())) continue;
            hideAllHologramsFromViewer(viewer);
        }
    }

    /**
     * Creates the two line entities for a target only when no pair with both handles exists; an
     * existing pair is returned as is, without refreshing its text.
     */
    void ensureHologram(Player target) {
        if (target == null || !target.isOnline()) return;
        UUID targetId = target.getUniqueId();

        HoloPair pair = plugin.holographicStands.get(targetId);
        if (pair != null && pair.line1Handle != null && pair.line2Handle != null) return;

        // ✅ Высота стенда над головой.
        // Чтобы поднять/опустить — меняешь только +3.05
        Location baseLoc = target.getLocation().clone();

        Location line1Loc = baseLoc.add(0, 3.05, 0);  // ⬅️ высоту устанавливаешь тут
        Location line2Loc = line1Loc.clone().add(0, -0.27, 0);
        String line1Text = formatCompactHologramText(targetId, System.currentTimeMillis());
        String line2Text = "";

        Object createdLine1 = createLocalHoloStand(line1Loc, line1Text);
        // Either line failing to build leaves nothing stored, so the next tick tries again.
        if (createdLine1 == null) return;
        Object createdLine2 = createLocalHoloStand(line2Loc, line2Text);
        if (createdLine2 == null) return;

        int line1Id = getFakeHoloEntityId(createdLine1);
        UUID line1Uuid = getFakeHoloUuid(createdLine1);
        int line2Id = getFakeHoloEntityId(createdLine2);
        UUID line2Uuid = getFakeHoloUuid(createdLine2);

        HoloPair created = new HoloPair(
                line1Id,
                line1Uuid,
                createdLine1,
                line2Id,
                line2Uuid,
                createdLine2,
                0,
                null,
                null
        );
        created.lastLine1Text = line1Text;
        created.lastLine2Text = line2Text;
        created.lastLine3Text = "";
        rememberHologramBasePosition(created, target.getLocation(), System.currentTimeMillis());

        plugin.holographicStands.put(targetId, created);
        // Newly created armor-stand ids are destroyed for non-viewers; for TextDisplay the id step
        // returns early and only the hide-all pass runs.
        if (!plugin.shieldLikeServer) {
            forceHideHologramIdFromNonViewers(line1Id);
            forceHideHologramIdFromNonViewers(line2Id);
            forceHideAllHologramsFromNonViewers();
        }
    }

    /**
     * Moves and retexts the shared line entities, then shows the lines that have visible text to
     * this viewer. Because handles are shared, the move and text change apply to every viewer at
     * once.
     */
    void spawnLocalHoloForViewer(Player viewer, HoloPair pair, Location loc1, Location loc2, Location loc3, String t1, String t2, String t3) {
        if (viewer == null || pair == null) return;

        if (pair.line1Handle != null) {
            if (loc1 != null) teleportLocalHolo(pair.line1Handle, loc1);
            updateLocalHoloText(pair.line1Handle, t1);
            // Visibility reads the stored lastLine text, not the t arguments, so callers must
            // store new text first, as updateHologram does.
            if (hasVisiblePacketHoloLine(pair, 1)) {
                sendSpawnPacketHolo(viewer, pair, 1);
            }
        }
        if (pair.line2Handle != null) {
            if (loc2 != null) teleportLocalHolo(pair.line2Handle, loc2);
            updateLocalHoloText(pair.line2Handle, t2);
            if (hasVisiblePacketHoloLine(pair, 2)) {
                sendSpawnPacketHolo(viewer, pair, 2);
            }
        }
        if (pair.line3Handle != null) {
            if (loc3 != null) teleportLocalHolo(pair.line3Handle, loc3);
            updateLocalHoloText(pair.line3Handle, t3);
            if (hasVisiblePacketHoloLine(pair, 3)) {
                sendSpawnPacketHolo(viewer, pair, 3);
            }
        }

        // Recording the spawn time starts the 3000 ms visibility-resync clock in updateHologram.
        UUID viewerId = viewer.getUniqueId();
        pair.shownToViewers.add(viewerId);
        pair.viewerSpawnAtMs.put(viewerId, System.currentTimeMillis());
    }

    /**
     * The viewer is forgotten before any destroy is sent, so the records are cleared even if
     * sending fails.
     */
    void destroyLocalHoloForViewer(Player viewer, HoloPair pair) {
        if (viewer == null || pair == null) return;
        UUID viewerId = viewer.getUniqueId();
        pair.viewerSpawnAtMs.remove(viewerId);
        pair.shownToViewers.remove(viewerId);
        sendDestroyPacketHolo(viewer, pair, 1);
        sendDestroyPacketHolo(viewer, pair, 2);
        sendDestroyPacketHolo(viewer, pair, 3);
    }

    /**
     * With sendDestroy false only the records are cleared and the client keeps what it has until
     * the next spawn.
     */
    void invalidateLocalHologramsForViewer(Player viewer, boolean sendDestroy) {
        if (viewer == null) return;
        UUID viewerId = viewer.getUniqueId();
        for (HoloPair pair : plugin.holographicStands.values()) {
            if (pair == null) continue;
            pair.shownToViewers.remove(viewerId);
            pair.viewerSpawnAtMs.remove(viewerId);
        }
        if (sendDestroy) {
            hideAllHologramsFromViewer(viewer);
        }
    }

    /**
     * Takes the pair out of the map first, destroys it for each online viewer it was shown to,
     * removes the entities and empties the pair so any reference still held elsewhere sees no
     * handles.
     */
    void removeHologram(UUID targetId) {
        if (targetId == null) return;
        HoloPair pair = plugin.holographicStands.remove(targetId);
        if (pair == null) return;

        // Iterates a copy because destroyLocalHoloForViewer removes from shownToViewers.
        for (UUID viewerId : new ArrayList<>(pair.shownToViewers)) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                destroyLocalHoloForViewer(viewer, pair);
            }
        }

        removeLocalHoloEntity(pair.line1Handle);
        removeLocalHoloEntity(pair.line2Handle);
        removeLocalHoloEntity(pair.line3Handle);
        pair.line1Handle = null;
        pair.line2Handle = null;
        pair.line3Handle = null;
        pair.shownToViewers.clear();
        pair.viewerSpawnAtMs.clear();
    }

    /**
     * Same teardown as removeHologram for every pair, then empties holographicStands and
     * hologramEntityIds.
     */
    void removeAllHolograms() {
        for (HoloPair pair : plugin.holographicStands.values()) {
            if (pair == null) continue;
            for (UUID viewerId : new ArrayList<>(pair.shownToViewers)) {
                Player viewer = Bukkit.getPlayer(viewerId);
                if (viewer != null && viewer.isOnline()) {
                    destroyLocalHoloForViewer(viewer, pair);
                }
            }
            removeLocalHoloEntity(pair.line1Handle);
            removeLocalHoloEntity(pair.line2Handle);
            removeLocalHoloEntity(pair.line3Handle);
            pair.line1Handle = null;
            pair.line2Handle = null;
            pair.line3Handle = null;
            pair.shownToViewers.clear();
            pair.viewerSpawnAtMs.clear();
        }

        plugin.holographicStands.clear();
        plugin.hologramEntityIds.clear();
    }

    /**
     * Per tick, per target: moves the lines when needed, updates changed text, hides the hologram
     * from viewers who lost sight of it and shows or refreshes it for those who can see it.
     */
    void updateHologram(Player target, HoloPair pair, long nowMs, Map<UUID, Player> activeViewersById) {
        if (target == null || !target.isOnline()) return;
        ensureHologram(target);
        HoloPair livePair = plugin.holographicStands.get(target.getUniqueId());
        if (livePair == null) return;
        // The passed pair may be stale, since ensureHologram can replace it, so the stored one is
        // used.
        pair = livePair;

        // A pair missing a handle is torn down and rebuilt over the next ticks instead of being
        // updated.
        if (pair.line1Handle == null || pair.line2Handle == null) {
            recreateHologramForTarget(target);
            return;
        }

        // ✅ Позиция стенда относительно игрока.
        // Если меняешь конечную высоту — тут тоже не трогаешь lineSpacing, только высоту.
        Location base = target.getLocation();
        Location loc1 = base.clone().add(0, 3.05, 0);
        Location loc2 = base.clone().add(0, 3.05 - 0.27, 0);

        String t1 = formatCompactHologramText(target.getUniqueId(), nowMs);
        String t2 = "";
        if (t1 == null) t1 = "";
        if (t2 == null) t2 = "";

        // The shared entities are teleported at most once per call, and only when
        // shouldResyncHologramPosition asks for it.
        boolean moved = shouldResyncHologramPosition(pair, base, nowMs);
        if (moved) {
            teleportLocalHolo(pair.line1Handle, loc1);
            teleportLocalHolo(pair.line2Handle, loc2);
            rememberHologramBasePosition(pair, base, nowMs);
        }

        // Text is compared with the stored copy so unchanged text sends no metadata, except for
        // the periodic resync below.
        boolean textChanged1 = !Objects.equals(pair.lastLine1Text, t1);
        boolean textChanged2 = !Objects.equals(pair.lastLine2Text, t2);

        if (textChanged1) {
            updateLocalHoloText(pair.line1Handle, t1);
            pair.lastLine1Text = t1;
        }
        if (textChanged2) {
            updateLocalHoloText(pair.line2Handle, t2);
            pair.lastLine2Text = t2;
        }

        // Iterates a copy because hiding removes from shownToViewers.
        for (UUID shownViewerId : new ArrayList<>(pair.shownToViewers)) {
            Player shownViewer = activeViewersById.get(shownViewerId);
            if (shownViewer != null && canViewerSeeHologram(shownViewer, target, base)) continue;

            // A viewer who is offline or no longer enabled is looked up directly; if nothing is
            // found the records are just dropped, since there is no client to send a destroy to.
            Player viewerToHide = shownViewer != null ? shownViewer : Bukkit.getPlayer(shownViewerId);
            if (viewerToHide != null) {
                destroyLocalHoloForViewer(viewerToHide, pair);
            } else {
                pair.shownToViewers.remove(shownViewerId);
                pair.viewerSpawnAtMs.remove(shownViewerId);
            }
        }

        // Only active viewers who pass canViewerSeeHologram are processed; a first show spawns
        // everything and skips the incremental updates.
        for (Player viewer : activeViewersById.values()) {
            if (viewer == null || !viewer.isOnline()) continue;
            UUID viewerId = viewer.getUniqueId();
            if (!canViewerSeeHologram(viewer, target, base)) continue;

            boolean firstShow = !pair.shownToViewers.contains(viewerId);
            if (firstShow) {
                spawnLocalHoloForViewer(viewer, pair, loc1, loc2, null, t1, t2, "");
                continue;
            }

            // A missing spawn time counts as 0, which forces a resync. Spawned at 10,000 ms with
            // now 13,100 ms gives 3,100, so metadata is resent and the time becomes 13,100.
            long sinceSpawnMs = nowMs - pair.viewerSpawnAtMs.getOrDefault(viewerId, 0L);
            boolean needsVisibilityResync = (sinceSpawnMs >= 3000L);
            if (needsVisibilityResync) {
                pair.viewerSpawnAtMs.put(viewerId, nowMs);
            }

            if (moved) {
                // Only the legacy armor-stand fallback needs explicit teleport packets.
                sendTeleportPacketHolo(viewer, pair, 1);
                sendTeleportPacketHolo(viewer, pair, 2);
            }
            // For TextDisplay lines this reapplies show or hide; for armor-stand lines it resends
            // the name metadata.
            if (textChanged1 || needsVisibilityResync) sendMetadataPacketHolo(viewer, pair, 1);
            if (textChanged2 || needsVisibilityResync) sendMetadataPacketHolo(viewer, pair, 2);
        }

        pair.lastLine3Text = "";
    }

    /**
     * Unknown players give 0; otherwise the state's averaged chance clamped to 0..1.
     */
    double getCheatChance01(UUID playerId, long nowMs) {
        PlayerCombatState st = plugin.states.get(playerId);
        if (st == null) return 0;

        // Важно: это уже 0..1 шкала. Никаких /100 тут быть не должно.
        return PulsarCombatModule.clamp(st.getCheatChance15mAvg01(nowMs), 0, 1);
    }

    /**
     * Percent to fraction with clamping: 73 gives 0.73, 150 gives 1.0, -5 gives 0.
     */
    public static double legacyPctTo01(int pct) {
        return PulsarCombatModule.clamp(pct / 100.0, 0, 1);
    }

    /**
     * Values above 1 are read as percents: 42.0 gives 0.42, 250 gives 1.0, while 0.42 and 1.0 are
     * kept as fractions. NaN and infinities give 0.
     */
    static double legacyStoredChanceTo01(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0;
        if (value > 1.0) {
            return PulsarCombatModule.clamp(value / 100.0, 0, 1);
        }
        return PulsarCombatModule.clamp(value, 0, 1);
    }

    String formatChanceText(double chance01) {
        return formatChanceColored(chance01);
    }

    /**
     * Locale.US keeps a dot as separator: 0.1234 prints "12.3%" in percent mode and "0.123"
     * otherwise.
     */
    public String formatChanceValue(double chance01) {
        double v01 = PulsarCombatModule.clamp(chance01, 0, 1);
        if (plugin.displayProbabilityAsPercent) {
            return String.format(Locale.US, "%.1f%%", v01 * 100.0);
        }
        return String.format(Locale.US, "%.3f", v01);
    }

    String formatProbabilityRangeHint() {
        return plugin.displayProbabilityAsPercent ? "0–100%" : "0.000–1.000";
    }

    /**
     * The clamped percent falls into the first band whose upper bound it does not exceed; bounds
     * step by 8 up to 88, then 94, then one last band above 94. For example, 50 falls in the band
     * ending at 56.
     */
    String indicatorHexColor(int pct) {
        int v = Math.max(0, Math.min(100, pct));
        if (v <= 8) return "#63FF72";
        if (v <= 16) return "#7DFF63";
        if (v <= 24) return "#99FF57";
        if (v <= 32) return "#B6FF4B";
        if (v <= 40) return "#D6FF47";
        if (v <= 48) return "#FFE14A";
        if (v <= 56) return "#FFC247";
        if (v <= 64) return "#FFA243";
        if (v <= 72) return "#FF8440";
        if (v <= 80) return "#FF6A3C";
        if (v <= 88) return "#FF5038";
        if (v <= 94) return "#FF3B30";
        return "#DB1F1F";
    }

    /**
     * Builds "&" plus the hex string and hands it to applyHexColors to get the color prefix.
     */
    String indicatorColorPrefix(int pct) {
        return PulsarCombatModule.applyHexColors("&" + indicatorHexColor(pct));
    }

    String colorizeIndicatorText(int pct, String text) {
        return indicatorColorPrefix(pct) + (text == null ? "" : text);
    }

    /**
     * Percent for the color is rounded from the clamped value: 0.666 gives 67, so it is colored by
     * the band ending at 72 and printed by formatChanceValue.
     */
    public String formatChanceColored(double chance01) {
        double v01 = PulsarCombatModule.clamp(chance01, 0, 1);
        int pct = (int) Math.round(v01 * 100.0);
        return colorizeIndicatorText(pct, formatChanceValue(v01));
    }

    /**
     * Prefers the newest value in last5HitChance01; with none yet, it falls back to
     * displayDecisionConfidence01 for the current time.
     */
    double getFastMlConfidence01(PlayerCombatState st, long nowMs) {
        if (st == null) return 0;

        // Самая свежая точка ML уже лежит здесь.
        Double latest = st.last5HitChance01.peekLast();
        if (latest != null) {
            return PulsarCombatModule.clamp(latest, 0, 1);
        }

        // Если истории ещё нет, берём короткую оценку из текущего ML-состояния.
        return PulsarCombatModule.clamp(PulsarCombatModule.displayDecisionConfidence01(st, nowMs), 0, 1);
    }

    /**
     * Cleans the value to 0..1 (NaN and infinities become 0), then records it as the shown chance,
     * in the 5- and 100-entry histories and in a running sum and count. A null player id returns
     * the cleaned value without storing anything.
     */
    double recordHoloChance(UUID playerId, double chance01) {
        double raw = chance01;
        if (Double.isNaN(raw) || Double.isInfinite(raw)) raw = 0;
        raw = PulsarCombatModule.clamp(raw, 0, 1);

        if (playerId == null) return raw;

        // FULL REALTIME: используем именно текущую raw-вероятность из ML,
        // а не EMA/сглаженную свежую точку.
        double shownForNotify = raw;

        // Сюда кладём текущую показываемую вероятность.
        plugin.holoShownChance.put(playerId, shownForNotify);

        // Последние 5 точек в формате ML холограммы.
        ArrayDeque<Double> dq5 = plugin.holoMemLast5.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        // Each history is locked on itself, and readers such as getHoloLast5Snapshot lock the same
        // object. A sixth value pushes out the oldest.
        synchronized (dq5) {
            dq5.addLast(shownForNotify);
            while (dq5.size() > 5) dq5.pollFirst();
        }

        // Последние 100 показанных значений.
        ArrayDeque<Double> dq100 = plugin.holoMemLast100.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        synchronized (dq100) {
            dq100.addLast(shownForNotify);
            while (dq100.size() > 100) dq100.pollFirst();
        }

        // Сумма и количество всех показанных значений.
        double[] acc = plugin.holoMemAvgAll.computeIfAbsent(playerId, k -> new double[2]); // [0]=sum, [1]=count
        // Index 0 holds the sum and index 1 the count, so the mean over all values is acc[0] /
        // acc[1].
        synchronized (acc) {
            acc[0] += shownForNotify;
            acc[1] += 1.0;
        }

        return shownForNotify;
    }

    List<Double> getHoloLast5Snapshot(UUID playerId) {
        if (playerId == null) return Collections.emptyList();
        ArrayDeque<Double> dq = plugin.holoMemLast5.get(playerId);
        if (dq == null) return Collections.emptyList();
        // Returns a copy so callers can iterate without holding the lock.
        synchronized (dq) {
            return new ArrayList<>(dq);
        }
    }

    /**
     * Mean of the 100-entry history, or of the 5-entry one when that is missing or empty; e.g.,
     * 0.2, 0.4 and 0.9 average to 0.5. NaN when neither has values.
     */
    double getHoloAvg(UUID playerId) {
        if (playerId == null) return Double.NaN;

        ArrayDeque<Double> dq100 = plugin.holoMemLast100.get(playerId);
        if (dq100 != null) {
            synchronized (dq100) {
                if (!dq100.isEmpty()) {
                    double sum = 0.0;
                    for (double v : dq100) sum += v;
                    return sum / dq100.size();
                }
            }
        }

        // Фолбэк: если last100 нет или он пуст, считаем avg по last5.
        List<Double> vals = getHoloLast5Snapshot(playerId);
        if (vals.isEmpty()) return Double.NaN;
        double sum = 0.0;
        for (double v : vals) sum += v;
        return sum / vals.size();
    }

    /**
     * Missing, NaN or infinite values read as 0; others are clamped to 0..1.
     */
    public double getAntiCheatHeat(UUID playerId) {
        if (playerId == null) return 0.0;
        Double heat = plugin.antiCheatHeat.get(playerId);
        if (heat == null || Double.isNaN(heat) || Double.isInfinite(heat)) return 0.0;
        return PulsarCombatModule.clamp(heat, 0.0, 1.0);
    }

    /**
     * NaN and infinite inputs are ignored, so the previous stored heat stays in place.
     */
    void updateServerAntiCheatHeat(UUID playerId, double heat01) {
        if (playerId == null) return;
        if (Double.isNaN(heat01) || Double.isInfinite(heat01)) return;
        plugin.antiCheatHeat.put(playerId, PulsarCombatModule.clamp(heat01, 0.0, 1.0));
    }

    /**
     * With recent hits, the heat shown is the group heat computed from them, newest first.
     * Otherwise the stored heat is capped by recent chances: e.g., latest 0.10 and last5 0.20 give
     * max 0.20, below 0.35, so the cap is 0.20 + 0.22 = 0.42 and the result is min(raw, 0.42).
     */
    double getDisplayedAntiCheatHeat(UUID playerId, long nowMs) {
        PlayerCombatState stg = playerId == null ? null : plugin.states.get(playerId);
        if (stg != null && stg.lastHits != null && !stg.lastHits.isEmpty()) {
            return plugin.pacModule.groupHeat01(plugin.pacModule.stateHitsNewestFirst(stg));
        }

        double raw = getAntiCheatHeat(playerId);
        PlayerCombatState st = playerId == null ? null : plugin.states.get(playerId);
        if (st == null) return raw;

        double latest = getCurrentNotifyChance01(playerId, nowMs);
        double last5 = PulsarCombatModule.clamp(plugin.pacModule.averageLast5HitChance01(st), 0.0, 1.0);
        // A hit counts as suspicious above displayMediumPct as a fraction, but never below 0.35;
        // medium 50 gives 0.50, medium 20 gives 0.35.
        int suspicious = plugin.pacModule.countRecentSuspiciousHits(st, Math.max(0.35, plugin.displayMediumPct / 100.0));
        double recentCap = Math.max(0.18, Math.min(0.95, Math.max(latest, last5) + 0.22));

        if (Math.max(latest, last5) < 0.35) {
            return Math.min(raw, recentCap);
        }
        if (latest <= 0.18 && last5 <= 0.20 && suspicious <= 0) {
            return Math.min(raw, 0.30);
        }
        if (latest <= 0.28 && last5 <= 0.30 && suspicious <= 0) {
            return Math.min(raw, 0.42);
        }
        return raw;
    }

    /**
     * Prefers the hologram's own 5-value history and falls back to the combat state's list; prints
     * newest first, exactly five slots, padding missing ones with dashes. Two values give newest,
     * older, then three dashes, separated by spaces.
     */
    String formatLast5HitsText(UUID playerId) {
        List<Double> raw = getHoloLast5Snapshot(playerId);
        if (raw.isEmpty()) {
            PlayerCombatState st = plugin.states.get(playerId);
            raw = (st == null) ? Collections.emptyList() : st.getLast5HitChances01();
        }

        StringBuilder sb = new StringBuilder();

        final int need = 5;
        int shown = 0;
        for (int i = raw.size() - 1; i >= 0 && shown < need; i--) {
            sb.append(formatChanceColored(raw.get(i)));
            shown++;
            if (shown < need) sb.append(ChatColor.DARK_GRAY).append(" ");
        }

        while (shown < need) {
            sb.append(ChatColor.DARK_GRAY).append("—");
            shown++;
            if (shown < need) sb.append(ChatColor.DARK_GRAY).append(" ");
        }

        return sb.toString();
    }

    String formatAvgText(UUID playerId) {
        return formatHeatText(playerId);
    }

    String formatPctColoredValue(int pct) {
        return formatChanceColored(legacyPctTo01(pct));
    }

    int getAntiCheatRiskPct(UUID playerId, long nowMs) {
        PlayerCombatState st = plugin.states.get(playerId);
        return plugin.pacModule.computeLiveDisplayIndexPct(st, nowMs);
    }

    double getMlConfidence01(UUID playerId, long nowMs) {
        PlayerCombatState st = plugin.states.get(playerId);
        return getFastMlConfidence01(st, nowMs);
    }

    /**
     * Order of preference: the value last recorded for the hologram, then the newest ML point,
     * then the current decision confidence; 0 for a null id or no state.
     */
    double getCurrentNotifyChance01(UUID playerId, long nowMs) {
        if (playerId == null) return 0.0;

        PlayerCombatState st = plugin.states.get(playerId);

        // Абсолютный приоритет: то, что уже реально отправили в холограмму.
        Double shown = plugin.holoShownChance.get(playerId);
        if (shown != null && !Double.isNaN(shown) && !Double.isInfinite(shown)) {
            return PulsarCombatModule.clamp(shown, 0.0, 1.0);
        }

        // Запасной вариант: последняя точка из пятёрки ML.
        if (st != null) {
            Double latest = st.last5HitChance01.peekLast();
            if (latest != null && !Double.isNaN(latest) && !Double.isInfinite(latest)) {
                return PulsarCombatModule.clamp(latest, 0.0, 1.0);
            }
        }

        // Последний запасной вариант — текущая ML-уверенность.
        if (st == null) return 0.0;
        return PulsarCombatModule.clamp(PulsarCombatModule.displayDecisionConfidence01(st, nowMs), 0.0, 1.0);
    }

    /**
     * Produces "INDEX <index> (<heat>)", where the index percent is turned back into 0..1 and both
     * parts are colored by formatChanceColored.
     */
    String formatCompactHologramText(UUID playerId, long nowMs) {
        String index = formatChanceColored(PulsarCombatModule.clamp(getUnifiedHologramIndexPct(playerId, nowMs) / 100.0, 0.0, 1.0));
        String heat = formatChanceColored(getDisplayedAntiCheatHeat(playerId, nowMs));
        return ChatColor.GRAY + "INDEX " + index + ChatColor.DARK_GRAY + " (" + heat + ChatColor.DARK_GRAY + ")";
    }

    /**
     * Recent hits in the live state win; otherwise the player's entry in the shared list is used,
     * and failing that the live display index from the state.
     */
    int getUnifiedHologramIndexPct(UUID playerId, long nowMs) {
        if (playerId == null) return 0;

        PlayerCombatState stg = plugin.states.get(playerId);
        if (stg != null && stg.lastHits != null && !stg.lastHits.isEmpty()) {
            // The group index is clamped to 0..1 and rounded to whole percent: 0.726 gives 73.
            return (int) Math.round(PulsarCombatModule.clamp(plugin.pacModule.groupIndex01(plugin.pacModule.stateHitsNewestFirst(stg)), 0.0, 1.0) * 100.0);
        }

        List<PlayerHistorySummary> shared = plugin.pacModule.getSharedPacListEntries(nowMs);
        if (shared != null) {
            for (PlayerHistorySummary summary : shared) {
                if (summary != null && playerId.equals(summary.uuid)) {
                    return plugin.pacModule.computePacDisplayIndexPct(summary);
                }
            }
        }

        PlayerCombatState st = plugin.states.get(playerId);
        return plugin.pacModule.computeLiveDisplayIndexPct(st, nowMs);
    }

    String formatAvg100Text(UUID playerId) {
        double avg = getHoloAvg(playerId);
        // NaN, meaning no recorded values, prints a dash instead of a number.
        String avgText = Double.isNaN(avg)
                ? (ChatColor.DARK_GRAY + "—")
                : formatChanceColored(avg);
        return ChatColor.DARK_GRAY + "AVG100" + ChatColor.GRAY + ": " + avgText;
    }

    String formatHeatText(UUID playerId) {
        return ChatColor.GRAY + "Нагрев" + ChatColor.GRAY + ": "
                + formatChanceColored(getDisplayedAntiCheatHeat(playerId, System.currentTimeMillis()));
    }

    boolean isAntiKillAuraActive() {
        return plugin.antiKillAuraEnabled;
    }

    /* Persisted caches (anti-I/O) */
    public List<PlayerHistorySummary> getPersistedSummariesCached() {
        // Serves the persisted summaries from memory for up to 60,000 ms since the last load;
        // after that it reads again from historySink, limited to historyMaxEntries.
        long now = System.currentTimeMillis();
        List<PlayerHistorySummary> c = plugin.cachedPersistedSummaries;
        if (c != null && (now - plugin.cachedPersistedSummariesAtMs) <= 60_000L) {
            return c;
        }

        List<PlayerHistorySummary> loaded = null;
        try {
            if (plugin.historySink != null) {
                loaded = plugin.historySink.readSummaries(plugin.historyMaxEntries);
            }
        } catch (Exception ignored) {
        }
        // A missing sink, a null result or a read exception yields an empty list, which is also
        // cached for the next 60 seconds.
        if (loaded == null) loaded = Collections.emptyList();

        plugin.cachedPersistedSummaries = loaded;
        plugin.cachedPersistedSummariesAtMs = now;
        return loaded;
    }

    /* Packet filter */
    void registerHologramPacketFilter() {
        // No-op in this build.
    }

    /* Util */
    void initStatePosition(Player p) {
        // Creates the combat state if absent and seeds its last position, look and timestamps from
        // the player's current location, plus one history point, so the first movement update
        // compares against real values.
        if (p == null) return;
        PlayerCombatState st = plugin.states.computeIfAbsent(p.getUniqueId(), PlayerCombatState::new);

        Location l = p.getLocation();
        st.lastX = l.getX();
        st.lastY = l.getY();
        st.lastZ = l.getZ();
        st.lastYaw = l.getYaw();
        st.lastPitch = l.getPitch();
        long now = System.currentTimeMillis();
        st.lastPosMs = now;
        st.lastLookMs = now;
        st.pushPosHistory(now, l.getX(), l.getY(), l.getZ());
        // isOnGround is the ground flag the client reports.
        st.onGround = p.isOnGround();
    }

    String formatHitPercentColored(double chance01) {
        return formatChanceColored(chance01);
    }

    /**
     * With displayHighPct 80 and displayMediumPct 50: 85 is RED, 62 is GOLD (threshold max(60, 55)
     * = 60), 52 is YELLOW, 20 is GREEN and 10 is DARK_GREEN.
     */
    ChatColor legacyIndicatorColor(int pct) {
        int v = Math.max(0, Math.min(100, pct));
        if (v >= plugin.displayHighPct) return ChatColor.RED;
        if (v >= Math.max(plugin.displayMediumPct + 10, 55)) return ChatColor.GOLD;
        if (v >= plugin.displayMediumPct) return ChatColor.YELLOW;
        if (v >= 18) return ChatColor.GREEN;
        return ChatColor.DARK_GREEN;
    }

    /**
     * Fixed floors sit under the configured thresholds: with high 80 and medium 50, 96 is
     * DARK_RED, 82 is RED, 65 is GOLD (max(60, 60)), 52 is YELLOW (max(50, 35)) and 40 is GREEN.
     */
    ChatColor hologramIndicatorColor(int pct) {
        int v = Math.max(0, Math.min(100, pct));
        if (v >= 95) return ChatColor.DARK_RED;
        if (v >= Math.max(plugin.displayHighPct, 80)) return ChatColor.RED;
        if (v >= Math.max(plugin.displayMediumPct + 10, 60)) return ChatColor.GOLD;
        if (v >= Math.max(plugin.displayMediumPct, 35)) return ChatColor.YELLOW;
        return ChatColor.GREEN;
    }

    /**
     * Same value text as formatChanceColored, but colored by legacyIndicatorColor from the rounded
     * percent.
     */
    String formatChanceLegacyColored(double chance01) {
        double v01 = PulsarCombatModule.clamp(chance01, 0, 1);
        int pct = (int) Math.round(v01 * 100.0);
        return legacyIndicatorColor(pct) + formatChanceValue(v01);
    }

    String formatHitPercentLegacyColored(double chance01) {
        return formatChanceLegacyColored(chance01);
    }

    String formatHologramLegacyColored(double chance01) {
        double v01 = PulsarCombatModule.clamp(chance01, 0, 1);
        int pct = (int) Math.round(v01 * 100.0);
        return hologramIndicatorColor(pct) + formatChanceValue(v01);
    }

}
