// Stand-in for Minecraft's ParticleManager (intermediary class_702): the live particles. It adds one
// at a position, clears them when the world changes, and each tick ages them and removes those past
// their lifetime.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class class_702 {
    public final List<class_703> particles = new ArrayList<>();

    public class_703 addParticle(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_703 p = new class_703();
        particles.add(p);
        return p;
    }

    /** The world changed (joined or left): the particles are cleared. */
    public void setWorld(class_638 world) { particles.clear(); }

    public void tick() {
        for (Iterator<class_703> it = particles.iterator(); it.hasNext(); ) {
            if (++it.next().age >= 20) it.remove();
        }
    }
}
