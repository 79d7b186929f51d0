/*
 * Runs a turn-based battle between the party and an enemy array on one screen. The constructor
 * places every unit and saves each member's map position. update is then called once per frame.
 * When no unit is acting, it takes the next one in speed order and gets its action from modal
 * menus (party) or random choices (enemies). It then drives BattleUnit.update until that returns 1
 * or 10, and after each finished action checks for escape, victory and defeat. finish restores map
 * positions and music. The static fields are shared with BattleUnit and other classes, so both the
 * constructor and finish reset them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameView;

/**
 * 战斗画面 <br>
 * 出战的队员（右侧，kind 2）对 /td_m.dat 的一组敌人（左侧，kind 3）。每回合按速度排序，单位轮流行动：
 * 队员由玩家选攻击、技能、物品、防御或逃跑以及目标，敌人自己选；行动由 BattleUnit.update 逐帧推进，
 * 返回 1 表示行动结束，10 表示逃跑成功。<br>
 * result：1 胜利，2 失败，3 逃跑。
 */
public final class BattleScreen extends Screen {
	/** 回合数超过上限后为 true：伤害加半，每次攻击还要扣 runTurn 点疲劳 */
	public static boolean battleOver = false;
	/** 当前回合数 */
	public static int runTurn = 0;
	/** 下方状态栏要重画（数值变了，或画面被遮住过） */
	public static boolean needsRedraw = true;
	/** 战斗中载入的效果动画，GameResources.findFrame/findAnimation 也在其中查找 */
	public static Vector effectQueue = null;

	/** 全部参战单位（BattleUnit） */
	public Vector units = new Vector();
	/**
	 * Stays 0 while the battle runs; finish stores the final value.
	 */
	public int result = 0;
	/** 连发时画面定格：只有正在行动的单位继续播放 */
	public boolean paused = false;
	/** 正在施放的技能或物品名，显示在上方 */
	public String actionName = null;
	/** 反击和连发时的闪光 */
	public SpriteAnimation hitEffect = null;
	/** 使用物品时目标身上的效果 */
	public SpriteAnimation itemEffect = null;

	/**
	 * Same order as mapPlaces and the status panel rows; also used for rewards and the defeat
	 * check.
	 */
	private BattleUnit[] party = null;
	/**
	 * Used for the victory check, the rewards and hiding fallen enemies; units holds the same
	 * objects as both arrays.
	 */
	private BattleUnit[] enemies = null;
	/** 战斗音乐，0 为不换 */
	private int musicId = 0;
	/**
	 * Set in show only when musicId is not 0, and replayed by finish under the same condition.
	 */
	private int previousMusic = 0;
	/** 回合上限，0 为不限 */
	private int turnLimit = 0;
	/**
	 * When set, tryEscape returns false without a roll.
	 */
	private boolean noEscape = false;
	/**
	 * Only affects defeat: finish then still gives fallen members 1 HP.
	 */
	private boolean allowsDefeat = false;
	/** 本回合还没行动的单位 */
	private Vector queue = new Vector();
	/**
	 * null between actions; update treats null as the cue to choose the next unit and its action.
	 */
	private BattleUnit current = null;
	/** 队员在地图上的位置和朝向，战斗后恢复 */
	private int[][] mapPlaces = null;
	/**
	 * drawPanel skips the marker when this is null.
	 */
	private Image marker = null;
	/**
	 * Height of the battle field above the status panel.
	 */
	private int fieldHeight = 0;
	private int rowHeight = 0;

