// Stand-in for the Bukkit API type org.bukkit.command.CommandSender (test host).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();
}
