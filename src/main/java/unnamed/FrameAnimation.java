/*
 * Plays a sequence of sprite frames that is read from a stream and drawn as parts of a
 * SpriteAnimation. Each frame has a hold time and a signed offset step. load fills the parallel
 * arrays and resets looping to unlimited. advance is called once per tick: it adds up the offsets,
 * moves the frame index and counts loops, and sets the index to -1 when the limit is used up. draw
 * paints the current frame, or the last frame once play has ended. copy shares the loaded arrays
 * but copies the playback state, so copies play independently.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 帧动画：从 SpriteAnimation 中选取部分帧，控制动画的播放、偏移和显示位置。
 * 每帧的偏移/时长存储为字节数组，加载时从 SpriteAnimation 获取实际的 SPRITE。
 */
public final class FrameAnimation {

    private int id = -1;         // 动画ID
    /**
     * load sets this to -1. With a limit of n the sequence plays n+1 times before it ends.
     */
    private int loopLimit = 0;   // 循环次数限制（-1表示无限循环）
    private byte[] offsetsX = null;  // 每帧X偏移量数组
    private byte[] offsetsY = null;  // 每帧Y偏移量数组
    private byte[] durations = null;  // 每帧显示时长（帧数）
    /**
     * Marked frame indices, which containsFrame compares with frameIndex.
     */
    private short[] frameSequence = null;  // 标记帧索引数组
    private int offsetX = 0;     // 当前X累计偏移
    private int offsetY = 0;     // 当前Y累计偏移

    private SpriteParts[] frames = null;  // 帧对象数组（指向 SpriteAnimation 中的实际 SPRITE）
    private int frameIndex = 0;     // 当前帧索引
    private int tick = 0;          // 当前帧已显示的帧数计数
    private int loopCount = 0;     // 已循环次数
    private boolean flipped = false;  // 是否水平翻转

    /**
     * 推进一帧。
     *
     * 1. 累加偏移量
     * 2. tick 增加，当超过当前帧时长时切换到下一帧
     * 3. 帧结束后：
     *    - 如果 loopLimit 不为 -1 且 loopCount >= loopLimit，标记动画结束（frameIndex=-1）
     *    - 否则循环计数+1，回到第0帧继续播放
     */
    public final void advance() {
        // After the sequence ends, frameIndex is -1 and this guard stops advance until
        // setFrameIndex moves it back into range.
        if (this.frames == null) {
            return;
        }
        if (this.frameIndex < 0 || this.frameIndex >= this.frames.length) {
            return;
        }
        // 累加偏移（有符号字节）
        this.offsetX += this.offsetsX[this.frameIndex];
        this.offsetY += this.offsetsY[this.frameIndex];
        this.tick++;
        // 每帧时长为 durations[frameIndex] + 1 帧
        if (this.tick > GraphicsUtil.toUnsigned((int) this.durations[this.frameIndex])) {
            this.tick = 0;
            this.frameIndex++;
        }
        // With loopLimit 2, the first wrap raises loopCount to 1 and the second to 2. The third
        // time the sequence ends it stops, so it has played three times.
        if (this.frameIndex >= this.frames.length) {
            if (this.loopLimit != -1 && this.loopCount >= this.loopLimit) {
                this.frameIndex = -1;  // 标记动画结束
                return;
            }
            // 循环播放：回到第0帧
            this.frameIndex = 0;
            this.loopCount++;
        }
    }

    /**
     * 绘制当前帧到指定位置。
     * 同时应用动画偏移和翻转。
     *
     * @param g 图形对象
     * @param x 绘制位置X坐标
     * @param y 绘制位置Y坐标
     */
    public final void draw(Graphics g, int x, int y) {
        if (this.frames == null) {
            return;
        }
        // A flipped animation mirrors only the X offset; Y is unchanged.
        int offX = this.flipped ? -this.offsetX : this.offsetX;
        int offY = this.offsetY;
        if (this.frameIndex >= 0 && this.frameIndex < this.frames.length) {
            this.frames[this.frameIndex].draw(g, x + offX, y + offY, this.flipped);
            return;
        }
        // frameIndex=-1（已结束）→ 绘制最后一个子帧
        this.frames[this.frames.length - 1].draw(g, x + offX, y + offY, this.flipped);
    }

