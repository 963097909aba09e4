package net.neoforged.bus.api;

/** Stand-in for NeoForge's Event base class. */
public abstract class Event {
}
