// Stand-in (plain host) for NeoForge's loader at work: finds the mod's @Mod classes, constructs them
// with the mod bus (the real bus), posts the registration events on it and the game events on
// NeoForge.EVENT_BUS.
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LoaderHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public class NeoForgeHost implements LoaderHost {
    /**
     * Any line of the form modId = "..." counts, in whatever table of the file it stands; NeoForge
     * parses the TOML instead.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    /** One mod bus per mod id, shared by that mod's common and client classes. */
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final List<Class<?>> clientMods = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private MinecraftServer server;

    static {
        // The real bus logs through Log4j's API; with no Log4j core here, its simple logger, quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    @Override
    public void loadMods() {
        List<Class<?>> common = new ArrayList<>();
        for (Class<?> type : findModClasses()) {
            List<Dist> dist = List.of(type.getAnnotation(Mod.class).dist());
            // Classes without CLIENT in dist are never built here, and CLIENT-only ones wait for
            // loadClient, after the registration events below; NeoForge builds all of a side's
            // entry classes together before registration.
            if (dist.contains(Dist.CLIENT)) (dist.contains(Dist.DEDICATED_SERVER) ? common : clientMods).add(type);
        }
        LivingEntity.DAMAGE_LISTENERS.add((e, s, base, taken) -> NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(e, s, taken)));
        LivingEntity.DEATH_LISTENERS.add((e, s) -> NeoForge.EVENT_BUS.post(new LivingDeathEvent(e, s)));
        common.forEach(this::construct);
        // Only these three registries get a RegisterEvent, while NeoForge posts one for every
        // registry.
        for (Registry<?> registry : List.<Registry<?>>of(BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM, BuiltInRegistries.PARTICLE_TYPE)) {
            postOnModBuses(new RegisterEvent(registry));
        }
        // Each tab gets the event once, at load; NeoForge posts it whenever a tab's contents are
        // built.
        CreativeModeTabs.all().forEach((key, tab) -> postOnModBuses(new BuildCreativeModeTabContentsEvent(key, tab)));
        postOnModBuses(new EntityAttributeCreationEvent());
        postOnModBuses(new RegisterPayloadHandlersEvent());
    }

    /**
     * The @Mod classes beside each META-INF/neoforge.mods.toml on the class path (its folder or jar),
     * loaded without being initialized; the mod ids of the file are marked loaded.
     */
    private static List<Class<?>> findModClasses() {
        ClassLoader loader = NeoForgeHost.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                List<String> ids = new ArrayList<>();
                try (var in = url.openStream()) {
                    String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = MOD_ID.matcher(toml);
                    while (m.find()) ids.add(m.group(1));
                }
                ids.forEach(ModList.get()::add);
                for (String name : classNames(url.toURI())) {
                    try {
                        // Each class of the entry is loaded, though not initialized, to read its
                        // annotation; NeoForge finds @Mod in scanned class files without loading
                        // them.
                        Class<?> type = Class.forName(name, false, loader);
                        Mod mod = type.getAnnotation(Mod.class);
                        if (mod != null && ids.contains(mod.value())) found.add(type);
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // A class that cannot load here is no entry class.
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the mods", e);
        }
        return found;
    }

    /** The classes of the class path entry (folder or jar) that holds this META-INF file. */
    private static List<String> classNames(URI toml) throws IOException {
        String uri = toml.toString();
        boolean jar = uri.startsWith("jar:");
        try (FileSystem fs = jar ? FileSystems.newFileSystem(Path.of(URI.create(uri.substring(4, uri.indexOf("!/"))))) : null) {
            Path root = jar ? fs.getPath("/") : Path.of(toml).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                return files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                        .filter(n -> n.endsWith(".class") && !n.contains("-"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).sorted().toList();
            }
        }
    }

    /** Constructs an entry class with its mod's bus (and the side, if its constructor asks for it). */
    private void construct(Class<?> type) {
        IEventBus bus = modBuses.computeIfAbsent(type.getAnnotation(Mod.class).value(), id -> BusBuilder.builder().build());
        // The first public constructor is taken with no count check, while NeoForge requires
        // exactly one.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p == IEventBus.class ? bus : p == Dist.class ? Dist.CLIENT : null).toArray();
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not construct mod class " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod class " + type.getName(), e);
        }
    }

    private void postOnModBuses(Event event) {
        modBuses.values().forEach(bus -> bus.post(event));
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        this.server = server;
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void serverTickEnded(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(player, payload);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadClient(Minecraft minecraft) {
        clientMods.forEach(this::construct);
        postOnModBuses(new EntityRenderersEvent.RegisterRenderers());
        postOnModBuses(new RegisterParticleProvidersEvent());
        postOnModBuses(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, minecraft.getResourcePackRepository()::addPackFinder));
        postOnModBuses(new RegisterGuiLayersEvent());
        postOnModBuses(new RegisterKeyMappingsEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        minecraft.getEntityRenderDispatcher().reload();
        PacketDistributor.clientDelivery = (player, payload) -> minecraft.execute(() ->
                ((IPayloadHandler<CustomPacketPayload>) PayloadRegistrar.TO_CLIENT.get(payload.type().id()).handler())
                        .handle(payload, () -> minecraft.player));
    }

    @Override
    public void clientTickEnded(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public boolean runClientCommand(String command) {
        if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        // The source comes from the server kept by serverStarting, with the client player as
        // entity, so a server must have started; NeoForge runs client commands with a client-side
        // source.
        CommandSourceStack source = server.createCommandSourceStack().withEntity(Minecraft.getInstance().player);
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
        return true;
    }
}
