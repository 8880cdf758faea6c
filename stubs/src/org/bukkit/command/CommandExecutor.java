// Stand-in for the Bukkit API type org.bukkit.command.CommandExecutor (test host).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
