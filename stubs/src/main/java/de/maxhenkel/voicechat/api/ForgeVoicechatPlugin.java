// Stand-in for de.maxhenkel.voicechat.api.ForgeVoicechatPlugin (Simple Voice Chat plugin API), written for this project's stand-in host.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
