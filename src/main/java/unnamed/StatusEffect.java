/*
 * Holds one status effect: an id, a round count, a hit rate, a percent and a step. Instances are
 * parsed from a data stream or duplicated with copy. Rounds count down through decrementRounds
 * until isExpired reports zero. The value 127 stands for unlimited rounds and is never
 * decremented. getName turns an id, plus the sign of a percent for three ids, into a string-table
 * entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 状态效果 <br>
 * 职责：<br>
 * 1.保存状态的id <br>
 * 2.保存状态的回合数 <br>
 * 3.保存状态的命中概率 <br>
 * 4.保存状态的附带效果中的百分比 <br>
 * 5.保存递增减比率<br> 
 */
public final class StatusEffect {
    
    //回合数为此值时不递减，表示无限回合
    private static byte noLimit=127;
    //状态的id

    public byte id=0;
    //状态的回合数
    public byte rounds=0;

    //状态的命中概率
    public byte hitRate=0;
    //状态的附带效果中的百分比
    public short percent=0;
    //状态的附带效果的递增减比率
    private byte step=0;

    /**
     * 私有构造器 <br>
     * @param ID 状态的id
     * @param rounds 状态的回合数
     * @param hitRate 状态的命中概率
     * @param percent 状态的百分比
     * @param step 状态的递增减比率
     */
    private StatusEffect(byte ID,byte rounds,byte hitRate,short percent,byte step){
        // The constructor is private, so instances come only from read or copy.
        id=ID;
        this.rounds=rounds;
        this.hitRate=hitRate;
        this.percent=percent;
        this.step=step;
        
    }

    /**
     * 读取状态效果 <br>
     * @param is 与数据脚本对应的输入流 <br>
     * @return 输入流中数据所对应的StatusEffect的对象 <br>
     * @throws IOException
     */
    public static StatusEffect read(DataInputStream is) throws IOException {
        // Fields are read in a fixed order of byte, byte, byte, short, byte, which is 6 bytes per
        // record. Reordering these reads would misparse every later record.
        byte ID=is.readByte();//状态的id
        byte rounds=is.readByte();//状态的回合数
        byte hitRate=is.readByte();//状态的命中概率
        short percent=is.readShort();//状态的百分比
        byte step=is.readByte();//状态的递增减比率
        return new StatusEffect(ID,rounds,hitRate,percent,step);
    }

    public static StatusEffect copy(StatusEffect e) {
        // Builds a separate object with all five fields, so counting down the copy's rounds leaves
        // the source unchanged.
        return new StatusEffect(e.id,e.rounds,e.hitRate,e.percent,e.step);
    }

    public static final String getName(int id,int percent) {
        // Unlisted ids fall back to the same entry as id 0.
        switch(id) {
        case 0: return StringTable.getString(138);
        case 1: return StringTable.getString(139);
        case 2: return StringTable.getString(140);
        case 3: return StringTable.getString(141);
        case 4: return StringTable.getString(142);
        case 5: return StringTable.getString(143);
        case 6: return StringTable.getString(144);

        case 11:
            // For ids 11 to 13, the name depends on the sign of percent. For example, id 12 with
            // percent -10 gives entry 152.
            if(percent==0) {
                return StringTable.getString(145);
            }
            if(percent<0) {
                return StringTable.getString(151);
            }
            return StringTable.getString(148);

        case 12:
            if(percent==0) {
                return StringTable.getString(146);
            }
            if(percent<0) {
                return StringTable.getString(152);
            }
            return StringTable.getString(149);

        case 13:
            if(percent==0) {
                return StringTable.getString(147);
            }
            if(percent<0) {
                return StringTable.getString(153);
            }
            return StringTable.getString(150);

        case 44: return StringTable.getString(154);

        case 77: return StringTable.getString(155);

        case 100: return StringTable.getString(156);

        default: return StringTable.getString(138);
        }
    }

    public final boolean isSpecialId() {
        // True exactly for the three ids whose name depends on percent.
        return (id==11||id==12||id==13);
    }

    public final String toString() {
        StringBuffer b=new StringBuffer();
        b.append("ID:");
        b.append(id);
        b.append(", ");
        b.append("名字:");
        // percent 0 is passed here, so ids 11 to 13 always show their zero-percent name in this
        // text.
        b.append(getName(id,0));
        b.append(", ");
        b.append("回合数:");
        b.append(rounds);
        b.append(", ");
        b.append("命中机率:");
        b.append(hitRate);
        b.append(", ");
        b.append("百分比:");
        b.append(percent);
        b.append(", ");
        b.append("递增减:");
        b.append(step);
        b.append(", ");
        return b.toString();
    }

    public final void decrementRounds() {
        // A count of 0 stays at 0, and 127 is left untouched. For example, rounds 2 becomes 1,
        // then 0, then stays 0.
        if(rounds==0||rounds==noLimit) {
            return;
        }
        rounds--;
    }

    public final boolean isExpired() {
        // An unlimited effect keeps rounds at 127, so decrementRounds never brings it here.
        return rounds==0;
    }
}
