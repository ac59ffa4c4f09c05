/*
 * Registers the mod with the voice chat API and forwards its events to the shared
 * DwellerVoiceMimicHandler. Server start hands the API to the handler, server stop clears the
 * handler's state, and every microphone packet goes straight to the handler.
 */
package com.nordara.mod.voicechat;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import org.slf4j.Logger;

@ForgeVoicechatPlugin
public class NordaRaVoiceChatPlugin implements VoicechatPlugin {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public String getPluginId() {
        return "nordara";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onServerStopped);
        // Packets are routed to the handler without going through onServerStarted, so they can
        // arrive before start; the handler then uses the API carried by the event.
        registration.registerEvent(MicrophonePacketEvent.class, DwellerVoiceMimicHandler.INSTANCE::onMicrophonePacket);
    }

    public void onServerStarted(VoicechatServerStartedEvent event) {
        DwellerVoiceMimicHandler.INSTANCE.start(event.getVoicechat());
        LOGGER.info("The One Who Slashes voice chat integration is ready");
    }

    public void onServerStopped(VoicechatServerStoppedEvent event) {
        DwellerVoiceMimicHandler.INSTANCE.stop();
    }
}
