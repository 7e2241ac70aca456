// Stand-in for Fabric API's ClientLifecycleEvents: started and stopping events of the client.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    /**
     * Built with a constructor here; Fabric API makes events through
     * EventFactory.createArrayBacked.
     */
    public static final Event<ClientStarted> CLIENT_STARTED =
            new Event<>(ls -> client -> ls.forEach(l -> l.onClientStarted(client)));
    public static final Event<ClientStopping> CLIENT_STOPPING =
            new Event<>(ls -> client -> ls.forEach(l -> l.onClientStopping(client)));

    private ClientLifecycleEvents() {}

    public interface ClientStarted { void onClientStarted(class_310 client); }

    public interface ClientStopping { void onClientStopping(class_310 client); }
}
