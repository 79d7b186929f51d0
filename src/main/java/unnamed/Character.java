package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Party member character with stats, equipment, buffs and effects.
 */
public class Character extends AnimatedSprite {
	
	/** Extra name. */
	public String displayName = "";
	/** Active flag, written to savegame. */
	private boolean active = false;
	/** Enabled flag, written to savegame. */
	private boolean enabled = true;
	/** Stores the character's level. Written to savegame. */
	public byte level = 1;
	/** Determines character type (selects the item type table used by the equip-function). */
	private byte slotType = 1;
	/** Tier value, written to savegame. */
	protected byte attackStyle = 0;
	private int bonusHp = 0;
	private int bonusMp = 0;
	protected int hp = 0;
	/**
	 * Holds current MP; getMp, addMp and the MP bar read it.
	 */
	private int bonusBase = 0;
	public int exp = 0;
	private short bonusAttack = 0;
	private short bonusDefense = 0;
	private short bonusSpeed = 0;
	protected short attack = 0;
	protected short defense = 0;
	protected short speed = 0;
	protected int maxHp = 0;
	private int maxMp = 0;
	private byte hpGrowth = 0;
	private byte mpGrowth = 0;
	private byte attackGrowth = 0;
	private byte defenseGrowth = 0;
	private byte speedGrowth = 0;
	private byte staminaGrowth = 0;
	/** Experience needed for the character to level up. */
	public int stamina = 0;
	public short fatigue = 0;
	public Hand[] skills = new Hand[GameConfig.kindCount];
	protected byte[] resistances = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private byte morale = 0;
	public short slot = -1;
	/** Equipment slot indices; their count sets the size of the equipment array. */
	public static final byte[] slotIndices;
	/** Array containing current equipment items. Length is defined by slotIndices. Written to savegame. */
	private ObjectRecord[] items = new ObjectRecord[slotIndices.length];
	public Image icon = null;
	public Image portrait = null;
	/** Stores the character's buff elements (written to savegame via serialize, read via the deserialize-functions). */
	private Vector buffs = new Vector();
	/** Stores the character's effect elements (written to savegame via serialize, read via deserializeLegacy). */
	public Vector effects = new Vector();
	/** Mount record, set when equipment slots 1-4 hold items of the same set. Otherwise null. */
	private Mount mount = null;

	static {
		int[][] backlineYOffsets = {
			{ 24, 15, },
			{ 24, 15, },
			{ 24, 15, },
			{ 24, 15, },
			{ 24, 15, }
		};
		int[][] frontlineYOffsets = {
			{ 24, 28, },
			{ 24, 28, },
			{ 24, 28, },
			{ 24, 28, },
			{ 24, 28, }
		};
		// Six equipment slots. updateMount reads slots 1 to 4, so at least five are needed.
		slotIndices = new byte[]{0, 1, 2, 3, 4, 5};
	}
	
	// - - - - - - - - - - - Initialize, constructor and clear - - - - - - - - - - -
	
	/**
	 * Constructor for Character instance.
	 * @see AnimatedSprite base class.
	 */
	public Character() {
		super((byte) 2);
		width = 52;
		height = 73;
	}
	
	// - - - - - - - - - - - Readable and/or writable - - - - - - - - - - -
	/**
	 * Sets active state
	 * @param newState The new state.
	 */
	public final void setActive(final boolean newState) {
		this.active = newState;
	}
	/**
	 * Sets enabled state
	 * @param newState The new state.
	 */
	public final void setEnabled(final boolean newState) {
		this.enabled = newState;
	}
	
	// - - - - - - - - - - - Savegames: read, load - - - - - - - - - - -
	
	/**
	 * Deserializes a Character from its base definition data.
	 * @param stream
	 */
	public void deserialize(final DataInputStream stream) throws IOException {
		// slot and id both take the same record id.
		this.slot = this.index = stream.readShort();
		// extra name
		this.displayName = stream.readUTF();
		// file key
		this.setName(stream.readUTF());
		active = stream.readBoolean();
		// starting level
		byte readByte = stream.readByte();
		this.slotType = stream.readByte();
		this.attackStyle = stream.readByte();
		this.bonusAttack = (short)stream.readByte();
		attackGrowth = stream.readByte();
		bonusDefense = (short)stream.readByte();
		defenseGrowth = stream.readByte();
		bonusSpeed = (short)stream.readByte();
		speedGrowth = stream.readByte();
		// Current HP starts equal to base max HP. Likewise current MP (bonusBase) starts equal to
		// bonusMp below.
		this.hp = this.bonusHp = stream.readShort();
		hpGrowth = stream.readByte();
		this.bonusMp = this.bonusBase = stream.readShort();
		mpGrowth = stream.readByte();
		this.stamina = stream.readShort();
		staminaGrowth = stream.readByte();
		// equipment
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = (ObjectRecord)GameResources.loadObject(stream.readShort());
		}
		// skills
		for (int i = 0; i < GameConfig.kindCount; i++) {
			this.skills[i] = new Hand(stream.readByte());
		}
		// Starting buff. An id with no buff adds nothing.
		this.addBuff(GameResources.getBuff(stream.readShort()), 0);
		
