/*
 * Base for the game's data records, each holding an id, a type byte, a name, a description and a
 * sort order. Subclasses read their fields in readFrom, starting with readBase, and save a
 * reference in writeTo; readRecord reads such a reference back by its type byte. Static type lists
 * and the has/is methods test a record's type, and the static string helpers build labels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class RecordBase {
	/**
	 * typesAll is the union of typesGroupA and typesGroupB; type 5 is in both.
	 */
	public static final byte[] typesGroupA = { 5,6,7,8,9,10 };
	public static final byte[] typesGroupB = { 5,11,12,13,14,15 };
	public static final byte[] typesAll = { 5,6,7,8,9,10,11,12,13,14,15 };
	
	public static final byte[] typesOne = { 1 };
	public static final byte[] typesTwo = { 2 };
	public static final byte[] typesSeventeen = { 17 };
	public static final byte[] typesFour = { 4 };
	
	private static byte[] typesValid = { 1,5,6,7,8,9,10,11,12,13,14,15 };
	
	/** 记录的ID */
    protected short id = -1;
    /** 记录的类型 */
    public byte type = -1;
    /** 记录的名字 */
    protected String name = "";
    /** 记录的描述 */
    protected String description = "";
    
    public int sortOrder = 0;
	public RecordBase(byte type) {
		this.type = type;
	}
	
	public abstract void readFrom(DataInputStream dis) throws IOException;
	public abstract void writeTo(DataOutputStream dos) throws IOException;
	
	public static RecordBase readRecord(DataInputStream dis) throws IOException {
		RecordBase obj = null;
		
		// The type byte written first by writeTo decides how the rest is read: most types give a
		// short id looked up in GameResources, so the record comes from the resources and not the
		// stream; any other type reads nothing more and returns null.
		int type = dis.readByte();
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 16:
		case 17:
			obj = GameResources.loadObject(dis.readShort());
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			obj = ObjectRecord.read(dis);
			break;
		case 4: {// 模板
			TemplateRange range = GameResources.getTower(dis.readShort());
			// The value byte is read even when the template id is unknown, so the stream stays at
			// the next record.
			byte value = dis.readByte();
			
			if (range == null) {
				obj = null;
			} else {
				TemplateEntry entry = new TemplateEntry();
				entry.template = range;
				entry.currentValue = value;
				entry.sortOrder = range.sortOrder;
				obj = entry;
			}
			break;
		}
		default:
			obj = null;
			break;
		}
		
		return obj;
	}
	
	/**
	 * Reads in this order: id, name, description, sortOrder; subclass readFrom methods call it
	 * before their own fields.
	 */
	protected final void readBase(DataInputStream dis) throws IOException {
		this.id = dis.readShort();
		this.name = dis.readUTF();
		this.description = dis.readUTF();
		this.sortOrder = dis.readShort();
		return;
	}
	
	/**
	 * 判断记录的类型是否是在给定的类型列表中
	 * @param types
	 * @return
	 */
	public final boolean hasType(byte[] types) {
		if (types == null) {
			return false;
		}
		for (int i = types.length - 1; i >= 0; --i) {
			if (type == types[i]) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断记录的类型是否是有效
	 * @return
	 */
	public final boolean hasValidType() {
		if (typesValid == null) {
			return false;
		}
		for (int i = typesValid.length - 1; i >= 0; --i) {
			if (type == typesValid[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks typesAll, so it is true for every type from 5 to 15.
	 */
	public final boolean isGroupB() {
		if (typesAll == null) {
			return false;
		}
		for (int i = typesAll.length - 1; i >= 0; --i) {
			if (type == typesAll[i]) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean isTypeOne() {
		if (typesOne == null) {
			return false;
		}
		for (int i = typesOne.length - 1; i >= 0; --i) {
			if (type == typesOne[i]) {
				return true;
			}
		}
		return false;
	}
	
	
	public final boolean isSpecialId() {
		if (id == 99) {
			return true;
		}
		return false;
	}
	
	public final boolean isTypeSixteen() {
		if (type == 16) {
			return true;
		}
		return false;
	}
	
	public static final String typeName(byte type){
		switch (type){
			case 1:
				return StringTable.getString(66);
			case 2:
				return StringTable.getString(67);
			// Type 2 gives string 67; type 1 and every other type give string 66.
			default:
				return StringTable.getString(66);
		}
	}
	
	/**
	 * Types 1 to 3 get their digit before string 13, 127 gives string 16 alone, and any other type
	 * gives its number before string 16, for example 5 gives "5" then string 16.
	 */
	public static final String typeLabel(byte type) {
		switch (type) {
			case 1:
				return "1"+StringTable.getString(13);
			case 2:
				return "2"+StringTable.getString(13);
			case 3:
				return "3"+StringTable.getString(13);
			case 127:
				return StringTable.getString(16);
			default:
				return type +StringTable.getString(16);
		}
	}
	public static final String typeLabelPlain(byte type) {
		
			
			switch (type) {
				case 1:
					return "1";
				case 2:
					return "2";
				case 3:
					return "3";
				case 127:
					return StringTable.getString(16);
				default:
					return type + StringTable.getString(16);
			}
}
	
	/**
	 * 末尾为逗号时改为句号，否则补上句号；为空时返回null
	 * @param sbuf
	 * @return
	 */
	public static StringBuffer appendSeparator(StringBuffer sbuf) {
		// A trailing period is kept; the buffer is changed in place and returned, so "a," becomes
		// "a." and "a" becomes "a.".
		if (sbuf.length() != 0){
			char ch = sbuf.charAt(sbuf.length()-1);
			if (",".equals(String.valueOf(ch))) {
				sbuf.setCharAt(sbuf.length() - 1, '.');
			} else if(!".".equals(String.valueOf(ch))) { //除逗号和句号以外，加句号
				sbuf.append(".");
			}
			return sbuf;
		}
		return null;
	}
	
	public String getDescription() {
		return description;
	}
	public String getName() {
		return name;
	}
	
	public short getId() {
		return id;
	}
	
	/**
	 * For example compareSymbol(5, 3) gives redHex, (3, 5) greenHex and (4, 4) blackHex, each
	 * passed through String.valueOf.
	 */
	public static final String compareSymbol(int v1,int v2){
		String symbol;
		if(v1>v2){
			symbol = String.valueOf(GameConfig.redHex);
		}else if(v1<v2){
			symbol = String.valueOf(GameConfig.greenHex);
		}else{
			symbol = String.valueOf(GameConfig.blackHex);
		}
		return symbol;
	}
}
