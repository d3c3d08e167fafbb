/*
 * Builds the settings panel interface 26253 in one pass of load(). It first registers every
 * component by id: a background sprite, three screen-mode buttons, a title, four text labels,
 * three sliders and an "All Settings" button. It then attaches them to the panel as children at
 * fixed pixel offsets, so each id must be registered before the panel lists it.
 */
package com.ralranor.client;

import com.ralranor.graphics.sprite.SettingsAssets;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.ui.RSInterface;

public class SettingsInterface extends RSInterface {
    public static final int ALL_SETTINGS_BUTTON = 26261;
    public static final int SOUND_SLIDER = 26279;

    public static void load() {
        final int STARTING_POINT = 26253;
        RSInterface main = addInterface(STARTING_POINT);

        addSpriteLoader(26255, 1219);
        // The three mode buttons share config 4001 and differ only by their values 0, 1 and 2, one
        // value per mode.
        addProperConfigButton(26257, 1223, 1224, "Fixed Mode", 0, 4001);
        addProperConfigButton(26258, 1225, 1226, "Resizable Mode", 1, 4001);
        addProperConfigButton(26259, 1227, 1228, "Fullscreen Mode", 2, 4001);
        addTextComponent(26260, "Settings", fonts, 2, 0xFF8624, true, true, 0, 0);

        // Label ids run consecutively from 26275, so textId + n names the nth label, and the child
        // list below refers to them the same way.
        int textId = 26275;
        addTextComponent(textId, "Brightness", fonts, 0, 0xFF8624, false, true, 0, 0);
        addTextComponent(textId + 1, "View distance", fonts, 0, 0xFF8624, false, true, 0, 0);
        addTextComponent(textId + 2, "Sound effects", fonts, 0, 0xFF8624, false, true, 0, 0);
        addTextComponent(textId + 3, "Ctrl + S", fonts, 0, 0x9C9282, true, true, 0, 0);

        addThemedSlider(26286, 25, 50, 25, "View Distance");
        addThemedSlider(26289, 300, 10, 80, "Brightness");
        addThemedSlider(SOUND_SLIDER, 0, 4, 4, "Sound Effects");

        RSInterface allSettings = addInterface(ALL_SETTINGS_BUTTON, 156, 26);
        allSettings.type = 498;
        allSettings.textDrawingAreas = fonts[1];
        allSettings.disabledColor = 0xFF8624;
        allSettings.message = "All Settings";
        allSettings.atActionType = 1;
        allSettings.tooltip = "Open all settings";
        allSettings.hovers = true;
        // The hover sprites are attached only when the settings assets are available; otherwise
        // the button's sprite array is left as it was.
        if (SettingsAssets.available()) {
            allSettings.buttonSprites = new Sprite[]{SettingsAssets.button, SettingsAssets.buttonHover};
        }

        // The count must match the child calls below: 13 children occupy indexes 0 through 12.
        main.totalChildren(13);
        int index = 0;
        main.child(index++, 26255, 5, 30);
        main.child(index++, 26260, 95, 8);
        main.child(index++, 26257, 13, 40);
        main.child(index++, 26258, 70, 40);
        main.child(index++, 26259, 127, 40);
        main.child(index++, textId, 14, 94);
        main.child(index++, 26289, 12, 108);
        main.child(index++, textId + 1, 14, 130);
        main.child(index++, 26286, 12, 144);
        main.child(index++, textId + 2, 14, 166);
        main.child(index++, SOUND_SLIDER, 12, 180);
        main.child(index++, ALL_SETTINGS_BUTTON, 17, 212);
        // The last call leaves index unincremented because slot 12 is the final one.
        main.child(index, textId + 3, 95, 242);
    }
}
