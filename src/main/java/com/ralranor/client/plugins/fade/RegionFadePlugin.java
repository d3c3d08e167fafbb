/*
 * Plugin start and stop flip RegionFade's static switch, and apply copies the config strings into
 * RegionFade's numeric speed and loading-box fields. Start runs apply before enabling, and a
 * config change in this plugin's group runs apply again, so the new values take effect on the next
 * load.
 */
package com.ralranor.client.plugins.fade;

import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginInfo;

/**
 * Region transitions: while an area loads, the last frame is dimmed in place of the load screen,
 * and the freshly drawn world fades back up afterwards. The work is done by {@link RegionFade};
 * this plugin switches it on and off and passes the config on.
 */
@PluginInfo(
        name = "Smooth Loading",
        description =
                "Fades the game view out and back in when an area loads, instead of a black screen.",
        enabledByDefault = true,
        order = 2,
        author = "Orvin Plate")
public class RegionFadePlugin implements Plugin {
    private RegionFadeConfig config;

    @Override
    public void onStart() {
        // The settings are written before the switch is flipped, so the first faded load already
        // uses the current config.
        apply();
        RegionFade.enabled = true;
    }

    @Override
    public void onStop() {
        // Only the switch is cleared. Speed and box mode keep their last values, and RegionFade
        // drops its loading state on its next call while disabled.
        RegionFade.enabled = false;
    }

    @Subscribe
    public void onConfigChanged(ConfigChangedEvent event) {
        // Putting the constant first keeps a null group from throwing; other groups are ignored.
        if (RegionFadeConfig.GROUP.equals(event.getConfigGroup())) {
            apply();
        }
    }

    private void apply() {
        String speed = config.getFadeSpeed();
        // Any unmatched or null string falls back to 1. With "Slow", a fade-in capped at 900 ms
        // lasts 900 * 1.6 = 1440 ms.
        RegionFade.speed = "Fast".equals(speed) ? 0.6f : "Slow".equals(speed) ? 1.6f : 1f;
        String box = config.getLoadingBox();
        // 0, 1 and 2 are the box modes that RegionFade.duringLoad checks; unmatched text means
        // mode 1.
        RegionFade.loadingBox = "Never".equals(box) ? 0 : "Always".equals(box) ? 2 : 1;
    }

    @ConfigGroup(RegionFadeConfig.GROUP)
    public static class RegionFadeConfig {
        static final String GROUP = "regionfade";

        /**
         * These defaults are the same values apply falls back to.
         */
        private String fadeSpeed = "Normal";
        private String loadingBox = "After a second";

        @ConfigItem(
                key = "fadeSpeed",
                name = "Fade speed",
                description =
                        "How quickly the new area fades in. Longer loads always fade in more"
                                + " slowly.",
                section = "Fade",
                options = {"Fast", "Normal", "Slow"})
        public String getFadeSpeed() {
            return fadeSpeed;
        }

        public void setFadeSpeed(String fadeSpeed) {
            this.fadeSpeed = fadeSpeed;
        }

        @ConfigItem(
                key = "loadingBox",
                name = "Loading box",
                description =
                        "When to show the \"Loading - please wait\" box over the dimmed view.",
                section = "Fade",
                options = {"Never", "After a second", "Always"})
        public String getLoadingBox() {
            return loadingBox;
        }

        public void setLoadingBox(String loadingBox) {
            this.loadingBox = loadingBox;
        }
    }
}
