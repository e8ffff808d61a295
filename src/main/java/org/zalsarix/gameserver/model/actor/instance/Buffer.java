/*
 * Runs a buffer NPC whose bypass commands cast fixed buff sets or single buffs on the player or
 * their summons, heal or strip effects, and manage named buff profiles stored per character in a
 * database table. onBypassFeedback dispatches each command, and the show* methods render HTML
 * pages while recording the last screen in player variables, so showLast can redraw it after an
 * action. Player variables carry the shared state: active profile, target, autosave flag, list
 * page and premium unlock deadline. While autosave is on, each buff cast is also written into the
 * active profile. Premium buffs need premium status, a certificate item, or a short unlock bought
 * with an item.
 */
package org.zalsarix.gameserver.model.actor.instance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zalsarix.commons.database.DatabaseFactory;
import org.zalsarix.gameserver.data.xml.SkillData;
import org.zalsarix.gameserver.model.actor.Player;
import org.zalsarix.gameserver.model.actor.Summon;
import org.zalsarix.gameserver.model.actor.templates.NpcTemplate;
import org.zalsarix.gameserver.model.skill.Skill;
import org.zalsarix.gameserver.network.serverpackets.NpcHtmlMessage;

/**
 * Buffer NPC: profiles -> edit profile -> buff pages.
 */
public class Buffer extends SchemeBuffer
{
	/**
	 * Folder prefix for every page path built here; getHtmlPath appends "Buffer.htm" or
	 * "Buffer-N.htm" to it.
	 */
	private static final String HTML_DIR = "data/html/mods/buffer/";
	
	/**
	 * Holds 1 while edit mode is on; saveToProfileIfSelected writes a cast buff into the profile
	 * only when this reads exactly 1.
	 */
	private static final String VAR_AUTOSAVE = "BUFFER_PROFILE_AUTOSAVE";
	
	/**
	 * Marker ids that the buff command checks before any skill lookup; a match casts a whole set
	 * instead of a single skill, and skips isBufferSkill and the premium check.
	 */
	private static final int MAGE_PACK = 5555;
	private static final int FIGHTER_PACK = 6666;
	
	// =======================
	// Farm -> 1 minute unlock
	// =======================
	private static final int FARM_ITEM_ID = 6673;
	private static final long FARM_ITEM_COUNT = 1;
	private static final int CERT_ITEM_ID = 4037;
	/**
	 * Stores an epoch-millisecond deadline; isUnlockedByFarm treats premium as open while the
	 * current time is below it.
	 */
	private static final String VAR_PREM_UNLOCK_UNTIL = "BUFFER_PREM_UNLOCK_UNTIL";
	/**
	 * unlockByFarm multiplies this by 60_000, so 1 gives a deadline 60,000 ms after payment.
	 */
	private static final long UNLOCK_MINUTES = 1;
	
	// =======================
	// Buff list pagination
	// =======================
	private static final String VAR_BUF_PAGE = "BUFFER_BUF_PAGE";
	private static final int BUFS_PER_PAGE = 5; // по 5 бафов на страницу
	
	/**
	 * Matches every skill row of one profile; once they are gone, SELECT DISTINCT no longer
	 * returns the name, so the profile vanishes from the list.
	 */
	private static final String SQL_DELETE_PROFILE = "DELETE FROM character_buff_profiles WHERE charId=? AND profileName=?";
	