    /**
     * 从二进制流加载动画数据，按索引从 SpriteAnimation 中获取实际帧。
     *
     * 数据格式：
     * - [1  byte]  动画ID
     * - [2  byte]  帧数量
     * - [1  byte]  标记帧数量，存在时后跟 N bytes 的帧索引
     * - [每帧 4 bytes]  SPRITE索引 + 时长 + X偏移 + Y偏移
     *
     * @param dis 数据输入流
     * @param sa  所属的精灵动画对象
     */
    public final void load(DataInputStream dis, SpriteAnimation sa) {
        try {
            // The id and sprite indices are read as unsigned bytes (0..255), but the frame count
            // is a signed short.
            this.id = GraphicsUtil.toUnsigned((int) dis.readByte());
            short frameCount = dis.readShort();
            this.loopLimit = -1;  // 默认无限循环
            this.durations = new byte[frameCount];
            this.offsetsX = new byte[frameCount];
            this.offsetsY = new byte[frameCount];
            this.frames = new SpriteParts[frameCount];
            // The marked-frame count is a signed byte. A value of 0 or above 127 (read as
            // negative) skips the list and leaves any earlier frameSequence in place.
            byte seqLen = dis.readByte();
            // 标记帧索引（可选）：
            if (seqLen > 0) {
                this.frameSequence = new short[seqLen];
                for (int i = 0; i < seqLen; i++) {
                    short seqIdx = GraphicsUtil.toUnsigned(dis.readByte());
                    this.frameSequence[i] = seqIdx;
                }
            }
            // 读取每个子帧
            for (int i = 0; i < frameCount; i++) {
                int spriteIdx = GraphicsUtil.toUnsigned((int) dis.readByte());
                // 按索引引用原始 SPRITE
                this.frames[i] = sa.getPart(spriteIdx);
                // The hold time is stored raw and converted to unsigned in advance. The offsets
                // stay signed, so each step is -128..127 pixels.
                this.durations[i] = dis.readByte();
                this.offsetsX[i] = dis.readByte();
                this.offsetsY[i] = dis.readByte();
            }
        } catch (IOException e) {
            IOException e2 = e;
            e.printStackTrace();
        }
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final void setFrameIndex(int index) {
        this.frameIndex = index;
    }

    public final void setLoopLimit(int loopLimit) {
        this.loopLimit = loopLimit;
    }

    public final int getLoopLimit() {
        return this.loopLimit;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * 创建浅拷贝。
     * 拷贝引用类型的数组/帧指针（不深拷贝），当前帧状态也一并拷贝。
     */
    public final FrameAnimation copy() {
        // Since load only ever assigns new arrays, a later load on either object does not change
        // the other's data.
        FrameAnimation f = new FrameAnimation();
        f.id = this.id;
        f.loopLimit = this.loopLimit;
        // 拷贝数组引用（共享原始数据）
        f.offsetsX = this.offsetsX;
        f.offsetsY = this.offsetsY;
        f.durations = this.durations;
        f.offsetX = this.offsetX;
        f.offsetY = this.offsetY;
        f.frameIndex = this.frameIndex;
        f.tick = this.tick;
        f.loopCount = this.loopCount;
        f.frames = this.frames;  // 共享帧对象引用
        f.flipped = this.flipped;
        f.frameSequence = this.frameSequence;
        return f;
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Reports true whenever loopLimit is negative, including the default -1, whatever the frame
     * index.
     */
    public final boolean isFinished() {
        return this.loopLimit < 0 || this.frameIndex == -1;
    }

    public final boolean isFlipped() {
        return this.flipped;
    }

    /**
     * 判断当前帧是否在标记帧列表中。
     * 如果 frameSequence 为 null 或空，返回 false。
     */
    public final boolean containsFrame() {
        // With a sequence of {2, 5}, this returns true only while frameIndex is 2 or 5.
        if (this.frameSequence == null || this.frameSequence.length == 0) {
            return false;
        }
        for (int i = 0; i < this.frameSequence.length; i++) {
            if (this.frameSequence[i] == this.frameIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts marked frames, not the frames in the animation.
     */
    public final int getFrameCount() {
        if (this.frameSequence == null || this.frameSequence.length == 0) {
            return 0;
        }
        return this.frameSequence.length;
    }
}
