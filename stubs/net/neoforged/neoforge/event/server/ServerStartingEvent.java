// Stand-in for NeoForge's ServerStartingEvent: the server is starting (before worlds load).
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStartingEvent extends Event {
}
