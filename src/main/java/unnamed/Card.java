package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Card extends RecordBase {
	public byte kind = 0;
	public short mergeResultId = 0;
	public short fatigueCost = 0;
	public short attackBonus = 0;
	public short defenseBonus = 0;
	public short speedBonus = 0;
	public short hpBonus = 0;
	public short mpBonus = 0;
	public byte[] resistanceBonuses = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public Card(byte type) {
		super(type);
	}

	/**
	 * Layout: base record, kind byte, one skipped byte, seven shorts in field order, then
	 * GameConfig.kindCount bonus bytes. resistanceBonuses holds 10, so a kindCount above 10 throws.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		super.readBase(in);
		this.kind = in.readByte();
		in.readByte();
		this.mergeResultId = in.readShort();
		this.fatigueCost = in.readShort();
		this.attackBonus = in.readShort();
		this.defenseBonus = in.readShort();
		this.speedBonus = in.readShort();
		this.hpBonus = in.readShort();
		this.mpBonus = in.readShort();

		for(int t = 0; t < GameConfig.kindCount; ++t) {
			this.resistanceBonuses[t] = in.readByte();
		}

	}

	/**
	 * Only type and id are written here; the stat fields are not.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(this.type);
		out.writeShort(this.id);
	}

	/**
	 * Only mergeResultId decides this; the bonuses are ignored.
	 */
	public final boolean canMerge() {
		if (this.mergeResultId == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Lists non-zero stats as "label:value", one per line, in the order hpBonus, mpBonus, attackBonus,
	 * defenseBonus, speedBonus. The resistance bonus text follows.
	 */
	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		if (this.hpBonus != 0) {
			sb.append(StringTable.getString(52));
			sb.append(":");
			sb.append(this.hpBonus);
		}

		if (this.mpBonus != 0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(53));
			sb.append(":");
			sb.append(this.mpBonus);
		}

		if (this.attackBonus != 0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(54));
			sb.append(":");
			sb.append(this.attackBonus);
		}

		if (this.defenseBonus != 0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(55));
			sb.append(":");
			sb.append(this.defenseBonus);
		}

		if (this.speedBonus != 0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(56));
			sb.append(":");
			sb.append(this.speedBonus);
		}

		sb.append(ObjectRecord.describeBonuses(this.resistanceBonuses, sb));
		return sb.toString();
	}
}