	/**
	 * Makes text safe for the HTML pages and button actions; null becomes an empty string, so
	 * callers never have to check for it.
	 */
	private static String htmlEscape(String s)
	{
		if (s == null)
		{
			return "";
		}
		// The ampersand must be replaced first; otherwise the "&" inside "&lt;" produced by a
		// later step would be escaped again, turning "a<b" into "a&amp;lt;b" instead of "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	// Скиллы, которые накладываются от имени самой цели, а не NPC
	private static final int[] FORCE_APPLY_SKILLS =
	{
		4554,
		4553
	};
	
	/**
	 * Linear scan of FORCE_APPLY_SKILLS; a match makes the apply methods use the target itself as
	 * the effect source instead of the NPC.
	 */
	private static boolean isForceSkill(int id)
	{
		for (int x : FORCE_APPLY_SKILLS)
		{
			if (x == id)
			{
				return true;
			}
		}
		return false;
	}
	
	// Buf pack definitions (skillIds)
	private static final int[] MAGE_SET =
	{
		1040,
		1036,
		1045,
		1048,
		1059,
		1062,
		1078,
		1204,
		1086,
		1303,
		1243,
		1268,
	};
	
	/**
	 * Shares several ids with MAGE_SET; isBufferSkill accepts the union of both sets and
	 * PREMIUM_SKILLS.
	 */
	private static final int[] FIGHTER_SET =
	{
		1040,
		1036,
		1045,
		1048,
		1068,
		1077,
		1086,
		1204,
		1240,
		1242,
		1268,
		1303,
	};
	
	// =========================
	// Профили: SQL
	// =========================
	private static final String SQL_CREATE_TABLE = //
		"CREATE TABLE IF NOT EXISTS character_buff_profiles (" //
			+ "charId INT NOT NULL," //
			+ "profileName VARCHAR(32) NOT NULL," //
			+ "skillId INT NOT NULL," //
			+ "PRIMARY KEY (charId, profileName, skillId)" + ")";
	
	/**
	 * One row exists per saved skill, so DISTINCT collapses them into one row per profile name.
	 */
	private static final String SQL_SELECT_PROFILES = //
		"SELECT DISTINCT profileName FROM character_buff_profiles WHERE charId=? ORDER BY profileName";
	
	private static final String SQL_SELECT_PROFILE_SKILLS = //
		"SELECT skillId FROM character_buff_profiles WHERE charId=? AND profileName=? ORDER BY skillId";
	
	/**
	 * The primary key (charId, profileName, skillId) refuses a second identical row, which is why
	 * addSkill deletes any matching row before inserting.
	 */
	private static final String SQL_INSERT_SKILL = //
		"INSERT INTO character_buff_profiles (charId, profileName, skillId) VALUES (?,?,?)";
	
	// удалять конкретную запись (если есть дубли, удалит только одну запись)
	private static final String SQL_DELETE_ONE = //
		"DELETE FROM character_buff_profiles WHERE charId=? AND profileName=? AND skillId=? LIMIT 1";
	
	// очистить все скиллы профиля
	private static final String SQL_DELETE_ALL_SKILLS = //
		"DELETE FROM character_buff_profiles WHERE charId=? AND profileName=?";
	
	// =========================
	// Переменные игрока
	// =========================
	private static final String VAR_PROFILE = "BUFFER_PROFILE";
	/**
	 * Either "pet" or "player"; isPetTarget treats any other or missing value as the player.
	 */
	private static final String VAR_TARGET = "BUFFER_TARGET";
	/**
	 * "page" means the last screen was a numbered page stored in VAR_LAST_PAGE; "file" means a
	 * path stored in VAR_LAST_FILE; showLast reads both.
	 */
	private static final String VAR_LAST_MODE = "BUFFER_LAST_MODE";
	private static final String VAR_LAST_PAGE = "BUFFER_LAST_PAGE";
	private static final String VAR_LAST_FILE = "BUFFER_LAST_FILE";
	
	public Buffer(final NpcTemplate template)
	{
		super(template);
		// Runs on each NPC construction; CREATE TABLE IF NOT EXISTS makes repeats harmless.
		ensureTable();
	}
	
	@Override
	public String getHtmlPath(int npcId, int value, Player player)
	{
		// Page 0 maps to Buffer.htm and page 3 to Buffer-3.htm.
		final String file = (value == 0) ? "Buffer" : ("Buffer-" + value);
		return HTML_DIR + file + ".htm";
	}
	
	@Override
	public void showChatWindow(Player player, int val)
	{
		if (player == null)
		{
			return;
		}
		// Goes through showPage so the page number is recorded as the last screen.
		showPage(player, val, "");
	}
	
	@Override
	public void onBypassFeedback(Player player, String command)
	{
		if (player == null)
		{
			return;
		}
		
		// Tokens are split on any whitespace; only the first token picks the command, lower-cased
		// below so the HTML may use mixed case such as SelectProfile.
		final String[] parts = command.trim().split("\\s+");
		final String cmd = parts[0];
		
		switch (cmd.toLowerCase())
		{
			case "chat":
			{
				int page = 0;
				if (parts.length > 1)
				{
					// Missing argument means page 0.
					page = Integer.parseInt(parts[1]);
				}
				showPage(player, page, "");
				return;
			}
			
			// пагинация в списке бафов (Buffer-p2.htm)
			case "bufpage":
			{
				int page = 0;
				if (parts.length > 1)
				{
					page = Integer.parseInt(parts[1]);
				}
				// Only negatives are clamped here; showProfileEdit clamps the upper end once the
				// profile's skill count is known.
				if (page < 0)
				{
					page = 0;
				}
				player.getVariables().set(VAR_BUF_PAGE, page);
				showProfileEdit(player, "");
				return;
			}
			
			// удалить выбранный профиль целиком (из БД + сброс переменной)
			case "deleteprofile":
			{
				final String prof = getProfile(player);
				if (prof.isEmpty())
				{
					showProfileMain(player, "Профиль не выбран");
					return;
				}
				
				// Removes the rows first, then clears the variables so no later command acts on
				// the deleted name or keeps autosaving into it.
				deleteProfile(player, prof);
				
				player.getVariables().set(VAR_PROFILE, "");
				player.getVariables().set(VAR_AUTOSAVE, 0);
				
				showProfileMain(player, "Профиль удалён");
				return;
			}
			
			case "target":
			{
				// A missing argument or any value other than "pet" selects the player.
				final String t = parts.length > 1 ? parts[1].toLowerCase() : "";
				if ("pet".equals(t))
				{
					// Switching to pet with no pet or servitor leaves the target unchanged and
					// shows the no-pet page.
					if (!hasAnyPet(player))
					{
						showRawHtml(player, HTML_DIR + "Buffer-pet-not.htm", "");
						return;
					}
					player.getVariables().set(VAR_TARGET, "pet");
				}
				else
				{
					player.getVariables().set(VAR_TARGET, "player");
				}
				
				// перерисовываем текущий экран с новой целью
				final String lastFile = "file".equalsIgnoreCase(player.getVariables().getString(VAR_LAST_MODE, "page")) ? player.getVariables().getString(VAR_LAST_FILE, "") : "";
				// The profile pages are redrawn through their builders so %target% and the lists
				// are refreshed; any other screen is replayed by showLast.
				if (lastFile.endsWith("Buffer-p1.htm"))
				{
					showProfileMain(player, "");
				}
				else if (lastFile.endsWith("Buffer-p2.htm"))
				{
					showProfileEdit(player, "");
				}
				else
				{
					showLast(player, "");
				}
				return;
			}
			
			case "rechp":
				// Heal and cancel act on the current target; a pet target with no summons shows
				// the no-pet page and skips the redraw.
				if (isPetTarget(player))
				{
					if (!hasAnyPet(player))
					{
						showRawHtml(player, HTML_DIR + "Buffer-pet-not.htm", "");
						return;
					}
					healPet(player);
				}
				else
				{
					healPlayer(player);
				}
				showLast(player, "");
				return;
			
			case "rembuff":
				if (isPetTarget(player))
				{
					if (!hasAnyPet(player))
					{
						showRawHtml(player, HTML_DIR + "Buffer-pet-not.htm", "");
						return;
					}
					cancelPet(player);
				}
				else
				{
					cancelPlayer(player);
				}
				showLast(player, "");
				return;
			
			case "profile":
				// Opening the profile list always leaves edit mode, so later casts are not saved
				// by accident.
				player.getVariables().set(VAR_AUTOSAVE, 0);
				showProfileMain(player, "");
				return;
			
			// Выбор профиля (НЕ включает автосейв)
			case "selectprofile":
			{
				// The name is the whole rest of the command, not parts[1], so names containing
				// spaces survive.
				final String name = command.substring(cmd.length()).trim();
				if (name.isEmpty())
				{
					showProfileMain(player, "Профиль не указан");
					return;
				}
				player.getVariables().set(VAR_PROFILE, name);
				player.getVariables().set(VAR_AUTOSAVE, 0);
				// A target is set only when none exists, keeping an earlier pet choice.
				if (player.getVariables().getString(VAR_TARGET, null) == null)
				{
					player.getVariables().set(VAR_TARGET, "player");
				}
				showProfileMain(player, "Активный профиль: " + htmlEscape(name));
				return;
			}
			
			// Редактировать профиль = включает автосейв
			case "editprofile":
			{
				final String name = command.substring(cmd.length()).trim();
				if (name.isEmpty())
				{
					showProfileMain(player, "Профиль не указан");
					return;
				}
				player.getVariables().set(VAR_PROFILE, name);
				// Unlike selectprofile, this turns autosave on, so buffs cast from the edit page
				// go into the profile.
				player.getVariables().set(VAR_AUTOSAVE, 1);
				if (player.getVariables().getString(VAR_TARGET, null) == null)
				{
					player.getVariables().set(VAR_TARGET, "player");
				}
				showProfileEdit(player, "");
				return;
			}
			
			case "saveprofile":
				// Rows are already written on each cast, so saving only ends edit mode.
				player.getVariables().set(VAR_AUTOSAVE, 0);
				showProfileMain(player, "Сохранено.");
				return;
			
			case "editcurrentprofile":
			{
				final String prof = getProfile(player);
				if (prof.isEmpty())
				{
					showProfileMain(player, "Профиль не выбран");
					return;
				}
				// Re-enters edit mode for the active profile without changing its name.
				player.getVariables().set(VAR_AUTOSAVE, 1);
				showProfileEdit(player, "");
				return;
			}
			
			// Создание нового профиля = включает автосейв
			case "createprofile":
			{
				final String name = command.substring(cmd.length()).trim();
				if (name.isEmpty())
				{
					showProfileMain(player, "Введите имя профиля");
					return;
				}
				// The limit matches the VARCHAR(32) profileName column.
				if (name.length() > 32)
				{
					showProfileMain(player, "Имя профиля до 32 символов");
					return;
				}
				// No row is written yet; the profile appears in the list only after its first buff
				// is saved.
				player.getVariables().set(VAR_PROFILE, name);
				player.getVariables().set(VAR_AUTOSAVE, 1);
				if (player.getVariables().getString(VAR_TARGET, null) == null)
				{
					player.getVariables().set(VAR_TARGET, "player");
				}
				showProfileEdit(player, "");
				return;
			}
			
			case "clearprofile":
			{
				final String prof = getProfile(player);
				if (!prof.isEmpty())
				{
					// With no active profile nothing is deleted and the empty edit page is shown.
					clearProfile(player, prof);
				}
				showProfileEdit(player, "");
				return;
			}
			
			// Применить профиль и остаться в меню редактирования (p2)
			case "useprofile":
			{
				final String prof = getProfile(player);
				if (!prof.isEmpty())
				{
					applyProfile(player, prof);
				}
				player.getVariables().set(VAR_LAST_MODE, "file");
				player.getVariables().set(VAR_LAST_FILE, HTML_DIR + "Buffer-p2.htm");
				showProfileEdit(player, "");
				return;
			}
			
			// Применить профиль и остаться в списке профилей (p1)
			case "useprofilestay":
			{
				final String prof = getProfile(player);
				if (!prof.isEmpty())
				{
					applyProfile(player, prof);
				}
				showProfileMain(player, "");
				return;
			}
			
			case "delone":
			{
				if (parts.length < 2)
				{
					showProfileEdit(player, "Нет skillId");
					return;
				}
				final String prof = getProfile(player);
				if (prof.isEmpty())
				{
					showProfileEdit(player, "Профиль не выбран");
					return;
				}
				// The id is removed from the profile only; effects already on the target stay.
				final int skillId = Integer.parseInt(parts[1]);
				removeSkill(player, prof, skillId);
				showProfileEdit(player, "");
				return;
			}
			
			// =========================
			// Premium gate
			// =========================
			case "addpremium":
				// Already-allowed players go straight to the premium page and pay nothing;
				// otherwise one farm item is charged, and if that fails the refusal page is shown.
				if (canUsePremium(player))
				{
					showRawHtml(player, HTML_DIR + "Buffer-Premium.htm", "");
					return;
				}
				if (tryPayFarmAndUnlock(player))
				{
					showRawHtml(player, HTML_DIR + "Buffer-Premium.htm", "Доступ открыт на 1 минут!");
					return;
				}
				showRawHtml(player, HTML_DIR + "Buffer-notPremium.htm", "");
				return;
			
			// =========================
			// Apply buff
			// =========================
			case "buff":
			case "skill":
			case "cast":
			{
				if (parts.length < 2)
				{
					return;
				}
				final int id = Integer.parseInt(parts[1]);
				
				// Both packs reuse the single-buff path per skill, so each pack buff is also
				// autosaved and respects the pet target.
				if (id == MAGE_PACK)
				{
					buffPack(player, MAGE_SET);
					showLast(player, "");
					return;
				}
				
				if (id == FIGHTER_PACK)
				{
					buffPack(player, FIGHTER_SET);
					showLast(player, "");
					return;
				}
				
				// Ids outside the three lists are ignored silently, with no page redraw.
				if (!isBufferSkill(id))
				{
					return;
				}
				
				// Premium ids need canUsePremium; ordinary set ids skip this check.
				if (isPremiumSkill(id) && !canUsePremium(player))
				{
					showRawHtml(player, HTML_DIR + "Buffer-notPremium.htm", "");
					return;
				}
				
				// The buff is cast first and then saved, and saving depends only on the autosave
				// flag and active profile.
				applySkillToTarget(player, id);
				saveToProfileIfSelected(player, id);
				
				showLast(player, "");
				return;
			}
			
			default:
				// Unknown commands fall through to SchemeBuffer handling.
				super.onBypassFeedback(player, command);
				return;
		}
	}
	
	/**
	 * Redraws whatever screen was recorded last so the player stays in place after an action; err
	 * becomes the %err% text.
	 */
	private void showLast(Player player, String err)
	{
		final String mode = player.getVariables().getString(VAR_LAST_MODE, "page");
		if ("file".equalsIgnoreCase(mode))
		{
			final String file = player.getVariables().getString(VAR_LAST_FILE, HTML_DIR + "Buffer.htm");
			
			// если это одно из файловых меню профилей — рендерим через spec-версии,
			// чтобы корректно обновлялись списки/кнопки/текст
			if (file.endsWith("Buffer-p1.htm"))
			{
				showProfileMain(player, err);
				return;
			}
			if (file.endsWith("Buffer-p2.htm"))
			{
				showProfileEdit(player, err);
				return;
			}
			
			showRawHtml(player, file, err);
		}
		else
		{
			// In page mode the stored page number is rendered again, defaulting to 0.
			final int page = player.getVariables().getInt(VAR_LAST_PAGE, 0);
			showPage(player, page, err);
		}
	}
	
	/**
	 * Casts and saves each id in order; with autosave on, a 12-id set adds 12 profile rows.
	 */
	private void buffPack(Player player, int[] skills)
	{
		for (int skillId : skills)
		{
			applySkillToTarget(player, skillId);
			saveToProfileIfSelected(player, skillId);
		}
	}
	
	/**
	 * Routes to the player or to all summons according to VAR_TARGET; a pet target without summons
	 * shows the no-pet page instead of casting.
	 */
	private void applySkillToTarget(Player player, int skillId)
	{
		if (isPetTarget(player))
		{
			if (!hasAnyPet(player))
			{
				showRawHtml(player, HTML_DIR + "Buffer-pet-not.htm", "");
				return;
			}
			applySkillToPet(player, skillId);
		}
		else
		{
			applySkillToPlayer(player, skillId);
		}
	}
	
	private void applySkillToPlayer(Player player, int skillId)
	{
		Skill skill = getSkill(skillId);
		if (skill == null)
		{
			player.sendMessage("Skill " + skillId + " not found.");
			return;
		}
		
		// Force skills are applied with the player as both source and target; all others use the
		// NPC as source.
		if (isForceSkill(skillId))
		{
			skill.applyEffects(player, player);
			return;
		}
		skill.applyEffects(this, player);
	}
	
	private void applySkillToPet(Player player, int skillId)
	{
		Skill skill = getSkill(skillId);
		if (skill == null)
		{
			player.sendMessage("Skill " + skillId + " not found.");
			return;
		}
		
		// The pet and every servitor each receive the effect, with the same force-skill rule
		// applied per summon.
		final Summon pet = player.getPet();
		if (pet != null)
		{
			if (isForceSkill(skillId))
			{
				skill.applyEffects(pet, pet);
			}
			else
			{
				skill.applyEffects(this, pet);
			}
		}
		
		player.getServitors().values().forEach(s ->
		{
			if (isForceSkill(skillId))
			{
				skill.applyEffects(s, s);
			}
			else
			{
				skill.applyEffects(this, s);
			}
		});
	}
	
	/**
	 * Always uses the highest level known to SkillData for the id; a null result means the id is
	 * unknown and callers report or skip it.
	 */
	private Skill getSkill(int skillId)
	{
		final int level = SkillData.getInstance().getMaxLevel(skillId);
		return SkillData.getInstance().getSkill(skillId, level);
	}
	
	private static void healPlayer(Player player)
	{
		// Sets HP, MP and CP to their maximum values.
		player.setCurrentHpMp(player.getMaxHp(), player.getMaxMp());
		player.setCurrentCp(player.getMaxCp());
	}
	
	private static void healPet(Player player)
	{
		final Summon pet = player.getPet();
		if (pet != null)
		{
			pet.setCurrentHpMp(pet.getMaxHp(), pet.getMaxMp());
		}
		// Pet and all servitors are refilled; summons have no CP to restore here.
		player.getServitors().values().forEach(s -> s.setCurrentHpMp(s.getMaxHp(), s.getMaxMp()));
	}
	
	private static void cancelPlayer(Player player)
	{
		player.stopAllEffects();
	}
	
	private static void cancelPet(Player player)
	{
		final Summon pet = player.getPet();
		if (pet != null)
		{
			pet.stopAllEffects();
		}
		player.getServitors().values().forEach(s -> s.stopAllEffects());
	}
	
	private static boolean hasAnyPet(Player player)
	{
		// True when either a pet or at least one servitor exists; a null servitor map counts as
		// none.
		return (player.getPet() != null) || ((player.getServitors() != null) && !player.getServitors().isEmpty());
	}
	
	private boolean isPetTarget(Player player)
	{
		// An unset variable defaults to "player", so the player is the target until pet is chosen.
		return "pet".equalsIgnoreCase(player.getVariables().getString(VAR_TARGET, "player"));
	}
	
	// =========================
	// Premium / Farm gate
	// =========================
	private boolean canUsePremium(Player player)
	{
		// Checks in order premium status, a certificate item, then an unexpired farm unlock; the
		// first true wins.
		if (player.hasPremiumStatus())
		{
			return true;
		}
		if (hasCertificate(player))
		{
			return true;
		}
		return isUnlockedByFarm(player);
	}
	
	private boolean hasCertificate(Player player)
	{
		return player.getInventory().getInventoryItemCount(CERT_ITEM_ID, -1) > 0;
	}
	
	private boolean isUnlockedByFarm(Player player)
	{
		// An unset variable reads 0, which is always in the past, so no unlock exists.
		final long until = player.getVariables().getLong(VAR_PREM_UNLOCK_UNTIL, 0L);
		return until > System.currentTimeMillis();
	}
	
	private void unlockByFarm(Player player)
	{
		// Overwrites any earlier deadline, so paying again restarts the window rather than
		// extending it.
		final long until = System.currentTimeMillis() + (UNLOCK_MINUTES * 60_000L);
		player.getVariables().set(VAR_PREM_UNLOCK_UNTIL, until);
	}
	
	private boolean tryPayFarmAndUnlock(Player player)
	{
		// Refuses payment when access is already granted by status or certificate, so no item is
		// taken needlessly.
		if (player.hasPremiumStatus() || hasCertificate(player))
		{
			return false;
		}
		if (player.getInventory().getInventoryItemCount(FARM_ITEM_ID, -1) < FARM_ITEM_COUNT)
		{
			return false;
		}
		// The deadline is set only if the item was actually destroyed.
		if (player.destroyItemByItemId("BufferPremium", FARM_ITEM_ID, FARM_ITEM_COUNT, this, true))
		{
			unlockByFarm(player);
			return true;
		}
		return false;
	}
	
	/**
	 * Linear scan of PREMIUM_SKILLS, used by the buff command and applyProfile.
	 */
	private static boolean isPremiumSkill(int skillId)
	{
		for (final int id : PREMIUM_SKILLS)
		{
			if (id == skillId)
			{
				return true;
			}
		}
		return false;
	}
	
	// Баффер выдаёт только бафы из паков и премиум-бафы
	private static boolean isBufferSkill(int skillId)
	{
		// Scans the three lists in turn and returns on the first match; duplicates across lists
		// are harmless.
		for (final int[] set : new int[][]
		{
			MAGE_SET,
			FIGHTER_SET,
			PREMIUM_SKILLS
		})
		{
			for (final int id : set)
			{
				if (id == skillId)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// =========================
	// Render
	// =========================
	private void showPage(Player player, int page, String err)
	{
		// Records page mode before sending so showLast can redraw this page.
		player.getVariables().set(VAR_LAST_MODE, "page");
		player.getVariables().set(VAR_LAST_PAGE, page);
		
		final NpcHtmlMessage html = new NpcHtmlMessage(getObjectId());
		html.setFile(player, getHtmlPath(getId(), page, player));
		applyCommonReplaces(player, html, err);
		player.sendPacket(html);
	}
	
	private void showRawHtml(Player player, String file, String err)
	{
		// Records the exact file so showLast can replay it, or route it back to a profile builder.
		player.getVariables().set(VAR_LAST_MODE, "file");
		player.getVariables().set(VAR_LAST_FILE, file);
		
		final NpcHtmlMessage html = new NpcHtmlMessage(getObjectId());
		html.setFile(player, file);
		applyCommonReplaces(player, html, err);
		player.sendPacket(html);
	}
	
	private void applyCommonReplaces(Player player, NpcHtmlMessage html, String err)
	{
		// A null err leaves the %err% placeholder in the page; all callers here pass a string.
		html.replace("%objectId%", getObjectId());
		html.replace("%target%", isPetTarget(player) ? "pet" : "player");
		if (err != null)
		{
			html.replace("%err%", err);
		}
	}
	
	/**
	 * Builds the profile list page: active name, target and one row per stored profile.
	 */
	private void showProfileMain(Player player, String err)
	{
		player.getVariables().set(VAR_LAST_MODE, "file");
		player.getVariables().set(VAR_LAST_FILE, HTML_DIR + "Buffer-p1.htm");
		
		final NpcHtmlMessage html = new NpcHtmlMessage(getObjectId());
		html.setFile(player, HTML_DIR + "Buffer-p1.htm");
		
		final String prof = getProfile(player);
		html.replace("%profile%", prof.isEmpty() ? "-" : htmlEscape(prof));
		html.replace("%target%", isPetTarget(player) ? "pet" : "player");
		html.replace("%err%", (err == null) ? "" : err);
		
		final Map<String, List<Integer>> profiles = getProfiles(player);
		final StringBuilder sb = new StringBuilder();
		// Each row gets a select button and an edit button, both carrying the escaped name as the
		// command argument.
		for (String name : profiles.keySet())
		{
			sb.append("<tr>").append("<td width=160>").append("<button action=\"bypass -h npc_%objectId%_SelectProfile ").append(htmlEscape(name)).append("\" value=\"").append(htmlEscape(name)).append("\" width=90 height=20 back=\"L2EssenceCommunity.raids_btn_small\" fore=\"L2EssenceCommunity.raids_btn_small_over\">").append("</td>").append("<td width=2 align=right>").append("<button action=\"bypass -h npc_%objectId%_EditProfile ").append(htmlEscape(name)).append("\" value=\"Изменить\" width=90 height=20 back=\"L2EssenceCommunity.raids_btn_small\" fore=\"L2EssenceCommunity.raids_btn_small_over\">").append("</td>").append("</tr>");
		}
		// The rows contain %objectId% placeholders that applyCommonReplaces fills afterwards, so
		// this must come before that call.
		html.replace("%profilelist%", sb.toString());
		
		// %target% and %err% were already filled above; this call mainly substitutes %objectId% in
		// the page and the inserted rows.
		applyCommonReplaces(player, html, err);
		player.sendPacket(html);
	}
	
	private void showProfileEdit(Player player, String err)
	{
		player.getVariables().set(VAR_LAST_MODE, "file");
		player.getVariables().set(VAR_LAST_FILE, HTML_DIR + "Buffer-p2.htm");
		
		final NpcHtmlMessage html = new NpcHtmlMessage(getObjectId());
		html.setFile(player, HTML_DIR + "Buffer-p2.htm");
		
		// With no active profile the page shows "-" and an empty list.
		final String prof = getProfile(player);
		html.replace("%profile%", prof.isEmpty() ? "-" : htmlEscape(prof));
		html.replace("%target%", isPetTarget(player) ? "pet" : "player");
		html.replace("%err%", (err == null) ? "" : err);
		
		// ===== Пагинация списка бафов =====
		List<Integer> skills = prof.isEmpty() ? new ArrayList<>() : getProfileSkills(player, prof);
		
		// The stored page may be stale after deletions, so it is clamped below and written back.
		int page = player.getVariables().getInt(VAR_BUF_PAGE, 0);
		final int total = skills.size();
		// Ceiling division: 12 skills give (12+4)/5 = 3 pages, and 0 skills give 0 pages, which
		// forces page 0.
		final int pages = (total + BUFS_PER_PAGE - 1) / BUFS_PER_PAGE;
		
		if (pages <= 0)
		{
			page = 0;
		}
		else if (page >= pages)
		{
			// A stored page 7 with 3 pages becomes page 2.
			page = (pages - 1);
		}
		player.getVariables().set(VAR_BUF_PAGE, page);
		
		// For page 2 of 12 skills: from 10, to min(15, 12) = 12, so rows 10 and 11 are shown.
		final int from = page * BUFS_PER_PAGE;
		final int to = Math.min(from + BUFS_PER_PAGE, total);
		
		// ===== Список =====
		final StringBuilder sb = new StringBuilder(2048);
		
		sb.append("<table width=260>");
		for (int i = from; i < to; i++)
		{
			final int skillId = skills.get(i);
			final Skill skill = getSkill(skillId);
			// Ids unknown to SkillData are skipped, so a page can show fewer than five rows.
			if (skill == null)
			{
				continue;
			}
			
			final String name = htmlEscape(skill.getName());
			
			sb.append("<tr>");
			
			// ---- Название баффа ----
			sb.append("<td width=220 align=left>");
			sb.append("<font color=\"CCCCCC\">").append(name).append("</font>");
			sb.append("</td>");
			
			// ---- Кнопка удаления ----
			sb.append("<td width=40 align=right>");
			sb.append("<button action=\"bypass -h npc_%objectId%_DelOne ").append(skillId).append("\" value=\"X\" width=90 height=20 back=\"L2EssenceCommunity.raids_btn_small\" fore=\"L2EssenceCommunity.raids_btn_small_over\">");
			sb.append("</td>");
			
			sb.append("</tr>");
		}
		sb.append("</table>");
		
		// ===== Навигация =====
		if (pages > 1)
		{
			sb.append("<br><table width=260><tr>");
			
			// <<
			sb.append("<td align=left width=80>");
			// Back and forward buttons appear only when such a page exists; the table is built
			// only when there are at least 2 pages.
			if (page > 0)
			{
				sb.append("<button action=\"bypass -h npc_%objectId%_BufPage ").append(page - 1).append("\" value=\"<<\" width=90 height=20 back=\"L2EssenceCommunity.raids_btn_small\" fore=\"L2EssenceCommunity.raids_btn_small_over\">");
			}
			sb.append("</td>");
			
			// Страница
			sb.append("<td align=center width=100>");
			sb.append("<font color=\"AAAAAA\">").append(page + 1).append("/").append(pages).append("</font>");
			sb.append("</td>");
			
			// >>
			sb.append("<td align=right width=80>");
			if (page + 1 < pages)
			{
				sb.append("<button action=\"bypass -h npc_%objectId%_BufPage ").append(page + 1).append("\" value=\">>\" width=90 height=20 back=\"L2EssenceCommunity.raids_btn_small\" fore=\"L2EssenceCommunity.raids_btn_small_over\">");
			}
			sb.append("</td>");
			
			sb.append("</tr></table>");
		}
		
		// Inserted before applyCommonReplaces so the %objectId% in the delete and page buttons is
		// filled.
		html.replace("%buflist%", sb.toString());
		
		applyCommonReplaces(player, html, err);
		player.sendPacket(html);
	}
	
	/**
	 * Writes a cast buff into the active profile only while autosave is on; with no active profile
	 * nothing is stored.
	 */
	private void saveToProfileIfSelected(Player player, int skillId)
	{
		final String prof = getProfile(player);
		if (prof.isEmpty())
		{
			return;
		}
		if (player.getVariables().getInt(VAR_AUTOSAVE, 0) != 1)
		{
			return;
		}
		addSkill(player, prof, skillId);
	}
	
	// ВАЖНО: при блоке премиума не убиваем всё применение, а скипаем премиум-бафы.
	private void applyProfile(Player player, String profile)
	{
		// A pet target with no summons aborts the whole profile before any buff is cast.
		if (isPetTarget(player) && !hasAnyPet(player))
		{
			showRawHtml(player, HTML_DIR + "Buffer-pet-not.htm", "");
			return;
		}
		
		// Computed once, so the unlock state is the same for every skill in this run.
		final boolean premAllowed = canUsePremium(player);
		boolean skippedPremium = false;
		
		// Skills come in skillId order from the query; premium ones are skipped when not allowed
		// and reported in one message afterwards, and nothing is saved back to the profile.
		for (final int skillId : getProfileSkills(player, profile))
		{
			if (isPremiumSkill(skillId) && !premAllowed)
			{
				skippedPremium = true;
				continue;
			}
			applySkillToTarget(player, skillId);
		}
		
		if (skippedPremium)
		{
			player.sendMessage("Некоторые премиум-бафы из профиля пропущены (нужен сертификат/фарм-доступ/прем).");
		}
	}
	
	// =========================
	// Premium skills
	// =========================
	private static final int[] PREMIUM_SKILLS =
	{
		270,
		305,
		306,
		307,
		308,
		309,
		311,
		1182,
		1189,
		1191,
		1259,
		1304,
		1352,
		1353,
		1362,
		1392,
		1393,
		4553,
		4554,
		4699,
		4700,
		4702,
		4703,
	};
	
	// =========================
	// SQL creation + CRUD
	// =========================
	private static void ensureTable()
	{
		// Any failure, such as no connection, is swallowed, and later queries then fail in their
		// own handlers.
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement(SQL_CREATE_TABLE))
		{
			ps.execute();
		}
		catch (Exception ignored)
		{
		}
	}
	
	private static String getProfile(Player player)
	{
		// The null check guards against the variable store returning null despite the default.
		final String p = player.getVariables().getString(VAR_PROFILE, "");
		return (p == null) ? "" : p;
	}
	
	private static Map<String, List<Integer>> getProfiles(Player player)
	{
		// Insertion order keeps the query's alphabetical ordering; the lists stay empty because
		// callers use only the keys. A database error yields an empty map.
		final Map<String, List<Integer>> map = new LinkedHashMap<>();
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement(SQL_SELECT_PROFILES))
		{
			ps.setInt(1, player.getObjectId());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					map.put(rs.getString(1), new ArrayList<>());
				}
			}
		}
		catch (Exception ignored)
		{
		}
		return map;
	}
	
