package com.ralranor.ui;

import com.ralranor.client.Client;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.ui.RSInterface.Click;
import com.ralranor.ui.RSInterface.Panel;
import com.ralranor.ui.components.LootboxData;
import com.ralranor.ui.components.LootboxEditorData;
import com.ralranor.ui.widgets.tabbed.TabbedWidget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The interfaces Widget.init() builds, drawn and clicked through the engine stand-in, and the data panels' text. */
class InterfaceTest {

    private static final int W = 765, H = 503, SETTINGS = 55562, LOOTBOX = 90478;
    private static Client before;

    @BeforeAll
    static void build() throws Exception {
        RSInterface.fonts = new TextDrawingArea[]{new TextDrawingArea(11), new TextDrawingArea(12), new TextDrawingArea(14)};
        Widget.init();
        before = Client.instance;
        Constructor<Client> client = Client.class.getDeclaredConstructor();
        client.setAccessible(true);
        Client.instance = client.newInstance();
    }

    @AfterAll
    static void restore() {
        Client.instance = before;
    }

    @Test
    void drawsTheWindowAndThePanelTextInsideIt() {
        RSInterface panel = RSInterface.interfaceCache[LootboxData.DATA_ID];
        panel.message = null;
        int[] empty = render(LOOTBOX);
        int[] window = at(LOOTBOX, LOOTBOX + 1, 0, 0);
        assertTrue(empty[(window[1] + 1) * W + window[0] + 1] != 0);
        panel.message = "5|Mystery Box|0|Rare^255^10|4151~1~3~Rare~255";
        int[] p = at(LOOTBOX, panel.id, 0, 0);
        assertTrue(differs(empty, render(LOOTBOX), p[0], p[1], panel.width, 20));
    }

    @Test
    void configRowsToggleAndShowTheirConfigAndSlidersDrag() {
        int[] settings = Client.getClient().variousSettings;
        int[] row = at(SETTINGS, 26268, 0, 0);
        int[] off = render(SETTINGS);
        Click click = RSInterface.click(SETTINGS, 0, 0, row[0] + 5, row[1] + 5);
        assertEquals(26268, click.target().id);
        assertEquals(Click.DONE, click.action());
        assertEquals(1, settings[1713]);
        assertTrue(differs(off, render(SETTINGS), row[0], row[1], 318, 24));
        RSInterface.click(SETTINGS, 0, 0, row[0] + 5, row[1] + 5);
        assertEquals(0, settings[1713]);

        RSInterface slider = RSInterface.interfaceCache[26288];
        int[] s = at(SETTINGS, 26288, 0, 0);
        assertEquals(Click.DONE, RSInterface.click(SETTINGS, 0, 0, s[0] + slider.width - 1, s[1] + 5).action());
        assertEquals(3000, slider.value);
        RSInterface.drag(s[0]);
        RSInterface.release();
        assertEquals(2000, slider.value);
    }

    @Test
    void tabsSwitchButtonsAndDropdownsSendAndCloseCloses() {
        RSInterface tabs = RSInterface.interfaceCache[RSInterface.interfaceCache[SETTINGS].children[1]];
        TabbedWidget tabbed = tabs.tabbedWidget;
        int[] t = at(SETTINGS, tabs.id, 0, 0);
        assertEquals(Click.DONE, RSInterface.click(SETTINGS, 0, 0, t[0] + 5, t[1] + 3 * tabbed.leftTabStep() + 5).action());
        assertEquals(3, tabbed.getSelectedIndex());

        int[] pets = at(SETTINGS, 55573, 0, 0);
        Click send = RSInterface.click(SETTINGS, 0, 0, pets[0] + 5, pets[1] + 5);
        assertEquals(55573, send.target().id);
        assertEquals(Click.SEND, send.action());

        RSInterface dropdown = RSInterface.interfaceCache[55595];
        int[] d = at(SETTINGS, 55595, 0, 0);
        assertEquals(Click.DONE, RSInterface.click(SETTINGS, 0, 0, d[0] + 5, d[1] + 5).action());
        Click chosen = RSInterface.click(SETTINGS, 0, 0, d[0] + 5, d[1] + 2 * dropdown.height + 5);
        assertEquals(dropdown, chosen.target());
        assertEquals(Click.SEND, chosen.action());
        assertEquals(1, dropdown.value);

        int window = RSInterface.interfaceCache[SETTINGS].children[0];
        int[] close = at(SETTINGS, RSInterface.interfaceCache[window].children[3], 0, 0);
        assertEquals(Click.CLOSE, RSInterface.click(SETTINGS, 0, 0, close[0] + 5, close[1] + 5).action());
        RSInterface.click(SETTINGS, 0, 0, t[0] + 5, t[1] + 5);
        assertEquals(0, tabbed.getSelectedIndex());
    }

