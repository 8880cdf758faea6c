/*
 * Routes the plugin's /pac command and its tab completion. onCommand wraps handlePacCommand so
 * that any thrown error is logged and answered with a generic message. handlePacCommand checks
 * startup state, then dispatches on the lower-cased first argument, either to inline branches or
 * to the item and panel helpers. Most branches check a pulsarac.ac.* permission node and the
 * argument count, then read or change state held by the PulsarAC instance: hit-notify settings,
 * warn-click tokens, the pending model switch and the holographic viewers. The panel branch makes
 * its HTTP call on an async task and replies back on the main thread, and tab completion applies
 * the same permission gates.
 */
package pulsar.pulsar.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pulsar.pulsar.PulsarAC;
import pulsar.pulsar.admin.HitNotifySetting;
import pulsar.pulsar.admin.PacTargetLookup;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.history.PersistedPacData;
import pulsar.pulsar.punish.WarnClick;

/**
 * Keeps no per-player state of its own; every setting, token and list it touches is held by the
 * plugin instance.
 */
public final class PacCommandHandler {

    /**
     * Every branch reads config values, flags and shared maps through this reference.
     */
    private final PulsarAC plugin;

    /**
     * Default endpoint for panel token requests, used only when the config has no "panel.url"
     * value.
     */
    private static final String PANEL_MINT_URL = "https://backend.example/api/panel_token";
    /**
     * Inserted into the panel request body as the "key" field without passing through jsonEscape,
     * unlike the other three fields.
     */
    private static final String PANEL_MINT_KEY = "YOUR_PANEL_MINT_KEY";

    public PacCommandHandler(PulsarAC plugin) {
        this.plugin = plugin;
    }


