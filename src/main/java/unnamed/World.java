/*
 * Runs the exploration screen and keeps the state that outlives a single level: roster and party,
 * a 256-byte variable table, serialized level snapshots, a 100-slot inventory and gold. show()
 * calls loadLevel(), which stores the outgoing level's snapshot, builds the next Level from a
 * saved snapshot when one exists, places the party and runs the level's entry scripts. update() is
 * then called each frame to read keys, walk the party tile by tile, open the menu or talk to NPCs.
 * Walking and talking can start battles or scripts, and a script that changes the target level id
 * makes triggerAt() load that level. saveState() and restoreState() move the fields into and out
 * of a GameData record, and the item methods report failures as negative codes that
 * describeError() turns into text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameView;

public final class World extends Screen {
	/**
	 * Every loaded character; party is the subset GameResources.filterActive picks from it,
	 * rebuilt whenever someone joins or leaves.
	 */
	public Character[] roster = null;
	public Character[] party = null;
	/**
	 * Script variables, read back unsigned so each holds 0 to 255.
	 */
	public byte[] variables = new byte[256];
	/**
	 * One serialized level per entry, keyed by its first byte read unsigned as the level id.
	 */
	private byte[][] snapshots = null;
	/**
	 * A null entry marks an empty slot; the add methods put a new stack in the highest-index empty
	 * slot because their scans keep overwriting the free index.
	 */
	public Slot[] inventory = new Slot[100];
	/**
	 * Only passed through saveState() and restoreState().
	 */
	private Vector extraList = new Vector();
	public Level level = null;
	/**
	 * Level to load next; triggerAt() compares it with level.levelId to detect a requested change.
	 */
	private int levelId = -1;
	/**
	 * 0 places the leader at spawnX/spawnY given in tiles, 1 at spawn point spawnTargetId of the
	 * new level.
	 */
	private int spawnMode = 0;
	private int spawnTargetId = -1;
	private int spawnX = 0;
	private int spawnY = 0;
	public Vector actors = new Vector();
	public Vector overlays = new Vector();
	public int gold = 0;
	/**
	 * Set by the constructor, so it refers to the most recently built World.
	 */
	public static World instance = null;
	/**
	 * update() reloads the level once the menu closes when this is set, then clears it.
	 */
	public boolean rebuildPending = false;
	public Script[] events = null;
	private String message = null;
	private int messageWidth = 0;
	public boolean hardMode = false;
	public short difficulty = 0;
	/**
	 * Makes triggerAt() stop its script loop and update() return true; a lost battle sets it.
	 */
	public boolean finished = false;
	/**
	 * When false, only the leader is moved and reset; other members keep their place.
	 */
	public boolean partyFollows = true;

	/**
	 * Records the start tile with spawn mode 0; nothing is loaded until show() runs loadLevel().
	 */
	public World(int initialLevel, int spawnX, int spawnY) {
		super(1);
		this.setSpawnPosition(initialLevel, spawnX, spawnY);
		instance = this;
		instance.leftKeyIcon = 3;
	}

	/**
	 * Tile coordinates; loadLevel() shifts them left by 4, so tile (3, 5) becomes pixel (48, 80).
	 */
	public final void setSpawnPosition(int levelId, int spawnX, int spawnY) {
		this.spawnMode = 0;
		this.levelId = levelId;
		this.spawnX = spawnX;
		this.spawnY = spawnY;
	}

	/**
	 * Leaves spawnX/spawnY untouched; loadLevel() looks targetId up with level.findSpawn and uses
	 * pixel (0, 0) if none is found.
	 */
	public final void setSpawnTarget(int levelId, int targetId) {
		this.spawnMode = 1;
		this.levelId = levelId;
		this.spawnTargetId = targetId;
	}

	/**
	 * Every show reloads the level, rebuilding it from its snapshot.
	 */
	public final void show() {
		super.show();
		this.loadLevel();
	}

	/**
	 * Stores the current level's serialized state, replacing a snapshot with the same id byte or
	 * appending one; nothing happens without a level or when serialize() returns null. Example:
	 * with snapshots for ids 4 and 7, saving level 7 replaces the second entry, while saving level
	 * 9 yields a three-entry array.
	 */
	public final void saveSnapshot() {
		if (this.level != null) {
			byte[] data = this.level.serialize();
			if (data != null) {
				int id = GraphicsUtil.toUnsigned(data[0]);
				if (this.snapshots != null) {
					for (int i = this.snapshots.length - 1; i >= 0; --i) {
						if (GraphicsUtil.toUnsigned(this.snapshots[i][0]) == id) {
							this.snapshots[i] = data;
							return;
						}
					}
				}

				if (this.snapshots == null) {
					this.snapshots = new byte[1][];
					this.snapshots[0] = data;
					return;
				}

				// Arrays are fixed size, so a new one, one entry longer, is built and the old
				// entries copied over.
				byte[][] grown = new byte[this.snapshots.length + 1][];

				for (int i = 0; i < this.snapshots.length; ++i) {
					grown[i] = this.snapshots[i];
				}

				grown[grown.length - 1] = data;
				this.snapshots = grown;
			}
		}
	}

	/**
	 * The old level is serialized before it is unloaded, and the new one is loaded with
	 * findSnapshot(levelId), so revisiting a level restores what saveSnapshot() stored; the
	 * progress calls move the loading bar from 10 to 100.
	 */
	private void loadLevel() {
		long startTime = System.currentTimeMillis();
		GameView.loadTip();
		this.resetScroll();
		GraphicsUtil.drawScene(GameView.graphics, GameView.instance, 0, 0, GameView.screenWidth, GameView.screenHeight);
		GameResources.loaded = false;
		this.message = null;
		// Must run while this.level still refers to the outgoing level.
		this.saveSnapshot();
		GameView.drawProgress(10);
		if (this.level != null) {
			this.level.unload();
			this.level.release();
			this.level = null;
		}

		System.gc();
		GraphicsUtil.sleep(200L);
		this.level = new Level(this.levelId);
		this.level.prepare();
		GameView.drawProgress(20);
		this.level.init();
		GameView.drawProgress(30);
		// Null for a level never saved, in which case load receives null.
		byte[] snapshot = this.findSnapshot(this.levelId);
		this.level.load(snapshot);
		GameView.drawProgress(40);
		this.level.finish();
		GameView.drawProgress(50);
		this.party[0].applyState(false);
		if (this.spawnMode == 0) {
			this.party[0].pixelX = this.spawnX << 4;
			this.party[0].pixelY = this.spawnY << 4;
		} else {
			TileSprite spawn;
			if ((spawn = this.level.findSpawn(this.spawnTargetId)) != null) {
				this.party[0].pixelX = spawn.pixelX;
				this.party[0].pixelY = spawn.pixelY;
			} else {
				this.party[0].pixelX = 0;
				this.party[0].pixelY = 0;
			}
		}

		GameView.drawProgress(60);
		// Followers are stacked on the leader's pixel facing direction 2, so walkParty() spreads
		// them out as the leader moves away.
		if (this.partyFollows) {
			for (int i = 1; i < this.party.length; ++i) {
				this.party[i].setDirection(2);
				this.party[i].applyState(false);
				this.party[i].pixelX = this.party[0].pixelX;
				this.party[i].pixelY = this.party[0].pixelY;
			}
		}

		GameResources.mode = 1;
		GameResources.leader = this.party[0];
		this.level.placeHero(this.party[0]);
		GameView.drawProgress(70);
		if (this.level != null && this.level.npcs != null) {
			Npc[] npcs = this.level.npcs;

			// Re-arms encounters on every entry: present NPCs of move type 2 with the flag bit set
			// become hostile, visible and unfought again, so walkParty() can start their battle
			// anew.
			for (int i = 0; i < npcs.length; ++i) {
				Npc npc;
				if ((npc = npcs[i]) != null && npc.present && npc.moveType == 2) {
					// bit 2 of the top flag byte
					if ((npc.flags >> 24 & 4) != 0) {
						npc.hostile = true;
						npc.fought = false;
						npc.visible = true;
					}
				}
			}
		}

		GameView.drawProgress(80);
		GameView.clearKeys();
		// Trigger -2 runs without drawing while the loading screen is still up; trigger -1 runs
		// after the first world frame is drawn, showing each step.
		this.triggerAt(-2, false);
		GameView.drawProgress(100);
		System.gc();
		GraphicsUtil.sleep(200L);
		// Pads the load to at least two seconds from startTime: a load that took 1.5 s sleeps
		// another 500 ms, a longer one passes zero or less.
		GraphicsUtil.sleep(startTime + 2000L - System.currentTimeMillis());
		GraphicsUtil.drawWorld(GameView.graphics, instance, GameView.instance, 0, 0, GameView.screenWidth, GameView.screenHeight);
		// Keys pressed during loading or a script are discarded so they do not carry into the next
		// step.
		GameView.clearKeys();
		this.triggerAt(-1, true);
		GameView.clearKeys();
		this.leftKeyIcon = 3;
		GameView.tipText = null;
	}

	/**
	 * Returns true only once finished is set; otherwise handles one frame and returns false.
	 */
	public final boolean update() {
		if (this.finished) {
			GameView.clearKeys();
			return true;
		} else {
			int pressedKey = GameView.consumePressedKey();
			int heldKey = GameView.getHeldKey();
			// Held keys are read so keeping a key down keeps walking; keys 2, 4, 6 and 8 map to
			// directions 3, 1, 0 and 2.
			switch (heldKey) {
				case Canvas.KEY_NUM2:
					this.walkParty(3);
					break;
				case Canvas.KEY_NUM4:
					this.walkParty(1);
					break;
				case Canvas.KEY_NUM6:
					this.walkParty(0);
					break;
				case Canvas.KEY_NUM8:
					this.walkParty(2);
			}

			switch (pressedKey) {
				// Key code -6 opens the tabbed menu; runLoop() blocks until it closes.
				case -6:
					PartyPanel partyPanel = new PartyPanel();
					TabPanel tabs = new TabPanel(partyPanel, GameView.offsetX, GameView.offsetY, GameView.gameWidth, GameView.gameHeight);
					tabs.addTab(new unnamed.CharacterPanel());
					tabs.addTab(new unnamed.SkillPanel());
					tabs.addTab(new InventoryScreen());
					tabs.addTab(new unnamed.EquipScreen());
					tabs.addTab(new HandScreen());
					tabs.addTab(new unnamed.CardScreen());
					tabs.addTab(new PartyScreen());
					tabs.addTab(new unnamed.GameDetailScreen());
					tabs.runLoop();
					if (this.rebuildPending) {
						this.loadLevel();
						this.rebuildPending = false;
					}
					break;
				// Only an NPC from findNpc at the leader's tile with targetId 1 responds; one not
				// disabled and in state 0 to 3 is first turned to face the leader.
				case Canvas.KEY_NUM5:
					int[] position = this.party[0].getTilePosition();
					Npc npc;
					if ((npc = this.level.findNpc(position[0], position[1], true)) != null && npc.present && npc.targetId == 1) {
						if (!npc.disabled && npc.state >= 0 && npc.state <= 3) {
							npc.setDirection(TileSprite.opposite(this.party[0].getDirection()));
							npc.applyState(false);
						}

						this.triggerAt(npc.index, true);
					}
			}

			// Advances and redraws the level every frame, whether or not a key was handled.
			this.level.tick();
			this.level.updateView();
			this.draw(GameView.graphics, 0, 0);
			GameView.instance.flushGraphics();
			return false;
		}
	}

	/**
	 * Shows the display name of a visible, present NPC at the leader's tile as the top banner and
	 * clears it otherwise; the width is measured here for draw().
	 */
	private void updateMessage() {
		if (this.level == null) {
			return;
		}

		int[] position = this.party[0].getTilePosition();
		Npc npc = this.level.getNpc(position[0], position[1]);
		if (npc != null && npc.visible && npc.present) {
			this.message = npc.displayName;
			this.messageWidth = GraphicsUtil.font.stringWidth(npc.displayName);
		} else {
			this.message = null;
		}
	}

	// Walks the leader one tile (16 px) in steps of 4 px; the other members follow the one ahead of them.
	private void walkParty(int newDirection) {
		Character hero = this.party[0];
		int oldDirection = hero.getDirection();
		// Walking needs the leader already facing that way and a free path; otherwise the key only
		// turns the leader, so the first press turns and the next walks.
		if (oldDirection == newDirection && this.level.canMove(hero)) {
			hero.applyState(true);
			int remaining = 16;

			while (true) {
				long stepStart = System.currentTimeMillis();
				hero.move(newDirection, 4);
				remaining -= 4;
				// A follower steps only when more than 16 px behind the member ahead, taking that
				// member's last idle direction.
				if (this.partyFollows && this.party.length > 1) {
					for (int i = 1; i < this.party.length; ++i) {
						if (TileSprite.distanceBetween(this.party[i], this.party[i - 1]) > 16) {
							this.party[i].setDirection(this.party[i - 1].idleDirection);
							this.party[i].applyState(true);
							this.party[i].move(this.party[i].getDirection(), 4);
						}
					}
				}

				this.level.tick();
				this.level.updateView();
				this.draw(GameView.graphics, 0, 0);
				GameView.instance.flushGraphics();
				// Runs when the tile is complete; breaking out of this block instead keeps the
				// loop walking another tile.
				stepDone:
				{
					if (remaining <= 0) {
						this.updateMessage();

						// Followers copy these facings on the next tile.
						for (int i = 0; i < this.party.length; ++i) {
							this.party[i].idleDirection = this.party[i].getDirection();
						}

						boolean triggered;
						touchCheck:
						{
							Npc[] npcs;
							if ((npcs = this.level.npcs) != null) {
								// Scans from the last NPC; the first present one with targetId 3
								// within 16 px of the leader on both axes decides the outcome,
								// even if it does nothing.
								for (int i = npcs.length - 1; i >= 0; --i) {
									Npc npc;
									if ((npc = npcs[i]) != null && npc.present && npc.targetId == 3 && GraphicsUtil.distance(this.party[0].pixelX, npc.pixelX) <= 16 && GraphicsUtil.distance(this.party[0].pixelY, npc.pixelY) <= 16) {
										// A visible, unfought encounter starts a battle with the
										// enemies from enemyIds; if none load, nothing runs.
										if (npc.moveType == 2 && npc.visible && !npc.fought) {
											BattleUnit[] enemies;
											if ((enemies = GameResources.loadEnemies(npc.enemyIds)) != null) {
												this.message = null;
												// The battle receives the lowest flag byte, bits 16
												// to 23, and bit 0 of the top byte.
												int lowByte = npc.flags & 0xff;
												int highByte = npc.flags >> 16 & 0xff;
												BattleScreen battle;
												(battle = new BattleScreen(enemies, lowByte, highByte, (npc.flags >> 24 & 1) != 0, npc.allowsDefeat())).runLoop();
												// The encounter stays present but hidden and fought,
												// so it cannot fire again until loadLevel() re-arms
												// it.
												npc.visible = false;
												npc.present = true;
												npc.hostile = true;
												npc.fought = true;
												// A result of 2 ends the game unless the NPC allows
												// defeat.
												if (battle.result == 2 && !npc.allowsDefeat()) {
													this.finished = true;
												}

												triggered = true;
												break touchCheck;
											}

											triggered = false;
											break touchCheck;
										}

										// Move type 1 runs the NPC's script instead; other types
										// count as not triggered.
										triggered = npc.moveType == 1 ? this.triggerAt(npc.index, true) : false;
										break touchCheck;
									}
								}
							}

							triggered = false;
						}

						// Step-on scripts (targetId 2 at the leader's tile) run only when no
						// contact event ran on this tile.
						if (!triggered) {
							Npc npc;
							if ((npc = this.level.findNpc(this.party[0].getTileX(), this.party[0].getTileY(), true)) != null && npc.present && npc.targetId == 2) {
								this.triggerAt(npc.index, true);
							}
						}

						int heldDirection;
						// A result of 4 is treated as no direction. Holding the same direction
						// with a free path walks another tile; a new direction turns the leader
						// and stops; release or a blocked path also stops.
						if ((heldDirection = Character.keyToDirection(GameView.getHeldKey())) != 4 && (heldDirection != oldDirection || this.level.canMove(hero))) {
							if (heldDirection == oldDirection) {
								remaining = 16;
								break stepDone;
							}

							hero.setDirection(heldDirection);
						}

						// Stopping returns the moved members to their idle state.
						int movedCount = this.partyFollows ? this.party.length : 1;

						for (int i = 0; i < movedCount; ++i) {
							this.party[i].applyState(false);
						}

						return;
					}
				}

				// Paces steps at about 33 ms: 20 ms of work gives a 13 ms sleep, and anything over
				// 28 ms still sleeps 5 ms.
				GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - stepStart)));
			}
		} else {
			hero.setDirection(newDirection);
			hero.applyState(false);
			this.updateMessage();
		}
	}

	/**
	 * Paints the level, then the banner, then actors and overlays, so later layers cover earlier
	 * ones.
	 */
	public final void draw(Graphics graphics, int x, int y) {
		if (this.level != null) {
			this.level.draw(graphics);
		}

		// Blank messages draw no box. The box is text width plus 3 px padding per side, centred on
		// halfWidth, a twentieth of the screen down; 60 px text with halfWidth 120 gives a 66 px
		// box starting at x 87.
		if (this.message != null && this.message.trim().length() != 0) {
			int boxWidth = this.messageWidth + 6;
			int boxHeight = GraphicsUtil.lineHeight + 6;
			int boxX = GameView.halfWidth - boxWidth / 2;
			int boxY = GameView.screenHeight / 20;
			int textX = boxX + 3;
			int textY = boxY + 3;
			// When the corner image is loaded, the box grows by its size and the text shifts by
			// half of it, staying inside the border.
			if (BorderedPanel.frameCornerA != null) {
				boxWidth += BorderedPanel.frameCornerA.getWidth();
				boxHeight += BorderedPanel.frameCornerA.getHeight();
				textX += BorderedPanel.frameCornerA.getWidth() / 2;
				textY += BorderedPanel.frameCornerA.getHeight() / 2;
			}

			graphics.setColor(GameConfig.panelBackColor);
			graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
			graphics.setColor(GameConfig.panelTextColor);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			graphics.drawString(this.message, textX, textY, 20);
			BorderedPanel.drawBorder(graphics, BorderedPanel.borderColors, boxX, boxY, boxWidth, boxHeight);
		}

		// Actors are drawn last to first, so earlier entries end on top; overlays are painted in
		// list order.
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			TileSprite actor;
			(actor = (TileSprite) this.actors.elementAt(i)).draw(graphics, actor.pixelX, actor.pixelY);
		}

		for (int i = 0; i < this.overlays.size(); ++i) {
			((BorderedPanel) this.overlays.elementAt(i)).paint(graphics);
		}

	}

	/**
	 * Runs the script for triggerId to completion at one step per frame, feeding each step the key
	 * pressed since the last. Returns false when no script exists or it is already done. showSteps
	 * false skips drawing and level updates; the id is published in Script.triggerId for the
	 * script.
	 */
	private boolean triggerAt(int triggerId, boolean showSteps) {
		Script script;
		if ((script = this.level.getScript(triggerId, this)) != null && !script.isDone()) {
			Script.triggerId = triggerId;
			boolean handled;
			if (script != null) {
				this.message = null;

				while (true) {
					if (script.isDone()) {
						handled = true;
						break;
					}

					long stepStart = System.currentTimeMillis();
					script.step(GameView.consumePressedKey());
					if (this.finished) {
						handled = true;
						break;
					}

					if (showSteps) {
						this.draw(GameView.graphics, 0, 0);
						this.level.updateAll();
						this.level.tick();
					}

					GameView.instance.flushGraphics();
					GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - stepStart)));
				}
			} else {
				handled = false;
			}

			// If levelId changed while the script ran, for example through setSpawnPosition, the
			// new level is loaded here, which runs its own entry scripts.
			if (this.level.levelId != this.levelId) {
				this.loadLevel();
			}

			return handled;
		} else {
			return false;
		}
	}

	/**
	 * GameData's field names do not match what is stored: flags holds gold, version the level id,
	 * width and height the leader's tile, format its facing. Snapshots, inventory, variables,
	 * roster and events go in by reference, so later changes here show in the record.
	 */
	public final GameData saveState() {
		GameData state;
		(state = new GameData()).flags = this.gold;
		state.version = this.level.levelId;
		state.title = this.level.variant;
		state.width = this.party[0].getTileX();
		state.height = this.party[0].getTileY();
		state.format = this.party[0].getDirection();
		state.author = GraphicsUtil.now();
		state.chunks = this.snapshots;
		state.slots = this.inventory;
		state.extraList = this.extraList;
		state.data = this.variables;
		state.stages = this.roster;
		state.events = this.events;
		state.enabled = this.partyFollows;
		state.locked = this.hardMode;
		state.seed = this.difficulty;
		return state;
	}

	/**
	 * Passes current gold, the change and the bounds maxGold and 0 to GraphicsUtil.clamp, as
	 * setSlot() does for gold.
	 */
	public final void addGold(int amount) {
		this.gold = GraphicsUtil.clamp(this.gold, amount, GameConfig.maxGold, 0);
	}

	/**
	 * Matches on the first byte read unsigned, as saveSnapshot() stores it; null when nothing
	 * matches.
	 */
	public final byte[] findSnapshot(int levelId) {
		if (this.snapshots == null) {
			return null;
		} else {
			for (int i = this.snapshots.length - 1; i >= 0; --i) {
				if (GraphicsUtil.toUnsigned(this.snapshots[i][0]) == levelId) {
					return this.snapshots[i];
				}
			}

			return null;
		}
	}

	private void refreshParty() {
		if (this.party == null) {
			return;
		} else {
			for (int i = 0; i < this.party.length; ++i) {
				Character hero;
				(hero = this.party[i]).reload();
			}

		}
	}

	/**
	 * Looks a roster character up by its index field; null when absent.
	 */
	public final Character findUnit(int id) {
		TileSprite sprite;
		return (sprite = findById(this.roster, id)) != null ? (Character) sprite : null;
	}

	/**
	 * Scans from the end, so with duplicate index values the last is returned; null for a null
	 * array or no match.
	 */
	public static TileSprite findById(TileSprite[] sprites, int id) {
		if (sprites == null) {
			return null;
		} else {
			for (int i = sprites.length - 1; i >= 0; --i) {
				TileSprite sprite;
				if ((sprite = sprites[i]).index == id) {
					return sprite;
				}
			}

			return null;
		}
	}

	// Checks whether the change can be applied by applying it and putting the bag back as it was: an undo
	// would not do, since each add of a template rolls a new entry.
	public final int applyItem(int itemId, int delta) {
		// Gold (id -1) is only checked: removing more than is held returns -10, any other change
		// 0.
		if (itemId == -1) {
			return delta < 0 && this.gold + delta < 0 ? -10 : 0;
		} else if (GameResources.loadObject(itemId) == null) {
			return -1;
		} else {
			// Keeps the bag's own Slot objects and their counts, so both layout and stack sizes
			// can be put back.
			Slot[] slots = new Slot[this.inventory.length];
			int[] counts = new int[slots.length];
			for (int i = 0; i < slots.length; ++i) {
				if ((slots[i] = this.inventory[i]) != null) {
					counts[i] = slots[i].count;
				}
			}

			// Same codes as the add and remove methods: removing 3 from a stack of 2 returns -2.
			int result = delta > 0 ? this.addItemById(itemId, delta) : this.removeItemById(itemId, -delta);
			for (int i = 0; i < slots.length; ++i) {
				if (slots[i] != null) {
					slots[i].count = counts[i];
				}
			}

			// Drops slots the call created and brings back slots it emptied.
			this.inventory = slots;
			return result;
		}
	}

	/**
	 * Mode 0 changes by value (gold for itemId -1, positive adds, negative removes); mode 1 sets
	 * the stack to value, 0 removing it, negatives ignored. Mode 1 matches by object identity and
	 * has no 99 cap.
	 */
	public final void setSlot(int itemId, int mode, int value) {
		RecordBase item;
		Slot slot;
		switch (mode) {
			case 0:
				if (itemId == -1) {
					this.gold = GraphicsUtil.clamp(this.gold, value, GameConfig.maxGold, 0);
				} else if (value > 0) {
					this.addItemById(itemId, value);
				} else if (value < 0) {
					this.removeItemById(itemId, -value);
				}
				break;
			case 1:
				if (value >= 0 && (item = GameResources.loadObject(itemId)) != null) {
					int freeSlot = -1;

					for (int i = 0; i < this.inventory.length; ++i) {
						if (this.inventory[i] == null) {
							freeSlot = i;
						} else if (this.inventory[i].item == item) {
							if (value == 0) {
								this.inventory[i] = null;
							} else {
								this.inventory[i].count = value;
							}

							return;
						}
					}

					if (freeSlot != -1 && value != 0) {
						slot = new Slot(item, value);
						this.inventory[freeSlot] = slot;
					}
				}
		}

	}

	/**
	 * A hero joins enabled only while fewer than three members are enabled; the party is then
	 * rebuilt from the roster. Null and already active heroes are ignored.
	 */
	public final void addToParty(Character hero) {
		if (hero != null && !hero.isActive()) {
			int enabledCount = 0;

			for (int i = 0; i < this.party.length; ++i) {
				if (this.party[i].isEnabled()) {
					++enabledCount;
				}
			}

			if (enabledCount >= 3) {
				hero.setEnabled(false);
			} else {
				hero.setEnabled(true);
			}

			hero.setActive(true);
			hero.reload();
			hero.applyState(false);
			this.party = GameResources.filterActive(this.roster);
		}
	}

	public final void removeFromParty(Character hero) {
		if (hero != null && hero.isActive()) {
			hero.setActive(false);
			hero.release();
			this.party = GameResources.filterActive(this.roster);
		}

	}

	/**
	 * Maps the item methods' negative codes to text; -6 and -1 share a string, and other codes
	 * come back as decimal digits.
	 */
	public static final String describeError(int errorCode) {
		switch (errorCode) {
			case -6:
				return StringTable.getString(75);
			case -5:
				return StringTable.getString(78);
			case -4:
				return StringTable.getString(76);
			case -3:
				return StringTable.getString(99);
			case -2:
				return StringTable.getString(77);
			case -1:
				return StringTable.getString(75);
			default:
				return new StringBuffer().append("").append(errorCode).toString();
		}
	}

	/**
	 * Type 4 entries go to addEquipment(), the rest to addItem(); an unknown id yields -1.
	 */
	public final int addItemById(int itemId, int count) {
		RecordBase item;
		return (item = GameResources.getWrappedObject(itemId)) == null ? -1 : (item.type == 4 ? this.addEquipment((TemplateEntry) item, count) : this.addItem(item, count));
	}

	/**
	 * Codes: 0 on success or count 0, -4 negative count, -2 a count of 99 or more or a stack that
	 * would pass 99, -1 no item, -3 no free slot. A stack of 90 takes 9 but rejects 10.
	 */
	public final int addItem(RecordBase item, int count) {
		if (count == 0) {
			return 0;
		} else if (count < 0) {
			return -4;
		} else if (count >= 99) {
			return -2;
		} else if (item == null) {
			return -1;
		} else {
			// Type 3 records are replaced by getWrappedObject of their id before matching; null
			// there fails with -1.
			if (item.type == 3 && (item = GameResources.getWrappedObject(item.getId())) == null) {
				return -1;
			} else if (item.type == 4) {
				return this.addEquipment((TemplateEntry) item, count);
			} else {
				int freeSlot = -1;

				for (int i = 0; i < this.inventory.length; ++i) {
					if (this.inventory[i] == null) {
						freeSlot = i;
					} else if (this.inventory[i].item == item) {
						if (this.inventory[i].count + count > 99) {
							return -2;
						}

						this.inventory[i].count += count;
						return 0;
					}
				}

				if (freeSlot == -1) {
					return -3;
				} else {
					Slot slot = new Slot(item, count);
					this.inventory[freeSlot] = slot;
					return 0;
				}
			}
		}
	}

	/**
	 * Same codes and limits as addItem(); a stack matches only when both template id and
	 * currentValue agree.
	 */
	public final int addEquipment(TemplateEntry equip, int count) {
		if (count == 0) {
			return 0;
		} else if (count < 0) {
			return -4;
		} else if (count >= 99) {
			return -2;
		} else if (equip == null) {
			return -1;
		} else {
			int freeSlot = -1;

			for (int i = 0; i < this.inventory.length; ++i) {
				if (this.inventory[i] == null) {
					freeSlot = i;
				} else if (this.inventory[i].item.type == 4) {
					TemplateEntry stored;
					if ((stored = (TemplateEntry) this.inventory[i].item).template.getId() == equip.template.getId() && stored.currentValue == equip.currentValue) {
						if (this.inventory[i].count + count > 99) {
							return -2;
						}

						this.inventory[i].count += count;
						return 0;
					}
				}
			}

			if (freeSlot == -1) {
				return -3;
			} else {
				Slot slot = new Slot(equip, count);
				this.inventory[freeSlot] = slot;
				return 0;
			}
		}
	}

	/**
	 * True only when no slot is null.
	 */
	public final boolean isInventoryFull() {
		int freeCount = 0;

		for (int i = this.inventory.length - 1; i >= 0; --i) {
			if (this.inventory[i] == null) {
				++freeCount;
			}
		}

		return freeCount == 0;
	}

	public final int removeItemById(int itemId, int count) {
		return this.removeItem(GameResources.loadObject(itemId), count);
	}

	/**
	 * Takes from the first stack holding this exact object; -1 when none does, -2 when it holds
	 * fewer than count. A stack reduced to 0 is freed.
	 */
	public final int removeItem(RecordBase item, int count) {
		if (count == 0) {
			return 0;
		} else if (count < 0) {
			return -4;
		} else if (item == null) {
			return -1;
		} else {
			for (int i = 0; i < this.inventory.length; ++i) {
				if (this.inventory[i] != null && this.inventory[i].item == item) {
					if (this.inventory[i].count < count) {
						return -2;
					}

					this.inventory[i].count -= count;
					if (this.inventory[i].count == 0) {
						this.inventory[i] = null;
					}

					return 0;
				}
			}

			return -1;
		}
	}

	/**
	 * Frees the slot holding this exact Slot; -1 for null, -2 when it is not in the bag.
	 */
	public final int removeSlot(Slot slot) {
		if (slot == null) {
			return -1;
		} else {
			for (int i = this.inventory.length - 1; i >= 0; --i) {
				if (this.inventory[i] == slot) {
					this.inventory[i] = null;
					return 0;
				}
			}

			return -2;
		}
	}

	public final void reloadParty() {
		this.roster = GameResources.loadWaves();
		this.party = GameResources.filterActive(this.roster);
		this.refreshParty();
	}

	/**
	 * Reverses saveState(): drops the current level and sets spawn mode 0 at the saved tile, so
	 * the next loadLevel() places the leader there with the saved facing.
	 */
	public final void restoreState(GameData state) {
		this.gold = state.flags;
		this.level = null;
		this.levelId = state.version;
		this.spawnX = state.width;
		this.spawnY = state.height;
		this.spawnMode = 0;
		this.snapshots = state.chunks;
		this.inventory = state.slots;
		this.variables = state.data;
		this.roster = state.stages;
		this.party = GameResources.filterActive(this.roster);
		this.refreshParty();

		for (int i = 0; i < this.party.length; ++i) {
			this.party[i].setDirection(state.format);
			this.party[i].applyState(false);
		}

		this.events = state.events;
		this.partyFollows = state.enabled;
		this.hardMode = state.locked;
		this.difficulty = state.seed;
		this.extraList = state.extraList;
	}

	/**
	 * Indices outside 0 to 255 read as 0.
	 */
	public final int getVariable(int index) {
		return index >= 0 && index <= 255 ? GraphicsUtil.toUnsigned(this.variables[index]) : 0;
	}

	public final void setVariable(int index, byte value) {
		if (index >= 0 && index < this.variables.length) {
			this.variables[index] = GraphicsUtil.toByte(value);
		}
	}

	/**
	 * Clamps the unsigned value plus delta between 0 and 255 through GraphicsUtil.clamp.
	 */
	public final void addVariable(int index, byte delta) {
		if (index >= 0 && index < this.variables.length) {
			this.variables[index] = (byte) GraphicsUtil.clamp(GraphicsUtil.toUnsigned(this.variables[index]), delta, 255, 0);
		}
	}

	/**
	 * Last slot first; stacks with count 0 are left out.
	 */
	public final Vector findItemsOfType(int type) {
		Vector result = new Vector();

		for (int i = this.inventory.length - 1; i >= 0; --i) {
			Slot slot;
			if ((slot = this.inventory[i]) != null && slot != null && slot.item.type == type && slot.count > 0) {
				result.addElement(slot);
			}
		}

		return result;
	}

	public final Vector findItemsMatching(byte[] types) {
		Vector result = new Vector();

		for (int i = this.inventory.length - 1; i >= 0; --i) {
			Slot slot;
			if ((slot = this.inventory[i]) != null && slot.item.hasType(types)) {
				result.addElement(slot);
			}
		}

		return result;
	}

	public final Vector findUsableItems() {
		Vector result = new Vector();

		for (int i = this.inventory.length - 1; i >= 0; --i) {
			Slot slot;
			if ((slot = this.inventory[i]) != null && slot.item.isTypeOne() && !slot.item.isSpecialId()) {
				result.addElement(slot);
			}
		}

		return result;
	}

	/**
	 * Sums every stack holding object 200; 0 when it cannot be loaded.
	 */
	public final int countCoins(int category) {
		RecordBase coin = GameResources.loadObject(200);
		if (coin == null) {
			return 0;
		} else {
			int total = 0;

			for (int i = 0; i < this.inventory.length; ++i) {
				if (this.inventory[i] != null && this.inventory[i].item == coin) {
					total += this.inventory[i].count;
				}
			}

			return total;
		}
	}
}