    static Stream<Arguments> panels() {
        // The panel, a good text with the rows and item rows it shows and one text among them,
        // then a bad text with the rows its parser's failure rule leaves.
        return Stream.of(
                Arguments.of(Panel.DROP_TABLE, "50|Goblin|12|1|0|0|1|2|0|4151~1~1~128~0~1~500;995~10~20~1~0~4~1", 3, 2, "Goblin: 12 kills",
                        "50|Goblin|12|1|0|0|1|2|0|4151~1~1~128~0~1~500;995~x", 1, 0),
                Arguments.of(Panel.DROP_TABLE_LIST, "Bosses^Slayer|50~Goblin~0;51~Imp~1", 3, 0, "Imp (51)", "Bosses^Slayer|50~Goblin~0;x~Imp~1", 2, 0),
                Arguments.of(Panel.DROP_EDITOR, "50|Goblin|0|2|4151~1~128~1;995~5,3~1~0", 3, 2, "5-8  1/1", "50|Goblin|0|2|4151~1~128~1;995~x~1~0", 1, 0),
                Arguments.of(Panel.DROP_EDITOR_LIST, "50~Goblin~3~0;51~Imp~2~1", 2, 0, "Imp (51): 2 drops", "50~Goblin~3~0;51~Imp~x~1", 1, 0),
                Arguments.of(Panel.DROP_RATE, "100|boss|0~5~Kills^3`Boxes^2;1~4~Votes^4", 4, 0, "Boxes: 2", "100|boss|0~5~Kills^3;x~4~Votes^4", 1, 0),
                Arguments.of(Panel.LEADERBOARD, "0|0~1~Kills;1~2~Bosses|2|1|500|0|Alice~500~0;Bob~400~0", 4, 0, "Bob  400", "0|0~1~Kills;1~2~Bosses|x", 2, 0),
                Arguments.of(Panel.LOOTBOX, "5|Box|0|Rare^255^10~Common^1^90|4151~1~3~Rare~255;995~100~7~Common~1", 5, 2, "Common 90.0%",
                        "5|Box|0|Rare^255^10|4151~1~3~Rare~255;995~x", 2, 0),
                Arguments.of(Panel.LOOTBOX_EDITOR, "5|Box|1|0|4151~1~3~Rare~255;995~100~7~Common~1|Rare~10~255;Common~90~1", 5, 2, "3/10",
                        "5|Box|1|0|4151~1~3~Rare~255;995~x|Rare~10~255", 1, 0),
                Arguments.of(Panel.LOOTBOX_EDITOR_LIST, "5~Box~1~2;6~Chest~0~3", 2, 0, "Chest (6): 3 rewards", "5~Box~1~2;6~Chest", 1, 0),
                Arguments.of(Panel.MILESTONE, "30|100|50|500|20|995|1000|10~1~4151:1;50~0~995:5,4151:2", 4, 3, "10 claimed",
                        "30|100|50|500|20|995|1000|10~1~4151:1;50~0~", 1, 0),
                Arguments.of(Panel.QUEST_TAB, "12|10:00|Alice|Admin|Normal|126|2277|yes|50|3|10|4|20|5h|Info~1~Kills^5`Deaths^1|0~0~0~0~t~Boss~a;1~1~30~60~t~Event~b",
                        6, 0, "Kills: 5", "12|10:00|Alice|Admin|Normal|126|2277|yes|50|3|10|4|20|5h|Info~1~Kills^5|0~0~x~0~t~Boss~a", 1, 0),
                Arguments.of(Panel.SLAYER_INSTANCE, "gob|gob|5|0|5|gob~Goblin~0~50~995~100~4~12~None~0/1~0~1;imp~Imp~0~51~995~200~4~3~None~0/1~0~1", 2, 2,
                        "Goblin: 12 kills", "gob|gob|5|0|5|gob~Goblin~0~50~995~100~4~12~None~0/1~0~1;imp~Imp", 0, 0),
                Arguments.of(Panel.WELL_OF_GOODWILL, "10835|60|Double XP|a~XP~d~0~5~10~0~60|b~Drops~d~1~10~10~30~60|c~Boost~d~1~1~1~5~5", 4, 0, "Drops: 10/10",
                        "10835|60|Double XP|a~XP~d~0~5~10~0~60|b~Drops", 2, 0),
                Arguments.of(Panel.TELEPORT, "1|home|5|home|Cities;Bosses|home~1~~Home~4~0~;boss~2~~Boss~4~0~", 3, 0, "Cities, Bosses",
                        "1|home|5|home|Cities;Bosses|home~x~~Home~4~0~", 1, 0),
                Arguments.of(Panel.INSTANCE, "Goblin|50|Hp^100~Atk^5|1|5|1|1|1|Alice^1^0^Ready^0|Bob|1||Waiting|0|Start|0|Back|", 5, 0, "Hp: 100",
                        "Goblin|x|Hp^100~Atk^5|1|5|1|1|1|Alice^1^0^Ready^0|Bob|1||Waiting|0|Start|0|Back|", 2, 0),
                Arguments.of(Panel.UPGRADE, "0|0|4151~50~10~0~0~995:100:0,4151:1:1", 3, 3, "60%", "0|0|4151~x~10~0~0~", 0, 0),
                Arguments.of(Panel.COLLECTION_LOG, "0|12|995|100|0|4151:1,995:0|0~Goblin~1~2~1;2~Vorkath~0~3~0", 4, 2, "Vorkath  0/3", "0|12|995|100|0|4151:x", 0, 0),
                Arguments.of(Panel.BEST_IN_SLOT, "3|10|4151|1,2|4151:0,0,0,0,0,0,0,0,0,0,82;11802:0,0,0,0,0,0,0,0,0,0,132", 2, 2, "Strength 132.0",
                        "3|10|4151|1,2|4151:x", 0, 0),
                Arguments.of(Panel.CAMPAIGN, "Summer|3600|50|1|25:995:100;100:4151:1|995:2:1", 3, 2, "Summer  50/100", "Summer|3600|50|1|25:995:100", 1, 0),
                Arguments.of(Panel.ISLE_SEASONS, "0|0|0|2|60|1|0|100|7500|1~Spring~Bloom~0~1~3~0~~~~Seeds~;2~Summer~Sun~1~2~3~0~1~~~Sun~", 2, 0, "Summer  2/3",
                        "0|0|0|2|60|1|0|100|7500|1~Spring~Bloom~x~1~3~0~~~~Seeds~", 0, 0),
                Arguments.of(Panel.RANK_BENEFITS, "1|500|0|Bronze~694~10~Drop rate^5%`Yell|Silver~695~50~Drop rate^10%", 5, 0, "Drop rate 10%", "1|500|0|Bronze~694", 0, 0),
                Arguments.of(Panel.STREAK, "vote|2|5|3600|10|995:100,4151:1,6570:1|7:995:1000", 5, 4, "Day 1 claimed", "vote|2|5|3600|10||", 1, 0),
                Arguments.of(Panel.TROPHY_TRACK, "1|0~4151~Whip~Kill 10^1`Kill 20~Fast|1~995~Coins~Loot^1~", 2, 2, "Whip  1/2", "1|x~4151~Whip~a~b", 0, 0));
    }

