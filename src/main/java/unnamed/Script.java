/*
 * Runs one trigger point's command bytes as a small interpreter and also serves as the saved form
 * of one dialogue line. World calls step once per frame: while a MessageBox or TextPanel is open
 * the key goes to it, otherwise one opcode and its operands are read and run. Conditional opcodes
 * end with a jump target that is an absolute byte offset into the code. Each dialogue opcode
 * appends a type-1 record to World.events, and writeTo and readFrom store that record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.GameView;

/**
 * 事件脚本 <br>
 * 1.关卡中一个触发点的指令（操作码字节 + 操作数），World 每帧调用 step 执行一条 <br>
 * 2.type 为 1 的对象是一条对话记录，存入 World.events 供对话回顾 <br>
 * 跳转目标是指令在 code 中的字节位置。
 */
public final class Script {
	/** 正在运行的触发点（NPC 的 index），由 World 设置；指令中的 -1 指它 */
	public static int triggerId = -1;

	// 对话记录
	public int type = 0;
	/**
	 * After unit(), -1 in the code has already been replaced by triggerId.
	 */
	public int unitId = -1;
	public int flags = 0;
	public String displayName = null;
	public int imageId = -1;
	/** 对话文本 */
	public String posX = null;
	/** MessageBox 属性 */
	public int posY = 0;

	private World world = null;
	/**
	 * in reads straight from bytes, so bytes.available() is the count of unread code bytes, and
	 * reset plus skip on bytes moves where the next read starts.
	 */
	private ByteArrayInputStream bytes = null;
	private DataInputStream in = null;
	/** 正在显示的对话框或全屏文字，按键逐步推进 */
	private BorderedPanel panel = null;

	/**
	 * 对话记录（读档时用 readFrom 填入）
	 */
	public Script() {
	}

	/**
	 * Only this constructor sets world, so step must not be called on a dialogue record built with
	 * the no-argument constructor.
	 */
	public Script(World world, byte[] code) {
		this.world = world;
		this.bytes = new ByteArrayInputStream(code);
		this.in = new DataInputStream(this.bytes);
	}

	/**
	 * Done once the last command has run and its box is closed.
	 */
	public final boolean isDone() {
		return this.panel == null && this.bytes.available() == 0;
	}

	/**
	 * While a box is open the key goes to it; otherwise the next command runs.
	 */
	public final void step(int key) {
		if (this.panel != null) {
			// A true result means the box is finished. It is taken off world.overlays and cleared,
			// and the next step runs the next command.
			if (this.panel.handleInput(key, GameView.getHeldKey())) {
				this.world.overlays.removeElement(this.panel);
				this.panel = null;
			}
			return;
		}

		// A failed read, such as the code ending in the middle of an operand, skips all remaining
		// bytes so that isDone can become true.
		try {
			this.run(this.in.readByte());
		} catch (IOException e) {
			e.printStackTrace();
			this.bytes.skip(this.bytes.available());
		}
	}

