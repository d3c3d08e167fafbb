/*
 * Maps item ids to a display name and a multi-line description, and draws these as translucent
 * tooltip boxes near the mouse cursor in the client. Each constant holds an id, a title and a
 * description in which every underscore marks a line break. The drawing methods split on that
 * character, size the box from the widest line as measured by the client's small font, then clamp
 * the box inside the game area before drawing the title and rows. drawHoverBox and
 * drawHoverBoxInTabs both write the shared static drawX and drawY fields before drawing, while
 * drawHoverBoxItemDef only computes and returns a position for a fixed-size box. Separately, a
 * static map keyed by item id holds CustomItemDefinition records, which storeDefinition fills and
 * getCustomDefinition reads back.
 */
package com.ralranor.content;

import com.ralranor.client.Client;
import com.ralranor.graphics.DrawingArea;

import java.util.HashMap;
import java.util.Map;

/**
 * Tooltips are found through forId by the numeric id, not by constant name, so constant names and
 * display names can differ in style or repeat without changing which entry is found. For instance,
 * the display name "Event Weapon (I)" belongs to two constants with different ids.
 */
public enum ItemHovers {

	
	/**
	 * Each constant takes an item id, a title row and a description. The draw methods split the
	 * description on underscores, so "Use the attachment to_make Verdant weapons." renders as two
	 * rows under the title. The box height then comes to 13 + 2 * 13 = 39 pixels of text.
	 */
	VerdantAttachment(12159, "Verdant Attachment", "Use the attachment to_make Verdant weapons."), 
	Jinni_Attachment(18020, "Jinni Attachment", "Use this attachment to_make Jinni amour"), 
	Hellfire_Attachment(13390, "Hellfire Attachment", "Use the attachment to_upgrade Verdant weaponary_to Hellfire weaponary"), 
	DarkAngel_Attachment(18019, "Dark Angel Attachment", "Use the attachment to_upgrade Hellfire weaponary_to Dark Angel weaponary"), 
	Vanquisher_Attachment(11314, "Vanquisher Attachment", "Use the attachment to_upgrade Hellborn armory to_Vanquisher Armory"), 
	Bloody_Attachment(18439, "Bloody Attachment", "Use the attachment to_upgrade Slayer Helmet to_Blood Slayer Helmet"), 
	OWNER_Attachment(9407, "Owner Attachment", "Obtained by breaking owner_weaponry, jewerely and capes._Used to create Owner armour."),
	/**
	 * Identifiers may begin with a dollar sign in Java, so these names compile as they stand; code
	 * elsewhere reaches them through the id, not the name.
	 */
	$1_BOND(1464, "$1 Bond", "You can redeem this to increase_your total donation credits_and rise in the ranks."),
	$5_BOND(19935, "$5 Bond", "You can redeem this to increase_your total donation credits_and rise in the ranks."),
	$10_BOND(19936, "$10 Bond", "You can redeem this to increase_your total donation credits_and rise in the ranks."),
	$25_BOND(16455, "$25 Bond", "You can redeem this to increase_your total donation credits_and rise in the ranks."),
	$50_BOND(19938, "$50 Bond", "You can redeem this to increase_your total donation credits_and rise in the ranks."),
	$100_BOND(5020, "$100 Bond", "You can redeem this to increase_your total donation credits_and rise in the ranks."),
	SILVER_CASKET(14025, "Silver Casket", "You can open this for variety_useful and cool rewards."),
	GOLD_CASKET(14024, "Gold Casket", "You can open this for variety_useful and cool rewards."),
	Diamond_CASKET(14023, "Diamond Casket", "You can open this for variety_useful and cool rewards."),
	MYTHICAL_CASKET(13996, "Mythical Casket", "You can open this for variety_useful and cool rewards."),
	ETERNAL_CASKET(17878, "Eternal Casket", "You can open this for variety_useful and cool rewards."),
	APEX_CASKET(17880, "Apex Casket", "You can open this for variety_useful and cool rewards."),
	HYDRIX_CASKET(9265, "Hydrix Casket", "You can open this for variety_useful and cool rewards."),
	SOLARIS_CASKET(9402, "Solaris Casket", "You can open this for variety_useful and cool rewards."),
	SUMMER_CASKET(9403, "Summer Casket", "You can open this for variety_useful and cool rewards."),
	PVM_BOX(16465, "PvM Box", "You can open this for variety_useful and cool rewards."),
	OP_PVM_BOX(16461, "OP PvM Box", "You can open this for variety_useful and cool rewards."),
	OWNER_CAPE_GOODIEBAG(18339, "Owner Cape Goodiebag", "This goodie bag contains a jackpot_reward of owner cape."),
	OWNER_JEWERLY_GOODIEBAG(21080, "Owner Jewerly Goodiebag", "This goodie bag contains a jackpot_rewards of owner ring, necklace_and bracelet."),
	OWNER_WEAPON_GOODIEBAG(18338, "Owner Weapon Goodiebag", "This goodie bag contains a jackpot_rewards of owner sword, staff_and bow."),
	SPECIAL_GOODIEBAG(16612, "Special Goodiebag", "This goodie bag contains a_variety of cool and useful_rewards."),
	GODLY_GOODIEBAG(9404, "Godly Goodiebag", "This goodie bag contains a_variety of cool and useful_rewards."),
	APEX_GOODIEBAG(9405, "Apex Goodiebag", "This goodie bag contains a_variety of cool and useful_rewards."),
	SOLARIS_GOODIEBAG(9931, "Solaris Goodiebag", "This goodie bag contains a_variety of cool and useful_rewards."),
	OMNI_GOODIEBAG(11600, "Omni Goodiebag", "This goodie bag contains a_variety of cool and useful_rewards."),
	UNHOLY_GOODIEBAG(11606, "Unholy Goodiebag", "This goodie bag contains a_variety of unholy rewards._Pick one of 20 rewards."),
	/**
	 * This description splits into eight rows, so drawHoverBox computes a text height of 13 + 8 *
	 * 13 = 117. The filled box is then 117 + 9 = 126 pixels tall, which is large enough that the
	 * clientHeight - 170 shift is more likely to move it up.
	 */
	EMPERORS_DRAGON(12202, "Emperors Dragon", "Grants +200% DMG and_+250% Drop Rate._+20% Double Drop Chance._+50% Seasonal Tokens._Dragonfire hits harder than_the Stormborn Godfox._Keeps the effects of every_pet forged into it."),
	VORTHAR_PET(16590, "Vorthar Pet", "20% chance of an extra_Vorthar Key on completion."),
	APEX_QUIVER(16591, "Apex Quiver", "Inherits Godly Quiver Effects._+30% chance to double Hall_of Quiver rewards."),
	ELITE_WARFORGED_SCRAP(11310, "Warforged Scrap", "Orc Stronghold material: 1 every_kill, 4-8 more at 1 in 6. Warchief's_Standard: 40,000. Sigil: 20,000."),
	ELITE_CLEAVER_EDGE(11311, "Butcher's Cleaver Edge", "Orc Warrior part (1/117,000)._The Warchief's Standard_needs two."),
	ELITE_AXE_HEAD(11312, "Bonecutter Axe Head", "Orc Marksman part (1/58,500)._The Warchief's Standard_needs two."),
	ELITE_FETISH(11313, "Green-Flame Fetish", "Orc Shaman part (1/46,800)._The Warchief's Standard_needs two."),
	ELITE_WARPLATE(11317, "Spiked Warplate", "Orc Brute part (1/58,500)._The Warchief's Standard_needs two."),
	ELITE_WARCHIEF_STANDARD(11318, "Warchief's Standard", "Cape: 25,000 all stats._+5% damage against Elite_zone monsters (stacks)."),
	ELITE_GOREHORN_HELM(11319, "Gorehorn Helm", "Cosmetic helm from Orc_Brutes (1/468,000)._Elite Rarities log."),
	ELITE_BLOODOATH_TOKEN(11320, "Bloodoath Token", "Orc boss resource (extra roll_on every orc kill). For the_Orc Warchief, and 7,500 make_the Warchief's Standard."),
	ELITE_PET_GRUNT(11321, "Grunt", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Orc_Warriors."),
	ELITE_PET_NOCK(9343, "Nock", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Orc_Marksmen."),
	ELITE_PET_HEX(9344, "Hex", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Orc_Shamans."),
	ELITE_PET_BRUISER(9345, "Bruiser", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Orc_Brutes."),
	ELITE_WRAITHDUST(9346, "Wraithdust", "Revenant Caves material: 1 every_kill, 4-8 more at 1 in 6. Sigil: 50,000._Band of the Brood: 25,000."),
	ELITE_CRYSTAL_SPINE(8832, "Crystal Spine", "Revenant Horror part_(1/97,500). The Sigil of the_Sealed Gate needs three."),
	ELITE_HOLLOWWING_MEMBRANE(8833, "Hollowwing Membrane", "Revenant Demon part_(1/46,800). The Sigil of the_Sealed Gate needs three."),
	ELITE_SIGIL(8834, "Sigil of the Sealed Gate", "Amulet: 25,000 all stats._+5% damage against Elite_zone monsters (stacks)."),
	ELITE_HOLLOW_CROWN(8835, "Hollow Crown", "Cosmetic crown from Revenant_Demons (1/585,000)._Elite Rarities log."),
	ELITE_RUNIC_CHARGE(8852, "Runic Charge", "Revenant boss resource (extra_roll on every revenant kill)._For the sealed gate's boss,_and 10,000 make the Sigil."),
	ELITE_PET_HORRORLING(8853, "Horrorling", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Revenant_Horrors."),
	ELITE_PET_HOLLOW_IMP(8854, "Hollow Imp", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Revenant_Demons."),
	ELITE_ARAXXI_SILK(12149, "Araxxi Silk", "Araxxi Lair material: 1 every_kill, 4-8 more at 1 in 6._Band of the Brood: 60,000."),
	ELITE_VENOM_SAC(12150, "Venom Sac", "Venomfang part (1/78,000)._The Band of the Brood_needs two."),
	ELITE_SANGUINE_FANG(12151, "Sanguine Fang", "Bloodfang part (1/78,000)._The Band of the Brood_needs two."),
	ELITE_RIMED_CARAPACE(12152, "Rimed Carapace", "Frostfang part (1/78,000)._The Band of the Brood_needs two."),
	ELITE_VOID_LIT_EYE(16573, "Void-lit Eye", "Voidfang part (1/78,000)._The Band of the Brood_needs two."),
	ELITE_BAND_OF_THE_BROOD(16574, "Band of the Brood", "Ring: 25,000 all stats._+5% damage against Elite_zone monsters (stacks)."),
	ELITE_EIGHTFOLD_CROWN(16575, "Eightfold Crown", "Cosmetic crown from_Voidfangs (1/312,000)._Elite Rarities log."),
	ELITE_BROODCALL_GLAND(16576, "Broodcall Gland", "Spider boss resource (extra_roll on every spider kill)._For Araxxi, and 12,500_make the Band of the Brood."),
	ELITE_PET_VENOMFANG_EGG(11219, "Venomfang Egg", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Venomfangs."),
	ELITE_PET_BLOODFANG_EGG(11220, "Bloodfang Egg", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Bloodfangs."),
	ELITE_PET_FROSTFANG_EGG(11221, "Frostfang Egg", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Frostfangs."),
	ELITE_PET_VOIDFANG_EGG(11223, "Voidfang Egg", "Summon it, or keepsake it, for_a 5% chance of an extra_common drop from Voidfangs."),
	LEGENDARY_CARD_PACK(10600, "Legendary Card Pack", "You can open this pack for six_useful and cool rewards."),
	HWEEN_CARD_PACK(11601, "Halloween Card Pack", "You can open this pack for six_useful and cool rewards."),
	DONOATION_BOSS_SPAWN(17745, "Global Bonds Spawn", "You can use this token to spawn the_bonds global boss instantly_without using the global metric."),
	TURKEY_TYRANT_SPAWN(8759, "Turkey Tyrant Spawn", "Spawns the Turkey Tyrant global boss_instantly, without waiting for_50,000 turkey kills."),
	PILGRIM_TYRANT_SPAWN(8777, "Pilgrim Tyrant Spawn", "Spawns the Pilgrim Tyrant global boss_instantly, without waiting for_the hourly spawn."),
	ARAGON_FALCON_SPAWN(9282, "Aragon Falcon Spawn", "You can use this token to spawn the_global boss instantly_without using the global metric."),
	STAFF_EVENT_SPAWN_OLD(9283, "Staff Masacre Spawn", "Deprecated, replace with admin+_to get new one."),
	NEXURION_SPAWN(11594, "Nexurion Spawn", "You can use this token to spawn the_global boss instantly_without using the global metric."),
	ELDER_ZARATHOS_BOSS_SPAWN(16431, "Global Zarathos Spawn", "You can use this token to spawn the_global boss instantly_without using any metric."),
	OXCUS_BOSS_SPAWN(11650, "Oxcus Spawn", "You can use this token to spawn Oxcus_instantly without using the_global donation metric."),
	GOLD_BATTLEPASS(13691, "Gold Battlepass", "You can redeem this to_unlock the gold battlepass tier."),
	PREMIUM_BATTLEPASS(10946, "Premium Battlepass", "You can redeem this to_unlock the premium battlepass tier."),
	DIAMOND_BATTLEPASS(11322, "Diamond Battlepass", "You can redeem this to_unlock the diamond battlepass tier."),
	PARTY_PETE(16606, "Party Pete Pet", "Improves your chance to get_rare loot from AFK Stall."),
	OBELISK_PET(16617, "Obelisk the Tormentor", "Grants an extra Titan's Key."),
	LEGENDARY_PET_BOX(9323, "Legendary Pet Mystery Box", "You can open this for variety_useful and cool pets."),
	/**
	 * A description with no underscore renders as a single row, giving a text height of 13 + 13 =
	 * 26.
	 */
	CROWN_OF_DEMACIA(18992, "Crown of Demacia", "Multiply all your stats by 1.5x."),
	CROWN_OF_ELVARIA(18993, "Crown of Elvaria", "Increases your attack speed value by 1."),
	CROWN_OF_Arcania(9128, "Crown of Arcania", "Increases your drop rate bonus by 1.25x."),
	CROWN_OF_the_kings(18991, "Crown of the Kings", "Increases DR and stats by 1.75x, attack speed by +1.25."),
	CROWN_OF_the_GODS(9260, "Crown of the Gods", "Increases DR and stats by 2x, attack speed by +1.50."),
	CROWN_OF_the_Titans(17888, "Crown of the Titans", "Increases DR and stats by 2.25x, attack speed by +1.75."),
	TWISTMYNIPS_HOOD(8715, "Quillfen Hood", "A custom cosmetic made for_Quillfen. No stats."),
	TWISTMYNIPS_CUIRASS(8717, "Quillfen Cuirass", "A custom cosmetic made for_Quillfen. No stats."),
	TWISTMYNIPS_LEGGUARDS(8719, "Quillfen Legguards", "A custom cosmetic made for_Quillfen. No stats."),
	TWISTMYNIPS_GLOVES(8721, "Quillfen Gloves", "A custom cosmetic made for_Quillfen. No stats."),
	TWISTMYNIPS_BOOTS(8723, "Quillfen Boots", "A custom cosmetic made for_Quillfen. No stats."),
	TWISTMYNIPS_BOW(8727, "Quillfen Bow", "A custom cosmetic bow made for_Quillfen. No stats."),
	CROWN_OF_EMPERORS(16598, "Crown of Emperors", "Increases DR and stats by 2.5x,_+5% critical damage and a_5% chance to double PvM drops."),
	CELESTIAL_DUST(16596, "Celestial Dust", "Refined from Godly Dust in_the upgrade window._Used to make the Crown of Emperors."),
	Platinum_Ticket(9258, "Platinum Mob Ticket", "This Mob Ticket has a value of_1K Mob Tickets._used in various places like_upgrades and shops."),
	Keepsake_Key(298, "Keepsake Key", "Can be used on items_to turn them into_cosmetic items."),
	STAFF_EVENT_SPAWN(18489, "Staff Event Spawn", "You can use this token to spawn the_staff event boss_without using the global metric."),
	DR_1_50_BOOSTER(16538, "1.5x Drop Rate Booster", "Boost your drop rate by 1.5x."),
	DMG_1_50_BOOSTER(16521, "1.5x Damage Booster", "Boost your damage by 1.5x."),
	U_1_75_BOOSTER(3817, "1.75x Booster", "Boost your damage and drop_rate bonuses by 1.75x."),
	U_2_BOOSTER(9254, "2x Booster", "Boost your damage and drop_rate bonuses by 2x."),
	Blood_SlayerHelmet(15376, "Blood Slayer Helmet", "Doubles your damage against current slayer task."),
	Blood_SlayerHelmet_I(6932, "Blood Slayer Helmet (i)", "Doubles damage against your task and improves chance to spawn superiors."),
	Wanderer_Necklace(9156, "Wanderer Necklace", "Increases your chance to deal an extra hit by 10%."),
	Wanderer_Ring(9157, "Wanderer Ring", "Increases your damage by 5%."),
	Solaris_Necklace(11301, "Solaris Necklace", "Increases your chance to deal an extra hit by 12%."),
	Solaris_Ring(11302, "Solaris Ring", "Increases your damage by 8%."),
	APEX_Necklace(9385, "Apex Necklace", "Increases your chance to deal an extra hit by 10%."),
	APEX_Ring(9390, "Apex Ring", "Increases your damage by 5%."),
	Wandering_PET(9147, "Wandering Merchant Pet", "Summons Wandering Merchant_which grants 15% more_Wandering Merchant tokens_when completing tasks."),
	Wanderer_DMG_BOOSTER(9150, "Wanderer DMG Booster", "Grants the following effects:_+1.5x DMG Multiplier._Duration: 30 Minutes."),
	Wanderer_DR_BOOSTER(9149, "Wanderer DR Booster", "Grants the following effects:_+100% Drop Rate._Duration: 30 Minutes."),
	Wandering_Task_Page(9217, "Wandering Task Page", "This page can be used_to change any existing_Wandering Task."),
	Blue_Easter_egg(7928, "Easter Egg (Blue)", "Can be combined with other_five easter eggs for an_Legendary Egg."),
	Green_Easter_egg(7930, "Easter Egg (Green)", "Can be combined with other_five easter eggs for an_Legendary Egg."),
	Red_Easter_egg(7931, "Easter Egg (Red)", "Can be combined with other_five easter eggs for an_Legendary Egg."),
	Purple_Easter_egg(7932, "Easter Egg (Purple)", "Can be combined with other_five easter eggs for an_Legendary Egg."),
	Yellow_Easter_egg(7933, "Easter Egg (Yellow)", "Can be combined with other_five easter eggs for an_Legendary Egg."),
	TAX_BAGS_1B_PACK(14818, "Diamond Taxbag", "This Taxbag has a value of_1B Aragon Taxbags._used in various places like_upgrades and shops."),
	Fallen_QUIVER(20082, "Fallen Quiver", "Damage you inflict on your target will heal you."),
	OWNER_QUIVER(16607, "Owner Quiver", "Damage you inflict on your target will heal you."),
	OWNER_QUIVER_I(9133, "Owner Quiver (u)", "Damage you inflict on your target will heal you."),
	Godly_QUIVER(8798, "Godly Quiver", "Inherits Quiver Effects. +25% chance to double Hall of Quiver rewards."),
	POKE_RAID_PROGRESS(20435, "Poke Raid Progress", "Increases your raid poke_completion runs without_giving rewards usually received."),
	CHAMBER_RAID_PROGRESS(9129, "CoA Raid Progress", "Increases your CoA raid_completion runs without_giving rewards usually received."),
	LostKing_RAID_PROGRESS(9226, "Lost King Raid Progress", "Increases your sanctum raid_completion runs without_giving rewards usually received."),
	EVENT_TOKEN(16616, "Event Token", "Obtained by participating_in the weekly raffle events._Can be used to purchase_various rewards"),
	AGGRESSIVE_UN(9126, "Aggressive Potion (unl.)", "Makes all monsters near_you aggressive._Duration: 5 Minutes."),
	AGGRESSIVE_4(11809, "Aggressive Potion (4)", "Makes all monsters near_you aggressive._Duration: 5 Minutes."),
	AGGRESSIVE_3(11810, "Aggressive Potion (3)", "Makes all monsters near_you aggressive._Duration: 5 Minutes."),
	AGGRESSIVE_2(11811, "Aggressive Potion (2)", "Makes all monsters near_you aggressive._Duration: 5 Minutes."),
	AGGRESSIVE_1(11812, "Aggressive Potion (1)", "Makes all monsters near_you aggressive._Duration: 5 Minutes."),
	Eternal_Affliction(9109, "Eternal Affliction Scroll", "Unlocks the mage prayer_Eternal Affliction."),
	Eternal_Desolation(9137, "Eternal Desolation Scroll", "Unlocks the range prayer_Eternal Desolation."),
	Eternal_Malevolence(9138, "Eternal Malevolence Scroll", "Unlocks the melee prayer_Eternal Malevolence."),
	Eternal_Precision(9146, "Eternal Precision Scroll", "Unlocks the utility prayer_Eternal Precision."),
	Eternal_Affliction_SHARD(9153, "Eternal Affliction Shard", "A vital component used to_create Eternal Affliction."),
	Eternal_Desolation_SHARD(9152, "Eternal Desolation Shard", "A vital component used to_create Eternal Desolation."),
	Eternal_Malevolence_SHARD(9154, "Eternal Malevolence Shard", "A vital component used to_create Eternal Malevolence."),
	Eternal_Precision_SHARD(9155, "Eternal Precision Shard", "A vital component used to_create Eternal Precision."),
	Divine_Precision(11295, "Divine Precision Scroll", "Unlocks the utility prayer_Divine Precision."),
	Divine_Malevolence(11296, "Divine Malevolence Scroll", "Unlocks the melee prayer_Divine Malevolence."),
	Divine_Desolation(11297, "Divine Desolation Scroll", "Unlocks the range prayer_Divine Desolation."),
	Divine_Affliction(11298, "Divine Affliction Scroll", "Unlocks the mage prayer_Divine Affliction."),
	Infinite_Supremacy(11299, "Infinite Supremacy Scroll", "Unlocks the best-in-slot prayer_Infinite Supremacy."),
	Divine_Precision_SHARD(11289, "Divine Precision Shard", "A vital component used to_create Divine Precision."),
	Divine_Malevolence_SHARD(11290, "Divine Malevolence Shard", "A vital component used to_create Divine Malevolence."),
	Divine_Desolation_SHARD(11291, "Divine Desolation Shard", "A vital component used to_create Divine Desolation."),
	Divine_Affliction_SHARD(11293, "Divine Affliction Shard", "A vital component used to_create Divine Affliction."),
	Infinite_Supremacy_SHARD(11294, "Infinite Supremacy Shard", "A vital component used to_create Infinite Supremacy."),
	HOLY_DUST(11303, "Holy Dust", "Sacred dust used to create_divine prayer scrolls."),
	PARANI_KEY(11304, "Parani Key", "Opens the Parani Chest for a chance_at the Divine prayer shards."),
	Grand_Priest_Kharos(9151, "Grand Priest Kharos", "Used to access the_Grand Priest Kharos_instance."),
	Grand_Slayer_Boss(9383, "Nytheron Teleport Tab", "Used to access the_Nytheron, Slayer of_Galaxies Instance."),
	THE_DIVINE_OVERLORD(17857, "The Divine Overlord Tab", "Used to access the_Divine Overlord Instance."),
	Galactic_Skulls(9384, "Galactic Skulls", "A vital component used to_create Galactic Armor."),
	Scream_Boss(12534, "Shadow Reaper Orb", "Used to access the_Shadow Reaper Instance."),
	ELDERBLOOD_STONE_CRIMSON(9359, "Elderblood Stone (Crimson)", "A vital component used to_create Elderblood Boots_and Gloves."),
	ELDERBLOOD_STONE_UMBRA(9360, "Elderblood Stone (Umbra)", "A vital component used to_create Elderblood Boots_and Gloves."),
	ELDERBLOOD_STONE_AZURE(9361, "Elderblood Stone (Azure)", "A vital component used to_create Elderblood Boots_and Gloves."),
	UMBRA_FOOT(9349, "Umbra Foot", "A vital component used to_create Elderblood Boots_and Gloves."),
	ROYAL_SHARD(9125, "Royal Shard", "Obtained by breaking any of_the crowns at the anvil._Used to craft various_end-game items."),
	Kerberos(9280, "Kerberos Shard", "Obtained by breaking any of_Kerberos Crystals._Used to craft late-game items_and unlock content."),
	Prismatic_Crystal(13999, "Prismatic Crystal", "Obtained from SOTLK Raid._Used to craft Prismatic_Boost and Gloves."),
	EMPEROR_BAR(20950, "Emperor Bar", "Obtained from SOTLK Raid._Used to craft Emperor Scythe."),
	EMPEROR_Soul(21156, "Emperor's Soul", "Obtained from SOTLK Raid._Used to craft Emperor_Armor and Emperor Scythe."),
	VOIDWEAVER_CRYSTAL(9281, "Voidweaver Crystal", "Obtained from SOTLK Raid._Used to craft Voidweaver_Armor and Voidweaver Staff."),
	VOIDWEAVER_Soul(9130, "Voidweaver's Soul", "Obtained from SOTLK Raid._Used to craft Voidweaver_Staff."),
	Hermes_Hide(15193, "Hermes Hide", "Obtained from SOTLK Raid._Used to craft Hermes_Armor and Hermes Staff."),
	Hermes_Soul(9134, "Hermes's Soul", "Obtained from SOTLK Raid._Used to craft Hermes Staff."),
	STANDARD_INSTANCE_VOUCHER(5606, "Instance Voucher", "Can be used to create_instances for non-bosses."),
	VOTE_SCROLL(19670, "Vote Scroll", "You can redeem this for 1 vote_point and 1.5x DMG & DR Boost_for 10 minutes."),
	PERK_POINTS(9284, "Perk Point", "You can redeem this for one_perk point. Check ::perks"),
	STARTER_PET(19829, "Shadow Lord Pet", "Summons Mini ShadowLord which_grants 5% DMG Boost and_5% Drop Rate Boost."),
	BloodDragon_PET(5153, "Blood Dragon Pet", "Summons Blood Dragon Pet which_grants 40% DMG Boost and_50% Drop Rate Boost."),
	Voltstrike_PET(19843, "Voltstrike Pet", "Summons Voltstrike Pet which_grants 15% DMG Boost and_20% Drop Rate Boost."),
	CHAMBER_OF_ARAGON_PET(20980, "Hellraiser Pet", "Summons Hellraiser which_grants 50% DMG Boost_and 75% Drop Rate Boost."),
	VERDANT_DRAGON_PET(18491, "Verdant Dragon Pet", "Summons Verdant Dragon_which grants 15% DMG Boost and_20% Drop Rate Boost."),
	JINNI_PET(18498, "Jinni Pet", "Summons Jinni which grants_20% DMG Boost and_25% Drop Rate Boost."),
	HELLFIRE_DEMON(11629, "Hellfire Demon Pet", "Summons Hellfire Demon which_grants 25% DMG Boost and_30% Drop Rate Boost."),
	DARK_ANGEL_PET(18495, "Dark Angel Pet", "Summons Dark Angel which_grants 30% DMG Boost and_35% Drop Rate Boost."),
	ENCHANTRA(18497, "Enchantra Pet", "Summons Enchantra which_grants 35% DMG Boost and_40% Drop Rate Boost."),
	SKULLY(16640, "Skully Pet", "Summons Skully which_grants 10% Saving Spawn_Shadow Reaper Orb."),
	AGGRESSIVE_Halloween(16544, "Halloween AFK Potion", "The stench of this potion_makes all zombies near_you aggressive._Duration: 15 Minutes."),
	VOTE_PET(20979, "Borudum Jr. Pet", "Summons Borudum Jr. which grants_2x vote points, 30% DMG Boost_and 50% Drop Rate Boost."),
	DONATION_PET(7036, "Charitable Aragonite Pet", "Summons Charitable Aragonite which_grants 70% DMG Boost and_100% Drop Rate Boost."),
	VENOMOUS_SPIDER(12446, "Venomous Spider Pet", "Summons Venomous Spider_granting double the kill counts_when defeating monsters."),
	ANCIENT_PRECISION(9330, "Ancient Precision Scroll", "Unlocks the prayer Ancient_Precision which gives_critical damage boosts."),
	MALEVOLENT_PRAYER(15223, "Malevolent Scroll", "Unlocks the prayer_Malevolent which gives melee_damage boosts."),
	AFFLICITION_PRAYER(18802, "Afflicition Scroll", "Unlocks the prayer_Affliction which gives magic_damage boosts."),
	DESOLATION_PRAER(18835, "Desolation Scroll", "Unlocks the prayer_Desolation which give range_damage boosts."),
	BANDOS_PET(11997, "General Graador Pet", "Summons General Graador_which grants 50% Slayer_Points Boost and 50% Drop_Rate Boost."),
	AHRIM_PET(18634, "Ahrim The Malefic", "Summons Ahrim Pet granting_50% Drop Rate Bonus,_50% Magic Damage and 5%_dealing an extra hit_+1 Cursed Key"),
	KARIL_PET(18837, "Karil The Blighted", "Summons Karil Pet granting_50% Drop Rate Bonus,_50% Ranged Damage and 5%_dealing an extra hit_+1 Cursed Key"),
	DHAROK_PET(18838, "Dharok The Cursed", "Summons Dharok Pet granting_50% Drop Rate Bonus,_50% Melee Damage and 1%_to double the damage._+1 Cursed Key"),
	TORAG_PET(18836, "Torag The Forsaken", "Summons Torag Pet granting_50% Drop Rate Bonus,_50% Melee Damage and 5%_critical dmg boost_+1 Cursed Key"),
	GUTHAN_PET(18840, "Guthan The Devoured", "Summons Guthan Pet granting_50% Drop Rate Bonus,_50% Melee Damage and 5%_critical chance boost_+1 Cursed Key"),
	VERAC_PET(18801, "Verac The Vile", "Summons Verac Pet granting_50% Drop Rate Bonus,_50% Melee Damage and 5%_dealing an extra hit_+1 Cursed Key"),
	HARDENED_BROTHERS_BLOOD(17889, "Hardened Barrows Blood", "Barrows Brothers Blood used_to bring them back to life_granting special effects."),
	GALACTIC_SLAYER_MELEE_HELM(8810, "Melee", "Inherits imbued Blood Slayer Helmet bonuses."),
	GALACTIC_SLAYER_RANGE_HELM(8818, "Range", "Inherits imbued Blood Slayer Helmet bonuses."),
	GALACTIC_SLAYER_MAGE_HELM(8814, "Mage", "Inherits imbued Blood Slayer Helmet bonuses."),
	COSMIC_SHARDS(20983, "Cosmic Shard", "A vital component for_Galactic Slayer Items_and Nytheron."),
	TOOL_BOX(14821, "Toolbox", "Obtained from Hall of the_Quiver. Used to craft_various quivers."),
	SLAYER_IMBUE(6803, "Slayer Imbue Scroll", "Obtained from Superiors._Used to imbue the_Blood Slayer Helmet."),
	VALKYRIE_IMBUE(6804, "Valkyrie Imbue Scroll", "Used to imbue Forgotten_Weapon and Armoury_upgrading them into Valkyrie."),
	PET_TOKEN(13233, "Pet Token", "Obtained by selling pets to_Thok in home area._Used to create new pets."),
	High_Tier_TOKEN(6532, "High Tier Ticket", "Obtained by breaking high-tier_Items with anvil._Used to purchase variety_of items."),
	CRIMSON_ESSENCE(18654, "Crimson Essence", "Obtained from Hall of the_Quiver. Used to craft_various quivers."),
	AZURE_ESSENCE(18655, "Azure Essence", "Obtained from Hall of the_Quiver. Used to craft_various quivers."),
	VERDANT_ESSENCE(18656, "Verdant Essence", "Obtained from Hall of the_Quiver. Used to craft_various quivers."),
	SOLAR_ESSENCE(18657, "Solar Essence", "Obtained from Hall of the_Quiver. Used to craft_various quivers."),
	MELEE_CREST(18453, "Slayer Crest (Melee)", "Used to craft Fallen Quiver._Obtained by combining Slayer_Crest and Dark Angel_Weaponary."),
	RANGE_CREST(18455, "Slayer Crest (Range)", "Used to craft Fallen Quiver._Obtained by combining Slayer_Crest and Dark Angel_Weaponary."),
	MAGIC_CREST(18461, "Slayer Crest (Magic)", "Used to craft Fallen Quiver._Obtained by combining Slayer_Crest and Dark Angel_Weaponary."),
	PRIMORDIAL_CRYSTAL(11561, "Primordial Crystal", "Used to upgrade vanquisher_boots and gloves to their_primordial variants."),
	ASTRAL_CRYSTAL(11562, "Astral Crystal", "Used to upgrade vanquisher_boots and gloves to their_astral variants."),
	Mercurial_CRYSTAL(11563, "Mercurial Crystal", "Used to upgrade vanquisher_boots and gloves to their_mercurial variants."),
	GOLDEN_INSTANCE_VOUCHER(3816, "Golden Instance Voucher", "Can be used to create_instances for bosses."),
	BOOSTER_SHARD(10506, "Booster Shard", "Obtained by breaking DR or_DMG Boosters at the anvil._Used to craft 1.75x Booster."),
	BOOSTER_SHARD_I(9198, "Booster Shard (i)", "Obtained by upgrading Booster_Shard._Used to craft various items."),
	Owner_SHARD_I(9216, "Owner Shard (u)", "Obtained by upgrading Owner_Attachment._Used to craft various items."),
	GOODIEBAG_ISLAND(18810, "Goodiebag Island", "This is a bonus item given to_our donators used to access_goodiebag island to open_chests for cool rewards."),
	DIAMOND_GOODIEBAG_ISLAND(13441, "Diamond Goodiebag Island", "This is a bonus item given to_our donators used to access_goodiebag island to open_chests for cool rewards."),
	ESSENCE_DRAGON(17868, "Essence Dragon Pet", "Grants 100% Range DMG_+150% Drop Rate Bonus_while also attacking your_target with ranged attacks."),
	AZURE_DRAGON(17870, "Azure Dragon Pet", "Grants 100% Magic DMG_+150% Drop Rate Bonus_while also attacking your_target with magic attacks."),
	HELLISH_DRAGON(17869, "Hellish Dragon Pet", "Grants 100% Melee DMG_+150% Drop Rate Bonus_while also attacking your_target with melee attacks."),
	SOLAR_DRAGON(14835, "Solar Dragon Pet", "Grants 100% DMG and_150% Drop Rate._Attacks targets with all_styles at random._Piercing prayer protections"),
	AURELION_PRIME(9250, "Aurelion Prime Pet", "Grants +150% DMG and_+200% Drop Rate._+10% Double Drop Chance._Attacks targets with all_styles at random._Piercing prayer protections"),
	Stormborn_Godfox_PET(9325, "Stormborn Godfox Pet", "Grants +175% DMG and_+225% Drop Rate._+15% Double Drop Chance._Attacks targets with all_styles at random._+40% Seasonal Tokens."),
	Kerberos_Pet(9251, "Kerberos the Wild", "Grants a 5% chance to_get doubled drop."),
	Supreme_nex_Pet(9252, "Supreme Nex", "Grants a 5% chance to_get doubled drop."),
	Umbra_hound_Pet(9253, "Umbra the Hound", "Grants a 5% chance to_get doubled drop."),
	Cerberax_Pet(11653, "Cerberax Pet", "10% increased damage_against Cerberax._15% chance for double loot_from Cerberax."),
	Nytheron_Pet(9327, "Nytheron, Slayer of Galaxies", "Grants a 5% chance to_assigned slayer monsters_drops doubled."),
	MEGALON(9261, "Megalon Pet", "Grants a +5% chance to_triple all pvm drops."),
	Celestial_Djinn(9262, "Celestial Djinn Pet", "200K Mob Tickets_spawned passively in_your inventory per hour."),
	Infernal_Widow(9263, "Infernal Widow Pet", "Grants a +5% chance to_deal extra hit."),
	Toxic_King(9264, "Toxic King Pet", "Grants a +10% chance to_get double slayer_upgrade tokens while on_slayer tasks."),
	Nature_Guardian(9319, "Nature Guardian Pet", "+25% increase better_accuracy when attacking."),
	PUFFY_SEAL(9320, "Puffy Seal Pet", "Grants a +10% chance to_double raids keys."),
	SHADY_DEALER(9321, "Shady Dealer Pet", "Grants a +20% chance to_double perk points_in perk contracts."),
	CRAZY_PIG(9322, "Crazy Pig Pet", "Grants a +10% boost_to drop rates for_Global Bosses."),
	EMBER_GIANT(9331, "Ignarok, the Ember Giant Pet", "Grants a +5% chance to_double all zone monsters_drops."),
	MYSTERIOUS_CONTRACT(14940, "Mysterious Contract", "This has a shadowy aura..."),
	SUMMER_AURA(9326, "Summer Aura", "+15% Seasonal Token bonus."),
	WANDERER_WEEKLY_SKIP(18475, "Wanderer Tasks Reset Scroll", "Resets and Re-Assigns All_Wanderer tasks before_the weekly reset happens._Can be used once per week."),
	/**
	 * String.split with no limit drops trailing empty strings, so the final underscore here adds
	 * no blank row to the tooltip.
	 */
	MEGNAROK(18447, "Megnarok Guardian Pet", "+6% chance to triple_all pvm drops._+30% increase better_accuracy when attacking._"),
	Shadowclaw(18449, "Shadowclaw Pet", "+60% chance for extra_Osirian Key._+7% chance to deal_extra hit._+15% chance to double_raids keys."),
	Shellcrusher(18451, "Shellcrusher Pet", "+300K Mobs P/H_+25% chance to double perk_points in perk contracts._+12% boost to drop rates_for Global Bosses._+15% chance to get 2x slayer_upgrade tokens on task."),
	OsirisGuardian(7049, "Osiris Guardian Pet", "Grants a +50% chance to_double Osiris raid keys."),
	Forsaken(11213, "Forsaken Pet", "Grants a +25% chance to_double Forsaken Trinity keys."),
	BRONZE_TROPHY(14434, "Bronze Trophy", "Grants the following bonuses:_+100 All Stats_+10% Drop Rate"),
	IRON_TROPHY(14454, "Iron Trophy", "Grants the following bonuses:_+250 All Stats_+15% Drop Rate"),
	STEEL_TROPHY(14456, "Steel Trophy", "Grants the following bonuses:_+500 All Stats_+20% Drop Rate"),
	BLACK_TROPHY(14545, "Black Trophy", "Grants the following bonuses:_+1,000 All Stats_+25% Drop Rate_+2% Critical Damage"),
	MITHRIL_TROPHY(14588, "Mithril Trophy", "Grants the following bonuses:_+1,500 All Stats_+30% Drop Rate_5% Critical Damage_5% Damage Boost"),
	ADAMANT_TROPHY(14618, "Adamant Trophy", "Grants the following bonuses:_+2,000 All Stats_+40% Drop Rate_+5% Critical Damage_+2% Critical Chance_+7% Damage Boost"),
	RUNE_TROPHY(14628, "Rune Trophy", "Grants the following bonuses:_+3,000 All Stats_+50% Drop Rate_+7% Critical Damage_+5% Critical Chance_+8% Damage Boost"),
	DRAGON_TROPHY(9196, "Dragon Trophy", "Grants the following bonuses:_+4,000 All Stats_+60% Drop Rate_+9% Critical Damage_+7% Critical Chance_+10% Damage Boost"),
	BANDOS_TROPHY(9324, "Bandos Trophy", "Grants the following bonuses:_+5,000 All Stats_+70% Drop Rate_+10% Critical Damage_+8% Critical Chance_+12% Damage Boost"),
	TORVA_TROPHY(16593, "Torva Trophy", "Grants the following bonuses:_+10,000 All Stats_+100% Drop Rate_+15% Critical Damage_+10% Critical Chance_+15% Damage Boost"),
	HOLY_GRAIL(19, "Holy Grail", "Grants the following bonuses:_+10,000 All Stats_+100% Drop Rate_+5% Damage Boost_+5% Critical Damage_+5% Critical Chance_+1% Double Openings Loot"),
	/**
	 * This eight-row description gives a text height of 117 and a box width set by its widest row,
	 * such as the final sentence, whenever that row is wider than the title.
	 */
	UNHOLY_GRAIL(11604, "Unholy Grail", "Grants the following bonuses:_+25,000 All Stats_+250% Drop Rate_+15% Damage Boost_+10% Critical Damage_+10% Critical Chance_+5% Double Drop Chance_Replaces the Holy Grail's bonuses."),
	PROPHET_STAMP(9204, "Prophet Stamp", "Used to Imbued Prophet_Armor increasing_its potency and effects."), 
	DIVINE_PROPHET_HELMET(17864, "Divine Prophet Helmet", "Divine Prophet set: x1.5 damage_and +2% crit damage._25,000 all bonuses."), 
	DIVINE_PROPHET_PLATEBODY(17867, "Divine Prophet Platebody", "Divine Prophet set: x1.5 damage_and +2% crit damage._25,000 all bonuses."), 
	DIVINE_PROPHET_PLATELEGS(17877, "Divine Prophet Platelegs", "Divine Prophet set: x1.5 damage_and +2% crit damage._25,000 all bonuses."), 
	DIVINE_PROPHET_BOOTS(17921, "Divine Prophet Boots", "Divine Prophet set: x1.5 damage_and +2% crit damage._25,000 all bonuses."), 
	DIVINE_PROPHET_GLOVES(9328, "Divine Prophet Gloves", "Divine Prophet set: x1.5 damage_and +2% crit damage._25,000 all bonuses."),
	PROPHET_WEAPON_STAMP(9318, "Prophet Weapon Stamp", "Used to Imbued Prophet_Weaponary increasing_its potency and effects."), 
	PROPHET_GEM(9221, "Empowered Gem", "Used to empower prophet_components into prophet_weaponary."), 
	PROPHET_Hilt(11690, "Prophet's Hilt", "A vital prophet component_used to create Prophet Blade."), 
	PROPHET_Bowstring(6038, "Prophet's String", "A vital prophet component_used to create Prophet Bow."), 
	PROPHET_Stick(9222, "Prophet's Stick", "A vital prophet component_used to create Prophet Sceptre."),
	LOVER_POTION(9905, "Halloween Potion", "Grants the following effects:_+100% Drop Rate_+1.5x DMG Multiplier._Duration: 10 Minutes."),
	SPRING_POTION(9234, "Lover Potion", "Grants the following effects:_+100% Drop Rate_+1.5x DMG Multiplier._Duration: 10 Minutes."),
	Summer_DMG_BOOSTER(10481, "Halloween DMG Booster", "Grants the following effects:_+1.5x DMG Multiplier._Duration: 10 Minutes."),
	Summer_DR_BOOSTER(10480, "Halloween DR Booster", "Grants the following effects:_+100% Drop Rate._Duration: 10 Minutes."),
	Summer_Superior_BOOSTER(10482, "Halloween Superior Booster", "Grants the following effects:_+15% Increased chance to Spawn_Halloween Superior._Duration: 30 Minutes."),
	Summer_Activity_BOOSTER(10477, "Halloween Activity Booster", "Grants the following effects:_You will be able to gain_Halloween Tokens past_the 100K Limit_Duration: 60 Minutes."),
	LIL_BILLY_PET(11652, "Lil' Billy", "Grants the following effect_+25% Seasonal Tokens"),
	LIL_REAPER_PET(16594, "Lil' Reaper", "Grants the following effect_+35% Seasonal Tokens_+20% chance saving spawn_Shadow Reaper Orb."),	
	HALLOWEEN_HELM(11564, "Halloween Helm", "+3% Seasonal Tokens"),
	HALLOWEEN_BODY(11565, "Halloween Body", "+3% Seasonal Tokens"),
	HALLOWEEN_LEGS(11566, "Halloween Legs", "+3% Seasonal Tokens"),
	HALLOWEEN_WHIP(11567, "Halloween Whip", "+3% Seasonal Tokens"),
	HALLOWEEN_Shield(11568, "Halloween Shield", "+3% Seasonal Tokens"),
	Owner_Potion(18483, "Owner Potion", "Boosts your stats to 240_Duration: 5 Minutes."), 
	Owner_Potion_I(17744, "Owner Potion (i)", "Boosts your stats to 240_Duration: 15 Minutes."), 
	Godly_Potion(9197, "Godly Potion", "Boosts your stats to 300_Duration: 5 Minutes."), 
	Godly_Potion_I(9131, "Godly Potion (i)", "Boosts your stats to 300_Duration: 15 Minutes."), 
	VALENTINE_HEARTS(9365, "Valentine Heart", "Used to purchase items_from the valentine shop._Hearts are obtained from_all monsters in-game."), 
	Valentine_Attachment(9364, "Valentine Attachment", "Used to upgrade valentine_weapons and armor to_their (u) variant."), 
	EASTER_Attachment(9112, "Easter Attachment", "Used to upgrade easter event_armors."), 
	EASTER_Attachment_I(9122, "Easter Attachment (i)", "Used to upgrade easter event_weapons."), 
	EASTER_EGG(6675, "Easter Egg (Currency)", "Used to upgrade event_items and create_Mystery Easter Egg."), 
	COMMON_EASTER_EGG(9115, "Mystery Easter Egg", "You can open this for variety_useful and cool rewards."), 
	LEGENDARY_EASTER_EGG(9119, "Legendary Easter Egg", "You can open this for variety_useful and cool rewards."), 
	RAVANA_PET(9219, "Ravana the Spring Devil", "Grants the following effect_+25% Spring Tokens"),
	EVILBUNNY_PET(9062, "Evil Bunny", "Grants the following effect_a chance to find Mystery_Easter Egg while_doing Cauldron activity."),	
	EVENT_T1(17849, "Event Weapon (I)", "Used against Moss_Giants deals the damage_between 50-200."),
	EVENT_T2(9386, "Event Weapon (II)", "Used against Moss_Giants deals the damage_between 100-300."),
	EVENT_T3(9387, "Event Weapon (III)", "Used against Moss_Giants deals the damage_between 150-400."),
	EVENT_T4(9388, "Event Weapon (IV)", "Used against Moss_Giants deals the damage_between 200-450."),
	EVENT_T5(9195, "Event Weapon (V)", "Used against Moss_Giants deals the damage_between 250-500."),
	WITCH_EVENT_T1(13009, "Witch Wand (I)", "Used against Zomobies_deals the damage_between 5-20."),
	WITCH_EVENT_T2(13089, "Witch Wand (II)", "Used against Zombies_deals the damage_between 10-30."),
	WITCH_EVENT_T3(13090, "Witch Wand (III)", "Used against Zombies_deals the damage_between 15-40."),
	WITCH_EVENT_T4(13091, "Witch Wand (IV)", "Used against Zombies_deals the damage_between 20-45."),
	WITCH_EVENT_T5(13093, "Witch Wand (V)", "Used against Zombies_deals the damage_between 25-50."),
	PUMPKIN(1959, "Pumpkin", "Used to upgrade Witch_Wands to kill Zombies."),
	HALLOWEEN_TOKEN(8851, "Halloween Token", "Used to Roll Rewards_for Event Chest at ::home."),
	SPRING_ESSENCE(9218, "Spring Essence", "Used to upgrade Event_Weapons to kill Moss Giants"),
	SPRING_TOKEN(9926, "Spring Token", "Used to Roll Rewards_for Event Chest at ::home."),
	SUMMER_SUNFLOWER(8213, "Sunflower", "Used to upgrade Event_Weapons to kill Summer Mobs"),
	SUMMER_TOKEN(9504, "Summer Token", "Used to Roll Rewards_for Event Chest at ::home."),
	/**
	 * This constant reuses the display name of EVENT_T1 under a different id; forId tells them
	 * apart only by id.
	 */
	Summer_EVENT_T1(9556, "Event Weapon (I)", "Used against Summer_Mobs deals the damage_between 50-200."),
	Summer_EVENT_T2(9557, "Event Weapon (II)", "Used against Summer_Mobs deals the damage_between 100-300."),
	Summer_EVENT_T3(9628, "Event Weapon (III)", "Used against Summer_Mobs deals the damage_between 150-400."),
	Summer_EVENT_T4(9661, "Event Weapon (IV)", "Used against Summer_Mobs deals the damage_between 200-450."),
	Summer_EVENT_T5(9314, "Event Weapon (V)", "Used against Summer_Mobs deals the damage_between 250-500."),
	PIRATE_TREASURE(10237, "Pirate Treasure", "You can open this for 100K_Summer Tokens and a rare_chance to get Summer Caskets."),
	SUMMER_TITAN_PET(8803, "Summer Titan", "Grants the following effect_+20% Summer Tokens"),
	ROYAL_SUMMER_TITAN_PET(8804, "Royal Summer Titan", "Grants 100% DMG and_150% Drop Rate._Attacks targets with all_styles at random._+40% Summer Tokens."),
	AQUA_FANG_PET(8805, "Aqua Fang", "Grants the following effect_+10% Summer Tokens"),
	PINEAPPLE_PET(8806, "Pineapple", "Grants the following effect_+6% Summer Tokens"),
	SUMMER_PET(8807, "Summer Soldier", "Grants the following effect_+9% Summer Tokens"),
	CRABBY_PET(8808, "Crabby", "Grants the following effect_+5% Summer Tokens._+1% Double Loot from Thieving."),
	BEACH_STINGER_PET(8809, "Beach Stinger", "Grants the following effect_+8% Summer Tokens"),
	MONKEY_PET(8829, "Monkey Pet", "Grants the following effect_+5% Summer Tokens"),
	Watermelon_Pet(8830, "Watermelon Pet", "Grants the following effect_+8% Summer Tokens"),
	ROYAL_CRAWLER_PET(8831, "Royal Crawler", "Grants the following effect_+9% Summer Tokens"),
	/**
	 * The semicolon closes the constant list; Java requires the constants to come before the
	 * fields and methods that follow.
	 */
	DARK_NEXUS_ZICRON(9118, "Dark Nexus Zicron", "Used to create Hermes,_Voidweaver and Emperor_shields.");
	
	/**
	 * Assigned only in the constructor within this enum and exposed through getItemID; forId
	 * compares against it.
	 */
	private int itemID;
	/**
	 * Title row text, drawn above the description rows by callers that pass it to the draw
	 * methods.
	 */
	private String name;
	/**
	 * Raw description text with underscores still in place; splitting happens in the draw methods,
	 * not here.
	 */
	private String description;
	
	/**
	 * One pair of position fields shared by the whole enum, not one per constant. drawHoverBox and
	 * drawHoverBoxInTabs overwrite both fields on each call, so the values hold the last computed
	 * position even when a call returns early without drawing.
	 */
	private static int drawX = 0;
	private static int drawY = 0;
	/**
	 * Item id to custom definition, filled by storeDefinition and read through getCustomDefinition
	 * or getCache. Being static in an enum, it is initialised after all the constants are built,
	 * and the constructor does not touch it.
	 */
	private static Map<Integer, CustomItemDefinition> cache = new HashMap<>();
	
	/**
	 * Enum constructors are implicitly private; this runs once per constant when the enum class is
	 * initialised.
	 */
	private ItemHovers(int itemID, String name, String description) {
		this.itemID = itemID;
		this.name = name;
		this.description = description;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getItemID() {
		return this.itemID;
	}
	
	/**
	 * Returned unsplit, with underscores still marking line breaks.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Linear scan over all constants in declaration order, so each call costs time proportional to
	 * the number of constants. If two constants ever shared an id, the one declared first would be
	 * returned.
	 */
	public static ItemHovers forId(int itemId) {
		// values() returns a fresh copy of the constant array on each call, so a hot caller pays
		// for that allocation as well as the scan.
		for (ItemHovers item : values()) {
			if (item.getItemID() == itemId)
				return item;
		}
		// No constant has this id; callers must check for null before using the result.
		return null;
	}

	
	/**
	 * Draws one tooltip: the name as a coloured title row and the description split into rows
	 * below it, placed near the cursor and pushed back inside the game area. The cursor-area
	 * guards come after drawX and drawY are written. When they return early, nothing is drawn but
	 * the shared fields still hold the new position.
	 */
	public static void drawHoverBox(String name, String description) {
		// Width starts at the pixel width of the title, so a title wider than every description
		// row sets the box width.
		int width = Client.instance.newSmallFont.getTextWidth(name);	
		// Consecutive underscores or a leading underscore produce empty rows, and each empty row
		// still adds 13 pixels of height. Trailing empty strings are dropped by split.
		String[] lines = description.split("_");	
		// Each row is 13 pixels tall; this first 13 accounts for the title row.
		int height = 13;
		
		for (String line : lines) {
			// Keeps the widest row measured so far. A row of equal width replaces width with the
			// same value, so ties change nothing.
			if (width <= Client.instance.newSmallFont.getTextWidth(line))
				width = Client.instance.newSmallFont.getTextWidth(line);
			
			// With a title and two description rows, height ends at 13 + 13 + 13 = 39.
			height += 13;
		}
		
		// clientSize 0 is treated as a fixed 515 by 335 game area. Any other value uses the live
		// client size less a 15 pixel right margin and a 75 pixel bottom margin.
		int frameWidth = Client.clientSize == 0 ? 515 : Client.clientWidth - 15;
		int frameHeight = Client.clientSize == 0 ? 335 : Client.clientHeight - 75;
		// The box starts 20 pixels left of the cursor and 20 pixels below it, so the pointer sits
		// above the box's top edge.
		drawX = Client.instance.mouseX - 20;
		drawY = Client.instance.mouseY + 20;
		// First horizontal clamp. Example in fixed mode: mouseX 500 and width 100 give drawX 480,
		// and 480 + 100 >= 515, so drawX becomes 515 - 100 - 15 = 400. The filled box, 115 wide,
		// then ends at 515.
		if(drawX + width >= frameWidth)
			drawX = frameWidth - width - 15;
		// Only an 18 pixel band is tested here, not the full height. When it would cross the frame
		// bottom, the top moves to frameHeight - 28, which is 307 in fixed mode. The full height
		// is compared later, against clientHeight - 170.
		if(drawY + 18 >= frameHeight)
			drawY = frameHeight - 28;
		// In fixed mode the cursor must lie inside the 515 by 335 area, or nothing is drawn. The
		// positions computed above have already been stored in the static fields by this point.
		if((Client.instance.mouseX > 515 || Client.instance.mouseY > 335) && Client.clientSize == 0)
			return;
		else if((Client.instance.mouseX > Client.clientWidth - 246 && Client.instance.mouseY > Client.instance.sidePanelTop()) && Client.clientSize != 0)
			return;
		
		// Second horizontal clamp, applied in both modes. If the box's right edge, drawX + width +
		// 15, reaches clientWidth - 253, the box shifts left by exactly the overshoot. Example:
		// clientWidth 1000, drawX 700 and width 100 give 815 >= 747, so drawX becomes 700 - 68 =
		// 632 and the edge lands on 747.
		if(drawX + (width + 15) >= Client.clientWidth - 253)
			drawX -= ((drawX + (width + 15)) - (Client.clientWidth - 253));
		// Same shift vertically, using height + 7. Example: clientHeight 600, drawY 400 and height
		// 39 give 446 >= 430, so drawY drops by 16 to 384. This check can move the box above the
		// frameHeight - 28 value set earlier.
		if(drawY + (height + 7) >= Client.clientHeight - 170)
			drawY -= ((drawY + (height + 7)) - (Client.clientHeight - 170));	
		
		// Every rectangle call below receives 256 - 85 = 171 in the same argument slot, so the
		// fill and both outlines share one value.
		int opacity = 85;
		// Filled background, width + 15 by height + 9 pixels. The 15 leaves room for the 5 pixel
		// left text inset plus a right margin. These DrawingArea calls pass drawY before the size
		// and drawX last, unlike drawBasicString.
		DrawingArea.fillRectangle(0x3D3630, drawY, width + 15, height + 9, 256 - opacity, drawX);
		// Outer outline with the same position and size as the fill.
		DrawingArea.drawRectangle(drawY, height + 9, 256 - opacity, 0xFFFF, width + 15, drawX);
		// Inner outline, offset by one pixel and two pixels smaller in each dimension, so it sits
		// one pixel inside the outer outline on every side.
		DrawingArea.drawRectangle(drawY + 1, height + 7, 256 - opacity, 0x8A7663, width + 13, drawX + 1);
		{
			// yOffset advances 13 pixels per row, the same step used to compute height, so the
			// rows fill the measured box.
			int yOffset = 0;
			// Title drawn 5 pixels in from the box's left edge with its baseline 16 pixels below
			// the top, in a colour distinct from the description rows; the trailing -1 is passed
			// to the font unchanged.
			Client.instance.newSmallFont.drawBasicString(name, drawX + 5, drawY + yOffset + 16, 0xF0AE1B, -1);
			yOffset += 13;
			
			// Each description row sits 13 pixels below the previous one, starting one row under
			// the title. Empty rows are skipped visually but still take their 13 pixels.
			for (String line : lines) {
				Client.instance.newSmallFont.drawBasicString(line, drawX + 5, drawY + yOffset + 16, 0xFFFFFF, -1);
				yOffset += 13;
			}
		}
	}
	
	/**
	 * Computes where a fixed 145 by 185 box would go, using the same cursor offsets and clamps as
	 * drawHoverBox, and draws nothing itself. It returns null under the same cursor-area
	 * conditions that make drawHoverBox return early, so callers must check for null. Its drawX
	 * and drawY are locals that hide the static fields, so the shared position pair is left
	 * untouched.
	 */
	public static int[] drawHoverBoxItemDef() {
		
		// The size is fixed rather than measured from text. The later checks still add 15 to the
		// width and 7 to the height, as drawHoverBox does.
		int width = 145;
		int height = 185;
		
		// Same frame rules as drawHoverBox: a fixed 515 by 335 area when clientSize is 0,
		// otherwise the client size less 15 and 75.
		int frameWidth = Client.clientSize == 0 ? 515 : Client.clientWidth - 15;
		int frameHeight = Client.clientSize == 0 ? 335 : Client.clientHeight - 75;
		int drawX = Client.instance.mouseX - 20;
		int drawY = Client.instance.mouseY + 20;
		// Unlike drawHoverBox, this clamp puts the left edge at frameWidth - 145 with no extra 15
		// pixel margin. Example in fixed mode: mouseX 480 gives 460 + 145 >= 515, so drawX becomes
		// 370.
		if(drawX + width >= frameWidth)
			drawX = frameWidth - width;
		// The vertical fallback here is frameHeight - 18 rather than the frameHeight - 28 used by
		// drawHoverBox, so in fixed mode the top moves to 317.
		if(drawY + 18 >= frameHeight)
			drawY = frameHeight - 18;
		// Returns null instead of a position when the cursor is outside the fixed 515 by 335 area.
		if((Client.instance.mouseX > 515 || Client.instance.mouseY > 335) && Client.clientSize == 0)
			return null;
		else if((Client.instance.mouseX > Client.clientWidth - 246 && Client.instance.mouseY > Client.instance.sidePanelTop()) && Client.clientSize != 0)
			return null;
		
		// Example: clientWidth 1000 and drawX 650 give a right edge of 650 + 160 = 810 >= 747, so
		// drawX moves left by 63 to 587.
		if(drawX + (width + 15) >= Client.clientWidth - 253)
			drawX -= ((drawX + (width + 15)) - (Client.clientWidth - 253));
		// Example: clientHeight 800 and drawY 500 give 500 + 192 = 692 >= 630, so drawY moves up
		// by 62 to 438.
		if(drawY + (height + 7) >= Client.clientHeight - 170)
			drawY -= ((drawY + (height + 7)) - (Client.clientHeight - 170));	
				
		// Index 0 holds the horizontal position and index 1 the vertical one, both after every
		// clamp above.
		return new int[] {drawX, drawY};
		
	}

	/**
	 * Variant of drawHoverBox that measures the box the same way but uses separate placement rules
	 * for each client mode. It does not apply the frame or clientWidth - 253 clamps. It writes the
	 * shared static drawX and drawY in whichever branch draws.
	 */
	public static void drawHoverBoxInTabs(String name, String description) {
		// Same measuring as drawHoverBox: the widest of the title and rows sets width, and each
		// row adds 13 to height.
		int width = Client.instance.newSmallFont.getTextWidth(name);	
		// The same underscore line-break format applies, including dropped trailing empty rows.
		String[] lines = description.split("_");	
		int height = 13;
		
		for (String line : lines) {
			if (width <= Client.instance.newSmallFont.getTextWidth(line))
				width = Client.instance.newSmallFont.getTextWidth(line);
			
			height += 13;
		}
		
		int x = Client.clientSize == 0 ? 31 : Client.clientWidth - 215, y = Client.instance.sidePanelTop();
		// Resizable mode places the box from the cursor position alone.
		if (Client.clientSize != 0) {
			// Local copies of the client size, read once for both placement checks.
			int clientHeight = Client.clientHeight;
			int clientWidth = Client.clientWidth;

			// When the box would run past the bottom, the tooltip top is pinned to clientHeight -
			// 100 instead of following the cursor. A tall box can still overflow there. The 25 px
			// drop keeps the box just below the cursor.
			drawY = (Client.getClient().mouseY + 75 + height >= clientHeight ? clientHeight - 100
					: Client.getClient().mouseY) + 25;

			// When the cursor is within 180 pixels of the right edge, the box's left edge is
			// pinned to clientWidth - 170. Example: clientWidth 1000 and mouseX 850 give 1030 >=
			// 1000, so drawX becomes 830. Otherwise the box starts directly at the cursor.
			drawX = Client.getClient().mouseX + 180 >= clientWidth ? clientWidth - 170
					: Client.getClient().mouseX;
			// Same 171 value and layered fill plus two outlines as drawHoverBox, sized width + 15
			// by height + 9.
			int opacity = 85;
			DrawingArea.fillRectangle(0x3D3630, drawY, width + 15, height + 9, 256 - opacity, drawX);
			DrawingArea.drawRectangle(drawY, height + 9, 256 - opacity, 0xFFFF, width + 15, drawX);
			DrawingArea.drawRectangle(drawY + 1, height + 7, 256 - opacity, 0x8A7663, width + 13, drawX + 1);
			{
				// Text layout matches drawHoverBox: title baseline 16 below the top, then 13
				// pixels per row.
				int yOffset = 0;
				Client.instance.newSmallFont.drawBasicString(name, drawX + 5, drawY + yOffset + 16, 0xF0AE1B, -1);
				yOffset += 13;
				
				// One call per description row, each 13 pixels lower than the last.
				for (String line : lines) {
					Client.instance.newSmallFont.drawBasicString(line, drawX + 5, drawY + yOffset + 16, 0xFFFFFF, -1);
					yOffset += 13;
				}
			}
		}
		
		else {
			// Fixed mode replaces the starting values with 516 and 169. These serve as the cursor
			// thresholds below and are passed on to the client's hover helpers.
			x = 516;
			y = 169;
			// Draws nothing unless the cursor is strictly right of 516 and strictly below 169. The
			// early return happens before drawX and drawY are written, so they keep their previous
			// values.
			if(Client.getClient().mouseX <=x || Client.getClient().mouseY <=y)
				return;
			// The horizontal position comes entirely from getItemHoverX, with the flags and the
			// 516 threshold passed through as given.
			drawX = Client.getClient().getItemHoverX(true,x,false);
			// The box sits 20 pixels below the value from getItemHoverY, and a further 20 pixels
			// lower when tabID is 3.
			drawY = Client.instance.getItemHoverY(true,y,false) + 20 + (Client.tabID == 3 ? 20 : 0);
			// Same 171 value and rectangle layering as the other branch and drawHoverBox.
			int opacity = 85;
			DrawingArea.fillRectangle(0x3D3630, drawY, width + 15, height + 9, 256 - opacity, drawX);
			DrawingArea.drawRectangle(drawY, height + 9, 256 - opacity, 0xFFFF, width + 15, drawX);
			DrawingArea.drawRectangle(drawY + 1, height + 7, 256 - opacity, 0x8A7663, width + 13, drawX + 1);
			{
				// Title and rows laid out exactly as in the resizable branch, relative to the
				// position chosen here.
				int yOffset = 0;
				Client.instance.newSmallFont.drawBasicString(name, drawX + 5, drawY + yOffset + 16, 0xF0AE1B, -1);
				yOffset += 13;
				
				for (String line : lines) {
					Client.instance.newSmallFont.drawBasicString(line, drawX + 5, drawY + yOffset + 16, 0xFFFFFF, -1);
					yOffset += 13;
				}
			}
		}
	}
	
	/**
	 * Builds a definition from the given stats and files it in the shared cache under id. A second
	 * call with the same id replaces the earlier entry, because HashMap.put keeps one value per
	 * key.
	 */
	public static void storeDefinition(int id, String name, int[] bonus, int aoe, int critChance, int critDamage,
			int dropRate, int doubleDrop, int hitCount, int speed, String equipmentType, boolean isWeapon) {
		// A new object is created on each call, so an existing cache entry is never changed in
		// place; it can only be replaced.
		CustomItemDefinition def = new CustomItemDefinition();
		
		def.id = id;
		def.name = name;
		// Stores a reference to the caller's array, not a copy, so later writes to that array show
		// up through the cached definition.
		def.bonuses = bonus;
		def.aoe = aoe;
		def.critChance = critChance;
		def.critDamage = critDamage;
		def.dropRate = dropRate;
		def.doubleDrop = doubleDrop;
		def.hitCount = hitCount;
		// The speed parameter goes into the attackSpeed field.
		def.attackSpeed = speed;
		def.equipmentType = equipmentType;
		def.isWeapon = isWeapon;
		
		// Ids are autoboxed to Integer keys; equal ids map to the same entry regardless of boxing.
		cache.put(id, def);
	}
	
	/**
	 * Returns null for any id that storeDefinition has not filled, since Map.get returns null for
	 * a missing key. It reads through getCache, so both give the same map.
	 */
	public static CustomItemDefinition getCustomDefinition(int itemId) {
		return getCache().get(itemId);
	}

	/**
	 * Returns the live map itself, so a caller that adds or removes entries changes what
	 * getCustomDefinition finds afterwards.
	 */
	public static Map<Integer, CustomItemDefinition> getCache() {
		return cache;
	}
	
}
