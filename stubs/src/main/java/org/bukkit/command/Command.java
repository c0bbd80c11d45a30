// Stand-in for the Bukkit API: the command that a sender runs.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String _name) {
        name = _name;
    }

    public String getName() {
        return name;
    }
}
