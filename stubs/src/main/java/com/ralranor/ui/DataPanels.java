package com.ralranor.ui;

import com.ralranor.ui.components.BestInSlotData;
import com.ralranor.ui.components.CampaignData;
import com.ralranor.ui.components.CollectionLogData;
import com.ralranor.ui.components.DropEditorData;
import com.ralranor.ui.components.DropRateData;
import com.ralranor.ui.components.DropTableData;
import com.ralranor.ui.components.InstanceData;
import com.ralranor.ui.components.IsleData;
import com.ralranor.ui.components.LeaderboardPanelData;
import com.ralranor.ui.components.LootboxData;
import com.ralranor.ui.components.LootboxEditorData;
import com.ralranor.ui.components.MilestoneData;
import com.ralranor.ui.components.QuestTabData;
import com.ralranor.ui.components.RankBenefitsData;
import com.ralranor.ui.components.SetEffectData;
import com.ralranor.ui.components.SlayerInstanceData;
import com.ralranor.ui.components.StreakData;
import com.ralranor.ui.components.TeleportData;
import com.ralranor.ui.components.TrophyTrackData;
import com.ralranor.ui.components.UpgradePanelData;
import com.ralranor.ui.components.WellOfGoodwillData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the game engine's data panel contents (not part of this project): the text the
 * server sets on a panel, parsed by the data class the panel is named for, as the rows the panel
 * shows. The leaderboard, lootbox and Well of Goodwill panels read their data class's current(),
 * the text of its DATA_ID panel.
 */
public final class DataPanels {

    /** A panel's rows, top down: a text line each, with the item {id, amount} it shows or null. */
    public static final class Rows {
        public final List<String> lines = new ArrayList<>();
        public final List<long[]> items = new ArrayList<>();

        void line(String text) {
            lines.add(text);
            items.add(null);
        }

        void item(int id, long amount, String text) {
            lines.add(text);
            items.add(new long[]{id, amount});
        }
    }

    private DataPanels() {
    }

