// Stand-in for Minecraft's Particle (intermediary class_703): an age; the particle manager removes
// the particle when its age reaches its lifetime.
package net.minecraft;

public class class_703 {
    public int age;
}
