// Stand-in for the Bukkit API type org.bukkit.permissions.PermissionAttachmentInfo (test host).
package org.bukkit.permissions;

public record PermissionAttachmentInfo(String permission, boolean value) {
    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
