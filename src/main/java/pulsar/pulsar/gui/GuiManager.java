/*
 * Builds and drives the chest-style inventory screens for the anti-cheat: a paged, severity-sorted
 * player list, a per-player hit history grouped in tens, and a player profile, and it handles
 * clicks, drags and the actions behind their buttons. List data is merged off the main thread from
 * persisted summaries, queued history events, saved profile data and a live snapshot of online
 * players taken on the main thread. Each merge is kept as one shared snapshot and as per-viewer
 * sessions, which also cache built pages and head items. A generation counter, raised on each
 * invalidation, marks a load that began before the invalidation as stale. Clear and spectate
 * actions change plugin state on the main thread, write to storage asynchronously, then hop back
 * to the main thread to refresh the screen.
 */
package pulsar.pulsar.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

import pulsar.pulsar.PulsarAC;
import pulsar.pulsar.admin.LiveListEntrySnapshot;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.ViolationCounter;
import pulsar.pulsar.history.HistoryEvent;
import pulsar.pulsar.history.PersistedPacData;
import pulsar.pulsar.history.PlayerHistorySummary;

/**
 * GUI owner for list/profile/history views.
 *
 * <p>This class manages interactive Bukkit inventories, session caches, and the animated opening of
 * the list screen.
 */
public final class GuiManager implements Listener {
    /**
     * Both screens are six rows of nine slots; the list uses the inner seven columns of rows one
     * to four for player cards, so a page holds 4 × 7 = 28 entries.
     */
    private static final int GUI_LIST_SIZE = 54;
    private static final int GUI_DETAIL_SIZE = 54;
    private static final int GUI_PAGE_SIZE = 28;
    /**
     * A viewer's own session is reused for 4 seconds; the shared snapshot that any viewer can pick
     * up stays fresh for 10 seconds.
     */
    private static final long GUI_CACHE_MS = 4_000L;
    private static final long GUI_SHARED_CACHE_MS = 10_000L;
    /**
     * At most 30 recent hits are taken per online player, and the card lore shows them in rows of
     * 10.
     */
    private static final int PAC_LIST_COMPACT_CHECKS_SHOWN = 30;
    private static final int PAC_LIST_COMPACT_CHECKS_PER_ROW = 10;

    private final PulsarAC plugin;
    /**
     * One list session per viewer UUID, replaced on reload and emptied by every invalidation; it
     * may point at the same session object as the shared one.
     */
    private final Map<UUID, ListGuiSession> listGuiSessions = new ConcurrentHashMap<>();
    /**
     * Name-tag items per UUID, stored as clones so callers can change the copy they get without
     * touching the cache.
     */
    private final Map<UUID, ItemStack> pacListBaseHeadCache = new ConcurrentHashMap<>();
    /**
     * Dye items keyed by one of three live-fail bands, again stored and handed out as clones.
     */
    private final Map<String, ItemStack> pacListSeverityHeadCache = new ConcurrentHashMap<>();
    /**
     * The shared snapshot fields are written from async loads and read on the main thread, hence
     * volatile; the entries list is replaced whole and never mutated.
     */
    private volatile List<PlayerHistorySummary> sharedPacListEntries = java.util.Collections.emptyList();
    private volatile long sharedPacListEntriesAtMs = 0L;
    private volatile ListGuiSession sharedPacListSession = null;
    /**
     * Set while a background refresh runs so a second one is not started; cleared in the task's
     * finally block and by invalidation.
     */
    private volatile boolean sharedPacListRefreshInFlight = false;
    /** Raised by each invalidation; a load begun before it leaves its snapshot stale. */
    private volatile int sharedPacListGeneration = 0;
    /**
     * Both keys are built lazily on first use from the plugin instance and reused afterwards.
     */
    private NamespacedKey cachedGuiUuidKey;
    private NamespacedKey cachedGuiActionKey;

    /**
     * Creates the GUI manager bound to the owning plugin state.
     *
     * @param plugin owning plugin
     */
    public GuiManager(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Routes click handling for PAC-owned inventories.
     *
     * @param e inventory click event from Bukkit
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST)
    public void onAcGuiClick(InventoryClickEvent e) {
        // Only players can open these screens, so clicks from other entities are left alone.
        if (!(e.getWhoClicked() instanceof Player)) return;

        Inventory top = e.getView().getTopInventory();
        if (top == null) return;

        InventoryHolder holder = top.getHolder();
        // Every screen here uses a holder that implements the shared marker type, which is how
        // foreign inventories are skipped.
        if (!(holder instanceof AcGuiHolder)) return;

        // Always cancel in PAC GUIs
        e.setCancelled(true);

        // The event stays cancelled even for clicks in the player's own inventory, but only clicks
        // in the top inventory are acted on.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(top)) return;

        Player viewer = (Player) e.getWhoClicked();
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        int slot = e.getSlot();

        // On the list, slots 47 and 51 are the previous and next buttons; an arrow is only placed
        // there when such a page exists, so a filler pane in those slots does nothing.
        if (holder instanceof ListGuiHolder h) {
            if (slot == 47) {
                if (clicked != null && clicked.getType() == Material.ARROW) {
                    openDetectionsList(viewer, h.page - 1, false);
                }
                return;
            } else if (slot == 51) {
                if (clicked != null && clicked.getType() == Material.ARROW) {
                    openDetectionsList(viewer, h.page + 1, false);
                }
                return;
            }

            // The holder's slot map is filled when the page is built; the item's tagged UUID is
            // only a fallback when the slot has no mapping.
            UUID target = h.slotTargets.get(slot);
            if (target == null) target = extractUuidFromItem(clicked);
            if (target != null) {
                // Selecting a card opens that player's history, passing the current list page,
                // which the history holder does not keep; its back button returns to list page 0.
                openHistoryMenu(viewer, target, plugin.getNameForUuid(target), h.page);
            }
            return;
        }

        if (holder instanceof DetailGuiHolder h) {
            String action = h.slotActions.get(slot);
            // The action comes from the holder's map or the item tag, and the slot numbers are
            // checked as a second route, so slot 30, 32 or 49 triggers clear, spectate or back
            // even without a tagged action.
            if (action == null) action = extractGuiAction(clicked);
            if ("clear".equalsIgnoreCase(action) || slot == 30) {
                clearHistoryForPlayerAsync(viewer, h.target, h.returnPage);
            } else if ("spectate".equalsIgnoreCase(action) || slot == 32) {
                spectateTarget(viewer, h.target);
            } else if ("back".equalsIgnoreCase(action) || slot == 49) {
                openDetectionsList(viewer, h.returnPage, false);
            }
            return;
        }

        if (holder instanceof HistoryGuiHolder h) {
            // History buttons are matched by action name only, compared without case, since action
            // tags are written in lower case.
            String action = h.slotActions.get(slot);
            if (action == null) action = extractGuiAction(clicked);
            // Page bounds are not checked here; openHistoryMenu clamps the requested page into
            // range.
            if ("prev".equalsIgnoreCase(action)) {
                openHistoryMenu(viewer, h.target, h.name, h.page - 1);
            } else if ("next".equalsIgnoreCase(action)) {
                openHistoryMenu(viewer, h.target, h.name, h.page + 1);
            } else if ("spectate".equalsIgnoreCase(action)) {
                spectateTarget(viewer, h.target);
            } else if ("clearall".equalsIgnoreCase(action)) {
                clearHitsAndPunishmentsForPlayerAsync(viewer, h.target, h.name);
            } else if ("back".equalsIgnoreCase(action)) {
                openDetectionsList(viewer, 0, false);
            }
            return;
        }
    }

    /**
     * Clears live hits, evidence buffers, violation counters, name bans and stored history for a player.
     *
     * @param actor viewer who triggered the action
     * @param target target player UUID
     * @param name cached player name
     */
    private void clearHitsAndPunishmentsForPlayerAsync(Player actor, UUID target, String name) {
        if (target == null) return;

        // The in-memory part runs on the main thread first: recent hits and the five-hit chance
        // buffer are emptied, evidence dropped, violations reset to a fresh counter and any
        // running punish sequence ended; each step swallows its own failure so the rest still run.
        try {
            PlayerCombatState st = plugin.statesMap().get(target);
            if (st != null) {
                try { st.lastHits.clear(); } catch (Throwable ignored) {}
                try { st.last5HitChance01.clear(); } catch (Throwable ignored) {}
            }
            plugin.punishEvidenceBuffers.remove(target);
            plugin.violationCounters().put(target, new ViolationCounter());
            plugin.finishActivePunishSequenceQuietly(target);
            // A name pardon is only attempted when a name is known, since name bans are keyed by
            // player name.
            if (name != null && !name.isEmpty()) {
                try { Bukkit.getBanList(org.bukkit.BanList.Type.NAME).pardon(name); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Storage delete, queue cleanup and saving the persisted profile map happen off the main
        // thread; any failure there is swallowed so the follow-up still runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (plugin.historySink != null) plugin.historySink.deleteUuid(target.toString());
                plugin.historyQueue.removeIf(ev -> ev != null && target.toString().equals(ev.uuid));

                plugin.persistedPacData.remove(target);
                plugin.savePersistedPacDataNow();
            } catch (Throwable ignored) {
            }

            // Back on the main thread, caches are invalidated after the delete so the next list
            // load cannot reuse data from before it, then the history screen is reopened at page 0
            // for the actor.
            Bukkit.getScheduler().runTask(plugin, () -> {
                invalidatePacListCaches();
                actor.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &aУдары и наказания игрока очищены."));
                openHistoryMenu(actor, target, name, 0);
            });
        });
    }

