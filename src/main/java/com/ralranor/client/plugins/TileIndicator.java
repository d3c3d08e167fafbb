/*
 * Keeps two highlights in the world's highlight table, one on the tile under the player and one on
 * the walk destination, and refreshes them on every render event. Each frame builds world tile
 * coordinates by adding the client's base offsets, then hands them to a Marker. The Marker
 * re-places its highlight only when the tile moved, the settings changed, or the world's slot no
 * longer holds the object it placed, and it removes the highlight when its option is off. Config
 * changes in this plugin's group mark both markers dirty. onStop takes back whatever is still this
 * plugin's, and onStart resets both markers so the first frame always places.
 */
package com.ralranor.client.plugins;

import com.ralranor.client.Client;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.RenderEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.entity.Player;
import com.ralranor.world.HighlightTile;
import com.ralranor.world.WorldController;

import java.awt.Color;

/**
 * Highlights the tile under the player and the tile they are walking to, through the highlight
 * tiles kept by {@link WorldController}.
 */
@PluginInfo(
        name = "Tile Indicator",
        description = "Highlights the tile you are standing on and the tile you are walking to.",
        enabledByDefault = false,
        order = 5,
        author = "Example Author"
)
public class TileIndicator implements Plugin {
    private static final String GROUP = "tileIndicator";

    private TileIndicatorConfig config;

    // One marker per highlight type.
    private final Marker standing = new Marker(HighlightTile.HighlightType.PLAYER_STANDING);
    private final Marker destination = new Marker(HighlightTile.HighlightType.WALK_DESTINATION);

    @Override
    public void onStart() {
        // After a reset the stored tile is -1 and dirty is set, so the next show always places the
        // highlight.
        standing.reset();
        destination.reset();
    }

    @Override
    public void onStop() {
        // The world may be null here; remove then skips the table but still resets the marker.
        WorldController world = world();

        standing.remove(world);
        destination.remove(world);
    }

    /**
     * Marks both highlights for re-placing so a style change takes effect on the next frame.
     */
    @Subscribe
    public void onConfigChanged(ConfigChangedEvent event) {
        // Changes to other plugins' settings arrive here too and are ignored.
        if (!GROUP.equals(event.getConfigGroup())) {
            return;
        }

        // Dirty makes the next show call addHighlightWorld even when the tile has not moved, so a
        // new colour, opacity or border width appears at once.
        standing.dirty = true;
        destination.dirty = true;
    }

    /**
     * Places or removes both highlights each frame, as the configuration asks.
     */
    @Subscribe
    public void onRender(RenderEvent event) {
        Client client = Client.getClient();
        WorldController world = world();
        Player me = Client.myPlayer;
        // If any of the three is missing, the whole frame is skipped and the existing highlights
        // are left in place, neither updated nor removed.
        if (client == null || world == null || me == null) {
            return;
        }

        int plane = client.plane;

        if (config.isEnablePlayerStandingTile()) {
            // The player's x and y are shifted right by 7 (divided by 128) before the base is
            // added. For example, an x of 3264 gives 25, and with a base X of 3200 the world X is
            // 3225.
            standing.show(world, plane,
                    (me.x >> 7) + Client.getBaseX(), (me.y >> 7) + Client.getBaseY(),
                    world.playerStandingHighlight,
                    config.getPlayerStandingTileColor(), config.getPlayerStandingTileAlpha(),
                    config.getPlayerStandingTileBorderSize());
        } else {
            standing.remove(world);
        }

        int destX = client.getDestinationTileX();
        // A destination X of 0 counts as no destination, so the marker is removed. The destination
        // is already a tile index, so only the base offset is added, with no shift.
        if (config.isEnablePlayerDestinationTile() && destX != 0) {
            destination.show(world, plane,
                    destX + Client.getBaseX(), client.getDestinationTileY() + Client.getBaseY(),
                    world.getWalkDestinationHighlight(),
                    config.getPlayerDestinationTileColor(), config.getPlayerDestinationTileAlpha(),
                    config.getPlayerDestinationTileBorderSize());
        } else {
            destination.remove(world);
        }
    }

    private static WorldController world() {
        Client client = Client.getClient();
        // Null when there is no client, which onRender and onStop both check for, directly or
        // through remove.
        return client == null ? null : client.worldController;
    }

    /**
     * Tracks one highlight's tile so it is only re-placed when it actually needs to be.
     */
    private static final class Marker {
        /**
         * Selects which world field show reads back after placing, and is passed through to
         * addHighlightWorld.
         */
        final HighlightTile.HighlightType type;

        /**
         * The object this marker last placed. It is compared by identity with the world's slot to
         * detect whether something else has replaced or cleared it.
         */
        HighlightTile placed;
        /**
         * -1 means nothing placed yet; any real tile differs from it, so the next show counts as a
         * move.
         */
        int plane = -1, worldX = -1, worldY = -1;
        boolean dirty;

        Marker(HighlightTile.HighlightType type) {
            this.type = type;
        }

        void reset() {
            placed = null;
            plane = worldX = worldY = -1;
            dirty = true;
        }