	private static List<Integer> getProfileSkills(Player player, String profile)
	{
		// On a database error the list is empty, so the page shows no buffs and applyProfile casts
		// nothing.
		final List<Integer> list = new ArrayList<>();
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement(SQL_SELECT_PROFILE_SKILLS))
		{
			ps.setInt(1, player.getObjectId());
			ps.setString(2, profile);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					list.add(rs.getInt(1));
				}
			}
		}
		catch (Exception ignored)
		{
		}
		return list;
	}
	
	private static void addSkill(Player player, String profile, int skillId)
	{
		// Both statements share one connection; deleting first makes re-saving an existing buff
		// keep a single row instead of violating the primary key.
		try (Connection con = DatabaseFactory.getConnection())
		{
			try (PreparedStatement del = con.prepareStatement(SQL_DELETE_ONE))
			{
				del.setInt(1, player.getObjectId());
				del.setString(2, profile);
				del.setInt(3, skillId);
				del.execute();
			}
			
			try (PreparedStatement ins = con.prepareStatement(SQL_INSERT_SKILL))
			{
				ins.setInt(1, player.getObjectId());
				ins.setString(2, profile);
				ins.setInt(3, skillId);
				ins.execute();
			}
		}
		catch (Exception e)
		{
			// Only this method reports a failure to the player; the other write helpers fail
			// silently.
			player.sendMessage("Баф " + skillId + " не сохранён в профиль.");
		}
	}
	
	// clearProfile = очистить все бафы профиля
	private static void clearProfile(Player player, String profile)
	{
		// Removes every buff row, which also drops the name from the profile list until a new buff
		// is saved.
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement(SQL_DELETE_ALL_SKILLS))
		{
			ps.setInt(1, player.getObjectId());
			ps.setString(2, profile);
			ps.execute();
		}
		catch (Exception ignored)
		{
		}
	}
	
	private static void removeSkill(Player player, String profile, int skillId)
	{
		// Reuses the single-row delete; an id not in the profile changes nothing.
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement(SQL_DELETE_ONE))
		{
			ps.setInt(1, player.getObjectId());
			ps.setString(2, profile);
			ps.setInt(3, skillId);
			ps.execute();
		}
		catch (Exception ignored)
		{
		}
	}
	
	/**
	 * The caller resets VAR_PROFILE and VAR_AUTOSAVE afterwards; this method only deletes rows.
	 */
	private static void deleteProfile(Player player, String profile)
	{
		try (Connection con = DatabaseFactory.getConnection();
			PreparedStatement ps = con.prepareStatement(SQL_DELETE_PROFILE))
		{
			ps.setInt(1, player.getObjectId());
			ps.setString(2, profile);
			ps.execute();
		}
		catch (Exception ignored)
		{
		}
	}
	
}
