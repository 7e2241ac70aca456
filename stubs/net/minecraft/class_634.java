// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): applies what the
// server sends (one text line a packet here): the player, its latency, entities, block entities,
// chunk, light and unload packets, the time, and custom payloads. Like the game's, each packet
// handler first re-dispatches itself from the network thread to the client thread.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_634 {
    public final Map<UUID, class_640> players = new ConcurrentHashMap<>();
    public final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    public final Set<Long> litChunks = ConcurrentHashMap.newKeySet();
    private final class_310 client;

    public class_634(class_310 client) { this.client = client; }

    public class_640 method_2871(UUID id) { return players.get(id); }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** True on the network thread, after the packet was queued for the client thread. */
    private boolean forceMainThread(Runnable again) {
        // Returns true after queuing, where the game's helper throws an off-thread exception to
        // stop the handler.
        if (client.isOnThread()) return false;
        client.execute(again);
        return true;
    }

    public void onChunkData(class_2672 packet) {
        if (forceMainThread(() -> onChunkData(packet))) return;
        // Only marks the chunk loaded; the game's handler also applies the light data carried in
        // the chunk packet.
        loadedChunks.add(key(packet.method_11523(), packet.method_11524()));
    }

    public void onLightUpdate(class_2676 packet) {
        if (forceMainThread(() -> onLightUpdate(packet))) return;
        litChunks.add(key(packet.method_11558(), packet.method_11554()));
    }

    public void onUnloadChunk(class_2666 packet) {
        if (forceMainThread(() -> onUnloadChunk(packet))) return;
        long k = key(packet.comp_1726().field_9181, packet.comp_1726().field_9180);
        loadedChunks.remove(k);
        litChunks.remove(k);
    }

    /** Reads one packet line on the network thread. */
    public void handle(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "chunk" -> onChunkData(new class_2672(Integer.parseInt(a[1]), Integer.parseInt(a[2])));
            case "light" -> onLightUpdate(new class_2676(Integer.parseInt(a[1]), Integer.parseInt(a[2])));
            case "unload" -> onUnloadChunk(new class_2666(new class_1923(Integer.parseInt(a[1]), Integer.parseInt(a[2]))));
            case "payload" -> client.execute(() -> payload(a[1]));
            default -> client.execute(() -> apply(a));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void payload(String id) {
        String[] p = id.split(":");
        var type = new class_8710.class_9154<>(class_2960.method_60655(p[0], p[1]));
        var codec = PayloadTypeRegistry.playS2C().codecs.get(type);
        ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.RECEIVERS.get(type);
        if (codec == null || handler == null) return;
        // Decodes from a newly made buffer, not from bytes received over the connection as the
        // game's handler does.
        handler.receive((class_8710) ((class_9139) codec).decode(new class_2540()), () -> client);
    }

    private void apply(String[] a) {
        class_638 world = client.field_1687;
        switch (a[0]) {
            case "player" -> {
                class_746 p = client.field_1724;
                p.method_5814(d(a[1]), d(a[2]), d(a[3]));
                p.yaw = Float.parseFloat(a[4]);
            }
            case "latency" -> players.computeIfAbsent(client.field_1724.method_5667(), u -> new class_640()).latency = Integer.parseInt(a[1]);
            // Sets only the time of day; the game's time packet also sets the world's game time.
            case "time" -> world.timeOfDay = Long.parseLong(a[1]);
            case "entity" -> {
                class_1297 e = switch (a[1]) {
                    case "player" -> new class_1657();
                    case "hostile" -> new class_1588();
                    case "animal" -> new class_1429();
                    case "crystal" -> new class_1511();
                    case "item" -> new class_1542();
                    case "xp" -> new class_1303();
                    default -> throw new IllegalArgumentException("entity kind " + a[1]);
                };
                e.method_5814(d(a[2]), d(a[3]), d(a[4])); // twice: spawned with no previous motion
                e.method_5814(d(a[2]), d(a[3]), d(a[4]));
                world.entities.add(e);
            }
            case "blockentity" -> {
                class_2338 pos = new class_2338(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                world.blockEntities.add(switch (a[1]) {
                    case "chest" -> new class_2595(pos);
                    case "sign" -> new class_2625(pos);
                    case "banner" -> new class_2573(pos);
                    default -> new class_2586(pos);
                });
            }
            case "block" -> world.scheduleBlockRerenderIfNeeded(
                    new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])), new class_2680(), new class_2680());
            default -> System.out.println("[stand-in] unknown packet " + String.join(" ", a));
        }
    }

    private static double d(String s) { return Double.parseDouble(s); }
}
