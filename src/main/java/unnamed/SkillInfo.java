/*
 * Reads a role id and a jagged table of shorts from a stream and formats them as one labelled
 * line. Given role 3, one layer, two entries and shorts 5 and 40, the table becomes {{5,40}}.
 * toString then gives role 3, then 5 under the first-entry label and 40 under the other label,
 * each followed by a comma, then "||".
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SkillInfo {
	public short[][] skillLevels = null;
	private byte roleId = 0;

	public final void read(DataInputStream in) throws IOException {
		this.roleId = in.readByte();
		byte layerCount = in.readByte();
		// A count of zero or less leaves skillLevels unchanged, which is null on a new object.
		if (layerCount > 0) {
			this.skillLevels = new short[layerCount][];

			for(int t = 0; t < layerCount; ++t) {
				byte entryCount = in.readByte();
				this.skillLevels[t] = new short[entryCount];

				for(int i = 0; i < entryCount; ++i) {
					this.skillLevels[t][i] = in.readShort();
				}
			}

		}
	}

	public final byte getRoleId() {
		return this.roleId;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\u89d2\u8272ID:");
		sb.append(this.roleId);
		sb.append(",");
		if (this.skillLevels != null) {
			int t = 0;

			for(int li = 0; t < this.skillLevels.length; ++t) {
				for(li = 0; li < this.skillLevels[t].length; ++li) {
					// Within each layer, the first value gets a different label from the rest.
					if (li == 0) {
						sb.append("\u7b49\u7ea7:");
						sb.append(this.skillLevels[t][li]);
					} else {
						sb.append("\u6280\u80fdID:");
						sb.append(this.skillLevels[t][li]);
					}

					sb.append(",");
				}

				sb.append("||");
			}
		}

		return sb.toString();
	}
}
