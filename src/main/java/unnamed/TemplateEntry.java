/*
 * A template reference with a current value, built by readRecord for type 4. Id and name come from
 * the referenced TemplateRange, so template must be set before they are used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TemplateEntry extends RecordBase {

	public TemplateRange template = null;
	public byte currentValue = 0;
	
	
	public TemplateEntry() {
		super((byte)4);
	}
	
	public final void readFrom(DataInputStream dis) {
		return;
	}
	
	/**
	 * Writes type, template id and currentValue in the order readRecord's type 4 case reads them
	 * back; readFrom reads nothing because readRecord fills the fields.
	 */
	public final void writeTo(DataOutputStream dos) throws IOException {
		dos.writeByte(type);
		dos.writeShort(template.id);
		dos.writeByte(currentValue);
		return;
	}
	
	public final short getId() {
		return template.id;
	}
	
	/**
	 * A currentValue of 3 gives the template name followed by (+3).
	 */
	public final String getName() {
		return template.name + "(+" + currentValue + ")";
	}
	
	public final String getDescription() {
		return getName();
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("模板名字:");
		buffer.append(template.name);
		buffer.append(", ");
		buffer.append("模板等级:");
		buffer.append(template.level);
		buffer.append(", ");
		buffer.append("模板最小值:");
		buffer.append(template.minValue);
		buffer.append(", ");
		buffer.append("模板最大值:");
		buffer.append(template.maxValue);
		buffer.append(", ");
		buffer.append("当前值:");
		buffer.append(currentValue);
		buffer.append(", ");
		return super.toString() + buffer.toString();
	}
}