    @ParameterizedTest
    @MethodSource("panels")
    void dataPanelsShowWhatTheirDataClassParses(Panel kind, String good, int lines, int items, String shows, String bad, int badLines, int badItems) {
        RSInterface panel = Arrays.stream(RSInterface.interfaceCache).filter(r -> r != null && r.panel == kind).findFirst().orElseThrow();
        assertTrue(Widget.isWidgetComponent(panel.id));
        panel.message = good;
        DataPanels.Rows rows = DataPanels.rows(panel);
        assertEquals(lines, rows.lines.size());
        assertEquals(items, rows.items.stream().filter(Objects::nonNull).count());
        assertTrue(rows.lines.contains(shows), rows.lines::toString);
        panel.message = bad;
        rows = DataPanels.rows(panel);
        assertEquals(badLines, rows.lines.size(), rows.lines::toString);
        assertEquals(badItems, rows.items.stream().filter(Objects::nonNull).count());
    }

    @Test
    void lootboxParsersDropTheTotalWeightWithABadEntry() {
        RSInterface.interfaceCache[LootboxData.DATA_ID].message = "5|Box|0||4151~1~3~Rare~255;995~x";
        assertEquals(0, LootboxData.current().totalWeight);
        assertEquals(0, LootboxEditorData.parse("5|Box|1|0|4151~1~3~Rare~255;995~x|").totalWeight);
    }

    /** The pixels after drawing interface id at 0, 0 into a cleared screen. */
    private static int[] render(int id) {
        int[] pixels = new int[W * H];
        DrawingArea.initDrawingArea(H, W, pixels);
        RSInterface.draw(id, 0, 0);
        return pixels;
    }

    private static boolean differs(int[] a, int[] b, int x, int y, int width, int height) {
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                if (a[py * W + px] != b[py * W + px]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Where target sits when parent is drawn at x, y; null when it is not inside parent. */
    private static int[] at(int parent, int target, int x, int y) {
        if (parent == target) {
            return new int[]{x, y};
        }
        RSInterface p = RSInterface.interfaceCache[parent];
        for (int i = 0; p.children != null && i < p.children.length; i++) {
            int[] found = at(p.children[i], target, x + p.childX[i], y + p.childY[i]);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
