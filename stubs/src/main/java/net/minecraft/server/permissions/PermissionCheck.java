// Stand-in (plain host) for the game's permission check: at least a given level.
package net.minecraft.server.permissions;

public record PermissionCheck(int requiredLevel) {
    public boolean check(PermissionSet permissions) {
        return permissions.level() >= requiredLevel;
    }
}
