package net.neoforged.fml.loading;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Stand-in for NeoForge's loader: does its part for one mod outside the game.
 *
 * <p>Usage: {@code StandInLoader <gameDir> <modClass>}. Registers each jar in {@code <gameDir>/mods/} under
 * the mod ids its {@code META-INF/neoforge.mods.toml} names, constructs the {@code @Mod} class with an event
 * bus, posts {@link FMLCommonSetupEvent} and runs the work enqueued on it.</p>
 */
public final class StandInLoader {

    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\".*");

    private StandInLoader() {
    }

    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[1]);
        loadMods(Path.of(args[0]), modClass.getAnnotation(Mod.class).value());
        commonSetup(construct(modClass));
    }

    /** Sets the game directory and the mod list: the jars in {@code mods/}, plus {@code loadedIds}. */
    public static void loadMods(Path gameDir, String... loadedIds) throws Exception {
        FMLPaths.GAMEDIR.set(gameDir.toAbsolutePath());
        List<IModFile> files = new ArrayList<>();
        Set<String> modIds = new TreeSet<>(List.of(loadedIds));
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    FileSystem fs = FileSystems.newFileSystem(jar);
                    Path toml = fs.getPath("/META-INF/neoforge.mods.toml");
                    if (Files.isRegularFile(toml)) {
                        String section = "";
                        // Reads line by line and counts only modId lines after a [[mods]] header;
                        // NeoForge parses the file as TOML.
                        for (String line : Files.readAllLines(toml)) {
                            String text = line.strip();
                            Matcher m = MOD_ID.matcher(text);
                            if (text.startsWith("[")) {
                                section = text;
                            } else if (section.equals("[[mods]]") && m.matches()) {
                                modIds.add(m.group(1));
                            }
                        }
                    }
                    files.add(new IModFile() {
                        @Override
                        public Path findResource(String... pathName) {
                            return fs.getPath("/", pathName);
                        }

                        @Override
                        public String getFileName() {
                            return jar.getFileName().toString();
                        }
                    });
                }
            }
        }
        ModList.set(new ModList(files, modIds));
    }

    /** Constructs the mod class with a new mod event bus, as mod construction does. */
    public static IEventBus construct(Class<?> modClass) throws Exception {
        IEventBus bus = BusBuilder.builder().build();
        // Only a public constructor taking exactly one IEventBus is used here; NeoForge also
        // accepts constructors taking a ModContainer or Dist.
        modClass.getConstructor(IEventBus.class).newInstance(bus);
        return bus;
    }

    /** Posts common setup on the mod's bus, then runs the work enqueued on it. */
    public static void commonSetup(IEventBus bus) {
        bus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
    }
}