    /**
     * Opens the PAC list GUI.
     *
     * @param viewer receiving player
     * @param page requested content page
     * @param forceReload true to bypass cached snapshot
     */
    public void openDetectionsList(Player viewer, int page, boolean forceReload) {
        if (viewer == null || !viewer.isOnline()) return;

        // Without history support or a history store the list cannot be built, so the viewer only
        // gets a message.
        if (!plugin.historyEnabled || plugin.historySink == null) {
            viewer.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cИстория детектов отключена."));
            return;
        }

        UUID viewerId = viewer.getUniqueId();
        long nowMs = System.currentTimeMillis();
        ListGuiSession session = listGuiSessions.get(viewerId);
        // A reload is needed when forced, when the viewer has no session, or when the session is
        // older than 4 seconds; for example a session made 3500 ms ago is reused, one made 4100 ms
        // ago is not.
        boolean needReload = forceReload
                || session == null
                || (nowMs - session.createdAtMs) > GUI_CACHE_MS;

        if (!needReload) {
            // The page is clamped against the session's entry count, so a page past the end opens
            // the last page instead.
            int fixedPage = clampPage(page, session.entries.size(), GUI_PAGE_SIZE);
            openPacListInventory(viewer, fixedPage, session, true);
            return;
        }

        ListGuiSession sharedSession = getSharedPacListSession(nowMs);
        // A forced reload skips the shared snapshot too and always goes to the stores.
        if (!forceReload && sharedSession != null) {
            listGuiSessions.put(viewerId, sharedSession);
            int fixedPage = clampPage(page, sharedSession.entries.size(), GUI_PAGE_SIZE);
            openPacListInventory(viewer, fixedPage, sharedSession, true);
            return;
        }

        // The live snapshot reads Bukkit player objects and combat state, so it is captured here
        // on the main thread; only the merge runs async.
        final Map<UUID, LiveListEntrySnapshot> liveSnapshot = captureLiveListSnapshot();
        // The generation is read before the async load so the result can be checked against
        // invalidations that happen while it runs.
        final int generation = sharedPacListGeneration;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<PlayerHistorySummary> entries;
            try {
                entries = loadPlayerHistorySummaries(liveSnapshot);
            } catch (Exception ex) {
                entries = new ArrayList<>();
                plugin.getLogger().warning("List GUI: failed to load history: " + ex.getMessage());
            }

            long loadedAtMs = System.currentTimeMillis();
            sharedPacListEntries = java.util.Collections.unmodifiableList(new ArrayList<>(entries));
            // If an invalidation happened during the load, the timestamp is set to 0, which makes
            // the shared snapshot look stale at once, while this viewer still gets the result just
            // loaded.
            sharedPacListEntriesAtMs = generation == sharedPacListGeneration ? loadedAtMs : 0L;
            final ListGuiSession newSession = new ListGuiSession(sharedPacListEntries, loadedAtMs);
            sharedPacListSession = newSession;
            listGuiSessions.put(viewerId, newSession);

            // The page is clamped here on the async thread, before the main-thread hop that opens
            // the inventory.
            final int fixedPage = clampPage(page, entries.size(), GUI_PAGE_SIZE);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The viewer may have left while the load ran.
                if (!viewer.isOnline()) return;
                openPacListInventory(viewer, fixedPage, newSession, true);
            });
        });
    }

    /**
     * Returns the currently shared summary list when still fresh enough for the requested time.
     *
     * @param nowMs caller's current timestamp in milliseconds
     *
     * @return the fresh summaries, or {@code null} if the shared snapshot is stale
     */
    public List<PlayerHistorySummary> getSharedPacListEntries(long nowMs) {
        // A snapshot is fresh for 10 seconds from its load time; a timestamp of 0, set by
        // invalidation or by a stale load, always reads as expired for real clock values.
        List<PlayerHistorySummary> snapshot = sharedPacListEntries;
        if (snapshot == null) return null;
        if ((nowMs - sharedPacListEntriesAtMs) > GUI_SHARED_CACHE_MS) return null;
        return snapshot;
    }

    /**
     * Returns a session over the fresh shared snapshot, reusing the cached one while it still wraps that snapshot.
     */
    private ListGuiSession getSharedPacListSession(long nowMs) {
        // Sessions are reused only while they wrap the very same list object, checked by identity,
        // because each load creates a new list; a newer snapshot therefore always gets a new
        // session with empty page and head caches.
        List<PlayerHistorySummary> snapshot = getSharedPacListEntries(nowMs);
        if (snapshot == null) return null;
        ListGuiSession session = sharedPacListSession;
        if (session != null
                && session.entries == snapshot
                && (nowMs - session.createdAtMs) <= GUI_SHARED_CACHE_MS) {
            return session;
        }
        // A rebuilt session takes the snapshot's load time, so it expires together with the
        // snapshot.
        ListGuiSession rebuilt = new ListGuiSession(snapshot, sharedPacListEntriesAtMs);
        sharedPacListSession = rebuilt;
        return rebuilt;
    }

    /**
     * The in-flight flag prevents duplicate concurrent refreshes of the shared snapshot.
     */
    public void refreshSharedPacListEntriesAsyncIfNeeded(long nowMs) {
        // Returns at once if a refresh is already running or the shared snapshot is still fresh,
        // so calling this often starts at most one load at a time.
        if (sharedPacListRefreshInFlight) return;
        if (getSharedPacListEntries(nowMs) != null) return;

        sharedPacListRefreshInFlight = true;
        // As in openDetectionsList, live state is captured on the calling thread and the
        // generation is read before the async load starts.
        final Map<UUID, LiveListEntrySnapshot> liveSnapshot = captureLiveListSnapshot();
        final int generation = sharedPacListGeneration;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<PlayerHistorySummary> entries = loadPlayerHistorySummaries(liveSnapshot);
                sharedPacListEntries = java.util.Collections.unmodifiableList(new ArrayList<>(entries));
                // A load that overlapped an invalidation stores its entries but with timestamp 0,
                // so the next caller treats them as stale and starts another refresh.
                sharedPacListEntriesAtMs = generation == sharedPacListGeneration ? System.currentTimeMillis() : 0L;
                sharedPacListSession = new ListGuiSession(sharedPacListEntries, sharedPacListEntriesAtMs);
            } catch (Exception ex) {
                // On failure the previous shared snapshot and timestamp stay as they were; the
                // flag is still cleared in finally.
                plugin.getLogger().warning("Shared PAC cache: failed to refresh: " + ex.getMessage());
            } finally {
                sharedPacListRefreshInFlight = false;
            }
        });
    }

    /**
     * Drops every list cache at once: the shared snapshot becomes an empty list with timestamp 0,
     * the generation goes up so loads already running will store their result as stale, and all
     * per-viewer sessions are removed. The in-flight flag is also cleared so a new refresh can
     * start at once; an older refresh still running will then finish with a stale timestamp
     * because of the generation change. The plugin's persisted-summary timestamp is zeroed as
     * well.
     */
    public void invalidatePacListCaches() {
        sharedPacListEntries = java.util.Collections.emptyList();
        sharedPacListEntriesAtMs = 0L;
        sharedPacListGeneration++;
        sharedPacListSession = null;
        sharedPacListRefreshInFlight = false;
        plugin.cachedPersistedSummariesAtMs = 0L;
        listGuiSessions.clear();
    }

    /**
     * Runs on the main thread and reads each online player's combat state into plain snapshot
     * objects that the async merge can use without touching live state.
     */
    private Map<UUID, LiveListEntrySnapshot> captureLiveListSnapshot() {
        Map<UUID, LiveListEntrySnapshot> out = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p == null) continue;
            UUID uid = p.getUniqueId();
            // A state is created for any online player that has none yet, so every online player
            // gets a list entry even before their first hit.
            PlayerCombatState st = plugin.statesMap().computeIfAbsent(uid, PlayerCombatState::new);
            int currentTriggerPct = plugin.computeLiveListTriggerPct(st, now);
            // Fractions in 0..1 are clamped and turned into whole percentages; for example 0.734
            // becomes 73.
            int currentConfidencePct = (int) Math.round(PulsarAC.clamp(st.getSuspicionMemory01(now), 0.0, 1.0) * 100.0);
            int chance15mPct = (int) Math.round(PulsarAC.clamp(st.getCheatChance15mAvg01(now), 0.0, 1.0) * 100.0);
            int heatPct = (int) Math.round(plugin.getAntiCheatHeat(uid) * 100.0);
            int recentHitAvgPct = (int) Math.round(PulsarAC.clamp(plugin.averageLast5HitChance01(st), 0.0, 1.0) * 100.0);
            int suspiciousHits5 = plugin.countRecentSuspiciousHits(st, 0.72);
            int reachMed1s = st.getReachMedCount1s();
            int reachHigh1s = st.getReachHighCount1s();

            List<PlayerCombatState.HitHistoryLine> last30 = new ArrayList<>(PAC_LIST_COMPACT_CHECKS_SHOWN);
            // The descending iterator starts from the tail of the hit deque, and at most 30 lines
            // are copied.
            java.util.Iterator<PlayerCombatState.HitHistoryLine> it = st.lastHits.descendingIterator();
            while (it.hasNext() && last30.size() < PAC_LIST_COMPACT_CHECKS_SHOWN) last30.add(it.next());
            String dominantType = plugin.dominantTypeFromHits(last30);

            out.put(uid, new LiveListEntrySnapshot(
                    uid,
                    plugin.sanitizePacDisplayName(p.getName(), uid),
                    true,
                    currentTriggerPct,
                    currentConfidencePct,
                    chance15mPct,
                    heatPct,
                    recentHitAvgPct,
                    suspiciousHits5,
                    reachMed1s,
                    reachHigh1s,
                    st.decision.ema,
                    st.decision.evidence,
                    dominantType,
                    last30
            ));
        }
        return out;
    }

    private void openPacListInventory(Player viewer, int fixedPage, ListGuiSession session, boolean animated) {
        if (viewer == null || !viewer.isOnline()) return;
        // The final page is always built first; the animated path only reveals it piece by piece.
        Inventory finalInv = buildDetectionsListInventory(fixedPage, session);
        if (!animated) {
            viewer.openInventory(finalInv);
            playPacListOpenSound(viewer, 1.12f);
            return;
        }
        openDetectionsListAnimated(viewer, finalInv, fixedPage);
    }

    private void openDetectionsListAnimated(Player viewer, Inventory finalInv, int fixedPage) {
        if (viewer == null || !viewer.isOnline() || finalInv == null) return;

        // The animation uses its own inventory and holder, so the cached page inventory is never
        // changed; slot targets are copied so clicks on cards already shown during the animation
        // still resolve to players.
        ListGuiHolder animatedHolder = new ListGuiHolder(Math.max(0, fixedPage));
        Inventory animatedInv = Bukkit.createInventory(animatedHolder, finalInv.getSize(), guiListTitle());
        animatedHolder.setInventory(animatedInv);
        if (finalInv.getHolder() instanceof ListGuiHolder) {
            animatedHolder.slotTargets.putAll(((ListGuiHolder) finalInv.getHolder()).slotTargets);
        }

        // Every slot starts as a filler pane, and each animation frame copies one group of slots
        // from the finished page over it.
        ItemStack filler = makePane(Material.BLACK_STAINED_GLASS_PANE, "&#2B2205 ");
        for (int i = 0; i < animatedInv.getSize(); i++) {
            animatedInv.setItem(i, filler);
        }

        viewer.openInventory(animatedInv);
        playPacListOpenSound(viewer, 0.72f);

        // The task runs every tick starting one tick after opening; with six groups the page is
        // fully shown on the seventh run, after which the task cancels itself.
        new BukkitRunnable() {
            int frame = 0;
            // Group order is the border, then the header and navigation slots, then the four
            // content rows from top to bottom; the first two groups together cover rows 0 and 5
            // and both side columns.
            final int[][] groups = new int[][]{
                    pacListFrameSlotsBorder(),
                    new int[]{4, 47, 49, 51},
                    new int[]{10, 11, 12, 13, 14, 15, 16},
                    new int[]{19, 20, 21, 22, 23, 24, 25},
                    new int[]{28, 29, 30, 31, 32, 33, 34},
                    new int[]{37, 38, 39, 40, 41, 42, 43}
            };

            @Override
            public void run() {
                if (!viewer.isOnline()) {
                    cancel();
                    return;
                }
                InventoryView view = viewer.getOpenInventory();
                // Stops without finishing if the viewer closed this screen or opened another,
                // matched by holder identity.
                if (view == null || view.getTopInventory() == null || view.getTopInventory().getHolder() != animatedHolder) {
                    cancel();
                    return;
                }

                if (frame < groups.length) {
                    copyInventorySlots(finalInv, animatedInv, groups[frame]);
                    // Pitch rises with each frame: 0.82 on the first frame, 0.90 on the second, up
                    // to 1.22 on the sixth.
                    playPacListOpenSound(viewer, 0.82f + frame * 0.08f);
                    frame++;
                    return;
                }

                // A last full copy makes sure slots outside the groups, if any, also match the
                // finished page.
                for (int i = 0; i < finalInv.getSize(); i++) {
                    animatedInv.setItem(i, cloneItem(finalInv.getItem(i)));
                }
                playPacListOpenSound(viewer, 1.35f);
                cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Border slots of the six-row grid except 4, 47, 49 and 51, which belong to the header and
     * navigation group.
     */
    private int[] pacListFrameSlotsBorder() {
        return new int[]{
                0, 1, 2, 3, 5, 6, 7, 8,
                9, 17,
                18, 26,
                27, 35,
                36, 44,
                45, 46, 48, 50, 52, 53
        };
    }

    private void copyInventorySlots(Inventory from, Inventory to, int[] slots) {
        if (from == null || to == null || slots == null) return;
        for (int slot : slots) {
            // Slots outside either inventory are skipped rather than causing an index error.
            if (slot < 0 || slot >= from.getSize() || slot >= to.getSize()) continue;
            // Items are cloned so the two inventories never share ItemStack instances.
            to.setItem(slot, cloneItem(from.getItem(slot)));
        }
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private void playPacListOpenSound(Player viewer, float pitch) {
        if (viewer == null || !viewer.isOnline()) return;
        try {
            // Pitch is clamped into 0.5..1.8; for example a requested 1.9 plays at 1.8.
            viewer.playSound(
                    viewer.getLocation(),
                    Sound.UI_BUTTON_CLICK,
                    0.55f,
                    Math.max(0.5f, Math.min(1.8f, pitch))
            );
        } catch (Throwable ignored) {
            // If the click sound fails, a quieter note block sound is tried, and a second failure
            // is ignored.
            try {
                viewer.playSound(
                        viewer.getLocation(),
                        Sound.BLOCK_NOTE_BLOCK_PLING,
                        0.35f,
                        Math.max(0.5f, Math.min(1.8f, pitch))
                );
            } catch (Throwable ignoredToo) {
            }
        }
    }

    private Inventory buildDetectionsListInventory(int page, ListGuiSession session) {
        // With no session the page is built from an empty list, so the viewer still gets a frame
        // with the header.
        if (session == null) session = new ListGuiSession(new ArrayList<>(), System.currentTimeMillis());
        List<PlayerHistorySummary> ordered = session.orderedEntries;
        // The order is computed once per session, using severities computed at that moment, and
        // kept so every page of the session uses the same order.
        if (ordered == null) {
            ordered = reorderPacListByLiveSeverity(session.entries == null ? new ArrayList<>() : session.entries);
            session.orderedEntries = ordered;
        }
        int total = ordered.size();
        // Empty lists still count as one page; for example 57 entries give ceil(57/28) = 3 pages,
        // and a requested page 7 becomes page 2.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) GUI_PAGE_SIZE));
        int fixedPage = Math.max(0, Math.min(page, totalPages - 1));
        // Built pages are cached per session and page index, so later opens of the same page reuse
        // the same inventory.
        Inventory cached = session.pageCache.get(fixedPage);
        if (cached != null) return cached;

        ListGuiHolder holder = new ListGuiHolder(fixedPage);
        Inventory inv = Bukkit.createInventory(holder, GUI_LIST_SIZE, guiListTitle());
        holder.setInventory(inv);
        ItemStack filler = makePane(Material.BLACK_STAINED_GLASS_PANE, "&#2B2205 ");
        ItemStack side = makePane(Material.ORANGE_STAINED_GLASS_PANE, "&#E0BB12 ");
        ItemStack topAccent = makePane(Material.ORANGE_STAINED_GLASS_PANE, "&#ECDD15 ");
        ItemStack bottomAccent = makePane(Material.ORANGE_STAINED_GLASS_PANE, "&#D7A110 ");

        for (int i = 0; i < GUI_LIST_SIZE; i++) inv.setItem(i, filler);
        // Columns 0 and 8 of every row get side panes, then columns 1..7 of the top and bottom
        // rows get accents.
        for (int row = 0; row < 6; row++) {
            inv.setItem(row * 9 + 0, side);
            inv.setItem(row * 9 + 8, side);
        }
        for (int col = 1; col <= 7; col++) {
            inv.setItem(col, topAccent);
            inv.setItem(45 + col, bottomAccent);
        }

        final int prevSlot = 47;
        final int nextSlot = 51;
        final int infoSlot = 49;
        final int headerInfoSlot = 4;
        // Navigation arrows only appear when there is a page in that direction; the click handler
        // checks for an arrow before paging.
        if (fixedPage > 0) inv.setItem(prevSlot, makeNavButton(Material.ARROW, "&#ECDD15Назад", "&7Предыдущая страница"));
        if (fixedPage < (totalPages - 1)) inv.setItem(nextSlot, makeNavButton(Material.ARROW, "&#ECDD15Вперёд", "&7Следующая страница"));

        inv.setItem(headerInfoSlot, makeNavButton(
                Material.ORANGE_STAINED_GLASS_PANE,
                "&#ECDD15" + plugin.brandName() + " &8• &fLIVE MONITOR",
                ChatColor.DARK_GRAY + "────────────────",
                ChatColor.GRAY + "Страница: " + ChatColor.WHITE + (fixedPage + 1) + ChatColor.DARK_GRAY + " / " + ChatColor.WHITE + totalPages,
                ChatColor.GRAY + "Игроков в списке: " + ChatColor.WHITE + total,
                ChatColor.DARK_GRAY + "ЛКМ по карточке — открыть профиль игрока"
        ));

        List<Integer> contentSlots = new ArrayList<>(GUI_PAGE_SIZE);
        // Content slots run left to right, top to bottom: 10..16, 19..25, 28..34, 37..43.
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                contentSlots.add(row * 9 + col);
            }
        }

        // Page p shows entries from p × 28 up to the end of the list; for example page 2 of 60
        // entries shows indexes 56..59 in the first four content slots.
        int from = fixedPage * GUI_PAGE_SIZE;
        int to = Math.min(from + GUI_PAGE_SIZE, total);
        for (int i = from; i < to; i++) {
            int slotIndex = i - from;
            int slot = contentSlots.get(slotIndex);
            PlayerHistorySummary s = ordered.get(i);
            // Only entries with a UUID are mapped, so a card without one cannot be selected.
            if (s != null && s.uuid != null) holder.slotTargets.put(slot, s.uuid);
            inv.setItem(slot, makePlayerHeadItem(session, s));
        }
        session.pageCache.put(fixedPage, inv);
        return inv;
    }

    private String guiListTitle() {
        String base = plugin.brandName() + " &8• &fМониторинг";
        // The server name is appended only when set and non-blank after trimming.
        String nm = plugin.boundServerName == null ? "" : plugin.boundServerName.trim();
        if (!nm.isEmpty()) base += " &8• &7Сервер: &f" + nm;
        return colorGuiTitle(base, "&ePulsarAC &8• &fМониторинг");
    }

    private String guiDetailTitle() {
        return colorGuiTitle(plugin.brandName() + " &8• &fПрофиль", "&ePulsarAC &8• &fПрофиль");
    }

    private static String colorGuiTitle(String msg, String fallback) {
        String colored = PulsarAC.color(msg);
        // Titles longer than 32 characters after colour translation, colour codes included, fall
        // back to the shorter title, and if that is still too long, to a fixed short title.
        if (colored.length() <= 32) return colored;

        String compact = ChatColor.translateAlternateColorCodes('&', fallback == null ? "&eP" + "uls" + "ar" + "AC" : fallback);
        if (compact.length() <= 32) return compact;

        return ChatColor.YELLOW + "P" + "uls" + "ar" + "AC";
    }

    private String guiHistoryTitle(String name) {
        return PulsarAC.color("&#ECDD15История &8• &f" + (name == null ? "" : name));
    }

    private Material pacListSeverityPane(int pct) {
        // Fixed bands: 70 and above is red, 35..69 orange, below 35 lime; for example 50 gives
        // orange.
        if (pct >= 70) return Material.RED_STAINED_GLASS_PANE;
        if (pct >= 35) return Material.ORANGE_STAINED_GLASS_PANE;
        return Material.LIME_STAINED_GLASS_PANE;
    }

    /**
     * Opens the detection history GUI for one player.
     *
     * @param viewer receiving player
     * @param target target player UUID
     * @param name cached player name
     * @param page requested content page
     */
    public void openHistoryMenu(Player viewer, UUID target, String name, int page) {
        if (viewer == null || !viewer.isOnline() || target == null) return;

        if (name == null || name.isEmpty()) name = plugin.getNameForUuid(target);
        // Each history cell averages 10 hits, and a page has 45 cells filling rows 0 to 4; the
        // last row holds the controls.
        final int BUCKET = 10;
        final int CONTENT = 45;

        PersistedPacData pacData = plugin.buildPacDataSnapshot(target, name);

        // Collect all hits, from live state when present, otherwise from the stored snapshot.
        List<PlayerCombatState.HitHistoryLine> hits = new ArrayList<>();
        PlayerCombatState liveSt = plugin.statesMap().get(target);
        // Live hits take priority, read from the deque's tail toward its head; stored hits are
        // used only when there is no live state or it holds no hits.
        if (liveSt != null && liveSt.lastHits != null && !liveSt.lastHits.isEmpty()) {
            java.util.Iterator<PlayerCombatState.HitHistoryLine> it = liveSt.lastHits.descendingIterator();
            while (it.hasNext()) {
                hits.add(it.next());
            }
        } else if (pacData != null && pacData.lastHits != null) {
            hits.addAll(pacData.lastHits);
        }

        // Whether single spikes show is decided once for all hits and passed into every smoothing
        // call.
        boolean showSingleSpikes = plugin.spikeSuspicionActive(hits);

        List<double[]> buckets = new ArrayList<>();
        List<List<PlayerCombatState.HitHistoryLine>> bucketHits = new ArrayList<>();
        List<double[]> bucketSmoothed = new ArrayList<>();
        // Hits are cut into groups of 10 in list order; each group stores its average smoothed
        // value, its size, its hits and each hit's smoothed value. For example 25 hits make three
        // groups of 10, 10 and 5.
        for (int i = 0; i < hits.size(); i += BUCKET) {
            double si = 0.0;
            List<PlayerCombatState.HitHistoryLine> hv = new ArrayList<>();
            List<Double> sv = new ArrayList<>();
            for (int j = i; j < Math.min(i + BUCKET, hits.size()); j++) {
                PlayerCombatState.HitHistoryLine hl = hits.get(j);
                double sm = plugin.visualSmoothHitDisplay(hits, j, showSingleSpikes);
                si += sm;
                hv.add(hl);
                sv.add(sm);
            }
            if (!hv.isEmpty()) {
                buckets.add(new double[]{si / hv.size(), hv.size()});
                bucketHits.add(hv);
                double[] smArr = new double[sv.size()];
                for (int k = 0; k < sv.size(); k++) smArr[k] = sv.get(k);
                bucketSmoothed.add(smArr);
            }
        }

        // Pages count groups, not hits: 100 groups give ceil(100/45) = 3 pages, and the requested
        // page is clamped into 0..2.
        int totalPages = Math.max(1, (int) Math.ceil(buckets.size() / (double) CONTENT));
        page = Math.max(0, Math.min(page, totalPages - 1));

        HistoryGuiHolder holder = new HistoryGuiHolder(target, name, page);
        Inventory inv = Bukkit.createInventory(holder, 54, guiHistoryTitle(name));
        holder.setInventory(inv);

        ItemStack accent = makePane(Material.BLACK_STAINED_GLASS_PANE, "&#2B2205 ");
        for (int i = 45; i < 54; i++) inv.setItem(i, accent);

        int from = page * CONTENT;
        int to = Math.min(from + CONTENT, buckets.size());
        double pageSum = 0.0;
        int pageCount = 0;

        for (int idx = from; idx < to; idx++) {
            double[] b = buckets.get(idx);
            // Groups fill slots 0..44 in order, so the slot is the group's index within the page.
            int slot = idx - from;
            int pct = (int) Math.round(b[0] * 100.0);
            pageSum += b[0];
            pageCount++;
            List<PlayerCombatState.HitHistoryLine> hv = bucketHits.get(idx);
            double[] sm = bucketSmoothed.get(idx);
            boolean groupDetect = false;
            double detectMax = 0.0;
            int detectCount = 0;
            for (PlayerCombatState.HitHistoryLine hl : hv) {
                // Groups with any detected hit are marked with a warning line and always get a red
                // pane, whatever their average.
                if (hl.detect) {
                    groupDetect = true;
                    detectCount++;
                    detectMax = Math.max(detectMax, PulsarAC.clamp(hl.cheat01, 0.0, 1.0));
                }
            }

            List<String> lore = new ArrayList<>(hv.size() + 2);
            if (groupDetect) {
                lore.add(ChatColor.RED + "⚠ Детект в группе " + ChatColor.GRAY + "(" + detectCount + " шт, " + plugin.formatChanceColored(detectMax) + ChatColor.GRAY + ")");
            }
            lore.add(ChatColor.DARK_GRAY + "Удары в группе (" + hv.size() + "):");
            for (int hi = 0; hi < hv.size(); hi++) {
                PlayerCombatState.HitHistoryLine hl = hv.get(hi);
                // If a smoothed value is missing for a hit, the clamped raw chance is shown
                // instead.
                double shown = hi < sm.length ? sm[hi] : PulsarAC.clamp(hl.cheat01, 0.0, 1.0);
                lore.add(ChatColor.GRAY + "#" + (hi + 1) + " " + ChatColor.DARK_GRAY + plugin.formatHitDateTime(hl) + " " + ChatColor.GRAY + "Index " + plugin.formatChanceColored(shown) + (hl.detect ? ChatColor.RED + " ⚠" : ""));
            }

            Material pane = groupDetect ? Material.RED_STAINED_GLASS_PANE : pacListSeverityPane(pct);
            inv.setItem(slot, makeNavButton(pane, ChatColor.GRAY + "Index: " + plugin.formatChanceColored(b[0]), lore.toArray(new String[0])));
        }

        double overallIndex = 0.0;
        double heat = 0.0;
        if (!buckets.isEmpty()) {
            double sum = 0.0;
            // The heat value walks the groups from the last to the first, rising fast and falling
            // slowly: weight 0.22 when a group is at or above the current heat, 0.05 otherwise.
            // For example groups [0.5, 0.2] give 0.2 × 0.22 = 0.044, then 0.044 × 0.78 + 0.5 ×
            // 0.22 ≈ 0.144.
            for (int bi = buckets.size() - 1; bi >= 0; bi--) {
                double gi = buckets.get(bi)[0];
                sum += gi;
                double a = (gi >= heat) ? 0.22 : 0.05;
                heat = heat * (1.0 - a) + gi * a;
            }
            // The main index is the plain mean of all group averages, across every page, not just
            // the one shown.
            overallIndex = sum / buckets.size();
        }

        if (page > 0) {
            holder.slotActions.put(45, "prev");
            // The label shows the one-based number of the previous page; on zero-based page 2 it
            // reads page 2 of the total.
            inv.setItem(45, makeNavButton(Material.ARROW, ChatColor.YELLOW + "« Назад", ChatColor.GRAY + "Страница " + page + "/" + totalPages));
        }
        if (page < (totalPages - 1)) {
            holder.slotActions.put(46, "next");
            // The label shows the one-based number of the next page, page + 2.
            inv.setItem(46, makeNavButton(Material.ARROW, ChatColor.YELLOW + "Вперёд »", ChatColor.GRAY + "Страница " + (page + 2) + "/" + totalPages));
        }

        holder.slotActions.put(48, "spectate");
        inv.setItem(48, makeActionButton(Material.ENDER_PEARL, ChatColor.GREEN + "Наблюдать", "spectate", ChatColor.GRAY + "Перейти к игроку в spectator"));

        inv.setItem(49, makePane(Material.BLACK_STAINED_GLASS_PANE, "&8 "));
        inv.setItem(
                49,
                makeNavButton(
                        Material.ORANGE_STAINED_GLASS_PANE,
                        "&#ECDD15" + plugin.brandName() + " &8• &f" + name,
                        ChatColor.GRAY + "Основной Index: " + plugin.formatChanceColored(overallIndex),
                        ChatColor.GRAY + "Нагрев: " + plugin.formatChanceColored(heat),
                        ChatColor.GRAY + "Статус: " + plugin.onlineStateLabel(pacData != null && pacData.online),
                        ChatColor.GRAY + "Групп: " + buckets.size() + ChatColor.DARK_GRAY + " (1 = 10 ударов)",
                        ChatColor.GRAY + "Страница: " + (page + 1) + "/" + totalPages
                )
        );

        holder.slotActions.put(53, "back");
        inv.setItem(53, makeActionButton(Material.BARRIER, ChatColor.YELLOW + "К списку", "back", ChatColor.GRAY + "Назад к /pac list"));

        holder.slotActions.put(50, "clearall");
        inv.setItem(
                50,
                makeActionButton(
                        Material.LAVA_BUCKET,
                        ChatColor.RED + "Очистить",
                        "clearall",
                        ChatColor.GRAY + "Очистить удары и наказания игрока",
                        ChatColor.DARK_GRAY + "История, детекты, варны, бан",
                        ChatColor.DARK_GRAY + "Обучение не трогается"
                )
        );

        viewer.openInventory(inv);
    }

    private void openPlayerDetailMenu(Player viewer, UUID target, int returnPage) {
        // Falls back to a short UUID form when no name is known.
        String name = plugin.getNameForUuid(target);
        if (name == null) name = plugin.shortUuid(target);

        DetailGuiHolder holder = new DetailGuiHolder(target, Math.max(0, returnPage));
        Inventory inv = Bukkit.createInventory(holder, GUI_DETAIL_SIZE, guiDetailTitle());
        holder.setInventory(inv);

        ItemStack filler = makePane(Material.BLACK_STAINED_GLASS_PANE, "&#2B2205 ");
        ItemStack accentA = makePane(Material.ORANGE_STAINED_GLASS_PANE, "&#D7A110 ");
        ItemStack accentB = makePane(Material.ORANGE_STAINED_GLASS_PANE, "&#ECDD15 ");
        for (int i = 0; i < GUI_DETAIL_SIZE; i++) inv.setItem(i, filler);

        // Rows 0 and 5 get one accent colour, and columns 0 and 8 of rows 1..4 get the other.
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, accentA);
            inv.setItem(45 + i, accentA);
        }
        inv.setItem(9, accentB);
        inv.setItem(18, accentB);
        inv.setItem(27, accentB);
        inv.setItem(36, accentB);
        inv.setItem(17, accentB);
        inv.setItem(26, accentB);
        inv.setItem(35, accentB);
        inv.setItem(44, accentB);

        // Prefer the viewer's cached list entry for this player.
        ListGuiSession session = listGuiSessions.get(viewer.getUniqueId());
        PlayerHistorySummary summary = null;
        // The viewer's cached list entry is used so the profile matches what the list showed;
        // otherwise a minimal summary with name and current online state is built.
        if (session != null && session.entries != null) {
            for (PlayerHistorySummary s : session.entries) {
                if (s != null && target.equals(s.uuid)) {
                    summary = s;
                    break;
                }
            }
        }
        if (summary == null) {
            summary = new PlayerHistorySummary(target);
            summary.name = name;
            org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayer(target);
            summary.online = online != null && online.isOnline();
        }
        int displayPct = plugin.computePacDisplayIndexPct(summary);

        ItemStack header = makeNavButton(
                Material.ORANGE_STAINED_GLASS_PANE,
                "&#ECDD15" + plugin.brandName() + " &8• &fPLAYER PROFILE",
                ChatColor.DARK_GRAY + "────────────────",
                ChatColor.GRAY + "Игрок: " + ChatColor.WHITE + name,
                ChatColor.GRAY + "Индекс риска: " + plugin.formatChanceColored(PulsarAC.legacyPctTo01(displayPct)),
                ChatColor.GRAY + "Статус: " + plugin.onlineStateLabel(summary.online)
        );
        inv.setItem(4, header);

        // The summary is never null here, so the choice depends only on whether the viewer has a
        // list session.
        ItemStack detailHead = (session != null && summary != null)
                ? makePlayerHeadItem(session, summary)
                : makeOfflineHeadOnly(target);
        inv.setItem(13, detailHead);

        // These slot mappings match the slot fallback in the click handler, so both routes lead to
        // the same actions.
        holder.slotActions.put(30, "clear");
        holder.slotActions.put(32, "spectate");
        holder.slotActions.put(49, "back");

        inv.setItem(
                30,
                makeActionButton(
                        Material.RED_STAINED_GLASS_PANE,
                        ChatColor.RED + "Сбросить профиль",
                        "clear",
                        ChatColor.GRAY + "Очистить историю и локальные индексы",
                        ChatColor.DARK_GRAY + "Действие не трогает обучение"
                )
        );

        inv.setItem(
                32,
                makeActionButton(
                        Material.ENDER_PEARL,
                        ChatColor.GREEN + "Наблюдать",
                        "spectate",
                        ChatColor.GRAY + "Перейти к игроку",
                        ChatColor.GRAY + "и включить spectator-режим"
                )
        );

        inv.setItem(
                49,
                makeActionButton(
                        Material.BARRIER,
                        ChatColor.YELLOW + "Вернуться",
                        "back",
                        ChatColor.GRAY + "Назад к live-мониторингу"
                )
        );

        viewer.openInventory(inv);
    }

    private Material pacListSeverityMaterial(int severityPct) {
        if (severityPct >= 70) return Material.RED_DYE;
        if (severityPct >= 35) return Material.ORANGE_DYE;
        return Material.LIME_DYE;
    }

    private ItemStack createPacListSeverityBaseItem(int severityPct) {
        // Dye colour follows the same 70/35 bands as the pane colours.
        ItemStack item = new ItemStack(pacListSeverityMaterial(severityPct));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack getCachedPacListBaseHead(UUID uuid) {
        // A missing UUID gets a plain name tag that is not cached.
        if (uuid == null) return new ItemStack(Material.NAME_TAG);
        ItemStack cached = pacListBaseHeadCache.get(uuid);
        if (cached != null) return cached.clone();
        ItemStack created = makeOfflineHeadOnly(uuid);
        pacListBaseHeadCache.put(uuid, created.clone());
        return created;
    }

    private ItemStack getCachedPacListSeverityHead(PlayerHistorySummary s) {
        int fails = (s != null && s.uuid != null) ? plugin.liveFailsFor(s.uuid) : 0;
        // Items are grouped by live fails: more than 3 is red, 1..3 orange, 0 green; for example 2
        // fails use the orange key.
        String cacheKey = fails > 3 ? "f_red" : (fails >= 1 ? "f_orange" : "f_green");
        ItemStack cached = pacListSeverityHeadCache.get(cacheKey);
        if (cached != null) return cached.clone();

        // Only three items are ever stored here, one per key; callers always get a clone.
        Material mat = fails > 3 ? Material.RED_DYE : (fails >= 1 ? Material.ORANGE_DYE : Material.LIME_DYE);
        ItemStack created = new ItemStack(mat);
        ItemMeta meta = created.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            created.setItemMeta(meta);
        }
        pacListSeverityHeadCache.put(cacheKey, created.clone());
        return created;
    }

    private String severityBandKey(int severityPct) {
        if (severityPct >= 70) return "high";
        if (severityPct >= 35) return "medium";
        return "low";
    }

    private ItemStack makePlayerHeadItem(ListGuiSession session, PlayerHistorySummary s) {
        if (s == null) return new ItemStack(Material.NAME_TAG);

        // A session caches one finished card per UUID, so rebuilding pages in the same session
        // does not recompute its lore.
        if (session != null && s.uuid != null) {
            ItemStack cached = session.headItemCache.get(s.uuid);
            if (cached != null) return cached.clone();
        }

        String name = plugin.sanitizePacDisplayName(
                (s.name == null || s.name.isEmpty()) ? null : s.name,
                s.uuid
        );
        // If no display name can be made, the full UUID string or "unknown" is shown.
        if (name == null) name = s.uuid == null ? "unknown" : s.uuid.toString();

        int displayIndexPct = plugin.computePacDisplayIndexPct(s);
        int displayHeatPct = plugin.computePacListHeatPct(s);
        int liveFails = plugin.liveFailsFor(s.uuid);
        int effSeverityPct = plugin.effectiveListSeverityPct(s);
        // Name colour bands use the plugin's configurable thresholds, while the item type below
        // uses the fixed 70/35 bands.
        boolean redFlag = effSeverityPct >= plugin.displayHighPct;
        boolean goldFlag = effSeverityPct >= plugin.displayMediumPct;

        ItemStack item = getCachedPacListSeverityHead(s);
        Material sevMat = pacListSeverityMaterial(effSeverityPct);
        // The cached item's type follows live fails; it is switched to the colour of the effective
        // severity.
        if (item.getType() != sevMat) item.setType(sevMat);

        ItemMeta im = item.getItemMeta();
        // Without item meta the card is returned bare and not cached.
        if (im == null) return item;

        ChatColor detectColor = redFlag ? ChatColor.RED : (goldFlag ? ChatColor.GOLD : ChatColor.AQUA);
        ChatColor nameColor = redFlag ? ChatColor.RED : (goldFlag ? ChatColor.GOLD : ChatColor.WHITE);
        // A fail count in brackets is shown only when above zero, red when above 3 and gold
        // otherwise.
        String failTag = liveFails > 0
                ? " " + ChatColor.DARK_GRAY + "(" + (liveFails > 3 ? ChatColor.RED : ChatColor.GOLD) + liveFails + ChatColor.DARK_GRAY + ")"
                : "";

        im.setDisplayName(detectColor + "● " + nameColor + name + failTag);

        List<String> lore = new ArrayList<>(10);
        lore.add(ChatColor.GRAY + "Index: " + plugin.formatListIndexBar(displayIndexPct));
        lore.add(ChatColor.GRAY + "Heat:  " + plugin.formatListIndexBar(displayHeatPct));
        lore.add(ChatColor.DARK_GRAY + "────────────────");
        lore.add(ChatColor.GRAY + "Риск: " + plugin.triggerBandLabelColored(effSeverityPct) + ChatColor.DARK_GRAY + " • " + plugin.onlineStateLabel(s.online));
        lore.add(ChatColor.GRAY + "Клиент: " + ChatColor.WHITE + plugin.clientBrandLabel(s.uuid));

        int pingMs = plugin.playerPingMs(s.uuid);
        // Negative ping is shown as a dash; otherwise under 80 ms is green, under 160 yellow and
        // the rest red, so 120 ms shows yellow.
        String pingLbl = pingMs < 0
                ? ChatColor.DARK_GRAY + "—"
                : (pingMs < 80 ? ChatColor.GREEN : pingMs < 160 ? ChatColor.YELLOW : ChatColor.RED) + "" + pingMs + ChatColor.GRAY + " ms";
        lore.add(ChatColor.GRAY + "Пинг: " + pingLbl);
        lore.add(ChatColor.DARK_GRAY + " ");
        lore.add(ChatColor.AQUA + "Недавние удары");

        int shown = 0;
        // This loop only tells whether any non-null hit exists; the rows themselves are built
        // below.
        for (PlayerCombatState.HitHistoryLine h : s.last30Hits) {
            if (h == null) continue;
            if (shown++ >= PAC_LIST_COMPACT_CHECKS_SHOWN) break;
        }
        if (shown == 0) {
            lore.add(ChatColor.DARK_GRAY + "• " + ChatColor.GRAY + (s.online ? "Пока нет последних проверок" : "Нет сохранённых проверок для оффлайн-игрока"));
        } else {
            plugin.appendHitPercentRows(
                    lore,
                    s.last30Hits,
                    Math.min(PAC_LIST_COMPACT_CHECKS_SHOWN, Math.max(1, plugin.pacListMaxShown)),
                    PAC_LIST_COMPACT_CHECKS_PER_ROW
            );
        }
        lore.add(ChatColor.DARK_GRAY + " ");
        lore.add(ChatColor.YELLOW + "ЛКМ" + ChatColor.GRAY + " — открыть профиль");
        im.setLore(lore);
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(im);

        if (session != null && s.uuid != null) {
            // A clone is cached so later changes to the returned item cannot alter the session
            // cache.
            session.headItemCache.put(s.uuid, item.clone());
        }
        return item;
    }

    private ItemStack makeSeverityHead(PlayerHistorySummary s) {
        // The item type comes from the effective severity through the fixed 70/35 bands.
        return createPacListSeverityBaseItem(plugin.effectiveListSeverityPct(s));
    }

    private ItemStack makeSeverityHeadForPct(int severityPct, UUID seedUuid) {
        return createPacListSeverityBaseItem(severityPct);
    }

    private ItemStack makeOfflineHeadOnly(UUID uuid) {
        ItemStack item = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + plugin.shortUuid(uuid));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Reads a UUID from the item's persistent data first, then from a prefixed localized name;
     * malformed or missing values give null.
     */
    private UUID extractUuidFromItem(ItemStack item) {
        ItemMeta im = item == null ? null : item.getItemMeta();
        if (im == null) return null;

        try {
            String raw = im.getPersistentDataContainer().get(guiUuidKey(), PersistentDataType.STRING);
            if (raw != null && !raw.isEmpty()) {
                return UUID.fromString(raw);
            }
        } catch (Throwable ignored) {
        }

        String ln = im.getLocalizedName();
        if (ln == null) return null;
        String prefix = "pulsarac:uuid:";
        if (!ln.startsWith(prefix)) return null;
        try {
            return UUID.fromString(ln.substring(prefix.length()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The localized name is checked first because markGuiAction writes the action there;
     * persistent data is the second source.
     */
    private String extractGuiAction(ItemStack item) {
        ItemMeta im = item == null ? null : item.getItemMeta();
        if (im == null) return null;

        try {
            String ln = im.getLocalizedName();
            String prefix = "pulsarac:action:";
            if (ln != null && ln.startsWith(prefix)) {
                return ln.substring(prefix.length());
            }
        } catch (Throwable ignored) {
        }

        try {
            return im.getPersistentDataContainer().get(guiActionKey(), PersistentDataType.STRING);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void markGuiAction(ItemMeta meta, String action) {
        if (meta == null || action == null || action.isEmpty()) return;
        try {
            // Actions are stored lower-cased with a fixed locale so the text does not depend on
            // the server's default locale.
            meta.setLocalizedName("pulsarac:action:" + action.toLowerCase(java.util.Locale.ROOT));
        } catch (Throwable ignored) {
        }
    }

    private NamespacedKey guiUuidKey() {
        if (cachedGuiUuidKey == null) cachedGuiUuidKey = new NamespacedKey(plugin, "gui_uuid");
        return cachedGuiUuidKey;
    }

    private NamespacedKey guiActionKey() {
        if (cachedGuiActionKey == null) cachedGuiActionKey = new NamespacedKey(plugin, "gui_action");
        return cachedGuiActionKey;
    }

    private ItemStack makePane(Material mat, String name) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(PulsarAC.color(name));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Null or empty lore lines are skipped, and when every line is skipped no lore is set.
     */
    private ItemStack makeNavButton(Material mat, String name, String... loreLines) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(PulsarAC.color(name));
            if (loreLines != null && loreLines.length > 0) {
                List<String> lore = new ArrayList<>();
                for (String line : loreLines) {
                    if (line == null || line.isEmpty()) continue;
                    lore.add(PulsarAC.color(line));
                }
                if (!lore.isEmpty()) meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Same layout as makeNavButton, plus an action tag that the click handlers read back.
     */
    private ItemStack makeActionButton(Material mat, String name, String action, String... loreLines) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(PulsarAC.color(name));
            if (loreLines != null && loreLines.length > 0) {
                List<String> lore = new ArrayList<>();
                for (String line : loreLines) {
                    if (line == null || line.isEmpty()) continue;
                    lore.add(PulsarAC.color(line));
                }
                if (!lore.isEmpty()) meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            markGuiAction(meta, action);
            it.setItemMeta(meta);
        }
        return it;
    }

    private int clampPage(int page, int totalEntries, int pageSize) {
        // Same clamp as the list builder: 0 entries still give one page, so the result is always 0
        // or more.
        int pages = Math.max(1, (int) Math.ceil(totalEntries / (double) pageSize));
        return Math.max(0, Math.min(page, pages - 1));
    }

    private List<PlayerHistorySummary> loadPlayerHistorySummaries(Map<UUID, LiveListEntrySnapshot> liveSnapshots) throws Exception {
        // Entries are merged by UUID in four layers, each later one overriding fields from the
        // earlier ones: persisted summaries, queued events, saved profile data, then live online
        // players.
        Map<UUID, PlayerHistorySummary> map = new HashMap<>();

        // Base restore layer.
        List<PlayerHistorySummary> persistedSummaries = plugin.getPersistedSummariesCached();
        if (persistedSummaries != null) {
            for (PlayerHistorySummary src : persistedSummaries) {
                if (src == null || src.uuid == null) continue;
                // Summaries are copied field by field so the merge never changes the plugin's
                // cached list.
                PlayerHistorySummary copy = new PlayerHistorySummary(src.uuid);
                copy.name = src.name;
                copy.count = src.count;
                copy.lastTsMs = src.lastTsMs;
                copy.last3.addAll(src.last3);
                copy.recentDetections.addAll(src.recentDetections);
                map.put(copy.uuid, copy);
            }
        }

        // Queued detections layer.
        for (HistoryEvent ev : plugin.historyQueue) {
            // Events with a missing or malformed UUID are skipped rather than failing the load.
            if (ev == null || ev.uuid == null || ev.uuid.isEmpty()) continue;
            UUID uid;
            try {
                uid = UUID.fromString(ev.uuid);
            } catch (Exception ignored) {
                continue;
            }

            PlayerHistorySummary s = map.get(uid);
            if (s == null) {
                s = new PlayerHistorySummary(uid);
                s.name = plugin.sanitizePacDisplayName(ev.player, uid);
                s.lastTsMs = ev.tsMs;
                map.put(uid, s);
            }

            // Every queued event adds one to the count; the name follows the newest event that has
            // a player name.
            s.count++;
            if (ev.tsMs >= s.lastTsMs) {
                s.lastTsMs = ev.tsMs;
                if (ev.player != null && !ev.player.isEmpty()) {
                    s.name = plugin.sanitizePacDisplayName(ev.player, uid);
                }
            }
            // Keep at most three events, replacing the oldest once full.
            if (s.last3.size() < 3) {
                s.last3.add(0, ev);
                if (s.last3.size() > 3) s.last3.remove(3);
            } else if (!s.last3.isEmpty() && ev.tsMs > s.last3.get(s.last3.size() - 1).tsMs) {
                s.last3.add(ev);
                s.last3.sort((a, b) -> Long.compare(b.tsMs, a.tsMs));
                while (s.last3.size() > 3) s.last3.remove(s.last3.size() - 1);
            }
        }

        // Persisted PAC data layer: saved profiles override base history data.
        if (plugin.persistPacDataEnabled && !plugin.persistedPacData.isEmpty()) {
            // Saved profile values replace the earlier scores, and saved hits replace the hit
            // list, limited to the configured list maximum.
            for (PersistedPacData stored : plugin.persistedPacData.values()) {
                if (stored == null || stored.uuid == null) continue;
                PlayerHistorySummary s = map.computeIfAbsent(stored.uuid, PlayerHistorySummary::new);

                if (stored.name != null && !stored.name.isEmpty()) {
                    s.name = plugin.sanitizePacDisplayName(stored.name, stored.uuid);
                }

                s.currentTriggerPct = stored.currentTriggerPct;
                s.currentConfidencePct = stored.currentConfidencePct;
                s.chance15mPct = stored.chance15mPct;
                s.recentHitAvgPct = stored.recentHitAvgPct;
                s.suspiciousHits5 = stored.suspiciousHits5;
                s.currentEma = stored.currentEma;
                s.currentEvidence = stored.currentEvidence;
                s.reachMed1s = stored.reachMed1s;
                s.reachHigh1s = stored.reachHigh1s;
                s.dominantType = stored.dominantType;
                s.last30Hits.clear();
                s.last30Hits.addAll(plugin.copyHitHistoryLines(stored.lastHits, plugin.pacListMaxShown));
            }
        }

        // Current live layer: live online players override stored snapshots.
        if (liveSnapshots != null) {
            // Live values override everything before them; hits are replaced only when the live
            // list has some, so an online player with no hits yet keeps the saved ones.
            for (LiveListEntrySnapshot snap : liveSnapshots.values()) {
                if (snap == null || snap.uuid == null) continue;
                PlayerHistorySummary s = map.computeIfAbsent(snap.uuid, PlayerHistorySummary::new);

                if (snap.name != null && !snap.name.isEmpty()) {
                    s.name = plugin.sanitizePacDisplayName(snap.name, snap.uuid);
                }

                s.online = snap.online;
                s.currentTriggerPct = snap.currentTriggerPct;
                s.currentConfidencePct = snap.currentConfidencePct;
                s.chance15mPct = snap.chance15mPct;
                s.heatPct = snap.heatPct;
                s.recentHitAvgPct = snap.recentHitAvgPct;
                s.suspiciousHits5 = snap.suspiciousHits5;
                s.currentEma = snap.currentEma;
                s.currentEvidence = snap.currentEvidence;
                s.reachMed1s = snap.reachMed1s;
                s.reachHigh1s = snap.reachHigh1s;
                s.dominantType = snap.dominantType;

                if (snap.last30Hits != null && !snap.last30Hits.isEmpty()) {
                    s.last30Hits.clear();
                    s.last30Hits.addAll(snap.last30Hits);
                }
            }
        }

        // Derived values are filled after all layers are merged so they see the final fields; the
        // dominant type falls back to the newest queued event's type, then to "NORMAL".
        for (PlayerHistorySummary s : map.values()) {
            if (s == null) continue;
            s.historicalSeverityPct = plugin.computeHistoricalSeverityPct(s);
            s.detectCountPct = plugin.computeDetectCountPressurePct(s.count);
            if (s.dominantType == null || s.dominantType.isEmpty()) {
                String fallbackType = null;
                if (!s.last3.isEmpty() && s.last3.get(0) != null) {
                    fallbackType = s.last3.get(0).type;
                }
                s.dominantType = (fallbackType == null || fallbackType.isEmpty()) ? "NORMAL" : fallbackType;
            }
            s.sortSeverityPct = plugin.effectiveListSeverityPct(s);
        }

        List<PlayerHistorySummary> res = new ArrayList<>(map.values());
        // The returned list is a new list sorted by the list order rules, so callers can wrap or
        // copy it freely.
        res.sort(this::comparePacListEntries);
        return res;
    }

    /**
     * Orders by sort group ascending, then severity, detection count and last time all descending,
     * then name ascending ignoring case. For example, two online high-risk players with severity
     * 80 and 75 put the 80 first, and any online entry comes before any offline one.
     */
    private int comparePacListEntries(PlayerHistorySummary a, PlayerHistorySummary b) {
        int cmpGroup = Integer.compare(pacListSortGroup(a), pacListSortGroup(b));
        if (cmpGroup != 0) return cmpGroup;

        int cmpSeverity = Integer.compare(b.sortSeverityPct, a.sortSeverityPct);
        if (cmpSeverity != 0) return cmpSeverity;

        int cmpCount = Integer.compare(b.count, a.count);
        if (cmpCount != 0) return cmpCount;

        int cmpTs = Long.compare(b.lastTsMs, a.lastTsMs);
        if (cmpTs != 0) return cmpTs;

        String an = a.name == null ? "" : a.name.toLowerCase(java.util.Locale.ROOT);
        String bn = b.name == null ? "" : b.name.toLowerCase(java.util.Locale.ROOT);
        return an.compareTo(bn);
    }

    private List<PlayerHistorySummary> reorderPacListByLiveSeverity(List<PlayerHistorySummary> entries) {
        // Empty or null input is returned as it is.
        if (entries == null || entries.isEmpty()) return entries;

        List<PlayerHistorySummary> ordered = new ArrayList<>(entries);
        // Severity is recomputed right before sorting so the order reflects current values rather
        // than those from load time.
        for (PlayerHistorySummary s : ordered) {
            if (s == null) continue;
            s.sortSeverityPct = plugin.effectiveListSeverityPct(s);
        }
        ordered.sort(this::comparePacListEntries);
        return ordered;
    }

    private int pacListSortGroup(PlayerHistorySummary s) {
        if (s == null) return 6;
        boolean online = s.online;
        // Online players take groups 0..2 and offline ones 3..5 by severity band, high first; null
        // sorts last with 6. For example an offline player below the medium threshold is in group
        // 5.
        int colorLevel = s.sortSeverityPct >= plugin.displayHighPct ? 0 : (s.sortSeverityPct >= plugin.displayMediumPct ? 1 : 2);
        return (online ? 0 : 3) + colorLevel;
    }


    private void clearHistoryForPlayerAsync(Player actor, UUID target, int returnPage) {
        try {
            // In-memory history is removed and caches invalidated at once; the list reopens with
            // forceReload only after the store delete, so the rebuild cannot pick up old history.
            plugin.persistedPacData.remove(target);
            plugin.historyQueue.removeIf(ev -> ev != null && target.toString().equals(ev.uuid));
        } catch (Throwable ignored) {
        }

        // The first invalidation stops a list open in the meantime from reusing the old snapshot,
        // and raises the generation so loads already running store their result as stale.
        invalidatePacListCaches();

        if (actor != null && actor.isOnline()) {
            actor.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &aДетекты очищены."));
        }

        // The store delete and the save request run off the main thread; a failed delete is
        // ignored and the save is still requested.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.historySink.deleteUuid(target.toString());
            } catch (Throwable ignored) {
            }
            plugin.requestPersistedPacDataSave();
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Invalidated again after the delete so any load that began between the two steps
                // is marked stale, then the list is reopened with a forced reload at the given
                // page.
                invalidatePacListCaches();
                if (actor != null && actor.isOnline()) openDetectionsList(actor, returnPage, true);
            });
        });
    }

    private void spectateTarget(Player viewer, UUID targetUuid) {
        if (viewer == null || targetUuid == null) return;

        // A target on this server is watched directly; otherwise a proxy lookup is needed, and
        // that needs proxy mode and a known name.
        Player local = Bukkit.getPlayer(targetUuid);
        if (local != null) {
            spectateLocal(viewer, local);
            return;
        }

        if (!plugin.velocityEnabled) {
            viewer.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cИгрок не на этом сервере (и прокси-режим отключён)."));
            return;
        }

        final String targetName = plugin.getNameForUuid(targetUuid);
        if (targetName == null || targetName.isEmpty()) {
            viewer.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cИгрок оффлайн."));
            return;
        }

        // Ask other backends where the target is; give up after 60 ticks without a reply.
        plugin.pendingProxyLookup.put(viewer.getUniqueId(), targetUuid);
        plugin.sendWhereQueryAll(viewer, targetName, targetUuid);
        UUID viewerId = viewer.getUniqueId();
        // After 60 ticks the viewer is told no answer came, but only if the pending entry still
        // names this target; a removed or replaced entry means nothing is sent.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            UUID exp = plugin.pendingProxyLookup.get(viewerId);
            if (exp != null && exp.equals(targetUuid)) {
                plugin.pendingProxyLookup.remove(viewerId);
                Player v = Bukkit.getPlayer(viewerId);
                if (v != null && v.isOnline()) {
                    v.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cНе удалось определить сервер игрока (нет ответа от прокси)."));
                }
            }
        }, 60L);
    }

    /**
     * Starts spectator teleport for a locally online target player.
     */
    public void spectateLocal(Player viewer, Player target) {
        if (viewer == null || target == null) return;
        if (!viewer.isOnline() || !target.isOnline()) return;

        // The location is cloned before anything else so later changes to the target's location
        // object do not move the teleport point.
        final Location targetLoc = target.getLocation().clone();
        viewer.closeInventory();

        // The game mode is switched before the teleport; a failure here is ignored and the
        // teleport is still tried.
        try {
            if (viewer.getGameMode() != GameMode.SPECTATOR) viewer.setGameMode(GameMode.SPECTATOR);
        } catch (Throwable ignored) {
        }

        try {
            // The teleport is tried with a plugin cause first, then without a cause if that
            // throws.
            viewer.teleport(targetLoc, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } catch (Throwable ignored) {
            try { viewer.teleport(targetLoc); } catch (Throwable ignored2) {}
        }

        // Delay spectator target binding by two ticks so the teleport is already applied.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Either player may have left during the two-tick wait, and the game mode is checked
            // again since it may have changed since the teleport.
            if (!viewer.isOnline() || !target.isOnline()) return;
            try {
                if (viewer.getGameMode() != GameMode.SPECTATOR) viewer.setGameMode(GameMode.SPECTATOR);
            } catch (Throwable ignored) {
            }
            try {
                viewer.setSpectatorTarget(target);
                viewer.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &aSpectating &f" + target.getName()));
            } catch (Throwable ignored) {
                viewer.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cНе удалось перейти в наблюдение за игроком."));
            }
        }, 2L);
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST)
    public void onAcGuiDrag(InventoryDragEvent e) {
        // Any drag while one of these screens is on top is cancelled, including drags that stay in
        // the player's own inventory.
        Inventory top = e.getView().getTopInventory();
        if (top == null) return;
        if (top.getHolder() instanceof AcGuiHolder) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST)
    public void onAcGuiClose(InventoryCloseEvent e) {
    }

}