	private void run(int op) throws IOException {
		World world = this.world;
		switch (op) {
			case 1: // 对话：unitId, flags, 名字, 头像, 文本, MessageBox 属性
				Script record = new Script();
				record.type = 1;
				record.unitId = this.unit(this.in.readShort());
				record.flags = this.in.readByte();
				record.displayName = this.in.readUTF();
				record.imageId = this.in.readShort();
				record.posX = this.in.readUTF();
				record.posY = this.in.readByte();
				// flags 位 1 / 位 2 为 0 时名字 / 头像取自该角色；记录保存取得的结果
				Character unit = world.level.findCharacter(record.unitId);
				if ((record.flags & 1) == 0) {
					record.displayName = unit == null ? "" : unit.displayName;
				}

				if ((record.flags & 2) == 0) {
					record.imageId = unit == null ? -1 : (int) unit.slot;
				}

				// The stored record holds the name and image already resolved, so both bits are
				// set.
				record.flags |= 3;
				// The array grows by one per dialogue line, for example from 3 to 4 entries, with
				// the old entries copied in order.
				Script[] grown = new Script[world.events == null ? 1 : world.events.length + 1];
				for (int i = 0; i < grown.length - 1; ++i) {
					grown[i] = world.events[i];
				}

				grown[grown.length - 1] = record;
				world.events = grown;
				this.open(new MessageBox(record.displayName, record.posX, GameResources.loadHeadImage(record.imageId), record.posY));
				break;
			case 2: // 选择：变量, 选项数, 选项...；选中的序号存入变量
				int variable = this.in.readUnsignedByte();
				String[] options = new String[this.in.readByte()];
				for (int i = 0; i < options.length; ++i) {
					options[i] = this.in.readUTF();
				}

				ChoiceDialog choice = new ChoiceDialog(options, 4, 1, false);
				choice.runLoop();
				world.setVariable(variable, (byte) choice.getSelectedIndex());
				break;
			case 3: // 变量条件：变量, 比较, 值, 目标
				int value = world.getVariable(this.in.readUnsignedByte());
				// Java evaluates arguments left to right, so the operands are read in the order
				// comparison, value and then target.
				this.jumpIf(compare(value, this.in.readByte(), this.in.readUnsignedByte()));
				break;
			case 4: // 物品条件：物品(-1 金钱), 增减数；不能增减时跳转
				this.jumpIf(world.applyItem(this.in.readShort(), this.in.readShort()) != 0);
				break;
			case 5: // 古钱条件：数量；不足时跳转
				this.jumpIf(world.countCoins(0) < this.in.readShort());
				break;
			case 6: // 属性条件：角色, 属性, 比较, 值, 目标
				// The operands are read in the order character, stat id, comparison, value (a
				// short) and then target.
				int stat = this.member(this.in.readShort()).getStat(this.in.readByte());
				this.jumpIf(compare(stat, this.in.readByte(), this.in.readShort()));
				break;
			case 7: // 跳转
				this.jumpIf(true);
				break;
			case 8: // 设置变量
				world.setVariable(this.in.readUnsignedByte(), this.in.readByte());
				break;
			case 9: // 变量增减
				world.addVariable(this.in.readUnsignedByte(), this.in.readByte());
				break;
			case 10: // 给予或拿走物品、金钱(-1)
				int itemId = this.in.readShort();
				int count = this.in.readShort();
				// A nonzero result is shown as an error for 2000 ms, and setSlot runs only when it
				// is 0.
				int result = world.applyItem(itemId, count);
				if (result != 0) {
					new TimedMessage(World.describeError(result), 2000L).runLoop();
				} else {
					world.setSlot(itemId, 0, count);
				}
				break;
			case 11: // 商店：物品数, 物品...
				int[] itemIds = new int[this.in.readByte()];
				for (int i = 0; i < itemIds.length; ++i) {
					itemIds[i] = this.in.readShort();
				}

				new DialogPanel(new ItemShopScreen(itemIds), 0, 0, GameView.screenWidth, GameView.screenHeight).runLoop();
				break;
			case 12: // 出售
				new DialogPanel(new SellScreen(), 0, 0, GameView.screenWidth, GameView.screenHeight).runLoop();
				break;
			case 13: // 全屏文字
				this.open(new TextPanel(this.in.readUTF(), (FrameAnimation) null));
				break;
			case 14: // 入队：角色，站到他前面那名队员的位置、面向相同，跟在他后面走
				Character member = world.findUnit(this.in.readShort());
				if (!member.isActive()) {
					world.addToParty(member);
					int at = 0;
					// The loop finds the newly added member's party index. Math.max makes a member
					// at index 0 copy itself, and one at index 2 copies party[1].
					while (world.party[at] != member) {
						++at;
					}

					Character ahead = world.party[Math.max(at - 1, 0)];
					member.pixelX = ahead.pixelX;
					member.pixelY = ahead.pixelY;
					member.setDirection(ahead.getDirection());
				}
				break;
			case 15: // 离队
				world.removeFromParty(world.findUnit(this.in.readShort()));
				break;
			case 16: // 改变属性：角色, 属性, 方式(0 加, 1 设), 值
				this.member(this.in.readShort()).applyStat(this.in.readByte(), this.in.readByte(), this.in.readShort());
				break;
			case 17: // 传送到关卡的格子
				world.setSpawnPosition(this.in.readUnsignedByte(), this.in.readShort(), this.in.readShort());
				break;
			case 18: // 传送到关卡的目标
				world.setSpawnTarget(this.in.readUnsignedByte(), this.in.readShort());
				break;
			case 19: // 音乐（-1 停止）
				GameResources.playMidi(this.in.readByte(), -1, GameResources.volumeIndex);
				break;
			case 20: // 显示或隐藏 NPC
				Npc npc = (Npc) World.findById(world.level.npcs, this.unit(this.in.readShort()));
				npc.present = this.in.readBoolean();
				break;
			case 21: // 游戏结束
				world.finished = true;
				break;
			case 22: // 给角色一张卡片：角色, 卡片
				Character holder = this.member(this.in.readShort());
				holder.effects.addElement(GameResources.getEffect(this.in.readShort()));
				holder.recalculateStats();
				break;
			// Opcode 0 and any unlisted opcode end the script by skipping all unread bytes.
			default: // 0：脚本结束
				this.bytes.skip(this.bytes.available());
		}
	}

	/**
	 * Op 0 ==, 1 !=, 2 <, 3 >=.
	 */
	private static boolean compare(int value, int op, int other) {
		switch (op) {
			case 0:
				return value == other;
			case 1:
				return value != other;
			case 2:
				return value < other;
			default:
				return value >= other;
		}
	}

	/**
	 * Reads the jump target and jumps when the condition holds.
	 */
	private void jumpIf(boolean condition) throws IOException {
		// The target is always read, even when no jump is taken, so the next opcode starts after
		// it. The reset returns to the start of code, so a target of 10 makes the next read take
		// code[10].
		int target = this.in.readShort();
		if (condition) {
			this.bytes.reset();
			this.bytes.skip(target);
		}
	}

	private int unit(int id) {
		return id == -1 ? triggerId : id;
	}

	/**
	 * Id 0 is the leader; others are looked up in the roster.
	 */
	private Character member(int id) {
		// In the command bytes, id 0 means the party leader.
		return id == 0 ? this.world.party[0] : this.world.findUnit(id);
	}

	/**
	 * Adding the panel to world.overlays is what gets it drawn, and step sends keys to it until it
	 * closes.
	 */
	private void open(BorderedPanel panel) {
		this.panel = panel;
		this.world.overlays.addElement(panel);
	}

	/**
	 * Writes in exactly the field order that readFrom reads back, so the two methods must change
	 * together.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(this.type);
		out.writeShort(this.unitId);
		out.writeByte(this.flags);
		out.writeUTF(this.displayName);
		out.writeShort(this.imageId);
		out.writeUTF(this.posX);
		out.writeByte(this.posY);
	}

	public final void readFrom(DataInputStream in) throws IOException {
		this.type = in.readByte();
		this.unitId = in.readShort();
		this.flags = in.readByte();
		this.displayName = in.readUTF();
		this.imageId = in.readShort();
		this.posX = in.readUTF();
		this.posY = in.readByte();
	}
}
