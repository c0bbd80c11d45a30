// Stand-in for the Bukkit API: who runs a command, the console or a player.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String _message);

    String getName();

    boolean hasPermission(String _permission);

    boolean isOp();
}
