package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Non-player character that extends Character with spawn configuration data
 * and a simple wandering behaviour around its home position.
 */
public final class Npc extends Character {
    // ---- AI State ----
    public int state = 0;     // AI mode (1 = wander within range)

    public short rangeX = 0;   // Wander range around home in tiles (X axis)

    public short rangeY = 0;   // Wander range around home in tiles (Y axis)

    public int homeX = 0;   // Home tile X position

    public int homeY = 0;   // Home tile Y position

    public int targetId = -1;

    // ---- Movement ----
    public byte moveType = 1;  // Movement type (2 = extra data follows in the spawn record)

    public int flags = 0;  // Bitfield flags (bit 25 is tested by allowsDefeat)

    public int[] enemyIds = new int[4];// Ids of the fighters a move-type-2 NPC brings into battle

    // ---- Spawn Flags ----
    public boolean hostile = false;

    public boolean present = false;

    public boolean fought = false;

    // ---- Private State ----
    private int att = 0;         // Remaining walk distance of the current step sequence

    private long nextAttackTime = 0L;  // Earliest time (ms) for the next wander attempt

    // ---- Constructor ----
    public Npc() {
        kind = 1;
    }

    // ---- Core Update Methods ----
    /**
     * Per-frame AI update. While wandering is enabled, continues the current step
     * sequence; otherwise, once the delay has passed, scans directions from a random
     * start for a passable tile within range of home and starts walking toward it.
     */
    public final void applyPending() {
        // State 1 = wander and move range is set
        if (state == 1 && (rangeX != 0 || rangeY != 0)) {
            // No step sequence running and the delay has passed
            if (att <= 0 && nextAttackTime < System.currentTimeMillis()) {
                nextAttackTime = System.currentTimeMillis() + 3000L + GraphicsUtil.random(-2000);// Randomized delay before the next attempt
                Level tileCheck = World.instance.level;// Tile checker of the current level

                // Random starting direction for scanning
                for (int dir = GraphicsUtil.random(4);dir <= 3;dir++) {
                    setDirection(dir);

                    // Check if the tile ahead is passable
                    int[] is = getTilePosition();
                    if (tileCheck.isPassable(is[0], is[1]) &&// Must be passable
                            Math.abs(is[0] - homeX) <= rangeX &&// Within X range of home
                            Math.abs(is[1] - homeY) <= rangeY) {// Within Y range of home
                        applyState(true);// Start the active animation for this direction
                        // Each frame below moves 2 and subtracts 2, so 16 gives 8 frames and 16
                        // units of travel in the chosen direction.
                        att = 16;// Length of the step sequence
                        return;
                    }
                }
            } else if (att > 0) {
                move(direction, 2);// Step forward at speed 2
                att -= 2;
                if (att <= 0) {
                    applyState(false);// Return to the idle animation when the sequence ends
                }
            }
        }
    }

    /**
     * Deserializes NPC spawn data from the level map file.
     * Reads character properties, AI configuration, position, and optional extra data.
     *
     * @param in The DataInputStream containing NPC spawn data
     */
    public final void deserialize(DataInputStream in) throws IOException {
        // Fields are read in a fixed order; any change here must match the level file layout.
        index = in.readShort();// NPC index within level's npc list
        displayName = in.readUTF();
        setName(in.readUTF());// Sprite animation name

        attackStyle = (in.readByte());

        // Position in world pixels (map coordinates << 4 for tile size)
        pixelX = (in.readShort()) << 4;
        pixelY = (in.readShort()) << 4;

        // AI configuration
        targetId = (in.readByte());
        visible = (in.readByte()) == 1;// Visible flag
        hostile = (in.readByte()) == 1;
        present = (in.readByte()) == 1;

        state = in.readByte();// Initial AI state
        rangeX = (in.readShort());// Wander range X (tiles)
        rangeY = (in.readShort());// Wander range Y (tiles)
        // Must run after pixelX and pixelY are set, so home is the spawn tile that the wander
        // range is measured from.
        homeX = getTileX();// Home position in tile coordinates
        homeY = getTileY();

        // Direction and initial animation state
        setDirection(in.readByte());
        disabled = in.readBoolean();
        if (disabled) {
            frameOffset = 0;
        } else {
            // Map facing direction to the idle animation
            switch (direction) {
                case 0:
                case 1:
                    frameOffset = 4;
                    break;
                case 2:
                    frameOffset = 5;
                    break;
                case 3:
                    frameOffset = 3;
                    break;
                default:
                    frameOffset = 0;
                    break;
            }
            // Lowers the active IDs to idle ones, as applyState does: directions 0 and 1 give 1, 2
            // gives 2, 3 gives 0, anything else gives -3.
            frameOffset -= 3;
            looping = direction == 0;// Direction 0 uses the mirrored sprite
        }

        // Movement type and extra configuration
        moveType = in.readByte();
        // Only type 2 carries the extra 12 bytes: one int, then four shorts.
        if (moveType == 2) {
            // Move type 2: read additional configuration
            flags = in.readInt();
            enemyIds[0] = in.readShort();

            enemyIds[1] = in.readShort();
            enemyIds[2] = in.readShort();
            enemyIds[3] = in.readShort();
        }
    }

    /**
     * Serializes this NPC's current runtime state for save game persistence.
     * Writes tile position, visibility/hostile flags, facing direction,
     * animation state, sprite name and rank to a byte stream.
     *
     * @return Serialized NPC state as byte array, or null on I/O error
     */
    public final byte[] updateMount() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            out.writeShort(getTileX());
            out.writeShort(getTileY());

            // Pack visible, hostile, and secondary visible into a single bitmask byte
            int bits = (visible ? 1 : 0) << 2 |
                    (hostile ? 1 : 0) << 1 |
                    (present ? 1 : 0);
            out.writeByte((byte)bits);
            out.writeByte(direction);

            // Current animation ID (-1 if no animation)
            out.writeByte(animation == null ? -1 : currentId);

            out.writeByte(targetId);

            // Sprite name (empty string if null)
            String str = getName();
            // writeUTF cannot take null, so a missing name is written as an empty string.
            out.writeUTF(str == null ? "" : str);

            // Animation frame and flip state (-1 / false if no animation)
            out.writeByte(animation == null ? -1 : animation.getFrameIndex());
            out.writeBoolean(animation == null ? false : animation.isFlipped());
            out.writeByte(attackStyle);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null instead of a partial record when writing fails.
            return null;
        } finally {
            // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray below
            // still returns the written bytes.
            GraphicsUtil.close(byteOut);
            GraphicsUtil.close(out);
        }
        return byteOut.toByteArray();
    }

    public final boolean allowsDefeat() {
        // Shift binds tighter than &, so this tests bit 25: flags 0x02000000 returns true.
        return (flags >> 24 & 2) != 0;
    }
}
