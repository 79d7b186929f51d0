/*
 * Holds one skill definition, read field by field from a data stream. A save keeps only the type
 * and id. getDescription builds the list and dialog text from the description, the MP cost and the
 * attached status effects. describeChange builds the text that compares this skill with the one it
 * converts into, using the same formatting pieces.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 技能记录（类型20）。角色的技能列表（Character.buffs）和战斗中施放的法术都是它；
 * 技能可以花费疲劳点转换成另一个技能。
 */
public final class Skill extends RecordBase {
	/** 属性；1为辅助类：不计算伤害，不能反射、吸收、减半消耗或连发 */
	private byte element = 0;
	/** 只附加状态，不计算伤害，状态必定命中 */
	private boolean ailment = false;
	/** 对已倒下的目标也生效（复活类） */
	private boolean reachesFallen = false;
	/** 施放消耗的MP */
	private short mpCost = 0;
	/** 命中动画编号，动画名为 "r" + 编号 */
	private byte animationId = 0;
	/** 伤害倍率（百分比） */
	private short powerPercent = 0;
	/** 不计算伤害时，目标回复的HP */
	private short hpAmount = 0;
	/** 不计算伤害时，按目标当前MP的百分比回复HP */
	private byte mpPercent = 0;
	/** 转换后的技能ID，-1表示不能转换 */
	private short nextId = -1;
	/** 转换所需的疲劳点 */
	private short changeCost = 0;

	/** 附带的状态效果（StatusEffect），没有时为null */
	public Vector effects = null;

	public Skill() {
		super((byte)20);
	}

	/**
	 * 字段顺序必须与数据文件一致：基本字段之后依次为属性、只附加状态、对倒下目标生效、
	 * MP消耗、动画编号、伤害倍率、HP变化量、MP百分比、转换技能ID、转换消耗，
	 * 最后是状态效果个数和各个效果。
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		readBase(in);
		element = in.readByte();
		ailment = in.readBoolean();
		reachesFallen = in.readBoolean();
		mpCost = in.readShort();
		animationId = in.readByte();
		powerPercent = in.readShort();
		hpAmount = in.readShort();
		mpPercent = in.readByte();
		nextId = in.readShort();
		changeCost = in.readShort();
		// A count of 0 leaves effects null, and describeEffects treats null as having no effects.
		int effectCount = in.readByte();
		for (int i = 0; i < effectCount; i++) {
			StatusEffect e = StatusEffect.read(in);
			if (effects == null) {
				effects = new Vector();
			}
			effects.addElement(e);
		}
	}

	/**
	 * 只写类型和ID，读取时按ID从资源中取回。
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeShort(id);
	}

	/**
	 * 状态效果的描述，每个效果一行。temp中已有文字时先换行；没有效果时返回空串。
	 * 攻防速的增减（id 11-13）由名字表示方向，后面加上百分比。
	 */
	public static String describeEffects(Vector effects, StringBuffer temp) {
		if (effects == null || effects.isEmpty()) {
			return "";
		}
		StringBuffer back = new StringBuffer();
		// temp is only checked for length and never changed. When getDescription passes a buffer
		// that already holds text, the effect lines start on a new line.
		if (temp.length() != 0) {
			back.append("\n");
		}
		for (int i = 0; i < effects.size(); i++) {
			StatusEffect e = (StatusEffect) effects.elementAt(i);
			if (i != 0) {
				back.append("\n");
			}
			back.append(StatusEffect.getName(e.id, e.percent));
			// The name already gives the direction, so only the size is shown. A percent of -20 on
			// ids 11 to 13 appends " 20%".
			if (e.isSpecialId() && e.percent != 0) {
				back.append(" ");
				back.append(Math.abs(e.percent));
				back.append("%");
			}
		}
		return back.toString();
	}

	/**
	 * 描述、MP消耗和状态效果。
	 */
	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(description);
		appendSeparator(sb);
		if (mpCost != 0) {
			if (sb.length() != 0) {
				sb.append("\n");
			}
			sb.append(StringTable.getString(53));
			sb.append(":");
			sb.append(mpCost);
		}
		sb.append(describeEffects(effects, sb));
		return sb.toString();
	}

	/**
	 * 转换说明："原技能->新技能"，新技能的MP消耗和伤害倍率按与原技能的比较着色，然后是新技能的描述。
	 */
	public final String describeChange(Skill other) {
		StringBuffer sb = new StringBuffer();
		sb.append(getTitle());
		sb.append("->");
		sb.append(other.getTitle());
		sb.append("\n");
		sb.append(StringTable.getString(53)).append(":");
		// The arguments are swapped compared with the power line, so a lower MP cost is compared
		// the way a higher power is.
		sb.append(compareSymbol(other.mpCost, mpCost)).append(other.mpCost).append("#");
		// The power line is left out for skills that only inflict a status and for element 1
		// skills, because neither deals damage.
		if (!other.ailment && other.element != 1) {
			sb.append("\n");
			sb.append(StringTable.getString(54)).append(":");
			sb.append(compareSymbol(powerPercent, other.powerPercent)).append(other.powerPercent).append("%#");
		}
		sb.append("\n");
		sb.append(other.getDescription());
		return sb.toString();
	}

	/** 能否转换成别的技能 */
	public final boolean canChange() {
		// A nextId of -1 means the skill cannot be converted.
		return nextId != -1;
	}

	/** 列表和对话框中显示的标题 */
	public final String getTitle() {
		return name;
	}

	/** 转换所需的疲劳点 */
	public final short getChangeCost() {
		return changeCost;
	}

	/** 转换后的技能ID */
	public final short getNextId() {
		return nextId;
	}

	/** 命中动画编号 */
	public final byte getAnimationId() {
		return animationId;
	}

	/** 施放消耗的MP */
	public final short getMpCost() {
		return mpCost;
	}

	public final byte getElement() {
		return element;
	}

	/** 只附加状态、不计算伤害 */
	public final boolean hasAilment() {
		return ailment;
	}

	/** 对已倒下的目标也生效 */
	public final boolean reachesFallen() {
		return reachesFallen;
	}

	/** 伤害倍率（百分比） */
	public final short getPowerPercent() {
		return powerPercent;
	}

	/** 不计算伤害时，目标回复的HP */
	public final short getHpAmount() {
		return hpAmount;
	}

	/** 不计算伤害时，按目标当前MP的百分比回复HP */
	public final byte getMpPercent() {
		return mpPercent;
	}
}
