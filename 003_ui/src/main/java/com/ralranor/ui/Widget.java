/*
 * Builds the client's custom interfaces at startup and keeps lookup tables for them. The
 * no-argument init() clears componentForMain and then passes a fixed sequence of widgets to
 * init(CustomWidget). For each widget, init(CustomWidget) creates a tab interface at the widget's
 * mainId and lets the widget fill its component list. It then attaches the components as children
 * in priority order and records the widget in widgets under its mainId. mainForComponent maps a
 * component id through componentForMain to a main id, then through widgets to the registered
 * widget.
 */
package com.ralranor.ui;

import com.ralranor.ui.widgets.BingoTasksWidget;
import com.ralranor.ui.widgets.BreakItemsWidget;
import com.ralranor.ui.widgets.CardPackRewardsWidget;
import com.ralranor.ui.widgets.CardPackWidget;
import com.ralranor.ui.widgets.CollectionLogMilestonesWidget;
import com.ralranor.ui.widgets.CurrencyPouchWidget;
import com.ralranor.ui.widgets.DissolveManagerWidget;
import com.ralranor.ui.widgets.DonatorCampaignWidget;
import com.ralranor.ui.widgets.DropRateTabWidget;
import com.ralranor.ui.widgets.DropTableWidget;
import com.ralranor.ui.widgets.EnchantmentItemsWidget;
import com.ralranor.ui.widgets.EquipmentStatsInterface;
import com.ralranor.ui.widgets.EventChestWidget;
import com.ralranor.ui.widgets.FilterSettingsWidget;
import com.ralranor.ui.widgets.GameModeSelector;
import com.ralranor.ui.widgets.GlobalShopWidget;
import com.ralranor.ui.widgets.GoodiebagWidget;
import com.ralranor.ui.widgets.IsleOfLostSoulsWidget;
import com.ralranor.ui.widgets.LeaderboardWidget;
import com.ralranor.ui.widgets.LootBoxPreview;
import com.ralranor.ui.widgets.PerkContractWidget;
import com.ralranor.ui.widgets.PerkShopWidget;
import com.ralranor.ui.widgets.QuickPrayersWidget;
import com.ralranor.ui.widgets.RaffleWidget;
import com.ralranor.ui.widgets.RankBenefitsWidget;
import com.ralranor.ui.widgets.SetEffectsWidget;
import com.ralranor.ui.widgets.SummerGuideWidget;
import com.ralranor.ui.widgets.TrophyMilestones;
import com.ralranor.ui.widgets.VotingStreakWidget;
import com.ralranor.ui.widgets.WandererMerchantWidget;
import com.ralranor.ui.widgets.achievements.AchievementsTasksWidget;
import com.ralranor.ui.widgets.achievements.AchievementsWidget;
import com.ralranor.ui.widgets.adventure.AdventureTasksWidget;
import com.ralranor.ui.widgets.battlepass.AragonBattlePass;
import com.ralranor.ui.widgets.bloodtree.BloodTreeWidget;
import com.ralranor.ui.widgets.collectionlog.CollectionLogWidget;
import com.ralranor.ui.widgets.dailytasks.DailyRewardWidget;
import com.ralranor.ui.widgets.dailytasks.DailyShopWidget;
import com.ralranor.ui.widgets.dropEditor.DropEditorUI;
import com.ralranor.ui.widgets.giftcode.GiftCode;
import com.ralranor.ui.widgets.giftcode.GiftCodeCreation;
import com.ralranor.ui.widgets.instances.InstanceCreationWidget;
import com.ralranor.ui.widgets.instances.SlayerMonstersInstanceWidget;
import com.ralranor.ui.widgets.keepsake.KeepsakeWidget;
import com.ralranor.ui.widgets.league.LeagueRewardsWidget;
import com.ralranor.ui.widgets.league.LeagueScoreboardWidget;
import com.ralranor.ui.widgets.league.LeagueTasksWidget;
import com.ralranor.ui.widgets.lootbox.ChestsWidget;
import com.ralranor.ui.widgets.lootbox.LootboxEditorUI;
import com.ralranor.ui.widgets.lootbox.LootboxWidget;
import com.ralranor.ui.widgets.perks.PerkPointsWidget;
import com.ralranor.ui.widgets.perks.PerksBurnerWidget;
import com.ralranor.ui.widgets.perks.TalentPerksWidget;
import com.ralranor.ui.widgets.pos.PlayerOwnedShopActiveOffersWidget;
import com.ralranor.ui.widgets.pos.PlayerOwnedShopCurrentWidget;
import com.ralranor.ui.widgets.pos.PlayerOwnedShopMyCurrentWidget;
import com.ralranor.ui.widgets.pos.PlayerOwnedShopOfferWidget;
import com.ralranor.ui.widgets.pos.PlayerOwnedShopSellOfferWidget;
import com.ralranor.ui.widgets.pos.PlayerOwnedShopWidget;
import com.ralranor.ui.widgets.prayers.AragonPrayersWidget;
import com.ralranor.ui.widgets.questtab.InfoTabsWidget;
import com.ralranor.ui.widgets.questtab.ToolsTabWidget;
import com.ralranor.ui.widgets.shopeditor.ShopEditorUI;
import com.ralranor.ui.widgets.slayermanager.SlayerManagerWidget;
import com.ralranor.ui.widgets.statsEditor.EditorUIBody;
import com.ralranor.ui.widgets.talenttree.TalentTreeWidget;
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
	 * Maps a component id to the mainId of the widget that owns it. It is emptied at the start of
	 * every full init().
	 */
	public static HashMap<Integer, Integer> componentForMain = new HashMap<>();
	/**
	 * Registered widgets keyed by mainId. Because this is a HashMap, registering a second widget
	 * with the same mainId replaces the first one.
	 */
	public static Map<Integer, CustomWidget> widgets = new HashMap<>();

	public static void init() {
		
		// Clearing first keeps component mappings from an earlier build from outliving it. The
		// widgets map is not cleared; its entries are overwritten per mainId as each widget is
		// registered again.
		componentForMain.clear();

		
		// Widgets are built strictly in this sequence. If two widgets share a mainId, the one
		// built later is the one kept in widgets.
		init(new AchievementsWidget());

		init(new GameModeSelector());

		init(new LootboxWidget());

		init(new InfoTabsWidget());

		init(new ToolsTabWidget());

		init(new CollectionLogMilestonesWidget());
		
		init(new SummerGuideWidget());

		init(new DailyShopWidget());

		init(new DailyRewardWidget());

		init(new CardPackWidget());

		init(new CardPackRewardsWidget());

		init(new PopupWidget());

		init(new AdventureTasksWidget());

		init(new CurrencyPouchWidget());

		init(new ZonesWidget());

		init(new TalentTreeWidget());

		init(new PerkPointsWidget());

		init(new PerksBurnerWidget());

		init(new AragonPrayersWidget());

		init(new DonatorCampaignWidget());
		
		init(new TalentPerksWidget());

		init(new GlobalShopWidget());

		init(new AragonBattlePass());

		init(new InstanceCreationWidget());

		init(new PlayerOwnedShopWidget());

		init(new PlayerOwnedShopOfferWidget());

		init(new PlayerOwnedShopSellOfferWidget());

		init(new PlayerOwnedShopActiveOffersWidget());

		init(new PlayerOwnedShopCurrentWidget());

		init(new PlayerOwnedShopMyCurrentWidget());

		init(new WellOfGoodwillWidget());

		init(new WandererMerchantWidget());

		init(new TeleportationPanel());

		init(new UpgradeSystem());

		init(new DropEditorUI());

		init(new EditorUIBody());

		init(new TeleportationPanel());

		init(new VotingStreakWidget());

		init(new EnchantmentItemsWidget());

		init(new SlayerMonstersInstanceWidget());

		init(new EquipmentStatsInterface());

		init(new AchievementsTasksWidget());

		init(new LootboxEditorUI());

		init(new BloodTreeWidget());

		init(new SlayerManagerWidget());

		init(new CollectionLogWidget());

		init(new ShopEditorUI());

		init(new ChestsWidget());

		init(new GoodiebagWidget());

		init(new QuickPrayersWidget());

		init(new GiftCode());

		init(new GiftCodeCreation());

		init(new RaffleWidget());

		init(new DissolveManagerWidget());

		init(new DropRateTabWidget());

		init(new KeepsakeWidget());
		
		init(new LeaderboardWidget());

		init(new LootBoxPreview());

		init(new FilterSettingsWidget());

		init(new BreakItemsWidget());

		init(new TrophyMilestones());

		init(new EventChestWidget());

		init(new DropTableWidget());
		
		init(new RankBenefitsWidget());
		
		init(new SetEffectsWidget());

		init(new BingoTasksWidget());

		init(new PerkContractWidget());

		init(new PerkShopWidget());

		init(new IsleOfLostSoulsWidget());

		init(new LeagueTasksWidget());

		init(new LeagueRewardsWidget());

		init(new LeagueScoreboardWidget());

	}
	
	public static void init(CustomWidget widget) {

		int difference;
		
		// The tab interface for mainId exists before the widget builds its components, and each
		// component is attached to it below.
		RSInterface tab = RSInterface.addTabInterface(widget.mainId);

		int frame = 0;

		// widget.init() must run before totalChildren, because the child count is read from
		// components right after it returns.
		widget.init();
		
		tab.totalChildren(widget.components.size());

		int lastId = 0;

		// Stream sorting on a list is stable, so components with equal priority keep their
		// insertion order. For example, priorities 5, 1, 5 become child 0 (the 1), then the first
		// 5, then the second 5.
		List<WidgetComponent> sorted = widget.components.stream().sorted((a, b) -> {
			return ComparisonChain.start().compare(a.priority, b.priority).result();
		}).collect(Collectors.toList());

		// Each widget's name is printed before its children are attached. This shows which widget
		// was being built if a later step throws.
		System.out.println("Widget: "+widget.getName());

		// Children are laid out in ascending priority order
		for (WidgetComponent w : sorted) {

			// frame counts up from 0, so each child's index equals its position in the sorted
			// order, up to components.size() minus one.
			tab.child(frame++, w.componentId, w.point.x, w.point.y);

			// After the loop, lastId holds the id of the last component in priority order, which
			// is not necessarily the largest id. If there are no components, it stays 0.
			lastId = w.componentId;
		}

		// Worked example: mainId 50000 with a last sorted component of 50020 gives 20. With no
		// components, the result is -mainId. The value is used only in the log line below.
		difference = lastId - widget.mainId;

		widgets.put(widget.mainId, widget);
		
		System.out.println("CustomWidget: "+widget.getName()+" id: " + widget.mainId + " to " + lastId + " (" + difference + " interfaces ("+widget.id+")) with " + widget.components.size()
				+ " components.");

	}

	/**
	 * Ids of zero or below return false without any map lookup. Otherwise the id must be a key in
	 * componentForMain.
	 */
	public static boolean isWidgetComponent(int id) {

		if(id > 0 && componentForMain.containsKey(id)) {

			return true;
		}

		return false;
	}

	/**
	 * Returns null for any id that isWidgetComponent rejects. It also returns null when the mapped
	 * main id has no entry in widgets.
	 */
	public static CustomWidget mainForComponent(int componentId) {

		if (!isWidgetComponent(componentId)) {
			return null;
		}

		int mainId = componentForMain.get(componentId);

		return widgets.get(mainId);
	}

	/**
	 * The cast is unchecked, so a wrong type parameter is only caught by a ClassCastException
	 * where the caller assigns the result. An unregistered id returns null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(int id) {
		return (T) widgets.get(id);
	}
}
