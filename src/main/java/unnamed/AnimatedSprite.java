package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite that extends TileSprite with frame-based animation capabilities.
 * Tracks the current animation, its playback state and a queue of animations
 * to play next.
 */
public class AnimatedSprite extends TileSprite {
    // ---- Flags ----
    public boolean disabled = false;// Whether direction-based animation switching is disabled

    // ---- Private Fields ----
    private String name = "";   // Name/identifier of the animation source

    private SpriteAnimation source = null;// Reference to the animation data source

    protected FrameAnimation animation = null;  // Current active animation (null if no animation playing)

    public int currentId = -1;// Current playing animation ID

    // ---- Playback State ----
    public int frameOffset = 0;

    public int duration = 0;

    public int currentIndex = -1;

    // ---- Queue System ----
    public Vector queue = new Vector();// Queue of animation playback commands


    /**
     * Not read by this class; Npc sets it when the facing direction is 0.
     */
    public boolean looping = false;



    private boolean paused = false;

    // ---- Constructors ----
    protected AnimatedSprite(byte type) {
        super((byte)2);
    }

    /**
     * Takes its name from the source, so reload() later resolves the same source by name.
     */
    public AnimatedSprite(SpriteAnimation source) {
        super((byte)6);
        setSource(source);
    }

    /**
     * Leaves source null, so nothing plays until reload() or setSource() provides one.
     */
    public AnimatedSprite(String name) {
        super((byte)6);

        this.name = name;
    }

    // ---- Animation Control ----
    /**
     * Plays the given animation from frame 0 with a loop limit of -1.
     *
     * @param animId Animation ID to play
     */
    public final void playOnce(int animId) {
        playInternal(animId, 0, -1, false, false);
    }

    /**
     * Plays the given animation from frame 0 with the given loop limit.
     *
     * @param animId    Animation ID to play
     * @param loopLimit Loop limit passed to the animation
     */
    public final void play(int animId, int loopLimit) {
        playInternal(animId, 0, loopLimit, false, false);
    }

    /**
     * Restarts the given animation from frame 0 with the given loop limit,
     * even if it is already playing. The flipped argument is not used.
     *
     * @param animId    Animation ID to play
     * @param loopLimit Loop limit passed to the animation
     */
    public final void playWithFlag(int animId, int loopLimit, boolean flipped) {
        playInternal(animId, 0, loopLimit, false, true);
    }

    /**
     * Switches to the given animation if a source is loaded and the animation is
     * missing, has another ID or flip state, or a restart is requested.
     *
     * @param animId     Animation ID to play
     * @param frameIndex Frame index to start at
     * @param loopLimit  Loop limit passed to the animation
     * @param flipped    Whether the animation is flipped
     * @param restart    Whether to restart even if the same animation is playing
     */
    public final void playInternal(int animId, int frameIndex, int loopLimit, boolean flipped,
                                   boolean restart) {
        // Only play if source is loaded and the animation needs to change
        if (source != null)
            if (animation == null || currentId != animId || animation.isFlipped() != flipped || restart) {

                currentId = animId;// Update current playing animation ID
                // Can give null; currentId is still updated, and the next call retries because
                // animation is null.
                animation = source.fireEvent(animId, flipped);// Get the animation from the source
                if (animation != null) {// Configure animation settings
                    animation.setFlipped(flipped);
                    animation.setFrameIndex(frameIndex);
                    animation.setLoopLimit(loopLimit);
                }
            }
    }

