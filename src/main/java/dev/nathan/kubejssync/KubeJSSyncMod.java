/*
 * Entry point that splits syncing into two phases. The constructor deploys startup scripts
 * synchronously during mod construction. It then registers a common-setup listener that deploys
 * the remaining kinds. SyncEngine guards each phase, so a repeated call does nothing.
 */
package dev.nathan.kubejssync;

import dev.nathan.kubejssync.deploy.SyncEngine;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KubeJS Sync — remote pack sync.
 *
 * <p>Works alongside KubeJS (load it as another mod). We run our loader first; KubeJS then
 * picks up merged {@code kubejs/} files like any other setup.</p>
 *
 * <p>Early sync (mod construction): {@code kubejs/startup_scripts/}</p>
 * <p>Runtime sync (on {@link FMLCommonSetupEvent}): {@code kubejs/server_scripts/}, {@code client_scripts/},
 * {@code assets/}, {@code data/}</p>
 *
 * <p>Repos are configured in {@code kubejs/config/kubejs_sync.json} or in mods'
 * {@code data/<namespace>/kubejs_sync/repos.json}.</p>
 */
@Mod(KubeJSSyncMod.MOD_ID)
public class KubeJSSyncMod {

    public static final String MOD_ID = "kubejs_sync";
    public static final Logger LOGGER = LogManager.getLogger("KubeJSSync");

    /**
     * Early sync must finish before the constructor returns, so startup script files are already
     * in place when KubeJS later scans that folder.
     */
    public KubeJSSyncMod(IEventBus modEventBus) {
        LOGGER.info("Running early sync (startup scripts before KubeJS)...");
        SyncEngine.runEarly();
        modEventBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the runtime sync as one deferred task on the main thread rather than on
        // a parallel setup worker.
        event.enqueueWork(() -> {
            LOGGER.info("Running runtime sync (server/client/assets/data)...");
            SyncEngine.runRuntime();
        });
    }
}
