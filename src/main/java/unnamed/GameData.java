/*
 * Turns the save state into bytes and back, in one fixed order: header ints and long, chunks,
 * slots, data, stages, events, then two flags and the seed. toBytes returns null if anything
 * fails, while read lets the IOException through. A null chunks or events array is written as a
 * count of 0 and read back as null. slots, data and stages have no null check.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The save ("td" record). World.saveState fills it and restoreState reads it back; see there for
 * which World value each field holds.
 */
public final class GameData {
	public int flags = 0;
	public int version = 0;
	public int title = 0;
	public int width = 0;
	public int height = 0;
	public int format = 0;
	public long author = 0L;
	public byte[][] chunks = null;
	public Slot[] slots = null;
	public Vector extraList = null;
	public byte[] data = null;
	public Character[] stages = null;
	public Script[] events = null;
	public boolean enabled = false;
	public boolean locked = false;
	public short seed = 0;

	public final byte[] toBytes() {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArray);

		// Any exception, including a null slots, data or stages array, is caught here, so callers
		// must check for a null result.
		try {
			out.writeInt(this.flags);
			out.writeInt(this.version);
			out.writeInt(this.title);
			out.writeInt(this.width);
			out.writeInt(this.height);
			out.writeInt(this.format);
			out.writeLong(this.author);
			// 关卡快照
			if (this.chunks == null) {
				out.writeShort(0);
			} else {
				// Each chunk is written as an int length followed by its raw bytes.
				out.writeShort(this.chunks.length);
				for (int i = 0; i < this.chunks.length; i++) {
					out.writeInt(this.chunks[i].length);
					out.write(this.chunks[i]);
				}
			}
			// 物品栏: 空格子只写 false
			out.writeShort(this.slots.length);
			for (int i = 0; i < this.slots.length; i++) {
				if (this.slots[i] == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					// For a Card this writes only the type byte and the id.
					this.slots[i].item.writeTo(out);
					out.writeShort(this.slots[i].count);
				}
			}
			// extraList (World.extraList): nothing in the game adds to it, so it is not written
			out.writeShort(this.data.length);
			out.write(this.data);
			// 角色
			out.writeShort(this.stages.length);
			for (int i = 0; i < this.stages.length; i++) {
				// Each stage is length-prefixed so that read can cut out exactly its bytes.
				byte[] bytes = this.stages[i].serialize();
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			// 对话记录
			if (this.events == null) {
				out.writeShort(0);
			} else {
				out.writeShort(this.events.length);
				for (int i = 0; i < this.events.length; i++) {
					this.events[i].writeTo(out);
				}
			}
			out.writeBoolean(this.enabled);
			out.writeBoolean(this.locked);
			out.writeShort(this.seed);
			// The bytes are taken before finally closes the streams.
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
	 * Reads what toBytes wrote, in the same order.
	 */
	public static GameData read(DataInputStream in) throws IOException {
		GameData state = new GameData();
		state.flags = in.readInt();
		state.version = in.readInt();
		state.title = in.readInt();
		state.width = in.readInt();
		state.height = in.readInt();
		state.format = in.readInt();
		state.author = in.readLong();
		// readShort is signed, so a count of 0 or less leaves chunks null, matching how a null
		// array was written.
		int count = in.readShort();
		if (count > 0) {
			state.chunks = new byte[count][];
			for (int i = 0; i < count; i++) {
				state.chunks[i] = new byte[in.readInt()];
				in.readFully(state.chunks[i]);
			}
		}
		state.slots = new Slot[in.readShort()];
		for (int i = 0; i < state.slots.length; i++) {
			if (in.readBoolean()) {
				// readRecord reads the type byte that writeTo wrote first
				RecordBase item = RecordBase.readRecord(in);
				int n = in.readShort();
				if (item != null) {
					state.slots[i] = new Slot(item, n);
				}
			}
		}
		// extraList is not stored, so it always comes back as a new empty Vector.
		state.extraList = new Vector();
		state.data = new byte[in.readShort()];
		in.readFully(state.data);
		state.stages = new Character[in.readShort()];
		for (int i = 0; i < state.stages.length; i++) {
			// Each stage is parsed from its own byte array, so deserializeLegacy cannot read past
			// its record into later fields.
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			state.stages[i] = new Character();
			state.stages[i].deserializeLegacy(new DataInputStream(new ByteArrayInputStream(bytes)));
		}
		count = in.readShort();
		// As with chunks, a count of 0 or less leaves events null.
		if (count > 0) {
			state.events = new Script[count];
			for (int i = 0; i < count; i++) {
				state.events[i] = new Script();
				state.events[i].readFrom(in);
			}
		}
		state.enabled = in.readBoolean();
		state.locked = in.readBoolean();
		state.seed = in.readShort();
		return state;
	}
}
