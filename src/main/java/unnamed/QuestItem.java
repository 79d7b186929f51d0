package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Quest item (type 2): a record with only the base fields, read through RecordBase.
 */
public final class QuestItem extends RecordBase {
    public QuestItem(byte type) {
        super(type);
    }

    /**
     * Reads the record data from a DataInputStream using the base format of RecordBase.
     *
     * @param in The input stream to read from
     * @throws IOException If reading fails
     */
    public final void readFrom(DataInputStream in) throws IOException {
        // Reads the definition from /td_i.dat. writeTo writes only the reference that a save keeps,
        // which the save's reader looks up by id, as for the other records.
        super.readBase(in);
    }

    /**
     * Writes the record data to a DataOutputStream.
     * Writes the type byte followed by the ID short.
     *
     * @param out The output stream to write to
     * @throws IOException If writing fails
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        // Three bytes in all: the type byte, then the ID as a short.
        out.writeByte(type);
        out.writeShort(id);
    }
}