        /**
         * Re-places the highlight whenever the tile moved, the configuration changed, or something other than this plugin has since taken or cleared the slot.
         */
        void show(WorldController world, int plane, int worldX, int worldY,
                  HighlightTile current, Color color, int alpha, int borderSize) {
            boolean moved = plane != this.plane || worldX != this.worldX || worldY != this.worldY;
            // True when the world's current highlight for this type is any other object, null
            // included, so a cleared slot is filled again on the next frame.
            boolean overwritten = placed != null && current != placed;
            if (!moved && !overwritten && !dirty) {
                return;
            }

            // The tile is recorded and dirty cleared before placing, so later frames on the same
            // tile return early unless the slot is overwritten again.
            this.plane = plane;
            this.worldX = worldX;
            this.worldY = worldY;
            dirty = false;

            world.addHighlightWorld(plane, worldX, worldY,
                    color.getRGB(), alpha, borderSize, type);
            // Reads back whatever object the world holds for this type after the call, so that
            // next frame's identity check compares against what is actually in the slot.
            placed = type == HighlightTile.HighlightType.PLAYER_STANDING
                    ? world.playerStandingHighlight
                    : world.getWalkDestinationHighlight();
        }

        void remove(WorldController world) {
            // Only take back what is still ours: the tile may have been cleared already, or someone else may have taken its place since.
            if (placed != null && world != null
                    && placed.plane < world.highlightTiles.length
                    && world.highlightTiles[placed.plane][placed.localX][placed.localY] == placed) {
                world.removeHighlightLocal(placed.plane, placed.localX, placed.localY);
            }

            // The marker resets even when nothing was removed, so a later show places the
            // highlight afresh rather than assuming it is still there.
            reset();
        }
    }

    @ConfigGroup(GROUP)
    public static class TileIndicatorConfig {
        /**
         * Defaults until changed: the alpha of 80 is on the 0 to 255 scale and the border of 2 px
         * is within the 0 to 20 range declared below.
         */
        private boolean enablePlayerStandingTile = true;
        private Color playerStandingTileColor = Color.YELLOW;
        private int playerStandingTileAlpha = 80;
        private int playerStandingTileBorderSize = 2;
        private boolean enablePlayerDestinationTile = true;
        private Color playerDestinationTileColor = Color.CYAN;
        private int playerDestinationTileAlpha = 80;
        private int playerDestinationTileBorderSize = 2;

        @ConfigItem(
                key = "enablePlayerStandingTile",
                name = "Show your tile",
                description = "Highlight the tile you are standing on.",
                section = "Your tile"
        )
        public boolean isEnablePlayerStandingTile() {
            return enablePlayerStandingTile;
        }

        public void setEnablePlayerStandingTile(boolean enablePlayerStandingTile) {
            this.enablePlayerStandingTile = enablePlayerStandingTile;
        }

        @ConfigItem(key = "playerStandingTileColor", name = "Color", section = "Your tile")
        public Color getPlayerStandingTileColor() {
            return playerStandingTileColor;
        }

        public void setPlayerStandingTileColor(Color playerStandingTileColor) {
            this.playerStandingTileColor = playerStandingTileColor;
        }

        @ConfigItem(
                key = "playerStandingTileAlpha",
                name = "Fill opacity",
                description = "0 leaves only the outline; 255 is solid.",
                section = "Your tile",
                min = 0,
                max = 255
        )
        public int getPlayerStandingTileAlpha() {
            return playerStandingTileAlpha;
        }

        public void setPlayerStandingTileAlpha(int playerStandingTileAlpha) {
            this.playerStandingTileAlpha = playerStandingTileAlpha;
        }

        @ConfigItem(
                key = "playerStandingTileBorderSize",
                name = "Border width",
                section = "Your tile",
                min = 0,
                max = 20,
                units = "px"
        )
        public int getPlayerStandingTileBorderSize() {
            return playerStandingTileBorderSize;
        }

        public void setPlayerStandingTileBorderSize(int playerStandingTileBorderSize) {
            this.playerStandingTileBorderSize = playerStandingTileBorderSize;
        }

        @ConfigItem(
                key = "enablePlayerDestinationTile",
                name = "Show destination",
                description = "Highlight where you are walking to, until you arrive.",
                section = "Destination tile"
        )
        public boolean isEnablePlayerDestinationTile() {
            return enablePlayerDestinationTile;
        }

        public void setEnablePlayerDestinationTile(boolean enablePlayerDestinationTile) {
            this.enablePlayerDestinationTile = enablePlayerDestinationTile;
        }

        @ConfigItem(key = "playerDestinationTileColor", name = "Color", section = "Destination tile")
        public Color getPlayerDestinationTileColor() {
            return playerDestinationTileColor;
        }

        public void setPlayerDestinationTileColor(Color playerDestinationTileColor) {
            this.playerDestinationTileColor = playerDestinationTileColor;
        }

        @ConfigItem(
                key = "playerDestinationTileAlpha",
                name = "Fill opacity",
                description = "0 leaves only the outline; 255 is solid.",
                section = "Destination tile",
                min = 0,
                max = 255
        )
        public int getPlayerDestinationTileAlpha() {
            return playerDestinationTileAlpha;
        }

        public void setPlayerDestinationTileAlpha(int playerDestinationTileAlpha) {
            this.playerDestinationTileAlpha = playerDestinationTileAlpha;
        }

        @ConfigItem(
                key = "playerDestinationTileBorderSize",
                name = "Border width",
                section = "Destination tile",
                min = 0,
                max = 20,
                units = "px"
        )
        public int getPlayerDestinationTileBorderSize() {
            return playerDestinationTileBorderSize;
        }

        public void setPlayerDestinationTileBorderSize(int playerDestinationTileBorderSize) {
            this.playerDestinationTileBorderSize = playerDestinationTileBorderSize;
        }
    }
}
