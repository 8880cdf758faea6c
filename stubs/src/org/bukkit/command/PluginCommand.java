// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand (test host).
package org.bukkit.command;

import java.util.Collections;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin plugin, String permission) {
        super(name);
        this.plugin = plugin;
        this.permission = permission;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String getPermission() {
        return permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Host: permission check from plugin.yml, then the executor. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin or a missing executor gives false here, where Bukkit throws
        // CommandException for a disabled plugin.
        if (!plugin.isEnabled() || executor == null) return false;
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("\u00a7cYou do not have permission to use this command.");
            return true;
        }
        // A false result sends no usage message here, unlike Bukkit.
        return executor.onCommand(sender, this, label, args);
    }

    /** Host: the tab completer's suggestions, or an empty list. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null || !plugin.isEnabled() ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? Collections.emptyList() : out;
    }
}
