/*
 * A template record read from data: the base fields, then level, minValue and maxValue as bytes.
 * writeTo writes nothing, and TemplateEntry saves only its id, with readRecord getting the
 * template back through GameResources.getTower.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TemplateRange extends RecordBase {
	
	public byte level = 0;
	public byte minValue = 0;
	public byte maxValue = 0;
	
	public TemplateRange(byte type) {
		super(type);
	}
	
	public final void readFrom(DataInputStream dis) throws IOException {
		readBase(dis);
		// These three bytes must follow the base fields in the data file in this order.
		level = dis.readByte();
		minValue = dis.readByte();
		maxValue = dis.readByte();
		return;
	}
	
	public final void writeTo(DataOutputStream dos) {
		return;
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("等级:");
		buffer.append(level);
		buffer.append(", ");
		buffer.append("最小值:");
		buffer.append(minValue);
		buffer.append(", ");
		buffer.append("最大值:");
		buffer.append(maxValue);
		buffer.append(", ");
		return super.toString() + buffer.toString();
	}

	public final String getDescription() {
		return getName();
	}
}
