// Stand-in record of a voice packet the Simple Voice Chat server sent to a player (host side),
// written for this project's stand-in host.
package de.maxhenkel.voicechat.plugins;

import java.util.UUID;

/** {@code sequence} counts the packets of the channel's current stream; flush() starts a new one at 0. */
public record SentVoice(UUID channelId, UUID sourceId, byte[] opus, boolean whispering, float distance, long sequence) {
}
