package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's loader: common setup, whose enqueued work the loader runs after posting it. */
public class FMLCommonSetupEvent extends Event {

    private final List<Runnable> work = new ArrayList<>();

    /**
     * Runs only on runEnqueuedWork; NeoForge's loader runs queued work itself.
     */
    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        return CompletableFuture.runAsync(runnable, work::add);
    }

    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
    }
}
