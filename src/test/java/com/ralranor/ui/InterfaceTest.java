/*
 * Tests that each data panel built by Widget.init turns its message text into display rows. Setup
 * installs fonts, builds the widget cache, and swaps Client.instance for a fresh instance made
 * with its no-argument constructor. Teardown puts the old instance back. The parameterized test
 * finds each Panel kind in the interface cache and feeds it a well-formed text, then a malformed
 * one. It checks the row count, the count of non-null items and one expected line from
 * DataPanels.rows. A second test checks that lootbox data parsed from a text with a bad entry
 * reports a total weight of 0.
 */
package com.ralranor.ui;

import com.ralranor.client.Client;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.ui.RSInterface.Panel;
import com.ralranor.ui.components.LootboxData;
import com.ralranor.ui.components.LootboxEditorData;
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

/** The data panels Widget.init() builds: what each shows of its text, and the lootbox parsers' slip. */
class InterfaceTest {

    /**
     * The Client.instance in place before setup, kept so restore can put it back for any tests
     * that run after this class.
     */
    private static Client before;

    @BeforeAll
    static void build() throws Exception {
        // Fonts are installed before Widget.init builds the interface cache.
        RSInterface.fonts = new TextDrawingArea[]{new TextDrawingArea(11), new TextDrawingArea(12), new TextDrawingArea(14)};
        Widget.init();
        before = Client.instance;
        // getDeclaredConstructor with setAccessible reaches the no-argument constructor whatever
        // its access modifier.
        Constructor<Client> client = Client.class.getDeclaredConstructor();
        client.setAccessible(true);
        Client.instance = client.newInstance();
    }

    @AfterAll
    static void restore() {
        Client.instance = before;
    }

    /**
     * Each row gives the test's eight parameters in order. For example, the DROP_TABLE good text
     * must give 3 lines and 2 non-null items, one of which reads "Goblin: 12 kills". Its bad text
     * breaks the second entry at "995~x" and must leave 1 line and no items. Bad-text counts of 0
     * mean the parser's failure leaves nothing at all to show.
     */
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
        // Takes the first non-null cache entry of this kind; orElseThrow fails the case when
        // Widget.init built none.
        RSInterface panel = Arrays.stream(RSInterface.interfaceCache).filter(r -> r != null && r.panel == kind).findFirst().orElseThrow();
        // The panel's id must also be recognised as a widget component, not just carry a panel
        // kind.
        assertTrue(Widget.isWidgetComponent(panel.id));
        // The same panel object takes both texts in turn, so each call to rows works from whatever
        // message is set just before it.
        panel.message = good;
        DataPanels.Rows rows = DataPanels.rows(panel);
        assertEquals(lines, rows.lines.size());
        // Only non-null item entries are counted, so null slots in the item list don't change the
        // total.
        assertEquals(items, rows.items.stream().filter(Objects::nonNull).count());
        // The supplier builds the failure message, printing every line, only when the assertion
        // fails.
        assertTrue(rows.lines.contains(shows), rows.lines::toString);
        // The bad text overwrites the good one, so the second result can't carry rows left over
        // from the first.
        panel.message = bad;
        rows = DataPanels.rows(panel);
        assertEquals(badLines, rows.lines.size(), rows.lines::toString);
        assertEquals(badItems, rows.items.stream().filter(Objects::nonNull).count());
    }

    @Test
    void lootboxParsersDropTheTotalWeightWithABadEntry() {
        // LootboxData.current is checked against the text stored at DATA_ID. This text has an
        // empty rarity field and an entry broken at "995~x".
        RSInterface.interfaceCache[LootboxData.DATA_ID].message = "5|Box|0||4151~1~3~Rare~255;995~x";
        assertEquals(0, LootboxData.current().totalWeight);
        // LootboxEditorData.parse takes the text directly; it has the same broken entry and an
        // empty last field.
        assertEquals(0, LootboxEditorData.parse("5|Box|1|0|4151~1~3~Rare~255;995~x|").totalWeight);
    }
}