	/**
	 * @param enemies 敌方单位
	 * @param lowByte 战斗音乐编号（0 为不换）
	 * @param highByte 回合上限（0 为不限）
	 * @param flag 不能逃跑
	 * @param allowsDefeat 允许战败：失败后倒下的队员留 1 点 HP
	 */
	public BattleScreen(BattleUnit[] enemies, int lowByte, int highByte, boolean flag, boolean allowsDefeat) {
		super(1);
		this.enemies = enemies;
		this.musicId = lowByte;
		this.turnLimit = highByte;
		this.noEscape = flag;
		this.allowsDefeat = allowsDefeat;
		this.party = GameResources.toSpawnEntries(World.instance.party);
		this.rowHeight = GraphicsUtil.lineHeight + 4;
		// Three panel rows plus 6 px are reserved at the bottom; with lineHeight 12 and a 320 px
		// screen that is 320 - 48 - 6 = 266.
		this.fieldHeight = GameView.screenHeight - this.rowHeight * 3 - 6;
		this.mapPlaces = new int[this.party.length][];

		// 队员站在右边面朝左，敌人站在左边面朝右，上下均分场地
		for (int i = 0; i < this.party.length; ++i) {
			Character member = this.party[i].unit;
			// Saved before place overwrites pixelX and pixelY, so finish can put the member back.
			this.mapPlaces[i] = new int[]{member.pixelX, member.pixelY, member.getDirection()};
			member.setDirection(1);
			// Members are spread evenly down the field: two members in a 266 px field stand at y
			// 100 and 189.
			this.place(this.party[i], GameView.screenWidth - 28, this.fieldHeight * (i + 1) / (this.party.length + 1) + 12);
		}

		for (int i = 0; i < enemies.length; ++i) {
			enemies[i].unit.reload();
			enemies[i].unit.setDirection(0);
			// Even and odd enemies alternate between x 36 and x 56, so neighbours do not stand in
			// one straight column.
			this.place(enemies[i], 36 + i % 2 * 20, this.fieldHeight * (i + 1) / (enemies.length + 1) + 12);
		}

		this.hitEffect = SpriteAnimation.loadAnimation("hit");
		this.itemEffect = SpriteAnimation.loadAnimation("item");
		// Rebuilt for each battle; animations that failed to load are not queued.
		effectQueue = new Vector();
		if (this.hitEffect != null) {
			effectQueue.addElement(this.hitEffect);
		}
		if (this.itemEffect != null) {
			effectQueue.addElement(this.itemEffect);
		}

		this.marker = GraphicsUtil.loadImage("/inbattle.png");
		// These statics outlive a battle, so a new battle must clear what the previous one left.
		battleOver = false;
		runTurn = 0;
		needsRedraw = true;
	}

	private void place(BattleUnit uc, int x, int y) {
		// targetX and targetY are the home spot that BattleUnit walks back to after attacking or
		// after a failed escape.
		uc.targetX = uc.unit.pixelX = x;
		uc.targetY = uc.unit.pixelY = y;
		uc.unit.playWithFlag(0, -1, true);
		this.units.addElement(uc);
	}

	public final void show() {
		super.show();
		if (this.musicId != 0) {
			// Saved here rather than in the constructor, so the music that plays when the screen
			// opens is the one restored.
			this.previousMusic = GameResources.currentMidi;
			GameResources.playMidi(this.musicId, -1, GameResources.volumeIndex);
		}
	}

	public final boolean update() {
		if (this.current == null) {
			this.current = this.nextUnit();
			// 先画出轮到谁，再弹出菜单
			needsRedraw = true;
			// Drawn before chooseAction, which may block inside menus and target selection.
			this.redraw();
			this.chooseAction(this.current);
		}

		// Called every frame; only 1 (action done) and 10 (escaped) end the action.
		byte mode = this.current.update(this);
		this.tick();
		this.redraw();
		// The action is still playing, so the screen keeps running.
		if (mode != 1 && mode != 10) {
			return false;
		}

		this.paused = false;
		// 行动结束时倒下的敌人才消失，此时它身上的数字已经播完
		for (int i = 0; i < this.enemies.length; ++i) {
			this.enemies[i].unit.visible = !this.enemies[i].isDefeated();
		}

		// Only an escape by a party member ends the battle; a mode of 10 from any other unit goes
		// on to the win and loss checks.
		if (mode == 10 && this.current.unit.kind == 2) {
			this.finish(3);
			return true;
		}

		// Cleared first so the next update picks a new unit if the battle goes on.
		this.current = null;
		// Enemies are checked before the party, so if both sides fall in the same action the
		// battle counts as won.
		if (this.allDefeated(this.enemies)) {
			this.finish(1);
			return true;
		}
		if (this.allDefeated(this.party)) {
			this.finish(2);
			return true;
		}
		return false;
	}