    /**
     * Catches Throwable so that a failure in any subcommand reaches both the console and the
     * sender, and still returns true so Bukkit does not add its own usage reply. A null label is
     * logged as "pac".
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            return handlePacCommand(sender, command, label, args);
        } catch (Throwable t) {
            plugin.getLogger().warning("Command /" + (label == null ? "pac" : label)
                    + " failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            // The sender can be null here, so the chat reply is skipped in that case and only the
            // log line remains.
            if (sender != null) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&cОшибка при выполнении команды. Проверь консоль сервера.")));
            }
            return true;
        }
    }

    /** /pac panel: mint a token for this server and reply with the panel link. */
    private boolean handlePacPanelCommand(CommandSender sender) {
        // The permission is checked before any network work is started.
        if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.panel")) {
            sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                    + " &cНет прав: &fpulsarac.ac.panel"));
            return true;
        }
        // Sent at once because the link arrives later from a separate task, which can take several
        // seconds.
        sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                + " &7Генерирую ссылку на панель…"));
        // Запрос к бэкенду идёт в async, ответ отправителю — в main thread.
        final String group = plugin.networkEnabled ? (plugin.networkGroupId == null ? "" : plugin.networkGroupId) : "";
        // Captured on the main thread, before the async task starts, together with the group and
        // server id.
        final String srvName = plugin.getServer().getName();
        // Sent as serverId; empty when no id has been assigned.
        final String cid = plugin.remoteAssignedServerId == null ? "" : plugin.remoteAssignedServerId;
        // Runs off the main thread because the connect, write and read below block, and each may
        // wait up to its timeout.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // These defaults stand unless a 2xx reply with a URL is parsed, so any exception or
            // error status ends with the failure message.
            boolean ok = false;
            boolean reused = false;
            String url = "";
            String exp = "";
            try {
                // The JSON is built by hand, with each caller-derived value escaped through
                // PulsarAC.jsonEscape.
                String body = "{\"group\":\"" + PulsarAC.jsonEscape(group)
                        + "\",\"server\":\"" + PulsarAC.jsonEscape(srvName)
                        + "\",\"serverId\":\"" + PulsarAC.jsonEscape(cid)
                        + "\",\"key\":\"" + PANEL_MINT_KEY + "\"}";
                java.net.HttpURLConnection con =
                        (java.net.HttpURLConnection) new java.net.URL(plugin.getConfig().getString("panel.url", PANEL_MINT_URL)).openConnection();
                con.setRequestMethod("POST");
                // Connect and read each allow 6000 ms, so a dead backend can hold the task for
                // about 12 seconds before the failure reply.
                con.setConnectTimeout(6000);
                con.setReadTimeout(6000);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the request stream, which must finish before
                // getResponseCode sends the request and reads the status.
                try (java.io.OutputStream os = con.getOutputStream()) {
                    os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                int code = con.getResponseCode();
                // Non-2xx replies are read from the error stream, which can be null, hence the
                // check below.
                java.io.InputStream is = code >= 200 && code < 300
                        ? con.getInputStream() : con.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    java.util.Scanner sc = new java.util.Scanner(is, "UTF-8");
                    while (sc.hasNextLine()) sb.append(sc.nextLine());
                    sc.close();
                }
                String resp = sb.toString();
                // Only a 2xx body is parsed; an error body is read and then dropped.
                if (code >= 200 && code < 300) {
                    url = PulsarAC.jsonField(resp, "url");
                    // The reuse flag is found by a plain substring match that accepts either
                    // spacing after the colon.
                    reused = resp.contains("\"reused\":true") || resp.contains("\"reused\": true");
                    // Seconds become whole hours by rounding: expiresInSec 5400 gives 1.5, which
                    // rounds to 2 and shows as "2ч"; 86399 rounds to 24.
                    long hrs = Math.round(PulsarAC.jsonNum(resp, "expiresInSec") / 3600.0);
                    exp = hrs + "ч";
                    // Success needs a non-empty url; a 2xx reply without one still counts as a
                    // failure.
                    ok = url != null && !url.isEmpty();
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("PulsarAC /pac panel token error: " + t.getMessage());
            }
            // Copied into final locals because the lambda below cannot capture the reassigned
            // variables.
            final boolean fok = ok;
            final boolean freused = reused;
            final String furl = url;
            final String fexp = exp;
            // Hands the reply back to the main thread, where chat messages and the Spigot
            // component API are used.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!fok) {
                    sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                            + " &cНе удалось получить ссылку (бэкенд недоступен)."));
                    return;
                }
                // Only a reused link shows the computed hours; a new link always shows the fixed
                // 24-hour text.
                String head = freused
                        ? "&7Ссылка уже создана (действует ещё ~" + fexp + "):"
                        : "&aПанель создана (действует 24 часа):";
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› " + head));
                // Players get a clickable, underlined link with hover text; the console and other
                // senders get the bare URL as plain text.
                if (sender instanceof Player) {
                    TextComponent tc = new TextComponent(PulsarAC.color("   &b&n" + furl));
                    tc.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, furl));
                    tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(PulsarAC.color("&7Открыть панель")).create()));
                    ((Player) sender).spigot().sendMessage(tc);
                } else {
                    sender.sendMessage(PulsarAC.color("   &b" + furl));
                }
            });
        });
        return true;
    }

    private boolean handlePacItemCommand(CommandSender sender, String[] args) {
        // The sender is used for every reply below, so a null sender ends here.
        if (sender == null) return true;
        // Access is checked before the player check, so a console without access sees the
        // permission message rather than the player-only one.
        if (!plugin.hasPacItemAccess(sender)) {
            sender.sendMessage(PulsarAC.color(plugin.prefixed(
                    "&cНет прав: &fpulsarac.ac.item &7или &fpulsarac.ac&7/&fpulsarac.admin")));
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(PulsarAC.color(plugin.prefixed(
                    "&cКоманду может использовать только игрок — предмет выдаётся вам в руки.")));
            return true;
        }
        // A name after "item" is required; without it the usage lines are sent and nothing is
        // given.
        if (args == null || args.length < 2) {
            sender.sendMessage(PulsarAC.color(plugin.prefixed(
                    "&cИспользование: &f/pac item <" + "magnetbow|tntsnowball|pigegg|zombieegg" + ">")));
            sender.sendMessage(PulsarAC.color(plugin.prefixed(
                    "&7Названия: &fmagnetbow&7, &ftntsnowball&7, &fpigegg&7, &fzombieegg")));
            return true;
        }
        Player target = (Player) sender;
        // Arguments from index 1 on are joined with spaces, so "/pac item pig egg" reaches the
        // normalizer as "pig egg".
        String rawName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // The normalized key is compared with exactly four keys below; any other key, including
        // null, falls to the unknown-item branch.
        String type = plugin.normalizePacAdminItemName(rawName);

        org.bukkit.inventory.ItemStack item;
        String shownName;
        // Each branch picks the plugin factory for the item and the Russian name shown in the
        // confirmation.
        if ("magnetsword".equals(type)) {
            item = plugin.createPacMagnetBow(target);
            shownName = "магнитный лук";
        } else if ("tntbow".equals(type)) {
            item = plugin.createPacTntSnowball(target);
            shownName = "TNT-снежок";
        } else if ("pigegg".equals(type)) {
            item = plugin.createPacPigEgg(target);
            shownName = "яйцо свиньи";
        } else if ("zombieegg".equals(type)) {
            item = plugin.createPacZombieEgg(target);
            shownName = "Яйцо орды";
        } else {
            sender.sendMessage(PulsarAC.color(plugin.prefixed(
                    "&cНеизвестный предмет: &f" + rawName)));
            sender.sendMessage(PulsarAC.color(plugin.prefixed(
                    "&7Доступно: &fmagnetbow&7, &ftntsnowball&7, &fpigegg&7, &fzombieegg")));
            return true;
        }

        // The item is handed over only once a known key has chosen it, and always to the sender.
        plugin.givePacAdminItem(target, item);
        sender.sendMessage(PulsarAC.color(plugin.prefixed(
                "&aВы получили админ-предмет: &f" + shownName + "&a.")));
        return true;
    }

    private boolean handlePacCommand(CommandSender sender, Command command, String label, String[] args) {
        // A command registered under the name "reload" is handled before the startup check, so
        // reload stays available while PacketEvents is not ready.
        if (command != null && command.getName().equalsIgnoreCase("reload")) {
            plugin.handlePluginReload(sender);
            return true;
        }

        // Every other subcommand needs full startup, ready protocol state and a protocol manager.
        if (!plugin.fullyStarted || !plugin.protocolReady || plugin.protocolManager == null) {
            sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cПлагин не запущен: ожидаю PacketEvents."));
            return true;
        }

        // With no arguments a help screen is printed, and each optional line appears only if the
        // sender has the matching permission.
        if (args.length == 0) {
            sender.sendMessage("");
            sender.sendMessage(PulsarAC.color("  " + plugin.animatedBrand() + " &8· &7панель модерации"));
            sender.sendMessage("");
            sender.sendMessage(PulsarAC.color("  &e/pac list &8· &7Live-монитор игроков и рисков"));
            sender.sendMessage(PulsarAC.color("  &e/pac history &8<ник> &8· &7профиль последних PvP-ударов"));
            sender.sendMessage(PulsarAC.color("  &e/pac notifications &8[радиус|ник|off] &8· &7уведомления о боях"));
            sender.sendMessage(PulsarAC.color("  &e/pac holographic &8[on|off] &8· &7голограммы над игроками"));
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.panel")) {
                sender.sendMessage(PulsarAC.color("  &e/pac panel &8· &7ссылка на веб-панель модерации"));
            }
            if (plugin.hasPacItemAccess(sender)) {
                sender.sendMessage(PulsarAC.color("  &e/pac item &8<magnetbow|tntsnowball|pigegg|zombieegg> &8· &7админ-предмет себе"));
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.ban")) {
                sender.sendMessage(PulsarAC.color("  &e/pac ban &8<ник> <время> <причина> &8· &7наказание и ban"));
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.reload")) {
                sender.sendMessage(PulsarAC.color("  &e/pac reload &8· &7перезагрузка конфига"));
            }
            sender.sendMessage("");
            return true;
        }

        // Lower-cased with Locale.ROOT so subcommand matching does not depend on the server
        // locale, for example the Turkish dotless i.
        final String sub = args[0].toLowerCase(Locale.ROOT);

        // item, spec and panel go to separate handlers; spec does its own permission checks in the
        // spec manager.
        if (sub.equals("item")) {
            return handlePacItemCommand(sender, args);
        }
        if (sub.equals("spec")) {
            return plugin.specManager().handleCommand(sender, args);
        }
        if (sub.equals("panel")) {
            return handlePacPanelCommand(sender);
        }
        if (sub.equals("notifications")) {
            // Settings are keyed by the player's UUID, so only a player can hold one.
            if (!(sender instanceof Player)) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &cКоманда доступна только игроку."));
                return true;
            }
            Player p = (Player) sender;
            if (!PulsarAC.hasPacPermissionNode(p, "pulsarac.ac.notifications")) {
                p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &cНет прав: &fpulsarac.ac.notifications"));
                return true;
            }
            // With an argument the setting is set rather than toggled: off words remove it, on
            // words choose server-wide, a number chooses a radius, anything else is tried as a
            // player name.
            if (args.length >= 2) {
                String v = args[1].toLowerCase(Locale.ROOT);
                if (v.equals("off") || v.equals("false") || v.equals("disable")) {
                    plugin.hitNotifySettingsMap().remove(p.getUniqueId());
                    p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                            + " &7Уведомления о ударах: &cВЫКЛ&7."));
                    return true;
                }
                if (v.equals("on") || v.equals("all") || v.equals("*") || v.equals("server")) {
                    // Server-wide mode is stored as a setting of -1.0, as the reply text shows.
                    plugin.hitNotifySettingsMap().put(p.getUniqueId(), new HitNotifySetting(-1.0));
                    p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                            + " &7Уведомления о ударах: &aВКЛ &7(весь сервер)."));
                    return true;
                }
                // A null result means the argument is not a number, so it is tried as a player
                // name.
                Double blocks = PulsarAC.tryParseDouble(v);
                if (blocks == null) {
                    // An exact name match is tried first; Bukkit.getPlayer then allows a partial
                    // name match.
                    Player tracked = Bukkit.getPlayerExact(args[1]);
                    if (tracked == null) tracked = Bukkit.getPlayer(args[1]);
                    if (tracked != null && tracked.isOnline()) {
                        plugin.hitNotifySettingsMap().put(p.getUniqueId(),
                                new HitNotifySetting(-1.0, tracked.getUniqueId()));
                        p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                                + " &7Уведомления о ударах: &aВКЛ &7(все удары игрока: &f"
                                + tracked.getName() + "&7)."));
                        return true;
                    }
                    p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                            + " &cИспользование: &f/pac notifications [радиус_в_блоках|ник|off]"));
                    return true;
                }
                // Zero or a negative number is treated the same as "on" and stores server-wide
                // mode.
                if (blocks <= 0.0) {
                    plugin.hitNotifySettingsMap().put(p.getUniqueId(), new HitNotifySetting(-1.0));
                    p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                            + " &7Уведомления о ударах: &aВКЛ &7(весь сервер)."));
                    return true;
                }
                // The radius is clamped to 1..100000 and stored squared: 30 stores 900.0, 0.5
                // becomes 1 and stores 1.0. The reply shows the rounded radius, not the squared
                // value.
                double r = PulsarAC.clamp(blocks, 1.0, 100000.0);
                plugin.hitNotifySettingsMap().put(p.getUniqueId(), new HitNotifySetting(r * r));
                p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &7Уведомления о ударах: &aВКЛ &7(радиус: &f"
                        + (int) Math.round(r) + " &7блоков)."));
                return true;
            }
            // Without an argument the setting toggles: an existing one is removed, otherwise
            // server-wide mode is stored.
            if (plugin.hitNotifySettingsMap().remove(p.getUniqueId()) != null) {
                p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &7Уведомления о ударах: &cВЫКЛ&7."));
            } else {
                plugin.hitNotifySettingsMap().put(p.getUniqueId(), new HitNotifySetting(-1.0));
                p.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &7Уведомления о ударах: &aВКЛ &7(весь сервер)."));
            }
            return true;
        }

        if (sub.equals("punish")) {
            // The pattern variable binds the cast player as admin for the rest of the branch.
            if (!(sender instanceof Player admin)) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &cКоманда доступна только игроку."));
                return true;
            }
            if (!PulsarAC.hasPacPermissionNode(admin, "pulsarac.ac.punish")) {
                admin.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &cНет прав: &fpulsarac.ac.punish"));
                return true;
            }
            if (args.length < 2) {
                admin.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›"
                        + " &cНеверные аргументы."));
                return true;
            }

            // The token selects a pending warn-click entry in plugin.warnClicks.
            String token = args[1];
            WarnClick wc = plugin.warnClicks.get(token);
            long now = System.currentTimeMillis();
            // Unknown and expired tokens get the same reply; remove also clears the expired entry
            // from the map.
            if (wc == null || now > wc.expiresAtMs) {
                plugin.warnClicks.remove(token);
                admin.sendMessage(PulsarAC.color(plugin.warnClickNoLonger));
                return true;
            }

            if (wc.used) {
                admin.sendMessage(PulsarAC.color(plugin.warnClickAlready));
                return true;
            }
            // Re-checks the flag under the lock so that two clicks passing the unlocked check at
            // the same moment cannot both claim the token. The unlocked check above only gives an
            // early answer. The flag is set before anything else runs, so the token is spent even
            // when the detect type is disabled; a refused start gives it back.
            synchronized (wc) {
                if (wc.used) {
                    admin.sendMessage(PulsarAC.color(plugin.warnClickAlready));
                    return true;
                }
                wc.used = true;
            }

            // This returns before any command runs, and the token stays spent.
            if (!plugin.isPunishmentEnabledForDetectType(wc.detectType)) {
                admin.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&eНаказание для этого детекта отключено в config.yml.")));
                return true;
            }

            // The suspect is looked up online by UUID, with a fallback to the stored name and then
            // to "" so message placeholders never get null.
            Player suspect = Bukkit.getPlayer(wc.suspect);
            String suspectName = (suspect != null) ? suspect.getName() : wc.suspectName;
            if (suspectName == null) suspectName = "";

            // Commands come from the "punishments.high" config list; only when that list is empty
            // is the single warn-click command used, with a leading slash removed. For example
            // "/kick {player}" becomes "kick {player}", and a blank value leaves no commands.
            List<String> cmds = plugin.getCommandList("punishments.high");
            if (cmds.isEmpty()) {
                String cmdRaw = (plugin.warnClickCommand == null) ? "" : plugin.warnClickCommand.trim();
                if (cmdRaw.startsWith("/")) cmdRaw = cmdRaw.substring(1);
                cmds = cmdRaw.isEmpty() ? Collections.emptyList() : Collections.singletonList(cmdRaw);
            }

            boolean punishAccepted;
            // An online suspect gets the punish sequence on the player object; an offline one gets
            // the commands dispatched at once by name with a null second argument.
            if (suspect != null && suspect.isOnline()) {
                punishAccepted = plugin.startPunishSequence(
                        suspect,
                        cmds,
                        admin.getName(),
                        admin.getUniqueId(),
                        "click_punish",
                        "high",
                        0,
                        plugin.punishHighDropsEnabled
                );
            } else {
                punishAccepted = plugin.dispatchPunishCommandsNow(
                        suspectName,
                        null,
                        cmds,
                        admin.getName(),
                        admin.getUniqueId(),
                        "click_punish",
                        "high"
                );
            }
            // A refused punishment releases the token so the same click can be tried again.
            if (!punishAccepted) {
                wc.used = false;
                admin.sendMessage(PulsarAC.color(plugin.prefixed("&cНе удалось выполнить наказание для &f" + suspectName + "&c.")));
                return true;
            }

            // The done message fills {player} with the resolved name and {admin} with the clicking
            // player's name.
            admin.sendMessage(PulsarAC.color(
                    plugin.warnClickDone.replace("{player}", suspectName).replace("{admin}", admin.getName())
            ));
            return true;
        }

        if (sub.equals("ban") || sub.equals("banip")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.ban")) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed("&cНет прав.")));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&cИспользование: &f/pac " + sub + " <ник> [причина]")));
                return true;
            }

            // Everything after the target name is the reason; a blank reason becomes the default
            // text, so the ban command never ends without one.
            String targetName = args[1];
            String reason = "";
            if (args.length >= 3) {
                reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
            }
            if (reason.isEmpty()) {
                reason = "Причина не указана";
            }

            // A blank or null sender name is recorded as "console".
            String adminName = (sender != null && sender.getName() != null && !sender.getName().trim().isEmpty())
                    ? sender.getName().trim()
                    : "console";

            boolean ipBan = sub.equals("banip");
            String commandName = ipBan ? "ban-ip" : "ban";
            // {player} is left as a placeholder in the command text; the target name is not put
            // into the command here.
            String banCmd = commandName + " {player} " + reason;
            List<String> cmds = Collections.singletonList(banCmd);

            // An exact name match is tried first, then Bukkit's partial match.
            Player suspect = Bukkit.getPlayerExact(targetName);
            if (suspect == null) {
                suspect = Bukkit.getPlayer(targetName);
            }

            boolean accepted;
            // Only player senders pass a UUID; a console sender passes null. The sequence runs at
            // level "high" with the argument 12.
            if (suspect != null && suspect.isOnline()) {
                accepted = plugin.startPunishSequence(
                        suspect,
                        cmds,
                        adminName,
                        sender instanceof Player ? ((Player) sender).getUniqueId() : null,
                        ipBan ? "manual_banip" : "manual_ban",
                        "high",
                        12,
                        plugin.punishHighDropsEnabled
                );
                // A refusal while a sequence for this player is already active gets its own
                // message; any other refusal falls through to the generic failure reply.
                if (!accepted && plugin.activePunishSequences.containsKey(suspect.getUniqueId())) {
                    sender.sendMessage(PulsarAC.color(plugin.prefixed("&cДля этого игрока уже идет анимация наказания.")));
                    return true;
                }
            } else {
                // Offline targets are punished under the name exactly as typed.
                accepted = plugin.dispatchPunishCommandsNow(
                        targetName,
                        null,
                        cmds,
                        adminName,
                        sender instanceof Player ? ((Player) sender).getUniqueId() : null,
                        ipBan ? "manual_banip" : "manual_ban",
                        "high"
                );
            }

            // The confirmation echoes the typed name and the full command with the reason, not the
            // resolved player name.
            if (accepted) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&aЗапущено наказание для &f" + targetName + "&a: &f/" + commandName + " " + targetName + " " + reason)));

                if (plugin.banBroadcastEnabled) {
                    String tmpl = ipBan ? plugin.banipBroadcastMessage : plugin.banBroadcastMessage;
                    if (tmpl != null && !tmpl.trim().isEmpty()) {
                        // Whether {prefix} was present is recorded before replacing, so the prefix
                        // is added in front only when the template did not place it. Both {x} and
                        // %x% placeholder forms are filled.
                        boolean hasPrefix = tmpl.contains("{prefix}");
                        String body = tmpl
                                .replace("{prefix}", plugin.animatedPrefixTag())
                                .replace("{player}", targetName)
                                .replace("%player%", targetName)
                                .replace("{admin}", adminName)
                                .replace("%admin%", adminName)
                                .replace("{reason}", reason)
                                .replace("%reason%", reason);
                        if (!hasPrefix) {
                            body = plugin.animatedPrefixTag() + " &8» " + body;
                        }
                        final String fMsg = PulsarAC.color(body);
                        try {
                            // The broadcast is scheduled on the main thread; if scheduling throws,
                            // a direct broadcast is tried, and a second failure is ignored.
                            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(fMsg));
                        } catch (Throwable t) {
                            try {
                                Bukkit.broadcastMessage(fMsg);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            } else {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&cНе удалось выполнить наказание для &f" + targetName + "&c.")));
            }
            return true;
        }

        if (sub.equals("history")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.history")) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›&r &cНет прав."));
                return true;
            }

            if (args.length < 2) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›&r &cИспользование: &f/pac history <ник>"));
                return true;
            }

            // History needs a resolved UUID; a lookup with only a name counts as not found.
            PacTargetLookup targetLookup = plugin.resolvePacTarget(args[1]);
            if (targetLookup == null || targetLookup.uuid == null) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›&r &cИстория не найдена: игрок не найден."));
                return true;
            }
            PersistedPacData pacData = plugin.buildPacDataSnapshot(targetLookup.uuid, targetLookup.name);
            // A snapshot with no recorded hits is reported as not found instead of showing an
            // empty list.
            if (pacData == null || pacData.lastHits.isEmpty()) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8›&r &cИстория не найдена."));
                return true;
            }

            // Players get the history menu at page 0, so the text listing below is printed only
            // for non-player senders.
            if (sender instanceof Player) {
                plugin.openHistoryMenu((Player) sender, targetLookup.uuid, targetLookup.name, 0);
                return true;
            }

            String sep = " &8· ";
            sender.sendMessage("");
            sender.sendMessage(PulsarAC.color("  " + plugin.animatedBrand()
                    + " &8· &7история &f" + plugin.safePacName(targetLookup.name, targetLookup.uuid)
                    + " &8· &7последние &f" + plugin.pacHistoryMaxShown + " &7ударов"));
            // The status and index summary line is printed only when the config enables it.
            if (plugin.pacHistoryIncludePacListSummary) {
                int displayIndexPct = plugin.computePersistedPacDisplayIndexPct(pacData);
                String s = pacData.online ? "онлайн" : "оффлайн";
                sender.sendMessage(PulsarAC.color("  &7статус &f" + s
                        + " &8·" + " &7индекс " + plugin.formatChanceColored(PulsarAC.legacyPctTo01(displayIndexPct))));
            }
            sender.sendMessage("");
            // The pre-increment numbers lines from 1 and pads single digits: the first line prints
            // "01", the tenth "10". Output stops at pacHistoryMaxShown.
            int shown = 0;
            for (PlayerCombatState.HitHistoryLine h : pacData.lastHits) {
                if (shown >= plugin.pacHistoryMaxShown) break;
                sender.sendMessage(PulsarAC.color("  &8" + (++shown < 10 ? "0" : "") + shown
                        + " &8│ &7" + h.time + sep + "&f" + h.target + sep
                        + "&7I " + plugin.formatChanceColored(h.cheat01)
                        + sep + "&7R " + plugin.formatChanceColored(h.r01)
                        + sep + "&7K " + plugin.formatChanceColored(h.k01)));
            }
            sender.sendMessage("");
            return true;
        }

        if (sub.equals("dump")) {
            // Dump uses the punish permission, not a permission of its own.
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.punish")) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed("&cНет прав: &fpulsarac.ac.punish")));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed("&cИспользование: &f/pac dump <ник>")));
                return true;
            }
            PacTargetLookup targetLookup = plugin.resolvePacTarget(args[1]);
            if (targetLookup == null || targetLookup.uuid == null) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed("&cИгрок не найден.")));
                return true;
            }
            long dumpTsMs = System.currentTimeMillis();
            // The returned count is the number of hits in the snapshot; zero or less means nothing
            // was sent, and the sender is told so.
            int sentHits = plugin.sendPunishEvidenceSnapshotNow(targetLookup.name, targetLookup.uuid, dumpTsMs, false);
            if (sentHits <= 0) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&eНет накопленных боевых ударов для отправки. Нужны последние PvP-хиты игрока.")));
                return true;
            }
            sender.sendMessage(PulsarAC.color(plugin.prefixed("&aPvP-снимок игрока &f"
                    + plugin.safePacName(targetLookup.name, targetLookup.uuid)
                    + " &aподготовлен. Хитов: &f" + sentHits
                    + "&a/&f900"
                    + "&a. Warn-метки учтены. Файлы: &freach, hitbox, killaura, aimassist, useandhit, throughblocks&a.")));
            return true;
        }

        if (sub.equals("model")) {
            // Model listing and switching share the reload permission.
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.reload")) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed("&cНет прав.")));
                return true;
            }
            // Модели ранга, если они есть, иначе полный список моделей.
            final List<String> models = plugin.availableModels;
            final List<String> rankM = plugin.rankModels;
            // Rank models are listed when there are any, otherwise the full model list.
            final List<String> shown = !rankM.isEmpty() ? rankM : models;
            // Any second argument other than "list" is taken as a model name to switch to.
            if (args.length >= 2 && !args[1].equalsIgnoreCase("list")) {
                final String name = args[1].trim();
                // A name is checked against the full list only when that list is non-empty, so
                // with both lists empty any name is accepted.
                if (!models.isEmpty() && !models.contains(name)) {
                    sender.sendMessage(PulsarAC.color(plugin.prefixed(
                            "&cМодель &f" + name + " &cне найдена. &7/pac model list")));
                    return true;
                }
                // A non-empty rank list also restricts the choice, and the refusal lists the
                // allowed names.
                if (!rankM.isEmpty() && !rankM.contains(name)) {
                    sender.sendMessage(PulsarAC.color(plugin.prefixed(
                            "&cНет доступа к модели &f" + name + " &cдля ранга &e"
                                    + plugin.accountRank + "&c. &7Доступные: &b"
                                    + String.join("&7, &b", shown))));
                    return true;
                }
                // This branch only records the name in pendingModelSwitch; nothing here applies
                // the switch.
                plugin.pendingModelSwitch = name;
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&aМодель переключается на &f" + name + "&a.")));
                return true;
            }
            if (shown.isEmpty()) {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&7Модели ещё не получены от сервера — появятся после ближайших ударов.")));
            } else {
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&7модели &8(&e" + plugin.accountRank + "&8)&7: &f" + String.join(" &8· &f", shown))));
            }
            sender.sendMessage(PulsarAC.color(plugin.prefixed("&8/pac model <имя>")));
            return true;
        }

        if (sub.equals("list")) {
            // The permission is checked before the player check; the list opens at page 0.
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.list")) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cНет прав."));
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cКоманда доступна только игроку."));
                return true;
            }
            plugin.openDetectionsList((Player) sender, 0, true);
            return true;
        }

        if (sub.equals("holographic")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cКоманда доступна только игроку."));
                return true;
            }
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.holographic")) {
                sender.sendMessage(PulsarAC.color(plugin.animatedBrand() + " &8› &cНет прав."));
                return true;
            }
            Player viewer = (Player) sender;
            boolean enable;
            // An explicit on or off sets the state; any other word gets the usage reply.
            if (args.length >= 2) {
                String mode = args[1].toLowerCase(Locale.ROOT);
                if (mode.equals("on") || mode.equals("enable")) {
                    enable = true;
                } else if (mode.equals("off") || mode.equals("disable")) {
                    enable = false;
                } else {
                    sender.sendMessage(PulsarAC.color(plugin.prefixed(
                            "&cИспользование: &f/pac holographic [on|off]")));
                    return true;
                }
            } else {
                // Without an argument the state toggles based on whether the viewer is already in
                // the holographic viewer set.
                enable = !plugin.holographicViewersSet().contains(viewer.getUniqueId());
            }
            if (enable) {
                plugin.enableHolographic(viewer);
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&aЛокальные holographic PAC включены. &7Над чужими игроками: индекс как в &f/pac list&7.")));
            } else {
                plugin.disableHolographic(viewer);
                sender.sendMessage(PulsarAC.color(plugin.prefixed(
                        "&cЛокальные holographic PAC выключены.")));
            }
            return true;
        }

        // Reload through the subcommand, handled after the startup checks, unlike the "reload"
        // command name above.
        if (sub.equals("reload")) {
            plugin.handlePluginReload(sender);
            return true;
        }

        // Any subcommand not matched above ends here and is still reported as handled.
        sender.sendMessage(PulsarAC.color(plugin.prefixed("&7Неизвестная команда — &e/pac &7покажет список.")));
        return true;
    }


    public java.util.List<String> onTabComplete(CommandSender sender,
                                                Command command,
                                                String alias,
                                                String[] args) {
        // First-argument suggestions follow the same permission gates as the help screen, with
        // model offered under the reload permission.
        if (args.length == 1) {
            List<String> base = new ArrayList<>();
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.list")) {
                base.add("list");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.notifications")) {
                base.add("notifications");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.history")) {
                base.add("history");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.holographic")) {
                base.add("holographic");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.spec")) {
                base.add("spec");
            }
            if (plugin.hasPacItemAccess(sender)) {
                base.add("item");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.ban")) {
                base.add("ban");
                base.add("banip");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.reload")) {
                base.add("reload");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.reload")) {
                base.add("model");
            }
            if (PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.panel")) {
                base.add("panel");
            }
            return filterStarts(base, args[0]);
        }

        // Second-argument suggestions for model are "list" plus every available model name.
        if (args.length == 2 && args[0].equalsIgnoreCase("model")) {
            List<String> opts = new ArrayList<>();
            opts.add("list");
            opts.addAll(plugin.availableModels);
            return filterStarts(opts, args[1]);
        }

        // Item names are suggested only with item access and only for the second argument.
        if (args.length >= 1 && args[0].equalsIgnoreCase("item")) {
            if (!plugin.hasPacItemAccess(sender)) return java.util.Collections.emptyList();
            if (args.length == 2) {
                return filterStarts(Arrays.asList("magnetbow", "tntsnowball", "pigegg", "zombieegg"), args[1]);
            }
            return java.util.Collections.emptyList();
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("spec")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.spec")) return java.util.Collections.emptyList();
            if (args.length == 2) {
                // spec suggests "next", "stop" and online player names, all filtered by the typed
                // prefix.
                List<String> out = new ArrayList<>(Arrays.asList("next", "stop"));
                out.addAll(onlinePlayerNamesStartingWith(args[1]));
                return filterStarts(out, args[1]);
            }
            return java.util.Collections.emptyList();
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("notifications")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.notifications")) {
                return java.util.Collections.emptyList();
            }
            if (args.length == 2) {
                // The fixed words and sample radii are returned whole, and only the player names
                // are filtered by the typed prefix.
                List<String> out = new ArrayList<>(Arrays.asList("off", "all", "30", "50", "100", "200"));
                out.addAll(onlinePlayerNamesStartingWith(args[1]));
                return out;
            }
            return java.util.Collections.emptyList();
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("history")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.history")) {
                return java.util.Collections.emptyList();
            }
            if (args.length == 2) {
                // History suggests persisted names as well, so offline players with stored data
                // can be completed.
                return new ArrayList<>(knownPlayerNamesStartingWith(args[1]));
            }
            return java.util.Collections.emptyList();
        }

        // list takes no further arguments, so it offers nothing after either outcome of the check.
        if (args.length >= 1 && args[0].equalsIgnoreCase("list")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.list")) {
                return java.util.Collections.emptyList();
            }
            return java.util.Collections.emptyList();
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("holographic")) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.holographic")) {
                return java.util.Collections.emptyList();
            }
            if (args.length == 2) {
                return java.util.Arrays.asList("on", "off");
            }
            return java.util.Collections.emptyList();
        }

        if (args.length >= 1 && (args[0].equalsIgnoreCase("ban") || args[0].equalsIgnoreCase("banip"))) {
            if (!PulsarAC.hasPacPermissionNode(sender, "pulsarac.ac.ban")) {
                return java.util.Collections.emptyList();
            }
            if (args.length == 2) {
                // Ban targets are completed from online players only, although offline names are
                // also accepted.
                return onlinePlayerNamesStartingWith(args[1]);
            }
            return java.util.Collections.emptyList();
        }

        return java.util.Collections.emptyList();
    }

    /**
     * Keeps values whose lower-case form starts with the lower-cased prefix, in their original
     * order; a null or empty prefix keeps every non-null value, and a null collection gives an
     * empty list.
     */
    private java.util.List<String> filterStarts(java.util.Collection<String> values, String prefixRaw) {
        String prefix = (prefixRaw == null) ? "" : prefixRaw.toLowerCase(java.util.Locale.ROOT);
        java.util.List<String> out = new java.util.ArrayList<>();
        if (values == null) return out;
        for (String v : values) {
            if (v == null) continue;
            if (!prefix.isEmpty() && !v.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)) continue;
            out.add(v);
        }
        return out;
    }

    private java.util.List<String> knownPlayerNamesStartingWith(String prefixRaw) {
        String prefix = (prefixRaw == null) ? "" : prefixRaw.toLowerCase(java.util.Locale.ROOT);
        // Online names come first, and the LinkedHashSet drops persisted names that repeat one
        // with the same case. The result is then sorted in natural, case-sensitive order.
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>(onlinePlayerNamesStartingWith(prefixRaw));
        for (PersistedPacData data : plugin.persistedPacData.values()) {
            // Persisted entries without a usable name are skipped, and names are trimmed before
            // matching.
            if (data == null || data.name == null || data.name.trim().isEmpty()) continue;
            String n = data.name.trim();
            if (!prefix.isEmpty() && !n.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)) continue;
            names.add(n);
        }
        java.util.List<String> out = new java.util.ArrayList<>(names);
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * Returns online names that start with the prefix, ignoring case, sorted in natural string
     * order; a null or empty prefix returns all of them.
     */
    private java.util.List<String> onlinePlayerNamesStartingWith(String prefixRaw) {
        String prefix = (prefixRaw == null) ? "" : prefixRaw.toLowerCase(java.util.Locale.ROOT);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Player pl : Bukkit.getOnlinePlayers()) {
            String n = pl.getName();
            if (!prefix.isEmpty() && !n.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)) continue;
            names.add(n);
        }
        java.util.Collections.sort(names);
        return names;
    }
}
