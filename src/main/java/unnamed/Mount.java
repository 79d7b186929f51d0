package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 记录：在 RecordBase 基础上附加五项属性加成和一组抗性加成。
 */
public final class Mount extends RecordBase {
    public short attackBonus = 0;
    public short defenseBonus = 0;
    public short speedBonus = 0;
    public short hpBonus = 0;
    public short mpBonus = 0;
    public byte[] resistanceBonuses = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};  // 按种类的抗性加成

    public Mount(byte b) {
        super(b);
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        // The read order is fixed by the stream layout: base fields, then five shorts (attack, defense,
        // speed, HP and MP bonus), then one byte per resistance kind.
        super.readBase(dataInputStream);
        this.attackBonus = dataInputStream.readShort();
        this.defenseBonus = dataInputStream.readShort();
        this.speedBonus = dataInputStream.readShort();
        this.hpBonus = dataInputStream.readShort();
        this.mpBonus = dataInputStream.readShort();
        // GameConfig.kindCount must not exceed 10, the length of resistanceBonuses, or the read throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < GameConfig.kindCount; i++) {
            this.resistanceBonuses[i] = dataInputStream.readByte();
        }
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(this.type);
        dataOutputStream.writeShort(this.id);
    }

    /**
     * 获取描述文本，包含所有非零的属性加成和抗性加成，
     * 每项格式为 "标签:比较符值#\n"
     */
    public final String getDescription() {
        // Lists the HP and MP bonus before attack, defense and speed, labelled by string ids 52 to
        // 56 in that order. Zero bonuses are left out, so an all-zero record yields an empty string.
        StringBuffer buff = new StringBuffer();
        if (this.hpBonus != 0) {
            buff.append(StringTable.getString(52)).append(":").append(compareSymbol(0, this.hpBonus)).append(this.hpBonus).append("#").append("\n");
        }
        if (this.mpBonus != 0) {
            buff.append(StringTable.getString(53)).append(":").append(compareSymbol(0, this.mpBonus)).append(this.mpBonus).append("#").append("\n");
        }
        if (this.attackBonus != 0) {
            buff.append(StringTable.getString(54)).append(":").append(compareSymbol(0, this.attackBonus)).append(this.attackBonus).append("#").append("\n");
        }
        if (this.defenseBonus != 0) {
            buff.append(StringTable.getString(55)).append(":").append(compareSymbol(0, this.defenseBonus)).append(this.defenseBonus).append("#").append("\n");
        }
        if (this.speedBonus != 0) {
            buff.append(StringTable.getString(56)).append(":").append(compareSymbol(0, this.speedBonus)).append(this.speedBonus).append("#").append("\n");
        }
        // 逐种类输出抗性加成
        for (int i = 0; i < GameConfig.kindCount; i++) {
            if (this.resistanceBonuses[i] != 0) {
                buff.append(Hand.getKindName(i)).append(":");
                buff.append(compareSymbol(0, this.resistanceBonuses[i]));
                buff.append(this.resistanceBonuses[i]);
                buff.append("#");
                buff.append("\n");
            }
        }
        return buff.toString();
    }

}