	/**
	 * 取本回合下一个未倒下的单位；本回合都行动过了就开始新回合，按速度（BattleUnit.getDefense）从快到慢排队。
	 */
	private BattleUnit nextUnit() {
		// Defeated units are popped and skipped; the queue is rebuilt each time it runs empty.
		while (true) {
			if (this.queue.isEmpty()) {
				++runTurn;
				// With a limit of 20, the flag turns on at turn 21 and stays on for the rest of
				// the battle.
				battleOver = this.turnLimit > 0 && runTurn > this.turnLimit;
				for (int i = 0; i < this.units.size(); ++i) {
					BattleUnit uc = (BattleUnit)this.units.elementAt(i);
					int k = 0;
					// Insertion sort from fastest to slowest that skips past equal speeds, so ties
					// keep the order of units, party before enemies. Speeds 5, 8, 5 give the queue
					// 8, then the first 5, then the second 5.
					while (k < this.queue.size() && ((BattleUnit)this.queue.elementAt(k)).getDefense() >= uc.getDefense()) {
						++k;
					}
					this.queue.insertElementAt(uc, k);
				}
			}

			BattleUnit uc = (BattleUnit)this.queue.elementAt(0);
			this.queue.removeElementAt(0);
			if (!uc.isDefeated()) {
				return uc;
			}
		}
	}

	/**
	 * 定下单位本次的行动（phase、target、followers）。石化等不能行动的单位不设行动，
	 * 轮到它时只让状态的回合数减一；混乱（id 6）的单位原地随便打一个人，不会被反击。
	 */
	private void chooseAction(BattleUnit uc) {
		// Mode 0 is the normal case; mode 5 marks a confused attack, which BattleUnit uses to skip
		// the counterattack.
		uc.setMode((byte)0);
		if (uc.hasPending()) {
			if (uc.checkFlag((byte)12)) {
				Vector others = this.fighters(-1, false);
				others.removeElement(uc);
				uc.phase = 0;
				uc.addFollower((BattleUnit)pick(others));
				uc.setMode((byte)5);
			}
		} else if (uc.unit.kind == 2) {
			this.chooseByPlayer(uc);
		} else {
			this.chooseByEnemy(uc);
		}
	}

	/**
	 * 敌人四成机会施放还剩的技能，否则攻击；目标随机。
	 */
	private void chooseByEnemy(BattleUnit uc) {
		Vector spells = ((Enemy)uc.unit).spells;
		// random(100) < 40 picks the spell branch 40 times in 100.
		if (!spells.isEmpty() && GraphicsUtil.random(100) < 40) {
			Skill spell = (Skill)pick(spells);
			uc.phase = 1;
			uc.target = spell;
			// The target comes from spellTargets, so support spells go to allies and other spells
			// to the party.
			uc.addFollower((BattleUnit)pick(this.spellTargets(uc, spell)));
		} else {
			uc.phase = 0;
			uc.addFollower((BattleUnit)pick(this.fighters(2, false)));
		}
	}

