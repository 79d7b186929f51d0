package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 记录：在 RecordBase 基础上附加五个数值字段和一组计数器。
 */
public final class Mount extends RecordBase {
    public short valueA = 0;
    public short valueB = 0;
    public short valueC = 0;
    public short valueD = 0;
    public short valueE = 0;
    public byte[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};  // 按种类的计数器

    public Mount(byte b) {
        super(b);
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        // The read order is fixed by the stream layout: base fields, then five shorts in A to E
        // order, then one byte per counter.
        super.readBase(dataInputStream);
        this.valueA = dataInputStream.readShort();
        this.valueB = dataInputStream.readShort();
        this.valueC = dataInputStream.readShort();
        this.valueD = dataInputStream.readShort();
        this.valueE = dataInputStream.readShort();
        // GameConfig.lineCount must not exceed 10, the length of counters, or the read throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < GameConfig.lineCount; i++) {
            this.counters[i] = dataInputStream.readByte();
        }
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(this.type);
        dataOutputStream.writeShort(this.id);
    }

    /**
     * 获取描述文本，包含所有非零的字段和计数器，
     * 每项格式为 "标签:比较符值#\n"
     */
    public final String getDescription() {
        // Lists D and E before A, B and C, labelled by string ids 52 to 56 in that order. Zero
        // fields and counters are left out, so an all-zero record yields an empty string.
        StringBuffer buff = new StringBuffer();
        if (this.valueD != 0) {
            buff.append(StringTable.getString(52)).append(":").append(compareSymbol(0, (int) this.valueD)).append((int) this.valueD).append("#").append("\n");
        }
        if (this.valueE != 0) {
            buff.append(StringTable.getString(53)).append(":").append(compareSymbol(0, (int) this.valueE)).append((int) this.valueE).append("#").append("\n");
        }
        if (this.valueA != 0) {
            buff.append(StringTable.getString(54)).append(":").append(compareSymbol(0, (int) this.valueA)).append((int) this.valueA).append("#").append("\n");
        }
        if (this.valueB != 0) {
            buff.append(StringTable.getString(55)).append(":").append(compareSymbol(0, (int) this.valueB)).append((int) this.valueB).append("#").append("\n");
        }
        if (this.valueC != 0) {
            buff.append(StringTable.getString(56)).append(":").append(compareSymbol(0, (int) this.valueC)).append((int) this.valueC).append("#").append("\n");
        }
        // 逐种类输出计数
        for (int i = 0; i < GameConfig.lineCount; i++) {
            if (this.counters[i] != 0) {
                buff.append(Hand.getKindName(i)).append(":");
                buff.append(compareSymbol(0, (int) this.counters[i]));
                buff.append((int) this.counters[i]);
                buff.append("#");
                buff.append("\n");
            }
        }
        return buff.toString();
    }

}
