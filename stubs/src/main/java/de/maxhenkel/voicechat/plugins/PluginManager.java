// Stand-in for the Simple Voice Chat mod's plugin loader and event dispatch (host side),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads {@code @ForgeVoicechatPlugin} classes and posts voice chat events to what they registered. */
public class PluginManager implements EventRegistration {
    private static final Logger LOGGER = LoggerFactory.getLogger("voicechat");

    private final VoicechatServerApiImpl api = new VoicechatServerApiImpl();
    private final List<VoicechatPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Class<?> type, Consumer<Event> consumer, int priority) {
    }

    /**
     * Takes the classes to check from the caller, where the mod finds annotated plugin classes
     * itself when mods load.
     */
    public void loadPlugins(Collection<Class<?>> candidates) {
        for (Class<?> type : candidates) {
            if (!type.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(type)) {
                continue;
            }
            VoicechatPlugin plugin;
            try {
                plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LOGGER.error("Failed to load voice chat plugin {}", type.getName(), e);
                continue;
            }
            plugin.initialize(api);
            plugin.registerEvents(this);
            plugins.add(plugin);
            LOGGER.info("Loaded voice chat plugin {}", plugin.getPluginId());
        }
    }

    public List<VoicechatPlugin> plugins() {
        return List.copyOf(plugins);
    }

    public VoicechatServerApi api() {
        return api;
    }

    @Override
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
        handlers.add(new Handler(eventClass, event -> onEvent.accept(eventClass.cast(event)), priority));
        // Stable sort: equal priorities keep their registration order.
        handlers.sort(Comparator.comparingInt(Handler::priority).reversed());
    }

    /**
     * Every matching handler runs, in priority order, and nothing can cancel an event here,
     * whereas the mod's events, microphone packets included, can be cancelled.
     */
    private void post(Event event) {
        for (Handler handler : handlers) {
            if (handler.type().isInstance(event)) {
                try {
                    handler.consumer().accept(event);
                } catch (RuntimeException e) {
                    LOGGER.error("Voice chat event handler failed for {}", handler.type().getSimpleName(), e);
                }
            }
        }
    }

    public void serverStarted() {
        post((VoicechatServerStartedEvent) () -> api);
    }

    public void serverStopped() {
        post((VoicechatServerStoppedEvent) () -> api);
        api.stopAllPlayers();
    }

    /** A microphone packet from {@code sender} arriving at the voice chat server. */
    public void microphonePacket(net.minecraft.server.level.ServerPlayer sender, byte[] opus, boolean whispering,
            boolean inGroup) {
        // Only posts the event: unlike the mod, the sender's audio is never passed on to nearby
        // players, so received() never holds it.
        VoicechatConnection connection = new Connection(new VoiceEntity.ServerPlayerImpl(sender), inGroup);
        post(new MicEvent(api, connection, new MicPacket(opus, whispering)));
    }

    /** Everything the voice chat server sent to that player, oldest first. */
    public List<SentVoice> received(UUID playerId) {
        return api.received(playerId);
    }

    private record Connection(de.maxhenkel.voicechat.api.ServerPlayer player, boolean inGroup)
            implements VoicechatConnection {
        @Override
        public boolean isInGroup() {
            return inGroup;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            return player;
        }
    }

    private record MicPacket(byte[] opus, boolean whispering) implements MicrophonePacket {
        @Override
        public byte[] getOpusEncodedData() {
            return opus;
        }

        @Override
        public boolean isWhispering() {
            return whispering;
        }
    }

    private record MicEvent(VoicechatServerApi api, VoicechatConnection connection, MicrophonePacket packet)
            implements MicrophonePacketEvent {
        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return connection;
        }

        @Override
        public MicrophonePacket getPacket() {
            return packet;
        }
    }
}
