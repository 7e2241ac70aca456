// Stand-in for Minecraft's ParticleEffect (intermediary class_2394): what kind of particle to add.
package net.minecraft;

public interface class_2394 {}
