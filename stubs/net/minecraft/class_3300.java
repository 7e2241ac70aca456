// Stand-in for Minecraft's ResourceManager (intermediary class_3300): handed to reload listeners.
package net.minecraft;

public interface class_3300 {}