    /**
     * Advances the current animation. When it is ready, starts the next
     * queued animation, if any.
     */
    public final void update() {
        if (animation == null) return;
        animation.advance();
        // Entries play one at a time in the order added, each only after the previous one reports
        // ready.
        if (isReady() && queue.size() > 0) {
            int[] iArr = (int[])queue.elementAt(0);
            queue.removeElementAt(0);
            // Queued entries always play from frame 0 and unflipped.
            play(iArr[0], iArr[1]);
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (animation == null) return;
        animation.draw(g, x, y);
    }

    // ---- Resource Management ----
    /**
     * Reloads the animation source from the resource system.
     * Re-fetches the SpriteAnimation by the stored name string.
     */
    public final void reload() {
        source = SpriteAnimation.getAnimation(name);
    }

    /**
     * Also true when no animation is set, but update() returns before the queue while animation is
     * null.
     */
    public final boolean isReady() {
        if (animation != null && !animation.isFinished()) return false;
        return true;
    }

    /**
     * Selects the animation for the current direction: the active one when isOn
     * is true, otherwise the idle one (three IDs lower). Direction 0 is flipped.
     *
     * @param isOn Whether to use the active animation
     */
    public final void applyState(boolean isOn) {
        // A disabled sprite keeps whatever animation it has, regardless of direction.
        if (disabled) return;
        int animId = 0;
        boolean flipped = false;
        switch (direction) {
            case 0:
                animId = 4;
                flipped = true;
                break;
            case 1:
                animId = 4;
                break;
            case 2:
                animId = 5;
                break;
            case 3:
                animId = 3;
                break;
            default:
                break;
        }
        // The idle ID is the active ID minus 3. Direction 0 or 1 gives 4 or 1, 2 gives 5 or 2, and
        // 3 gives 3 or 0. Any other direction gives 0 or -3.
        int targetIndex = isOn ? animId : animId - 3;

        // Same check as in playInternal; without restart, an unchanged animation keeps its frame.
        if (animation == null || currentId != targetIndex || flipped != animation.isFlipped())
            playInternal(targetIndex, 0, -1, flipped, false);
    }

    /**
     * Releases the animation source and current animation.
     * Call this when the sprite is no longer needed to free resources.
     */
    public final void release() {
        // Afterwards nothing plays until setSource() or reload().
        source = null;
        animation = null;
    }

    // ---- Queue System ----
    /**
     * Enqueues an animation to be played after the current one finishes.
     * The queue entry contains [animId, loopLimit].
     *
     * @param animId    Animation ID to enqueue
     * @param loopLimit Loop limit used when it is played
     */
    public final void enqueue(int animId, int loopLimit) {
        // update() reads element 0 as the ID and element 1 as the loop limit.
        queue.addElement(new int[] {
                animId, loopLimit
        });
    }

    // ---- State Queries ----
    /**
     * Checks the current animation's frame state.
     *
     * @return true if there is a current animation and its check succeeds
     */
    public final boolean isFinished() {
        // Uses containsFrame, not the isFinished check that isReady() relies on.
        if (animation != null && animation.containsFrame()) return true;
        return false;
    }

    // ---- Accessors ----
    /**
     * Returns the current frame index of the active animation.
     *
     * @return Frame index, or -1 if no animation is active
     */
    public final int getFrame() {
        if (animation == null) return -1;
        return animation.getFrameIndex();
    }

    /**
     * Returns whether the current animation is flipped.
     *
     * @return true if flipped, false if not or no animation
     */
    public final boolean isLooping() {
        // Reports the current animation's flip state, not the looping field.
        if (animation == null) return false;
        return animation.isFlipped();
    }

    /**
     * Returns the current FrameAnimation being played.
     * Returns null if no animation is active.
     *
     * @return The current FrameAnimation, or null
     */
    public final FrameAnimation getAnimation() {
        return animation;
    }

    /**
     * Returns the loop limit of the current animation.
     *
     * @return The loop limit, or -1 if no animation
     */
    public final int getCurrentIndex() {
        // Returns the loop limit, not the currentIndex field.
        if (animation == null) return -1;
        return animation.getLoopLimit();
    }

    /**
     * Returns the name/identifier of this animated sprite.
     *
     * @return The sprite name
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name/identifier of this animated sprite.
     * Does not reload or change the source.
     *
     * @param name The new sprite name
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the SpriteAnimation source and takes over its name
     * (empty if the source is null).
     *
     * @param source The SpriteAnimation source, or null
     */
    public final void setSource(SpriteAnimation source) {
        this.source = source;
        // Overwrites any name set earlier with setName().
        this.name = (source == null ? "" : source.getName());
    }

    public final SpriteAnimation getSource() {
        return source;
    }
}
