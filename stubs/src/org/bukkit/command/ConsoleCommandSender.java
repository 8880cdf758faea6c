// Stand-in for the Bukkit API type org.bukkit.command.ConsoleCommandSender (test host).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();
    private volatile boolean echo;

    @Override
    public void sendMessage(String message) {
        // Messages are kept in a list and printed only when echo is on; Bukkit's console always
        // prints them.
        String plain = String.valueOf(message).replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
        synchronized (messages) {
            messages.add(plain);
        }
        if (echo) System.out.println(plain);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** Host: every message so far, colour codes removed. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Host: also print each message to standard output. */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }
}