    /** The rows of panel; none until the server has set its text (the set-effect panel shows its data). */
    public static Rows rows(RSInterface panel) {
        Rows r = new Rows();
        String m = panel.message;
        if (panel.panel == RSInterface.Panel.SET_EFFECT) {
            for (SetEffectData.SetEffectDataInfo set : panel.setEffectData.getSets().values()) {
                r.line(set.name + " (" + set.piecesNeeded + " pieces)");
                set.itemIds.forEach(id -> r.item(id, 1, ""));
                set.bonuses.forEach(r::line);
                set.effects.forEach(r::line);
            }
            return r;
        }
        if (m == null) {
            return r;
        }
        switch (panel.panel) {
            case DROP_TABLE_LIST -> {
                DropTableData d = DropTableData.parseList(m);
                r.line(String.join(", ", d.categories));
                d.monsters.forEach(x -> r.line(x.name + " (" + x.npcId + ")"));
            }
            case DROP_TABLE, DROP_TABLE_ROWS -> {
                DropTableData d = DropTableData.parseTable(m);
                r.line(d.name + ": " + d.kills + " kills");
                d.entries.forEach(e -> r.item(e.itemId, e.max, e.min + "-" + e.max + "  1/" + e.chance));
            }
            case DROP_EDITOR_LIST -> DropEditorData.parseList(m).forEach(t -> r.line(t.name + " (" + t.npcId + "): " + t.entries + " drops"));
            case DROP_EDITOR, DROP_EDITOR_ROWS -> {
                DropEditorData d = DropEditorData.parse(m);
                r.line(d.name + " (" + d.npcId + ")");
                d.entries.forEach(e -> r.item(e.itemId, e.count[0], e.quantity() + "  1/" + e.chance));
            }
            case DROP_RATE, DROP_RATE_ROWS -> {
                DropRateData d = DropRateData.parse(m);
                r.line("Total: " + d.total);
                for (DropRateData.Source s : d.sources) {
                    for (int i = 0; i < s.names.size(); i++) {
                        r.line(s.names.get(i) + ": " + s.amounts.get(i));
                    }
                }
            }
            case LEADERBOARD, LEADERBOARD_LIST, LEADERBOARD_ROWS -> {
                LeaderboardPanelData d = LeaderboardPanelData.current();
                d.boards.forEach(b -> r.line(b.name));
                d.rows.forEach(x -> r.line(x.name + "  " + x.value));
            }
            case LOOTBOX, LOOTBOX_GRID -> {
                LootboxData d = LootboxData.current();
                r.line(d.name);
                d.rarities.forEach(x -> r.line(x.name + " " + x.percent + "%"));
                d.entries.forEach(e -> r.item(e.itemId, e.amount, e.rarity));
            }
            case LOOTBOX_EDITOR_LIST -> LootboxEditorData.parseList(m).forEach(b -> r.line(b.name + " (" + b.id + "): " + b.rewards + " rewards"));
            case LOOTBOX_EDITOR, LOOTBOX_EDITOR_ROWS, LOOTBOX_EDITOR_OVERLAY -> {
                LootboxEditorData d = LootboxEditorData.parse(m);
                r.line(d.name + " (" + d.boxId + ")");
                d.rewards.forEach(x -> r.item(x.itemId, x.amount, x.weight + "/" + d.totalWeight));
                d.options.forEach(o -> r.line(o.name + ": " + o.weight));
            }
            case MILESTONE, MILESTONE_GRID -> {
                MilestoneData d = MilestoneData.parse(m);
                r.line(d.owned + "/" + d.total);
                for (MilestoneData.Milestone x : d.milestones) {
                    for (int i = 0; i < x.itemIds.length; i++) {
                        r.item(x.itemIds[i], x.amounts[i], x.entries + (x.claimed ? " claimed" : ""));
                    }
                }
            }
            case QUEST_TAB, QUEST_TAB_ROWS -> {
                QuestTabData d = QuestTabData.parse(m);
                r.line(d.name + "  " + d.rank);
                for (QuestTabData.Section s : d.sections) {
                    r.line(s.title);
                    for (int i = 0; i < s.labels.size(); i++) {
                        r.line(s.labels.get(i) + ": " + s.values.get(i));
                    }
                }
                d.events.forEach(e -> r.line(e.name + "  " + e.current + "/" + e.max));
            }
            case SLAYER_INSTANCE, SLAYER_INSTANCE_LIST -> SlayerInstanceData.parse(m).entries
                    .forEach(e -> r.item(e.costItem, e.costAmount, e.name + ": " + e.kills + " kills"));
            case WELL_OF_GOODWILL -> {
                WellOfGoodwillData d = WellOfGoodwillData.current();
                r.line("Next: " + d.nextPerk);
                Stream.concat(Stream.ofNullable(d.current), Stream.concat(d.activePerks.stream(), d.boosts.stream()))
                        .forEach(x -> r.line(x.name + ": " + x.donated + "/" + x.required));
            }
            case TELEPORT, TELEPORT_LIST -> {
                TeleportData d = TeleportData.parse(m);
                r.line(String.join(", ", d.getTabs()));
                d.getEntries().forEach(e -> r.line(e.getName()));
                if (!d.getDetailKey().isEmpty()) {
                    r.line(d.getDetailName() + ": " + d.getDescription());
                }
            }
            case INSTANCE, INSTANCE_QUICK -> {
                InstanceData d = InstanceData.parse(m);
                r.line(d.name);
                for (String[] row : d.info) {
                    r.line(String.join(": ", row));
                }
                for (InstanceData.Member x : d.members) {
                    r.line(x.name + "  " + x.status);
                }
                r.line(d.status);
            }
            case UPGRADE, UPGRADE_LIST, UPGRADE_INGREDIENTS -> {
                UpgradePanelData d = UpgradePanelData.parse(m);
                for (int i = 0; i < d.size(); i++) {
                    r.item(d.get(i).resultId, 1, d.get(i).chance() + "%");
                    for (UpgradePanelData.Ingredient g : d.get(i).ingredients) {
                        r.item(g.itemId, g.amount, g.kept ? "kept" : "used");
                    }
                }
            }
            case COLLECTION_LOG, COLLECTION_LOG_LIST, COLLECTION_LOG_ITEMS -> {
                CollectionLogData d = CollectionLogData.parse(m);
                for (int i = 0; i < d.size(); i++) {
                    r.line(d.get(i).getName() + "  " + d.get(i).getObtained() + "/" + d.get(i).getTotal());
                }
                for (int i = 0; i < d.itemCount(); i++) {
                    r.item(d.getItemId(i), d.getAmount(i), "");
                }
            }
            case BEST_IN_SLOT, BEST_IN_SLOT_LIST -> {
                BestInSlotData d = BestInSlotData.parse(m);
                for (int i = 0; i < d.size(); i++) {
                    r.item(d.get(i).getId(), 1, BestInSlotData.LABELS[d.getBonus()] + " " + d.get(i).getValues()[d.getBonus()]);
                }
            }
            case CAMPAIGN -> {
                CampaignData d = CampaignData.parse(m);
                r.line(d.getName() + "  " + d.getProgress() + "/" + d.getGoal());
                for (int i = 0; i < d.size(); i++) {
                    r.item(d.getItem(i), d.getQuantity(i), String.valueOf(d.getAmount(i)));
                }
            }
            case ISLE_SEASONS -> {
                IsleData d = IsleData.parse(m);
                for (int i = 0; i < d.size(); i++) {
                    r.line(d.get(i).name + "  " + d.get(i).done + "/" + d.get(i).total);
                }
            }
            case RANK_BENEFITS -> {
                RankBenefitsData d = RankBenefitsData.parse(m);
                for (int i = 0; i < d.size(); i++) {
                    RankBenefitsData.Rank rank = d.get(i);
                    r.line(rank.getName() + "  " + rank.getRequired());
                    for (int j = 0; j < rank.getBenefits().size(); j++) {
                        r.line(rank.getBenefits().get(j) + " " + rank.getValues().get(j));
                    }
                }
            }
            case STREAK -> {
                StreakData d = StreakData.parse(m);
                r.line("Day " + d.getCurrentDay() + ", streak " + d.getStreak());
                for (int i = 0; i < d.getDays(); i++) {
                    r.item(d.getReward(i)[0], d.getReward(i)[1], "Day " + (i + 1) + (d.isClaimed(i) ? " claimed" : ""));
                }
                d.getMilestones().forEach((day, items) -> {
                    for (int[] x : items) {
                        r.item(x[0], x[1], "Day " + day);
                    }
                });
            }
            case TROPHY_TRACK -> TrophyTrackData.parse(m).getTrophies().forEach(t ->
                    r.item(t.getItemId(), 1, t.getName() + "  " + t.getCompletedCount() + "/" + t.getRequirements().size()));
            // The break panels have no data class: their text is shown as it is, a line per section.
            case BREAK, BREAK_RAIL, BREAK_GRID -> {
                for (String s : m.split("\\|")) {
                    r.line(s);
                }
            }
        }
        return r;
    }
}
