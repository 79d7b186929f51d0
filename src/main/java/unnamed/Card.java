package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Card extends RecordBase {
	public byte kind = (byte)0;
	public short hp = (short)0;
	public short mp = (short)0;
	public short attack = (short)0;
	public short defense = (short)0;
	public short speed = (short)0;
	public short luck = (short)0;
	public short magic = (short)0;
	public byte[] extraBytes = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

	public Card(byte type) {
		super(type);
	}

	/**
	 * Layout: base record, kind byte, one skipped byte, seven shorts in field order, then
	 * GameConfig.lineCount bonus bytes. extraBytes holds 10, so a lineCount above 10 throws.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		super.readBase(in);
		this.kind = in.readByte();
		in.readByte();
		this.hp = in.readShort();
		this.mp = in.readShort();
		this.attack = in.readShort();
		this.defense = in.readShort();
		this.speed = in.readShort();
		this.luck = in.readShort();
		this.magic = in.readShort();

		for(int t = 0; t < GameConfig.lineCount; ++t) {
			this.extraBytes[t] = in.readByte();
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
	 * Only hp decides this; the other stats are ignored.
	 */
	public final boolean hasBonus() {
		if (this.hp == (short)0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Lists non-zero stats as "label:value", one per line, in the order luck, magic, attack,
	 * defense, speed. The bonus text follows.
	 */
	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		if (this.luck != (short)0) {
			sb.append(StringTable.getString(52));
			sb.append(":");
			sb.append(this.luck);
		}

		if (this.magic != (short)0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(53));
			sb.append(":");
			sb.append(this.magic);
		}

		if (this.attack != (short)0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(54));
			sb.append(":");
			sb.append(this.attack);
		}

		if (this.defense != (short)0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(55));
			sb.append(":");
			sb.append(this.defense);
		}

		if (this.speed != (short)0) {
			sb.append(sb.length() == 0 ? "" : "\n");
			sb.append(StringTable.getString(56));
			sb.append(":");
			sb.append(this.speed);
		}

		sb.append(ObjectRecord.describeBonuses(this.extraBytes, sb));
		return sb.toString();
	}
}
