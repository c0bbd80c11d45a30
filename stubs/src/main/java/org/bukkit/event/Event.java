// Stand-in for the Bukkit API: something that happened on the server.
package org.bukkit.event;

public abstract class Event {
}
