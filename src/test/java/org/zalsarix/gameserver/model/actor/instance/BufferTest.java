/*
 * Drives the Buffer NPC the way a client would: talk opens its first window, send passes bypass
 * commands to onBypassFeedback in the given order, and every window or message the NPC produces is
 * read back from the player's sent list, with the newest entry last. Effects are checked through a
 * map from skill id to the creature that applied them. Saved profiles are checked by querying
 * character_buff_profiles directly. Every test uses its own player id inside 900000–900099, the
 * range the @BeforeAll step empties, so each run starts with no saved profiles for these players.
 */
package org.zalsarix.gameserver.model.actor.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zalsarix.commons.database.DatabaseFactory;
import org.zalsarix.gameserver.model.actor.Creature;
import org.zalsarix.gameserver.model.actor.Player;
import org.zalsarix.gameserver.model.actor.Summon;
import org.zalsarix.gameserver.model.actor.templates.NpcTemplate;

/**
 * Buffer through the game server's stand-in and the real MariaDB; each test has a player of its own.
 */
class BufferTest
{
	/**
	 * One NPC instance serves every test, so its object id is the one windows() expects inside the
	 * bypass links.
	 */
	private static final Buffer NPC = new Buffer(new NpcTemplate(50000));
	
	@BeforeAll
	static void deleteOldRows() throws SQLException
	{
		// Deletes rows left by earlier runs across the whole id range; without this, createProfile
		// and profileList would also see skill ids saved before and fail their exact row lists.
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement("DELETE FROM character_buff_profiles WHERE charId BETWEEN 900000 AND 900099"))
		{
			ps.execute();
		}
	}
	
	private static Player talk(int objectId)
	{
		return talk(new Player(objectId));
	}
	
	/**
	 * Takes a ready Player so premiumGate can pass its anonymous subclass; opening window 0 adds
	 * the first entry to the player's sent list.
	 */
	private static Player talk(Player player)
	{
		NPC.showChatWindow(player, 0);
		return player;
	}
	
	private static Player send(Player player, String... commands)
	{
		// Commands run strictly in order on the same player, so a later command sees whatever
		// window or profile state the earlier ones left.
		for (String command : commands)
		{
			NPC.onBypassFeedback(player, command);
		}
		return player;
	}
	
	private static String last(Player player, int back)
	{
		// back counts from the newest entry: 0 is the last window sent, and 1 is the entry just
		// before it, as useProfile uses to read the message sent ahead of the profile window; too
		// few entries throws IndexOutOfBoundsException.
		return player.getSent().get(player.getSent().size() - 1 - back);
	}
	
	private static void assertWindow(String title, Player player)
	{
		final String html = last(player, 0);
		assertTrue(html.startsWith("<html><title>" + title + "</title>"), html);
		// Fails on any '%' anywhere in the text, so a window must come out with no percent sign
		// left in it.
		assertFalse(html.contains("%"), html);
	}
	
	private static Map<Integer, Creature> effects(Creature creature)
	{
		// The value is the effector, which is the NPC for its buffs and the player itself in
		// buffOne's self-cast; toMap throws IllegalStateException if two effects share one skill
		// id.
		return creature.getEffects().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));
	}
	
	private static List<Integer> rows(Player player, String profile) throws SQLException
	{
		final List<Integer> rows = new ArrayList<>();
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT skillId FROM character_buff_profiles WHERE charId=? AND profileName=? ORDER BY skillId"))
		{
			ps.setInt(1, player.getObjectId());
			ps.setString(2, profile);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					rows.add(rs.getInt(1));
				}
			}
		}
		return rows;
	}
	
	@Test
	void windows()
	{
		final Player player = talk(900001);
		assertWindow("Баффер", player);
		send(player, "chat 1");
		assertWindow("Баффер: бафы", player);
		// The buff list has to carry a link of exactly this form for each buff, here 1040 labelled
		// Shield.
		assertTrue(last(player, 0).contains("bypass -h npc_" + NPC.getObjectId() + "_Buff 1040\">Shield<"));
	}
	
	@Test
	void buffOne()
	{
		// 100 есть в таблице скиллов, но это не баф баффера
		final Player player = send(talk(900002), "Buff 1040", "Cast 100");
		assertSame(NPC, effects(player).get(1040));
		assertEquals(Set.of(1040), effects(player).keySet());
		assertWindow("Баффер", player);
		
		player.getInventory().addItem(4037, 1);
		// Holding one item 4037, Skill 4553 is expected to land with the player, not the NPC, as
		// the effector.
		send(player, "Skill 4553");
		assertSame(player, effects(player).get(4553));
	}
	
	@Test
	void packs()
	{
		final Map<Integer, Creature> mage = effects(send(talk(900003), "Buff 5555"));
		// Upper-case BUFF for 6666 while 5555 uses Buff: both must give 12 effects, so the command
		// word is expected to be matched regardless of case.
		final Map<Integer, Creature> fighter = effects(send(talk(900004), "BUFF 6666"));
		assertEquals(12, mage.size());
		assertTrue(mage.containsKey(1059) && !mage.containsKey(1068));
		assertEquals(12, fighter.size());
		assertTrue(fighter.containsKey(1068) && !fighter.containsKey(1059));
	}
	
	@Test
	void targetPet()
	{
		final Player player = talk(900005);
		final Summon pet = new Summon(900105);
		final Summon servitor = new Summon(900106);
		player.setPet(pet);
		player.getServitors().put(900106, servitor);
		// Pet HP starts at 1 so the RecHp below has a visible effect.
		pet.setCurrentHpMp(1, 1);
		// After Target pet, the buff and RecHp go to the pet and to every servitor, and the player
		// is left without effects.
		send(player, "Target pet", "Buff 1040", "RecHp");
		assertTrue(last(player, 0).contains("Цель: pet"));
		assertEquals(Set.of(1040), effects(pet).keySet());
		assertEquals(Set.of(1040), effects(servitor).keySet());
		assertTrue(player.getEffects().isEmpty());
		assertEquals(pet.getMaxHp(), pet.getCurrentHp());
		send(player, "RemBuff");
		assertTrue(pet.getEffects().isEmpty() && servitor.getEffects().isEmpty());
	}
	
	@Test
	void targetRedrawsTheScreenAndNeedsAPet()
	{
		// Target is expected to redraw whatever window was last open: here Chat 0 returned to the
		// main window, so that one is shown again.
		final Player player = send(talk(900006), "Profile", "Chat 0", "Target player");
		assertWindow("Баффер", player);
		send(player, "Profile", "Target player");
		assertWindow("Баффер: профили", player);
		send(player, "CreateProfile pvp", "Target player");
		assertWindow("Баффер: профиль", player);
		send(player, "Target pet");
		// With no pet set, targeting the pet shows a window of its own instead.
		assertWindow("Баффер: нет питомца", player);
	}
	
	@Test
	void recHp()
	{
		final Player player = talk(900007);
		// HP, MP and CP are all lowered so each of the three checks shows a real restore.
		player.setCurrentHpMp(1, 1);
		player.setCurrentCp(1);
		send(player, "RecHp");
		assertEquals(player.getMaxHp(), player.getCurrentHp());
		assertEquals(player.getMaxMp(), player.getCurrentMp());
		assertEquals(player.getMaxCp(), player.getCurrentCp());
	}
	
	@Test
	void remBuff()
	{
		final Player player = send(talk(900008), "Buff 1040", "RemBuff");
		assertTrue(player.getEffects().isEmpty());
		assertWindow("Баффер", player);
	}
	
	@Test
	void premiumRefused()
	{
		// With no premium items at all, both the unlock and the premium buff 1352 are refused.
		final Player player = send(talk(900010), "AddPremium");
		assertWindow("Баффер: нет доступа", player);
		send(player, "Chat 0", "Buff 1352");
		assertWindow("Баффер: нет доступа", player);
		assertTrue(player.getEffects().isEmpty());
	}
	
	@Test
	void premiumGate()
	{
		// 1 предмет 6673 = доступ на минуту
		final Player farmer = talk(900011);
		// Two items: the first AddPremium spends one (2 → 1), and the second one, sent while
		// access is still open, must spend none, so the count stays 1.
		farmer.getInventory().addItem(6673, 2);
		send(farmer, "AddPremium");
		assertWindow("Баффер: премиум", farmer);
		assertTrue(last(farmer, 0).contains("Доступ открыт на 1 минут!"));
		send(farmer, "AddPremium", "Buff 1352");
		assertEquals(1, farmer.getInventory().getInventoryItemCount(6673, -1));
		assertTrue(effects(farmer).containsKey(1352));
		
		// доступ истёк
		farmer.getVariables().set("BUFFER_PREM_UNLOCK_UNTIL", System.currentTimeMillis() - 1);
		send(farmer, "Buff 1353");
		assertWindow("Баффер: нет доступа", farmer);
		assertFalse(effects(farmer).containsKey(1353));
		
		// сертификат: предмет 6673 не тратится
		final Player certified = talk(900012);
		// With item 4037 held, AddPremium opens access, yet the single 6673 is still there
		// afterwards.
		certified.getInventory().addItem(4037, 1);
		certified.getInventory().addItem(6673, 1);
		send(certified, "AddPremium", "Buff 1352");
		assertWindow("Баффер: премиум", certified);
		assertEquals(1, certified.getInventory().getInventoryItemCount(6673, -1));
		assertTrue(effects(certified).containsKey(1352));
		
		// премиум-аккаунт
		final Player premium = talk(new Player(900013)
		{
			@Override
			public boolean hasPremiumStatus()
			{
				return true;
			}
		});
		send(premium, "Buff 1352");
		assertTrue(effects(premium).containsKey(1352));
	}
	
	@Test
	void createProfile() throws SQLException
	{
		final Player player = send(talk(900020), "CreateProfile pvp");
		assertWindow("Баффер: профиль", player);
		// Pack 6666 gives 12 skills (see packs) and 1040 is one of them, so saving 1040 first
		// still leaves 12 rows rather than 13: a skill already in the profile is not stored twice.
		send(player, "Buff 1040", "Buff 6666");
		assertEquals(List.of(1036, 1040, 1045, 1048, 1068, 1077, 1086, 1204, 1240, 1242, 1268, 1303), rows(player, "pvp"));
	}
	
	@Test
	void createProfileName()
	{
		final Player player = send(talk(900021), "CreateProfile ");
		assertWindow("Баффер: профили", player);
		assertTrue(last(player, 0).contains("Введите имя профиля"));
		// 33 characters is one over the limit, and the refusal must leave no profile selected.
		send(player, "CreateProfile " + "x".repeat(33));
		assertTrue(last(player, 0).contains("Имя профиля до 32 символов"));
		assertTrue(last(player, 0).contains("Профиль: -"));
	}
	
	@Test
	void profileList() throws SQLException
	{
		// The final Buff 1086 comes after Profile switched to the list window, so it must not be
		// saved into b, which keeps only 1068.
		final Player player = send(talk(900022), "CreateProfile a", "Buff 1040", "CreateProfile b", "Buff 1068", "Profile", "Buff 1086");
		assertWindow("Баффер: профили", player);
		assertTrue(last(player, 0).contains("_SelectProfile a\"") && last(player, 0).contains("_EditProfile b\""));
		assertEquals(List.of(1068), rows(player, "b"));
		
		send(player, "SelectProfile a");
		assertTrue(last(player, 0).contains("Активный профиль: a"));
		send(player, "EditProfile b", "Buff 1086");
		assertWindow("Баффер: профиль", player);
		send(player, "SaveProfile");
		assertTrue(last(player, 0).contains("Сохранено."));
		// After SaveProfile, a buff is no longer recorded (b stays at 1068, 1086) until
		// EditCurrentProfile reopens b for editing.
		send(player, "Buff 1077");
		assertEquals(List.of(1068, 1086), rows(player, "b"));
		send(player, "EditCurrentProfile", "Buff 1077");
		assertEquals(List.of(1068, 1077, 1086), rows(player, "b"));
		
		send(player, "CreateProfile q\"<br>", "Buff 1040", "Profile");
		// A name with a quote and a tag must reach the link as HTML entities, never as raw text.
		assertTrue(last(player, 0).contains("_EditProfile q&quot;&lt;br&gt;\"") && !last(player, 0).contains("q\"<br>"));
	}
	
	@Test
	void editProfile() throws SQLException
	{
		final Player player = send(talk(900023), "CreateProfile pvp", "Buff 5555");
		assertTrue(last(player, 0).contains(">Shield<") && last(player, 0).contains("_BufPage 1\""));
		// Splitting on "_DelOne " and subtracting one counts the delete links: 5 per page.
		assertEquals(5, last(player, 0).split("_DelOne ").length - 1);
		send(player, "BufPage 9");
		// 12 entries at 5 per page make 3 pages, so page 9 is expected to show the last page, 3/3.
		assertTrue(last(player, 0).contains("3/3") && last(player, 0).contains(">Wild Magic<"));
		send(player, "DelOne 1303");
		assertFalse(rows(player, "pvp").contains(1303));
		send(player, "DelOne");
		assertTrue(last(player, 0).contains("Нет skillId"));
		send(player, "ClearProfile");
		assertTrue(rows(player, "pvp").isEmpty());
		
		send(player, "Buff 1040", "DeleteProfile");
		assertTrue(rows(player, "pvp").isEmpty());
		assertTrue(last(player, 0).contains("Профиль удалён"));
		send(player, "DeleteProfile");
		assertTrue(last(player, 0).contains("Профиль не выбран"));
	}
	
	@Test
	void useProfile()
	{
		final Player player = talk(900024);
		player.getInventory().addItem(4037, 1);
		send(player, "CreateProfile pvp", "Buff 1040", "Buff 1352", "RemBuff");
		// false keeps the stub's item-removal message out of the sent list, so last(player, 1)
		// below is the NPC's own message.
		player.destroyItemByItemId("test", 4037, 1, null, false);
		send(player, "UseProfile");
		// 1352 was saved while 4037 was held; without the item, only 1040 is applied and a notice
		// about the skipped premium buffs comes just before the profile window.
		assertEquals(Set.of(1040), effects(player).keySet());
		assertTrue(last(player, 1).startsWith("Некоторые премиум-бафы из профиля пропущены"));
		assertWindow("Баффер: профиль", player);
		// UseProfileStay applies the same buffs but leaves the profile list window open.
		send(player, "RemBuff", "Profile", "UseProfileStay");
		assertEquals(Set.of(1040), effects(player).keySet());
		assertWindow("Баффер: профили", player);
	}
}