		// Must run before the level loop so the stats exist. Each levelUp also refills HP and MP
		// to the new maximum.
		this.recalculateStats();
		for (int i = 1; i < readByte; i++) {
			this.levelUp();
		}
		this.setDirection(2);
	}
	
	/**
	 * Outputs character data to bytecode array.
	 * @return byte[] containing the Character data in byte form, or null on failure.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArray);
		
		try {
			// Field order here must match deserializeLegacy read for read. Derived values such as
			// maxHp, attack and resistances are not stored; recalculateStats rebuilds them on
			// load.
			out.writeShort(this.index);
			out.writeUTF(this.displayName);
			out.writeUTF(this.getName());
			out.writeBoolean(this.active);
			out.writeBoolean(this.enabled);
			out.writeByte(this.level);
			out.writeByte(this.slotType);
			out.writeByte(this.attackStyle);
			out.writeInt(this.exp);
			out.writeInt(this.stamina);
			out.writeInt(this.hp);
			out.writeInt(this.bonusBase);
			out.writeInt(this.bonusHp);
			out.writeInt(this.bonusMp);
			out.writeShort(this.bonusAttack);
			out.writeShort(this.bonusDefense);
			out.writeShort(this.bonusSpeed);
			out.writeShort(this.fatigue);
			out.writeByte(this.staminaGrowth);
			out.writeByte(this.hpGrowth);
			out.writeByte(this.mpGrowth);
			out.writeByte(this.attackGrowth);
			out.writeByte(this.defenseGrowth);
			out.writeByte(this.speedGrowth);
			out.writeByte(this.morale);
			
			// equipment - false if slot has no item
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					this.items[i].writeTo(out);
				}
			}
			
			if (this.hasMount()) {
				out.writeBoolean(true);
				this.mount.writeTo(out);
			} else {
				out.writeBoolean(false);
			}

			// buffs
			if (this.buffs.size() == 0) {
				out.writeByte(0);
			} else {
				// Counts are written as one byte and read back signed, so only lists of 0 to 127
				// entries are restored.
				out.writeByte(this.buffs.size());
				for (int i = 0; i < this.buffs.size(); i++) {
					((Skill)this.buffs.elementAt(i)).writeTo(out);
				}
			}
			
			// effects
			if (this.effects.size() == 0) {
				out.writeByte(0);
			} else {
				out.writeByte(this.effects.size());
				for (int i = 0; i < this.effects.size(); i++) {
					((Card)this.effects.elementAt(i)).writeTo(out);
				}
			}
			
			for (int i = 0; i < GameConfig.kindCount; i++) {
				this.skills[i].save(out);
			}
			
			// Returns null on any failure. Both streams are closed either way.
			return byteArray.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			GraphicsUtil.close(byteArray);
			GraphicsUtil.close(out);
		}
	}
	
	/**
	 * Loads character data written by the serialize-function. A read failure is handed on, so the
	 * save is not taken.
	 * @param inputStream
	 * 
	 * @see serialize-function.
	 */
	public final void deserializeLegacy(final DataInputStream inputStream) throws IOException {
		try {
			this.slot = this.index = inputStream.readShort();
			// extra name
			this.displayName = inputStream.readUTF();
			// file key
			this.setName(inputStream.readUTF());
			active = inputStream.readBoolean();
			enabled = inputStream.readBoolean();
			this.level = inputStream.readByte();
			this.slotType = inputStream.readByte();
			this.attackStyle = inputStream.readByte();
			this.exp = inputStream.readInt();
			this.stamina = inputStream.readInt();
			this.hp = inputStream.readInt();
			this.bonusBase = inputStream.readInt();
			this.bonusHp = inputStream.readInt();
			this.bonusMp = inputStream.readInt();
			this.bonusAttack = inputStream.readShort();
			this.bonusDefense = inputStream.readShort();
			this.bonusSpeed = inputStream.readShort();
			this.fatigue = inputStream.readShort();
			this.staminaGrowth = inputStream.readByte();
			this.hpGrowth = inputStream.readByte();
			this.mpGrowth = inputStream.readByte();
			this.attackGrowth = inputStream.readByte();
			this.defenseGrowth = inputStream.readByte();
			this.speedGrowth = inputStream.readByte();
			this.morale = inputStream.readByte();
			
			// equipment - false if slot has no item
			boolean readBoolean = false;
			for (int i = 0; i < this.items.length; i++) {
				if (readBoolean = inputStream.readBoolean()) {
					// The reader discards one byte before each item record, and before the mount
					// id and each buff and effect id below.
					inputStream.readByte();
					this.items[i] = ObjectRecord.read(inputStream);
				}
			}
			
			if (readBoolean = inputStream.readBoolean()) {
				inputStream.readByte();
				this.mount = (Mount)GameResources.loadObject(inputStream.readShort());
			}
			
			// buffs
			int readByte;
			// Ids with no matching buff are skipped. Entries are appended to the existing buffs
			// list, which is not cleared first.
			if ((readByte = inputStream.readByte()) > 0) {
				for (int i = 0; i < readByte; i++) {
					inputStream.readByte();
					Skill buff;
					if ((buff = GameResources.getBuff(inputStream.readShort())) != null) {
						this.buffs.addElement(buff);
					}
				}
			}
			
			// effects
			int effectCount;
			if ((effectCount = inputStream.readByte()) > 0) {
				for (int i = 0; i < effectCount; i++) {
					inputStream.readByte();
					Card stats;
					if ((stats = GameResources.getEffect(inputStream.readShort())) != null) {
						this.effects.addElement(stats);
					}
				}
			}
			
			for (int i = 0; i < GameConfig.kindCount; i++) {
				this.skills[i] = Hand.load(inputStream);
			}
			
			// Rebuilds maxHp, maxMp, attack, defense, speed and resistances from the loaded base
			// values, and re-derives the mount from slots 1 to 4.
			this.recalculateStats();
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		}
	}
	
	// - - - - - - - - - - - Statistics - - - - - - - - - - -
	
	/**
	 * @return the character.level
	 */
	public final int getLevel() {
		return this.level;
	}

	/**
	 * @return the slotType
	 */
	public final byte getTier() {
		// Returns slotType, not attackStyle; attackStyle is read through getAttackStyle.
		return this.slotType;
	}
	
	public final int getHpPercent() {
		// maxHp must be above zero. The result is truncated: hp 37 of 120 gives 30.
		return (int)(100 * this.hp / this.maxHp);
	}
	
	public final int getMpPercent() {
		// maxMp must be above zero. Current MP is held in bonusBase.
		return (int)(100 * this.bonusBase / this.maxMp);
	}

	public final void adjustFatigue(int newFatigue) {
		// The result is kept between 0 and GameConfig.maxFatigueLimit.
		this.fatigue = (short)GraphicsUtil.clamp(this.fatigue, newFatigue, GameConfig.maxFatigueLimit, 0);
	}
	
	public final void addHp(int newHp) {
		this.hp = GraphicsUtil.clamp(this.hp + newHp, this.maxHp, 0);
	}
	
	public final int addHpPercent(int newHp) {
		// Truncated toward zero: maxHp 150 and 25 percent give 37. The return value is the
		// requested change, before clamping to 0..maxHp.
		int hpChange = (int)(this.maxHp * newHp / 100);
		this.hp = GraphicsUtil.clamp(this.hp + hpChange, this.maxHp, 0);
		return hpChange;
	}
	
	public final int addMpPercent(int newMp) {
		int mpChange = (int)(this.maxMp * newMp / 100);
		this.bonusBase = (short)GraphicsUtil.clamp(this.bonusBase + mpChange, this.maxMp, 0);
		return mpChange;
	}
	
	public final void addMp(int newMp) {
		this.bonusBase = (short)GraphicsUtil.clamp(this.bonusBase + newMp, this.maxMp, 0);
	}
	
	public final void setHp(int newHp) {
		this.hp = GraphicsUtil.clamp(newHp, this.maxHp, 0);
	}
	
	/**
	 * @return Character.stamina
	 */
	public final int getStamina() {
		return this.stamina;
	}
	
	/**
	 * Returns boolean active.
	 * @return boolean active.
	 */
	public final boolean isActive() {
		return this.active;
	}
	
	/**
	 * Returns boolean enabled.
	 * @return boolean enabled.
	 */
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Adds new Skill-element into buffs-vector if it is not null.
	 * @param buff
	 */
	public void addBuff(Skill buff, int timesToApply) {
		if (buff != null) {
			this.buffs.addElement(buff);
		}
	}
	
	/**
	 * Replaces every Skill in buffs vector with the id of oldBuff by newBuff.
	 * @param newBuff
	 * @param oldBuff
	 */
	public final void replaceBuff(Skill newBuff, Skill oldBuff) {
		if (newBuff != null) {
			for (int i = 0; i < this.buffs.size(); i++) {
				Skill buff;
				// Every buff with oldBuff's id is replaced, not just the first. oldBuff must not
				// be null when the list is non-empty.
				if ((buff = (Skill)this.buffs.elementAt(i)).getId() == oldBuff.getId()) {
					this.buffs.setElementAt(newBuff, i);
				}
			}
		}
	}
	
	/**
	 * Replaces oldEffect with newEffect if both are not null.
	 * @param newEffect New effect to add to this.effects.
	 * @param oldEffect Old effect to replace in this.effects.
	 */
	public final void replaceEffect(Card newEffect, Card oldEffect) {
		if (oldEffect != null && newEffect != null) {
			int sz = this.effects.size();
			for (int i = 0; i < sz; i++) {
				// Only the first entry equal to oldEffect is replaced.
				int indexOf = this.effects.indexOf(oldEffect);
				if (indexOf != -1) {
					this.effects.setElementAt(newEffect, indexOf);
					return;
				}
			}
		}
	}
	
	/**
	 * Maps a number key code to a direction index.
	 * @param key Key code.
	 * @return Direction index, 4 for any other key.
	 **/
	public static int keyToDirection(final int key) {
		// Keys 6, 4, 8 and 2 map to 0, 1, 2 and 3.
		switch (key) {
				case Canvas.KEY_NUM2:
					return 3;
				case Canvas.KEY_NUM4:
					return 1;
				case Canvas.KEY_NUM6:
					return 0;
				case Canvas.KEY_NUM8:
					return 2;
				default:
					return 4;
		}
	}
	
	/**
	 * Draws the character's animation, if any.
	 * @param drawX X coordinate to draw at.
	 * @param drawY Y coordinate to draw at.
	 */
	public final void draw(final Graphics g, final int drawX, final int drawY) {
		if (this.animation != null) {
			this.animation.draw(g, drawX, drawY);
		}
	}
	
	// - - - - - - - - - - - Stats - - - - - - - - - - -
	
	/**
	 * Reads a stat value.
	 * @param statIndice Index of the stat.
	 * @return Integer holding the value. Returns 0 for an unknown index.
	 */
	public final int getStat(final int statIndice) {
		switch (statIndice) {
			case 0:
				return this.level;
			case 1:
				return this.exp;
			case 2:
				return this.hp;
			case 3:
				return this.maxHp;
			case 4:
				return this.bonusBase;
			case 5:
				return this.maxMp;
			case 6:
				return this.fatigue;
			case 8:
				return this.attack;
			case 9:
				return this.defense;
			case 10:
				// average party level
				Character[] params;
				// Average party level. Null slots are skipped, and 1 is returned when there is no
				// party or no levels. Levels 3, 4 and 4 give 11 / 3 = 3.
				if ((params = World.instance.party) == null) {
					return 1;
				}
				int sum = 0, number = 0;
				for (int i = params.length - 1; i >= 0; i--) {
					if (params[i] != null) {
						sum += params[i].level;
						number++;
					}
				}
				if (number == 0 || sum <= 0) {
					return 1;
				}
				return sum / number;
			case 11:
				return this.speed;
			case 12:
				return this.morale;
		}
		return 0;
	}
	
	/**
	 * Changes a stat value.
	 * 
	 * @param indice Index of the stat (see getStat).
	 * @param mode 0 = add value, 1 = set value.
	 * @param value Amount to add or value to set; 0 changes nothing.
	 **/
	public final void applyStat(int indice, final int mode, int value) {
		// A value of 0 is ignored in both modes, so no stat can be set to 0 here. Stats 6 and 10
		// are never changed.
		switch (mode) {
			case 0:
				if (value != 0) {
					switch (indice) {
						case 0:
							this.level = (byte)GraphicsUtil.clamp(this.level + value, GameConfig.maxLevel, 0);
							break;
						case 1:
							this.exp += value;
							// A single exp change may trigger several level-ups at once.
							this.applyPending();
							break;
						case 2:
							this.addHp(value);
							break;
						case 3:
							this.bonusHp = GraphicsUtil.clamp(this.bonusHp + value, GameConfig.maxHpLimit, 0);
							this.recalculateStats();
							break;
						case 4:
							this.addMp(value);
							break;
						case 5:
							this.bonusMp = GraphicsUtil.clamp(this.bonusMp + value, GameConfig.maxMpLimit, 0);
							this.recalculateStats();
							break;
						case 6:
							break;
						case 8:
							this.bonusAttack = (short)GraphicsUtil.clamp(this.bonusAttack + value, GameConfig.maxAttackLimit, 0);
							this.recalculateStats();
							break;
						case 9:
							this.bonusDefense = (short)GraphicsUtil.clamp(this.bonusDefense + value, GameConfig.maxDefenseLimit, 0);
							this.recalculateStats();
							break;
						case 11:
							this.bonusSpeed = (short)GraphicsUtil.clamp(this.bonusSpeed + value, GameConfig.maxSpeedLimit, 0);
							this.recalculateStats();
							break;
						case 12:
							this.morale = (byte)GraphicsUtil.clamp(this.morale + value, 127, 0);
							break;
					}
				}
				break;
			case 1:
				if (value != 0) {
					switch (indice) {
						case 0:
							this.level = (byte)GraphicsUtil.clamp(value, GameConfig.maxLevel, 0);
							break;
						case 1:
							this.exp = value;
							this.applyPending();
							break;
						case 2:
							this.setHp(value);
							break;
						case 3:
							this.bonusHp = GraphicsUtil.clamp(value, GameConfig.maxHpLimit, 0);
							this.recalculateStats();
							break;
						case 4:
							this.bonusBase = (short)GraphicsUtil.clamp(value, 0 + this.maxMp, 0);
							break;
						case 5:
							this.bonusMp = GraphicsUtil.clamp(value, GameConfig.maxMpLimit, 0);
							this.recalculateStats();
							break;
						case 6:
							break;
						case 8:
							// In set mode, attack, defense and speed set the base bonus values.
							// recalculateStats then combines these with equipment, effects and the
							// mount.
							this.bonusAttack = (short)GraphicsUtil.clamp(value, GameConfig.maxAttackLimit, 0);
							this.recalculateStats();
							break;
						case 9:
							this.bonusDefense = (short)GraphicsUtil.clamp(value, GameConfig.maxDefenseLimit, 0);
							this.recalculateStats();
							break;
						case 10:
							break;
						case 11:
							this.bonusSpeed = (short)GraphicsUtil.clamp(value, GameConfig.maxSpeedLimit, 0);
							this.recalculateStats();
							break;
						case 12:
							this.morale = (byte)GraphicsUtil.clamp(value, 127, 0);
							break;
					}
				}
				break;
		}
	}
	
	/**
	 * Levels up while exp reaches stamina, consuming the needed exp each time.
	 * @return Vector returned by the last levelUp call.
	 */
	private Vector applyPending() {
		Vector addedBuffs = new Vector();
		// Each step subtracts the stamina of the level being left, then levels up. Example: exp
		// 130, stamina 100 and staminaGrowth 20 give stamina 120 and exp 30. At the level cap
		// levelUp changes nothing, but exp is still reduced. Only the vector from the last levelUp
		// is returned.
		while (this.exp >= this.stamina) {
			this.exp -= this.stamina;
			addedBuffs = this.levelUp();
		}
		return addedBuffs;
	}
	
	// - - - - - - - - - - - Equipment - - - - - - - - - - -
	
	/**
	 * Returns the entire equipment array.
	 * @return ObjectRecord array holding references to slot item records.
	 */
	public final ObjectRecord[] getItems() {
		// Returns the internal array, so changes made through it skip updateMount and
		// recalculateStats.
		return this.items;
	}

	/**
	 * Returns ObjectRecord in corresponding slot.
	 * @param slotIndice
	 * @return ObjectRecord from internal items-array, or null if the slot is empty.
	 * @see this.getItems() - function.
	 */
	public final ObjectRecord getItem(byte slotIndice) {
		return this.items[slotIndice];
	}
	
	/**
	 * Equip an item from Slot item. Replaces existing counterpart if already equipped.
	 * @param item
	 * @return Error code integer.
	 * 	 0 - OK
	 * 	-3 - inventory full, the current item stays in its slot
	 * 	-5 - cannot equip, level too low
	 * 	-6 - no valid item to equip
	 * 	-99 - no equipment slot for the item type
	 */
	public final int equip(final Slot item) {
		if (item == null || item.item == null || !item.item.isGroupB()) {
			return -6;
		}
		ObjectRecord equipItem = (ObjectRecord)item.item;
		if (equipItem.getLevel() > this.level) {
			return -5;
		}
		int slot = -1;
		byte canEquip = item.item.type;
		if (this.slotType == 1) {
			// The slot index is the position of the item type in typesGroupA when slotType is 1,
			// otherwise in typesGroupB. It must also fall inside items.
			for (int i = 0; i < RecordBase.typesGroupA.length; i++) {
				if (RecordBase.typesGroupA[i] == canEquip) {
					slot = i;
					break;
				}
			}
		} else {
			for (int i = 0; i < RecordBase.typesGroupB.length; i++) {
				if (RecordBase.typesGroupB[i] == canEquip) {
					slot = i;
					break;
				}
			}
		}
		if (slot < 0 || slot >= this.items.length) {
			return -99;
		}
		// Puts any current item in this slot back into the inventory before the new one takes its
		// place and leaves the inventory. With a full inventory the old item stays and nothing is
		// equipped.
		if (this.removeItem(slot) != 0) {
			return -3;
		}
		World.instance.removeItem(item.item, 1);
		this.items[slot] = (ObjectRecord)item.item;
		// New equipment may complete or break a mount set, so the mount is rechecked before stats
		// are summed.
		this.updateMount();
		this.recalculateStats();
		return 0;
	}
	
	/**
	 * Removes an ObjectRecord from internal items-array and adds it into inventory if possible.
	 * Shows a message when the mount is lost, runs stat recalculation.
	 * @param removedSlot Indice of the equipment slot.
	 * @return 0, or -3 when the inventory is full and the item stays equipped.
	 * @see this.equip(Slot)-function. 
	 */
	public final int removeItem(int removedSlot) {
		// An empty slot is a no-op.
		if (this.items[removedSlot] == null) {
			return 0;
		}
		RecordBase removedItem = this.items[removedSlot];
		// With a full inventory, the item stays equipped and only an error message is shown.
		if (World.instance.isInventoryFull()) {
			new TimedMessage(World.describeError(-3), -1L).runLoop();
			return -3;
		}
		World.instance.addItem(removedItem, 1);
		this.items[removedSlot] = null;
		// For item types 5, 10 and 15 no unmount message is shown. recalculateStats below still
		// rechecks the mount.
		if (removedItem.type != 5
		&& removedItem.type != 10
		&& removedItem.type != 15) {
			// The name is captured before updateMount clears the mount, so it can still be shown
			// in the message.
			String mountName = null;
			if (this.hasMount()) {
				mountName = this.mount.getName();
			}
			this.updateMount();
			if (!this.hasMount() && mountName != null) {
				StringBuffer unmountMessage = new StringBuffer();
				unmountMessage.append(StringTable.getString(69));
				unmountMessage.append("#ff0000");
				unmountMessage.append(mountName);
				unmountMessage.append("#");
				unmountMessage.append(StringTable.getString(81));
				new TimedMessage(unmountMessage.toString(), 2000L).runLoop();
			}
		}
		this.recalculateStats();
		return 0;
	}

	/**
	 * Updates the character's current mount. Requires items of the same non-zero set value in slots 1 to 4.
	 */
	private void updateMount() {
		short mountType;
		// Slots 1 to 4 must all be filled and share the same non-zero getValue. That value is then
		// used as the record id of the mount.
		if (this.items[1] == null) {
			this.mount = null;
			return;
		}
		if (this.items[2] == null) {
			this.mount = null;
			return;
		}
		if (this.items[3] == null) {
			this.mount = null;
			return;
		}
		if (this.items[4] == null) {
			this.mount = null;
			return;
		}
		if ((mountType = this.items[1].getValue()) == 0) {
			this.mount = null;
			return;
		}
		if (mountType != this.items[2].getValue()
		|| mountType != this.items[3].getValue()
		|| mountType != this.items[4].getValue()) {
			this.mount = null;
			return;
		}
		RecordBase mount;
		// The mount is set only when that record is of type sixteen.
		if ((mount = GameResources.loadObject(mountType)).isTypeSixteen()) {
			this.mount = (Mount)mount;
		}
	}
	
	/**
	 * Returns boolean of mount != null.
	 * @return boolean: (mount != null)
	 */
	public final boolean hasMount() {
		if (this.mount != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns Mount save record info.
	 * @return Mount info
	 */
	public final Mount getMount() {
		if (this.mount != null) {
			return this.mount;
		}
		return null;
	}
	
	// - - - - - - - - - - - Other mechanics - - - - - - - - - - -
	
	/**
	 * Method that recalculates number values from base and effects+equipment+values.
	 */
	public final void recalculateStats() {
		// Base values come from the bonus fields. Effects, skill weights, equipment and the mount
		// are added on top, and only the sums are clamped. Equipment adds no HP or MP.
		int extraMaxHp = this.bonusHp;
		int extraMaxMp = this.bonusMp;
		short extraAtk = this.bonusAttack;
		short extraDef = this.bonusDefense;
		short extraSpd = this.bonusSpeed;
		// Sized for 10 entries, like resistances, so GameConfig.kindCount must not exceed 10.
		byte[] extraSkills = {
			0,0,0,0,0,0,0,0,0,0
		};
		if (!this.effects.isEmpty()) {
			for (int i = 0, j = this.effects.size(); i < j; i++) {
				Card effect = (Card)this.effects.elementAt(i);
				extraMaxHp += effect.hpBonus;
				extraMaxMp += effect.mpBonus;
				extraAtk += effect.attackBonus;
				extraDef += effect.defenseBonus;
				extraSpd += effect.speedBonus;
				for (int k = 0; k < GameConfig.kindCount; k++) {
					extraSkills[k] += effect.resistanceBonuses[k];
				}
			}
		}
		for (int i = 0; i < GameConfig.kindCount; i++) {
			Hand skill = this.skills[i];
			extraSkills[i] += skill.getWeight();
		}
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null) {
				ObjectRecord equip = this.items[i];
				extraAtk += equip.getAttackBonus();
				extraDef += equip.getDefenseBonus();
				extraSpd += equip.getSpeedBonus();
				for (int k = 0; k < GameConfig.kindCount; k++) {
					extraSkills[k] += equip.bonuses[k];
				}
			}
		}
		// Rechecked here so the mount always matches the current slots 1 to 4 before its bonuses
		// are added.
		this.updateMount();
		if (this.mount != null) {
			extraMaxHp += this.mount.hpBonus;
			extraMaxMp += this.mount.mpBonus;
			extraAtk += this.mount.attackBonus;
			extraDef += this.mount.defenseBonus;
			extraSpd += this.mount.speedBonus;
			for (int i = 0; i < GameConfig.kindCount; i++) {
				extraSkills[i] += this.mount.resistanceBonuses[i];
			}
		}
		this.maxHp = (short)GraphicsUtil.clamp(extraMaxHp, GameConfig.maxHpLimit, 0);
		this.maxMp = (short)GraphicsUtil.clamp(extraMaxMp, GameConfig.maxMpLimit, 0);
		this.attack = (short)GraphicsUtil.clamp(extraAtk, GameConfig.maxAttackLimit, 0);
		this.defense = (short)GraphicsUtil.clamp(extraDef, GameConfig.maxDefenseLimit, 0);
		this.speed = (short)GraphicsUtil.clamp(extraSpd, GameConfig.maxSpeedLimit, 0);
		for (int i = 0; i < GameConfig.kindCount; i++) {
			this.resistances[i] = (byte)GraphicsUtil.clamp(extraSkills[i], GameConfig.maxResistance, 0);
		}
	}
	
	// - - - - - - - - - - - Paint functions - - - - - - - - - - -

	/**
	 * Paints a 170x50 character card with exp, HP and MP bars and the level.
	 */
	public final void paintCard(final Graphics g, int drawX, int drawY,
	                            Image hpIcon,
	                            Image expIcon,
	                            Image apIcon,
	                            Image nameIcon) {
		int iconX = drawX;
		g.setColor(GameConfig.cardColor);
		g.fillRect(drawX, drawY, 170, 50);
		// Icons and bars start 50 px right of the card's left edge.
		iconX++;
		iconX += 49;
		
		Image barImage = GameResources.numImage;
		// Row height is the bar image height plus the number of HP colors plus 3. Three rows share
		// the 50 px card with four equal gaps: a 6 px bar with 4 colors gives rows of 13 and gaps
		// of (50 - 39) / 4 = 2.
		final int yCenter = barImage.getHeight() + CharacterPanel.hpColors.length + 3;
		final int yGap = (50 - yCenter * 3) / 4;
		int rowY = drawY + yGap;
		g.drawImage(hpIcon, iconX, rowY + yCenter / 2, Graphics.VCENTER | Graphics.LEFT);
		CharacterPanel.drawStatBar(g, barImage, iconX + hpIcon.getWidth(), rowY, 65, CharacterPanel.expColors, GameConfig.barColor, this.exp, this.stamina);
		rowY += (yGap + yCenter);
		g.drawImage(expIcon, iconX, rowY + yCenter / 2, Graphics.VCENTER | Graphics.LEFT);
		CharacterPanel.drawStatBar(g, barImage, iconX + expIcon.getWidth(), rowY, 65, CharacterPanel.hpColors, GameConfig.barColor, this.hp, this.maxHp);
		rowY += (yGap + yCenter);
		g.drawImage(apIcon, iconX, rowY + yCenter / 2, Graphics.VCENTER | Graphics.LEFT);
		CharacterPanel.drawStatBar(g, barImage, iconX + apIcon.getWidth(), rowY, 65, CharacterPanel.mpColors, GameConfig.barColor, this.bonusBase, this.maxMp);
		// Horizontal center of the space right of the bars, where the name and level are drawn.
		int centerX = drawX + 170 - (drawX + 170 - iconX - 65 - expIcon.getWidth()) / 2;
		// The name image and the level digits are stacked with three equal vertical gaps.
		int nameGap = (50 - (nameIcon.getHeight() + GameResources.numBigImage.getHeight())) / 3;
		int nameY = drawY + nameGap;
		g.drawImage(nameIcon, centerX, nameY, Graphics.TOP | Graphics.HCENTER);
		nameY += nameGap + nameIcon.getHeight();
		GraphicsUtil.drawNumber(g, GameResources.numBigImage, this.level, centerX, nameY, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final int getHp() {
		return this.hp;
	}
	
	public final int getMp() {
		return this.bonusBase;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}

	public final int getMaxMp() {
		return this.maxMp;
	}

	public final int getExp() {
		return this.exp;
	}

	public final byte getAttackStyle() {
		return this.attackStyle;
	}

	public final int getAttack() {
		return this.attack;
	}
	
	public int getDefense() {
		return defense;
	}

	public int getSpeed() {
		return speed;
	}

	public final int getResistance(int resistance) {
		return resistances[resistance];
	}

	/**
	 * Removes the slots whose item belongs neither to this character nor to everyone (127).
	 * @return the filtered list, or null if it is null or empty.
	 */
	public final Vector filterVector(Vector list) {
		// Null or empty input gives null rather than an empty list.
		if (list == null) {
			return null;
		} else if (list == null || list.size() == 0) {
			return null;
		} else {
			// Removals are collected first and done afterwards so the scan does not skip elements.
			// The list is changed in place and returned.
			Vector removedSlots = new Vector();
			for (int i = list.size() - 1; i >= 0; i--) {
				Slot item;
				ObjectRecord itemRecord;
				// Keeps slots whose item sub type equals this id or 127. Every element must be a
				// Slot holding an ObjectRecord.
				if ((itemRecord = (ObjectRecord)(item = (Slot)list.elementAt(i)).item).getSubType() != this.index && itemRecord.getSubType() != 127) {
					removedSlots.addElement(item);
				}
			}
			if (!removedSlots.isEmpty()) {
				for (int i = removedSlots.size() - 1; i >= 0; i--) {
					list.removeElement((Slot)removedSlots.elementAt(i));
				}
			}
			return list;
		}
	}

	/**
	 * Returns true if Character HP is 0 or less.
	 * @return boolean determining if character HP is 0.
	 */
	public final boolean isDead() {
		// Negative HP also counts as dead.
		if (this.hp <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Calculates the average level of the characters of the given units.
	 * @param units The unit array used for level averaging.
	 * @return Integer giving the value, 1 if there is none.
	 */
	public static int averageLevel(BattleUnit[] units) {
		if (units == null) {
			return 1;
		}
		int sum = 0;
		int number = 0;
		// Null entries are skipped, and the result is 1 when no unit is present. The average uses
		// integer division.
		for (int i = units.length - 1; i >= 0; i--) {
			if (units[i] != null) {
				sum += units[i].unit.level;
				number++;
			}
		}
		if (number == 0 || sum <= 0) {
			return 1;
		}
		return sum / number;
	}
	
	/**
	 * @return the buffs
	 */
	public final Vector getBuffs() {
		return this.buffs;
	}
	
	/**
	 * Levels up the Character instance and restores HP and MP.
	 * @return Vector of buffs gained at the new level, or null at the level cap.
	 */
	public final Vector levelUp() {
		// At GameConfig.maxLevel nothing changes and null is returned.
		if (this.level >= GameConfig.maxLevel) {
			return null;
		} else {
			this.level++;
		}
		this.bonusAttack = (short)GraphicsUtil.clamp(this.bonusAttack + this.attackGrowth, GameConfig.maxAttackLimit, 0);
		this.bonusDefense = (short)GraphicsUtil.clamp(this.bonusDefense + this.defenseGrowth, GameConfig.maxDefenseLimit, 0);
		this.bonusSpeed = (short)GraphicsUtil.clamp(this.bonusSpeed + this.speedGrowth, GameConfig.maxSpeedLimit, 0);
		this.bonusHp = (short)GraphicsUtil.clamp(this.bonusHp + this.hpGrowth, GameConfig.maxHpLimit, 0);
		this.bonusMp = (short)GraphicsUtil.clamp(this.bonusMp + this.mpGrowth, GameConfig.maxMpLimit, 0);
		this.stamina = GraphicsUtil.clamp(this.stamina + this.staminaGrowth, GameConfig.maxStaminaLimit, 0);
		// Recalculated before the refill so HP and MP are restored to the new maximums, not the
		// old ones.
		this.recalculateStats();
		this.hp = this.maxHp;
		this.bonusBase = this.maxMp;
		Vector buffs;
		// Buffs granted for the new level are added. Null or empty means none.
		if ((buffs = GameResources.getStageItems(this)) == null || buffs.isEmpty()) {
			return buffs;
		}
		for (int i = 0, j = buffs.size(); i < j; i++) {
			this.addBuff((Skill)buffs.elementAt(i), 0);
		}
		return buffs;
	}
}