	private void chooseByPlayer(BattleUnit uc) {
		// Menu index 0 attacks, 1 uses a skill, 2 uses an item, 3 defends, and any other index
		// tries to escape.
		String[] actions = new String[]{StringTable.getString(157), StringTable.getString(158), StringTable.getString(159), StringTable.getString(160), StringTable.getString(161)};
		// Each cancel or rejected choice returns to the top menu; the loop ends only once phase
		// and targets are set.
		while (true) {
			ChoiceDialog menu = new ChoiceDialog(actions, 4, 1, false);
			this.showModal(menu);
			switch (menu.getSelectedIndex()) {
				case 0: {
					BattleUnit enemy = this.pickTarget(this.fighters(3, false));
					if (enemy == null) {
						continue;
					}
					uc.phase = 0;
					uc.addFollower(enemy);
					return;
				}
				case 1: {
					Vector skills = uc.unit.getBuffs();
					if (skills.isEmpty()) {
						this.showModal(new TimedMessage(StringTable.getString(163), 2000L));
						continue;
					}
					String[] names = new String[skills.size()];
					for (int i = 0; i < names.length; ++i) {
						Skill skill = (Skill)skills.elementAt(i);
						names[i] = skill.getTitle() + " " + StringTable.getString(53) + skill.getMpCost();
					}
					ChoiceDialog list = new ChoiceDialog(names, 4, 1, true);
					this.showModal(list);
					// Any result other than 0 counts as cancelling the list.
					if (list.getResult() != 0) {
						continue;
					}
					Skill skill = (Skill)skills.elementAt(list.getSelectedIndex());
					// MP is checked against the full cost here; the cost actually paid may be
					// halved later by a mana save.
					if (skill.getMpCost() > uc.unit.getMp()) {
						this.showModal(new TimedMessage(StringTable.getString(162), 2000L));
						continue;
					}
					BattleUnit target = this.pickTarget(this.spellTargets(uc, skill));
					if (target == null) {
						continue;
					}
					uc.phase = 1;
					uc.target = skill;
					uc.addFollower(target);
					return;
				}
				case 2: {
					Vector slots = World.instance.findUsableItems();
					if (slots.isEmpty()) {
						this.showModal(new TimedMessage(StringTable.getString(163), 2000L));
						continue;
					}
					String[] names = new String[slots.size()];
					for (int i = 0; i < names.length; ++i) {
						Slot slot = (Slot)slots.elementAt(i);
						names[i] = slot.item.getName() + " x" + slot.count;
					}
					ChoiceDialog list = new ChoiceDialog(names, 4, 1, true);
					this.showModal(list);
					if (list.getResult() != 0) {
						continue;
					}
					Equipment item = (Equipment)((Slot)slots.elementAt(list.getSelectedIndex())).item;
					// 复活类物品也能用在倒下的队员身上；等级 127 的物品用于全体
					Vector targets = this.fighters(2, item.hasCurse());
					// A single target replaces the candidate list, so the loop below always gets
					// either one target or every living party member.
					if (item.getEnhanceLevel() != 127) {
						BattleUnit target = this.pickTarget(targets);
						if (target == null) {
							continue;
						}
						targets.removeAllElements();
						targets.addElement(target);
					}
					uc.phase = 3;
					uc.target = item;
					for (int i = 0; i < targets.size(); ++i) {
						uc.addFollower((BattleUnit)targets.elementAt(i));
					}
					return;
				}
				// Defend and escape need no target, so followers stays empty.
				case 3:
					uc.phase = 2;
					return;
				default:
					uc.phase = 4;
					return;
			}
		}
	}

	/**
	 * 辅助技能（属性 1）对己方，其余对另一方；复活类技能也能选倒下的单位。
	 */
	private Vector spellTargets(BattleUnit caster, Skill spell) {
		int side = caster.unit.kind;
		// A side 3 caster using a spell of any element other than 1 gets side 2 as candidates, and
		// the reverse.
		if (spell.getElement() != 1) {
			side = side == 2 ? 3 : 2;
		}
		return this.fighters(side, spell.reachesFallen());
	}

	/**
	 * 某一方（-1 为双方）的单位；withFallen 为 false 时不含倒下的。
	 */
	private Vector fighters(int side, boolean withFallen) {
		Vector result = new Vector();
		for (int i = 0; i < this.units.size(); ++i) {
			BattleUnit uc = (BattleUnit)this.units.elementAt(i);
			if ((side == -1 || uc.unit.kind == side) && (withFallen || !uc.isDefeated())) {
				result.addElement(uc);
			}
		}
		return result;
	}

	private static Object pick(Vector list) {
		// Uniform pick over the vector's current contents.
		return list.elementAt(GraphicsUtil.random(list.size()));
	}

