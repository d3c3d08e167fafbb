/*
 * Builds the client's custom tab interfaces and keeps static lookup tables for them. The
 * no-argument init clears the component-to-main table, then registers each custom widget in a
 * fixed order through init(CustomWidget). That method lets the widget build its components, lays
 * them out as children of a tab interface and stores the widget under its main id.
 * mainForComponent resolves a component id through componentForMain to the widget that owns it,
 * and get returns a registered widget cast to the caller's type.
 */
package com.ralranor.ui;

import com.ralranor.ui.widgets.BestInSlotWidget;
import com.ralranor.ui.widgets.BreakItemsWidget;
import com.ralranor.ui.widgets.CollectionLogMilestonesWidget;
import com.ralranor.ui.widgets.DonatorCampaignWidget;
import com.ralranor.ui.widgets.DropRateTabWidget;
import com.ralranor.ui.widgets.DropTableWidget;
import com.ralranor.ui.widgets.EventChestWidget;
import com.ralranor.ui.widgets.FilterSettingsWidget;
import com.ralranor.ui.widgets.GlobalBossAltarWidget;
import com.ralranor.ui.widgets.IsleOfLostSoulsWidget;
import com.ralranor.ui.widgets.LeaderboardWidget;
import com.ralranor.ui.widgets.PerkShopWidget;
import com.ralranor.ui.widgets.RankBenefitsWidget;
import com.ralranor.ui.widgets.SetEffectsWidget;
import com.ralranor.ui.widgets.TrophyMilestones;
import com.ralranor.ui.widgets.VotingStreakWidget;
import com.ralranor.ui.widgets.WandererMerchantWidget;
import com.ralranor.ui.widgets.collectionlog.CollectionLogWidget;
import com.ralranor.ui.widgets.dropEditor.DropEditorUI;
import com.ralranor.ui.widgets.instances.InstanceCreationWidget;
import com.ralranor.ui.widgets.instances.InstanceQuickStartWidget;
import com.ralranor.ui.widgets.instances.SlayerMonstersInstanceWidget;
import com.ralranor.ui.widgets.league.LeagueRewardsWidget;
import com.ralranor.ui.widgets.league.LeagueScoreboardWidget;
import com.ralranor.ui.widgets.league.LeagueTasksWidget;
import com.ralranor.ui.widgets.lootbox.LootboxEditorUI;
import com.ralranor.ui.widgets.lootbox.LootboxWidget;
import com.ralranor.ui.widgets.questtab.InfoTabsWidget;
import com.ralranor.ui.widgets.teleport.TeleportationPanel;
import com.ralranor.ui.widgets.teleport.ZonesWidget;
import com.ralranor.ui.widgets.upgradesystem.UpgradeSystem;
import com.ralranor.ui.widgets.wogw.WellOfGoodwillWidget;
import com.google.common.collect.ComparisonChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Widget {

    /**
     * Maps a component id to the main id of the widget it belongs to; mainForComponent reads it,
     * while this class only clears it.
     */
    public static HashMap<Integer, Integer> componentForMain = new HashMap<>();
    /**
     * Registered widgets keyed by main id; registering a second widget with the same main id
     * replaces the first.
     */
    public static Map<Integer, CustomWidget> widgets = new HashMap<>();

    /**
     * Registration order matters where main ids repeat, since the last widget registered under an
     * id is the one kept.
     */
    public static void init() {
        componentForMain.clear();

        init(new LootboxWidget());

        init(new InfoTabsWidget());
        init(new CollectionLogMilestonesWidget());


        init(new ZonesWidget());


        init(new DonatorCampaignWidget());


        init(new GlobalBossAltarWidget());

        init(new InstanceCreationWidget());
        init(new InstanceQuickStartWidget());


        init(new WellOfGoodwillWidget());
        init(new WandererMerchantWidget());

        init(new TeleportationPanel());
        init(new UpgradeSystem());
        init(new DropEditorUI());
        init(new TeleportationPanel());
        init(new VotingStreakWidget());

        init(new SlayerMonstersInstanceWidget());


        init(new LootboxEditorUI());
        init(new CollectionLogWidget());

        init(new DropRateTabWidget());
        init(new LeaderboardWidget());
        init(new FilterSettingsWidget());
        init(new BreakItemsWidget());
        init(new TrophyMilestones());
        init(new EventChestWidget());

        init(new DropTableWidget());
        init(new RankBenefitsWidget());
        init(new BestInSlotWidget());
        init(new SetEffectsWidget());
        init(new PerkShopWidget());
        init(new IsleOfLostSoulsWidget());

        init(new LeagueTasksWidget());
        init(new LeagueRewardsWidget());
        init(new LeagueScoreboardWidget());
    }

    public static void init(CustomWidget widget) {
        RSInterface tab = RSInterface.addTabInterface(widget.mainId);
        int frame = 0;
        // The widget must build its component list before the child count is set, because the
        // count is taken from that list's size.
        widget.init();
        tab.totalChildren(widget.components.size());
        int lastId = 0;
        // Sorting is by priority ascending and is stable, so components with equal priority keep
        // the order the widget added them in; e.g. priorities 2, 0, 2 become frames 0, 1, 2
        // holding the second, first and third components.
        List<WidgetComponent> sorted = widget.components.stream().sorted((a1, b1) -> ComparisonChain.start()
            .compare(a1.priority, b1.priority).result()).collect(Collectors.toList());

        System.out.println("Widget: " + widget.getName());
        for (WidgetComponent w : sorted) {
            tab.child(frame++, w.componentId, w.point.x, w.point.y);
            lastId = w.componentId;
        }
        // lastId is the id of the last child in priority order, not necessarily the largest id, so
        // this difference feeds only the log line.
        int difference = lastId - widget.mainId;
        widgets.put(widget.mainId, widget);
        System.out.println("CustomWidget: " + widget.getName() + " id: " + widget.mainId + " to " + lastId + " (" + difference + " interfaces (" + (widget.id) + ")"
            + ") with " + widget.components.size() + " components.");
    }

    public static boolean isWidgetComponent(int id) {
        // Zero and negative ids are never treated as components, even if they are present in the
        // table.
        if (id > 0 && componentForMain.containsKey(id)) {
            return true;
        }
        return false;
    }

    public static CustomWidget mainForComponent(int componentId) {
        if (!isWidgetComponent(componentId)) {
            return null;
        }
        // Can still return null when the main id has no registered widget.
        int mainId = componentForMain.get(componentId);
        return widgets.get(mainId);
    }

    /**
     * The cast is unchecked: an unknown id gives null, and asking for the wrong type fails with a
     * ClassCastException where the caller assigns the result.
     */
    public static <T> T get(int id) {
        return (T) widgets.get(id);
    }

}
