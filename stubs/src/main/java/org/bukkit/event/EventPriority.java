// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