	private boolean allDefeated(BattleUnit[] side) {
		for (int i = 0; i < side.length; ++i) {
			if (!side[i].isDefeated()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 用箭头选目标：2/4 上一个，6/8 下一个，5 或左软键确定，右软键取消（返回 null）。
	 */
	private BattleUnit pickTarget(Vector candidates) {
		int index = 0;
		this.leftKeyIcon = 4;
		this.rightKeyIcon = 1;
		// Clears earlier key presses so a leftover press does not confirm at once.
		GameView.clearKeys();
		BattleUnit chosen = null;
		while (true) {
			long start = System.currentTimeMillis();
			int key = GameView.consumePressedKey();
			if (key == Canvas.KEY_NUM5 || key == -6) {
				chosen = (BattleUnit)candidates.elementAt(index);
				break;
			}
			if (key == -7) {
				break;
			}
			if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4) {
				// Moving up from the first of three candidates wraps to index 2: (0 - 1 + 3) % 3.
				index = (index - 1 + candidates.size()) % candidates.size();
			} else if (key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
				index = (index + 1) % candidates.size();
			}

			// update is not running during this loop, so it advances animations and paints each
			// frame itself.
			this.tick();
			this.paint(GameView.graphics);
			Character unit = ((BattleUnit)candidates.elementAt(index)).unit;
			GraphicsUtil.drawImageAt(GameView.graphics, GameResources.arrowImage, 7, unit.pixelX, unit.pixelY - 30, Graphics.BOTTOM | Graphics.HCENTER);
			GameView.instance.flushGraphics();
			// Aims for about 33 ms a frame: a frame that took 10 ms sleeps 23 ms, and a slow frame
			// still sleeps 5 ms.
			GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
		}
		this.leftKeyIcon = 0;
		this.rightKeyIcon = 0;
		// The arrow was drawn over the field, and the panel must be redrawn after the loop.
		needsRedraw = true;
		return chosen;
	}

	/**
	 * 弹出对话框或消息，关掉后战斗画面连同状态栏整个重画。
	 */
	private void showModal(Screen screen) {
		needsRedraw = true;
		// runLoop blocks until the dialog closes, so the battle pauses meanwhile.
		screen.runLoop();
	}

	/**
	 * 每帧推进所有单位的动画和身上的数字、效果；定格时其他单位的动作停住。
	 */
	private void tick() {
		for (int i = 0; i < this.units.size(); ++i) {
			BattleUnit uc = (BattleUnit)this.units.elementAt(i);
			// While paused only the acting unit's own animation moves, but updateSprites still
			// runs for every unit, so numbers and effects keep playing.
			if (!this.paused || uc == this.current) {
				uc.unit.update();
			}
			uc.updateSprites();
		}
	}

	/**
	 * 战斗结束：胜利时活着的队员得到经验（可能升级），并得到金钱；倒下的队员留 1 点 HP（不允许的战败除外）；
	 * 队员回到地图上的位置。
	 */
	private void finish(int result) {
		this.result = result;
		if (result == 1) {
			// Exp and gold are totalled over all enemies; each living member then gets the full
			// exp total, not a share.
			int exp = 0;
			int gold = 0;
			for (int i = 0; i < this.enemies.length; ++i) {
				Enemy enemy = (Enemy)this.enemies[i].unit;
				exp += enemy.exp;
				gold += enemy.gold;
			}

			StringBuffer text = new StringBuffer(StringTable.getString(164));
			text.append("\n").append(StringTable.getString(166)).append(exp);
			text.append("\n").append(StringTable.getString(167)).append(gold);
			for (int i = 0; i < this.party.length; ++i) {
				Character member = this.party[i].unit;
				if (!this.party[i].isDefeated()) {
					int level = member.getLevel();
					// The level is read before and after, so the message lists only members who
					// went up.
					member.applyStat(1, 0, exp);
					if (member.getLevel() > level) {
						text.append("\n").append(member.displayName).append(StringTable.getString(168)).append(member.getLevel());
					}
				}
			}
			World.instance.addGold(gold);
			this.showModal(new TimedMessage(text.toString(), 3000L));
		} else if (result == 2) {
			this.showModal(new TimedMessage(StringTable.getString(165), 3000L));
		}

		for (int i = 0; i < this.party.length; ++i) {
			Character member = this.party[i].unit;
			// After a win or an escape, fallen members get 1 HP. After a defeat they do only when
			// allowsDefeat is set, otherwise their HP stays at 0 or below.
			if (member.getHp() <= 0 && (result != 2 || this.allowsDefeat)) {
				member.setHp(1);
			}
			member.pixelX = this.mapPlaces[i][0];
			member.pixelY = this.mapPlaces[i][1];
			member.setDirection(this.mapPlaces[i][2]);
			member.applyState(false);
		}

		// With the queue gone, animation lookups no longer see this battle's effects.
		effectQueue = null;
		battleOver = false;
		runTurn = 0;
		if (this.musicId != 0) {
			GameResources.playMidi(this.previousMusic, -1, GameResources.volumeIndex);
		}
	}

	/**
	 * 一次命中：结算结果，在双方头上显示 HP、MP 的变化。防守方的 HP 变化总会显示（闪避时为 0）。
	 */
	public final void resolve(BattleUnit attacker, BattleUnit defender, int[] result) {
		BattleUnit.applyOutcome(attacker, defender, result);
		// Slots 9 and 6 are the defender's HP change, 10 and 14 its MP change, and 1, 5 and 13 the
		// attacker's HP change.
		addNumber(defender, result[9] + result[6], false, true);
		addNumber(defender, result[10] + result[14], true, false);
		addNumber(attacker, result[1] + result[5] + result[13], false, false);
	}

	/**
	 * 辅助技能、只附加状态的技能和物品的结果：只作用在目标身上。
	 */
	public static void showOutcome(BattleUnit target, int[] result) {
		BattleUnit.applyOutcome(null, target, result);
		// Unlike resolve, a zero HP change is not shown.
		addNumber(target, result[9] + result[6], false, false);
		addNumber(target, result[10] + result[14], true, false);
	}

	/**
	 * 在单位头上依次飘出加上的状态名。
	 */
	public static void showEffects(BattleUnit target, Vector applied) {
		for (int i = 0; i < applied.size(); ++i) {
			StatusEffect effect = (StatusEffect)applied.elementAt(i);
			// Each further status name sits one lineHeight above the previous one.
			target.addOverlay(new DamageText(StatusEffect.getName(effect.id, effect.percent), target.unit.pixelX, textY(target, applied.size()) - i * GraphicsUtil.lineHeight));
		}
	}

	public static void startDefend(BattleUnit uc) {
		uc.addOverlay(new DamageText(StringTable.getString(160), uc.unit.pixelX, textY(uc, 1)));
	}

	/**
	 * 头上 40 像素处；最上面的单位往下移到叠起的 lines 行文字落定（DamageText 再升 10 像素）后仍在屏内。
	 */
	private static int textY(BattleUnit uc, int lines) {
		// With lineHeight 12 and two lines, the floor is 34, so a unit at pixelY 60 gets its text
		// at 34 rather than 20.
		return Math.max(uc.unit.pixelY - 40, lines * GraphicsUtil.lineHeight + 10);
	}

	/**
	 * 回合开始、状态回合数减一之后：中毒（id 0）失去、祝福（id 77）回复 percent% 的最大 HP。
	 */
	public final void onTurnStart(BattleUnit uc) {
		for (int i = 0; i < uc.actions.size(); ++i) {
			StatusEffect effect = (StatusEffect)uc.actions.elementAt(i);
			if (effect.id == 0 || effect.id == 77) {
				// With max HP 200 and percent 10 the amount is 20: poison takes 20 HP and the
				// blessing restores 20.
				int amount = uc.unit.getMaxHp() * effect.percent / 100;
				if (effect.id == 0) {
					amount = -amount;
				}
				uc.unit.addHp(amount);
				addNumber(uc, amount, false, false);
			}
		}
	}

	/**
	 * 逃跑：不能逃跑的战斗总是失败；否则五成，我方平均等级每高一级多一成。
	 */
	public final boolean tryEscape() {
		if (this.noEscape) {
			return false;
		}
		// Average levels 5 against 3 give a threshold of 70, and equal levels give 50. A gap of
		// five or more levels in the enemy's favour makes escape impossible.
		return GraphicsUtil.random(100) < 50 + (Character.averageLevel(this.party) - Character.averageLevel(this.enemies)) * 10;
	}

	/**
	 * 飘字：HP 减少用 num_big，增加用 num_big_add，MP 用 num_big_mp（低一些）；为 0 时只有 always 才显示。
	 */
	private static void addNumber(BattleUnit uc, int value, boolean mp, boolean always) {
		if (value == 0 && !always) {
			return;
		}
		needsRedraw = true;
		// MP numbers always use the MP image; an HP change of 0 counts as not negative and uses
		// the add image.
		Image digits = mp ? GameResources.numBigMpImage : value < 0 ? GameResources.numBigImage : GameResources.numBigAddImage;
		uc.addOverlay(new DamageText(value, digits, uc.unit.pixelX, uc.unit.pixelY - (mp ? 18 : 28)));
	}

	public final void draw(Graphics g, int x, int y) {
		int width = GameView.screenWidth;
		// Clipping keeps units and effects off the status panel.
		g.setClip(0, 0, width, this.fieldHeight);
		g.setColor(0);
		g.fillRect(0, 0, width, this.fieldHeight);
		if (BorderedPanel.frameBackground != null) {
			g.drawImage(BorderedPanel.frameBackground, width / 2, this.fieldHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}

		for (int i = 0; i < this.units.size(); ++i) {
			BattleUnit uc = (BattleUnit)this.units.elementAt(i);
			if (uc.unit.visible) {
				uc.draw(g);
			}
		}

		if (this.actionName != null) {
			// The box is the text width plus 6 px padding on each side.
			int boxWidth = GraphicsUtil.measureText(this.actionName) + 12;
			int boxX = (width - boxWidth) / 2;
			g.setColor(GameConfig.colorU);
			g.fillRect(boxX, 4, boxWidth, this.rowHeight);
			BorderedPanel.drawBorder(g, BorderedPanel.borderColors, boxX, 4, boxWidth, this.rowHeight);
			Sprite.drawOutlinedText(g, GameConfig.colorF, GameConfig.colorG, this.actionName, width / 2, 6, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, width, GameView.screenHeight);

		// The panel is repainted only when flagged; between repaints its old pixels stay on
		// screen.
		if (needsRedraw) {
			needsRedraw = false;
			this.drawPanel(g, this.fieldHeight, width, GameView.screenHeight - this.fieldHeight);
		}
	}

	/**
	 * 下方状态栏：每个队员一行，名字和 HP、MP 条；正在行动的队员前面有标记，倒下的名字为红色。
	 */
	private void drawPanel(Graphics g, int top, int width, int height) {
		g.setColor(BorderedPanel.shadowColor);
		g.fillRect(0, top, width, height);
		for (int i = 0; i < this.party.length; ++i) {
			Character member = this.party[i].unit;
			int rowY = top + 3 + i * this.rowHeight;
			if (this.party[i] == this.current && this.marker != null) {
				g.drawImage(this.marker, 3, rowY + this.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
			}
			g.setColor(this.party[i].isDefeated() ? GameConfig.colorAr : GameConfig.colorD);
			g.drawString(member.displayName, 42, rowY + 2, Graphics.TOP | Graphics.LEFT);
			// HP bar at x 84 and 50 px wide; the MP bar below starts at x 136 and is 36 px wide.
			CharacterPanel.drawStatBar(g, GameResources.numImage, 84, rowY, 50, CharacterPanel.hpColors, GameConfig.colorAg, member.getHp(), member.getMaxHp());
			CharacterPanel.drawStatBar(g, GameResources.numImage, 136, rowY, 36, CharacterPanel.mpColors, GameConfig.colorAg, member.getMp(), member.getMaxMp());
		}
		BorderedPanel.drawBorder(g, BorderedPanel.borderColors, 0, top, width, height);
	}
}
