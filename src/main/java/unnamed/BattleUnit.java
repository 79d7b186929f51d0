/*
 * Drives one combatant through a battle: it wraps a Character and runs that character's chosen
 * action as a state machine that advances one step each time update is called. The phase field
 * picks the action and the state field picks the step. Many steps wait, through areBothSettled,
 * until the overlays and effects queued with addEffect and addOverlay have been drained by
 * updateSprites. Status effects live in the actions vector and are mirrored into the flags array
 * by setFlagsOn and clearFlagsOn, which the predicates and checkFlag read. Hit results are written
 * into the shared outcome array and passed to BattleScreen, and applyOutcome adds chosen slots of
 * such an array to hp and mp.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import game.GameView;
import javax.microedition.lcdui.Graphics;

public final class BattleUnit   {
    /**
     * The controlled character; the constructor assigns the parameter as its final step, after
     * first clearing it, so the field ends up holding the argument.
     */
    public Character unit;
   
    /**
     * Home position the unit walks back to in phase 0 state 9 and phase 4 state 3; a defeated unit
     * is snapped straight to it instead.
     */
    public int targetX;
    
    public int targetY;
    /**
     * Frame number of the last animation frame that produced a hit, so each frame resolves at most
     * once; -1 means no frame has resolved yet in the current swing or effect.
     */
    private int lastSeen;
    
    /**
     * Active StatusEffect objects; a second effect with the same id refreshes the existing entry
     * instead of adding another, and every change here is paired with setFlagsOn or clearFlagsOn
     * so flags stays in step.
     */
    public Vector actions;
    /**
     * DamageText items, drawn and updated until they come to rest; while any remain the unit is
     * not settled, which holds back every waiting step.
     */
    private Vector overlays;
    /**
     * AnimatedSprite items played over the unit; each is dropped once it reports isReady, and
     * while any remain the unit is not settled.
     */
    private Vector effects;
    
    /**
     * Value update returns: 1 after any finished action and 10 after a successful escape; setMode
     * lets callers put other values here, which update returns unchanged while an action runs.
     */
    private byte mode;
    /**
     * Step within the current phase; -1 is the start of a turn (beginTurn), 0 waits in canStart,
     * and 1 and above are phase-specific.
     */
    private byte state;
    /**
     * Twenty status slots written by setFlagsOn, setFlag and applyOutcome. Slot 0 is read by
     * isLocked, 1 by isBlocked, 3 by isConfused, 8, 9, 10 and 12 by the other predicates, and 16
     * by isDefeated. Slot 18 is raised by the defend phase and cuts incoming damage to 75%.
     */
    private byte[] flags;
    /**
     * Fifteen result slots, reused and zeroed by each compute call and returned by reference, so a
     * caller holding the array sees it overwritten by the next computation. Slots 9, 10, 6 and 14
     * go to the defender; slots 1, 5 and 13 go to the attacker; 4, 11 and 12 carry the
     * extra-attack, counter and evade rolls.
     */
    private int[] outcome;
    
    /**
     * Number of swings made in the current melee combo; starts at 1 and is set back to 1 when the
     * combo ends.
     */
    private byte stepCount;
    /**
     * Animation index of the current swing; starts as a random 1 or 2, then alternates between 9
     * and 8 on extra swings.
     */
    private byte facing;
    
    /**
     * Chosen action: 0 melee, 1 skill, 2 defend, 3 item, 4 escape; -1 means none, and reset puts
     * it back to -1.
     */
    public byte phase;
    /**
     * Skill in phase 1 and Equipment in phase 3; update and the helpers cast it to the type that
     * matches the phase.
     */
    public RecordBase target;
    /**
     * Units the action affects. Melee code only proceeds when this holds exactly one unit; skills
     * and items loop over all of them.
     */
    public Vector followers;
    /**
     * Animation loaded for the current skill. updateTargets finds the matching sprites on each
     * follower by comparing their getSource with this object by identity.
     */
    private SpriteAnimation mark;
    /**
     * Set when the shouldCounter roll succeeds during a skill; it pauses the screen around the
     * cast and makes computeRangedOutcome double damage into slot 6.
     */
    private boolean moved;
    /**
     * Set only when tryEscape succeeds; it suppresses the walk back and makes the finished escape
     * return mode 10.
     */
    private boolean stalled;
    
    /**
     * Starts idle: phase -1, state -1, mode 1, combo count 1, facing 1, no target, and all flags
     * and outcome slots zero.
     */
    public BattleUnit(Character unit) {
        this.unit = null;
        this.targetX = 0;
        this.targetY = 0;
        this.lastSeen = -1;
        this.actions = new Vector();
        this.overlays = new Vector();
        this.effects = new Vector();
        this.mode = 1;
        this.state = -1;
        this.flags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.outcome = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.stepCount = 1;
        this.facing = 1;
        this.phase = -1;
        this.target = null;
        this.followers = new Vector();
        this.mark = null;
        this.moved = false;
        this.stalled = false;
        this.unit = unit;
    }
    
    /**
     * A null follower is ignored; the same unit can be added twice, because nothing checks for
     * duplicates.
     */
    public final void addFollower(BattleUnit follower) {
        if (this.followers == null) {
            this.followers = new Vector();
        }

        if (follower != null) {
            this.followers.addElement(follower);
        }

    }
    
    /**
     * Applies one effect to this unit and returns true only if it was added. Special-id effects
     * are always added. An effect with rounds above 0 is added unless the unit is an immune kind-3
     * Enemy. Rounds of 0 or less is a removal request: id 100 removes every non-special action,
     * and any other id removes actions with that id. Removals always return false, so
     * filterTargets leaves them out of its accepted list.
     */
    private boolean processAction(StatusEffect effect) {
        if (effect.isSpecialId()) {
            this.addAction(effect);
            return true;
        } else {
            if (effect.rounds > 0) {
                if (this.unit.kind == 3 && ((Enemy)this.unit).isImmune() && !effect.isSpecialId()) {
                    return false;
                }

                this.addAction(effect);
                return true;
            } else {
                // Receiving id 44 while already defeated revives the controller's state: idle
                // animation, no actions, mode 1, every flag cleared (including 16, so only hp now
                // decides isDefeated) and state -1.
                if (effect.id == 44 && this.isDefeated()) {
                    this.unit.playWithFlag(0, -1, true);
                    this.actions.removeAllElements();
                    this.mode = 1;

                    for(int i = 0; i < this.flags.length; ++i) {
                        this.flags[i] = 0;
                    }

                    this.state = -1;
                }

                if (this.actions != null) {
                    // Matches are gathered first and removed in a second pass, so the Vector is
                    // never changed while its Enumeration is walking it.
                    Vector matching = new Vector();
                    Enumeration elements = this.actions.elements();

                    StatusEffect current;
                    while(elements.hasMoreElements()) {
                        current = (StatusEffect)elements.nextElement();
                        if (effect.id == 100) {
                            if (!current.isSpecialId()) {
                                matching.addElement(current);
                            }
                        } else if (current.id == effect.id) {
                            matching.addElement(current);
                        }
                    }

                    for(int i = 0; i < matching.size(); ++i) {
                        current = (StatusEffect)matching.elementAt(i);
                        // Removing effect 6, or clearing everything with id 100, while flag 12 is
                        // up also cancels the pending action: phase -1 and no followers. canStart
                        // then skips the turn.
                        if ((current.id == 6 || effect.id == 100) && this.isBlinded()) {
                            this.phase = -1;
                            this.followers.removeAllElements();
                        }

                        this.clearFlagsOn(current);
                        this.actions.removeElement(current);
                    }
                }

                return false;
            }
        }
    }
    
    /**
     * Adds an effect or refreshes an existing one with the same id by copying percent and rounds
     * into it, so at most one action per id is ever stored. Flags are set again in both cases. A
     * null effect is ignored.
     */
    private void addAction(StatusEffect effect) {
        if (this.actions == null) {
            this.actions = new Vector();
        }

        if (effect != null) {
            Enumeration elements = this.actions.elements();

            StatusEffect existing;
            while(elements.hasMoreElements()) {
                if ((existing = (StatusEffect)elements.nextElement()).id == effect.id) {
                    existing.percent = effect.percent;
                    existing.rounds = effect.rounds;
                    this.setFlagsOn(effect);
                    return;
                }
            }

            // Flag 19 is raised only when effect 6 is first added; clearFlagsOn clears it again
            // when that effect is removed.
            if (effect.id == 6) {
                this.setFlag((byte)19, (byte)1);
            }

            this.actions.addElement(effect);
            this.setFlagsOn(effect);
        }
    }

    /**
     * Removes every action whose isExpired is true and clears its flags. It runs at the end of
     * each finished action, so effects whose rounds ran out in beginTurn still take part in the
     * turn before they go.
     */
    private void removeExpired() {
        if (this.actions != null) {
            Vector expired = new Vector();
            Enumeration elements = this.actions.elements();

            while(elements.hasMoreElements()) {
                StatusEffect effect;
                if ((effect = (StatusEffect)elements.nextElement()).isExpired()) {
                    expired.addElement(effect);
                }
            }

            for(int i = 0; i < expired.size(); ++i) {
                StatusEffect effect = (StatusEffect)expired.elementAt(i);
                this.clearFlagsOn(effect);
                this.actions.removeElement(effect);
            }
        }

    }
    
    /**
     * One frame of the current action; call it every tick. Phase 0 is the melee attack, 1 uses the
     * Skill in target (mana or item cost), 3 uses an Equipment item, 2 defends and 4 tries to
     * escape. Every phase starts at state -1 (beginTurn), then 0 (canStart), then 1. Any finished
     * turn removes expired effects and sets mode back to 1.
     */
    public final byte update(BattleScreen screen) {
        // Set by the step that runs this tick; true means the action is over and control goes to
        // the common tail of the phase branch.
        boolean finished;
        // With no follower, the melee branch ends at once without running any step.
        if (this.phase == 0) {
            if (!this.followers.isEmpty()) {
                switch(this.state) {
                    case -1:
                        finished = this.beginTurn(screen);
                        break;
                    case 0:
                        finished = this.canStart(screen);
                        break;
                    case 1: {
                        // At the start of each melee swing, while BattleScreen.battleOver is set,
                        // fatigue is lowered by BattleScreen.runTurn.
                        if (BattleScreen.battleOver) {
                            this.unit.adjustFatigue(-BattleScreen.runTurn);
                        }

                        // Flag 12, set by effect 6, makes the unit swing from where it stands and
                        // go straight to state 3; otherwise state 2 walks it up to the opponent
                        // first.
                        if (this.checkFlag((byte)12)) {
                            this.unit.playWithFlag(1, 0, true);
                            this.state = 3;
                        } else {
                            this.state = 2;
                            if (this.unit.kind == 2) {
                                this.unit.playOnce(6);
                            }
                        }

                        finished = false;
                        break;
                    }
                    case 2: {
                        // Only a single-target attack approaches; with any other follower count
                        // this step just returns false each tick.
                        if (!this.followers.isEmpty() && this.followers.size() == 1) {
                            TileSprite opponent = ((BattleUnit)this.followers.elementAt(0)).unit;
                            if (this.unit.kind == 3) {
                                // Kind 3 stops 50 px left of the opponent and every other kind
                                // stops 50 px to its right. approach moves one step per tick, and
                                // the swing starts only when both coordinates match exactly.
                                if (this.unit.pixelX == opponent.pixelX - 50 && this.unit.pixelY == opponent.pixelY) {
                                    this.state = 3;
                                    this.unit.playWithFlag(1, 0, true);
                                } else {
                                    this.unit.pixelX = GraphicsUtil.approach(this.unit.pixelX, opponent.pixelX - 50);
                                    this.unit.pixelY = GraphicsUtil.approach(this.unit.pixelY, opponent.pixelY);
                                }
                            } else if (this.unit.pixelX == opponent.pixelX + 50 && this.unit.pixelY == opponent.pixelY) {
                                // The first swing randomly uses animation 1 or 2; case 4 continues
                                // from whichever was chosen.
                                this.facing = (byte)GraphicsUtil.randomRange(1, 2);
                                this.state = 3;
                                this.unit.playWithFlag(this.facing, 0, true);
                            } else {
                                this.unit.pixelX = GraphicsUtil.approach(this.unit.pixelX, opponent.pixelX + 50);
                                this.unit.pixelY = GraphicsUtil.approach(this.unit.pixelY, opponent.pixelY);
                            }
                        }

                        finished = false;
                        break;
                    }
                    case 3: {
                        BattleUnit defender = null;
                        if (this.followers.size() == 1) {
                            defender = (BattleUnit)this.followers.elementAt(0);
                        }

                        // While the swing plays, each new frame that reports isFinished resolves a
                        // hit once. computeOutcome divides damage by the animation's frame count,
                        // so each resolve carries one share of it.
                        if (!this.unit.isReady()) {
                            if (defender != null && !defender.isDefeated() && this.unit.isFinished() && this.lastSeen != this.unit.getFrame()) {
                                this.lastSeen = this.unit.getFrame();
                                screen.resolve(this, defender, this.computeOutcome(defender, true));
                            }

                            finished = false;
                            break;
                        }

                        // The swing is done; clearing lastSeen lets the next swing resolve its
                        // frames again.
                        this.lastSeen = -1;
                        // stepCount starts at 1 and rises once per extra swing, so a unit makes at
                        // most GameConfig.maxCombo swings. With maxCombo 3, the extra-attack roll can chain
                        // swings 2 and 3 only.
                        if (defender != null && !defender.isDefeated() && this.outcome[4] == 1 && this.stepCount < GameConfig.maxCombo) {
                            this.state = 4;
                            finished = false;
                            break;
                        }

                        // Reached once the combo stops, either because the roll failed, the
                        // defender fell or maxCombo was hit; the count is reset and the idle
                        // animation played.
                        this.stepCount = 1;
                        this.unit.play(0, -1);
                        // outcome[11] is the counter roll from this swing's last computeOutcome.
                        // It starts the defender's counter unless mode is 5; the counter is driven
                        // from state 5 of this unit.
                        if (defender != null && !defender.isDefeated() && this.outcome[11] == 1 && !this.isMode((byte)5)) {
                            defender.addEffect(screen.hitEffect, defender.unit.pixelX, defender.unit.pixelY, defender.unit.getDirection() == 0);
                            this.state = 5;
                            finished = false;
                            break;
                        }

                        // No counter: go straight to the retreat steps.
                        this.state = 8;
                        finished = false;
                        break;
                    }
                    case 4: {
                        // Picks the next swing animation. Example with maxCombo 3 and a first
                        // swing of 1: swings play 1, then 9, then 8. Kind 3 always replays
                        // animation 1.
                        if (this.unit.kind == 3) {
                            this.unit.playWithFlag(1, 0, true);
                        } else if (this.facing == 1) {
                            this.unit.playWithFlag(9, 0, true);
                            this.facing = 9;
                        } else if (this.facing == 2) {
                            this.unit.playWithFlag(8, 0, true);
                            this.facing = 8;
                        } else if (this.facing == 8) {
                            this.unit.playWithFlag(9, 0, true);
                            this.facing = 9;
                        } else if (this.facing == 9) {
                            this.unit.playWithFlag(8, 0, true);
                            this.facing = 8;
                        } else {
                            this.unit.playWithFlag(8, 0, true);
                        }

                        this.stepCount = (byte)(this.stepCount + 1);
                        this.state = 3;
                        finished = false;
                        break;
                    }
                    case 5: {
                        // Runs the defender's counterattack by driving the defender's own state
                        // field from this unit's update.
                        BattleUnit defender = null;
                        if (this.followers.size() == 1) {
                            defender = (BattleUnit)this.followers.elementAt(0);
                        }

                        // the defender runs its counterattack while this controller waits
                        if (screen != null && defender != null) {
                            Character defenderUnit = defender.unit;
                            // The defender first waits until its own overlays and effects are
                            // gone.
                            if (defender.state == -1) {
                                if (!areBothSettled(defender, defender)) {
                                    defender.state = 1;
                                }
                            } else if (defender.state == 1) {
                                if (defenderUnit.kind == 3) {
                                    defender.state = 3;
                                    defenderUnit.playWithFlag(1, 0, true);
                                } else {
                                    defender.state = 3;
                                    defenderUnit.playWithFlag(1, 0, true);
                                }
                            } else if (defender.state == 3) {
                                if (!defender.unit.isReady()) {
                                    if (!this.isDefeated() && defender.unit.isFinished() && defender.lastSeen != defender.unit.getFrame()) {
                                        defender.lastSeen = defender.unit.getFrame();
                                        screen.resolve(defender, this, defender.computeOutcome(this, false));
                                    }
                                } else {
                                    defender.lastSeen = -1;
                                    defenderUnit.play(0, -1);
                                    defender.state = 6;
                                }
                            } else if (defender.state == 6 && !areBothSettled(defender, this)) {
                                defender.state = -1;
                                this.state = 6;
                            }

                            finished = false;
                            break;
                        }

                        finished = false;
                        break;
                    }
                    case 6: {
                        BattleUnit defender = null;
                        if (this.followers.size() == 1) {
                            defender = (BattleUnit)this.followers.elementAt(0);
                        }

                        // Waits for this unit and the defender to settle before retreating.
                        if (areBothSettled(this, defender)) {
                            finished = false;
                            break;
                        }

                        this.state = 8;
                        finished = false;
                        break;
                    }
                    case 8: {
                        // Waits until this unit alone has settled.
                        if (areBothSettled(this, this)) {
                            finished = false;
                            break;
                        }

                        // A defeated unit plays nothing here; a living one plays its return
                        // animation (0 for kind 3, otherwise 7 unless flag 12 kept it in place).
                        if (!this.isDefeated()) {
                            if (this.unit.kind == 3) {
                                this.unit.play(0, 0);
                            } else if (!this.checkFlag((byte)12)) {
                                this.unit.play(7, 0);
                            }
                        }

                        this.state = 9;
                        finished = false;
                        break;
                    }
                    case 9: {
                        if (!areBothSettled(this, this)) {
                            // A defeated unit is snapped straight home; a living one takes one
                            // stepToward step per tick until it stands exactly on targetX and
                            // targetY.
                            if (this.isDefeated()) {
                                this.unit.pixelX = this.targetX;
                                this.unit.pixelY = this.targetY;
                                this.state = 10;
                            } else if (this.unit.kind == 3) {
                                if (this.unit.pixelX == this.targetX && this.unit.pixelY == this.targetY) {
                                    this.unit.playWithFlag(0, -1, true);
                                    this.state = 10;
                                } else {
                                    int[] step = GraphicsUtil.stepToward(this.unit.pixelX, this.unit.pixelY, this.targetX, this.targetY);
                                    this.unit.pixelX = step[0];
                                    this.unit.pixelY = step[1];
                                }
                            } else if (this.unit.pixelX == this.targetX && this.unit.pixelY == this.targetY) {
                                // The idle animation is skipped when flag 12 is up.
                                if (!this.checkFlag((byte)12)) {
                                    this.unit.playWithFlag(0, -1, true);
                                }

                                this.state = 10;
                            } else {
                                int[] step = GraphicsUtil.stepToward(this.unit.pixelX, this.unit.pixelY, this.targetX, this.targetY);
                                this.unit.pixelX = step[0];
                                this.unit.pixelY = step[1];
                            }
                        }

                        finished = false;
                        break;
                    }
                    case 10: {
                        BattleUnit defender = null;
                        if (this.followers.size() == 1) {
                            defender = (BattleUnit)this.followers.elementAt(0);
                        }

                        // Once everything has settled, the turn ends: state back to -1, reset
                        // clears the action, and finished is returned.
                        if (areBothSettled(this, defender)) {
                            finished = false;
                            break;
                        }

                        this.state = -1;
                        this.reset();
                        finished = true;
                        break;
                    }
                    // Any state not listed, such as 7, ends the action at once.
                    default:
                        finished = true;
                }
            } else {
                finished = true;
            }

            // Common tail for a finished melee turn. An unfinished turn falls out of the phase
            // branches to the last return, which leaves mode unchanged.
            if (finished) {
                this.removeExpired();
                this.mode = 1;
                return this.mode;
            }
        } else if (this.phase == 1) {
            if (!this.followers.isEmpty()) {
                switch(this.state) {
                    case -1:
                        finished = this.beginTurn(screen);
                        break;
                    case 0:
                        finished = this.canStart(screen);
                        break;
                    case 1: {
                        // Shows the skill name while it is being cast; clearAndFinish sets it back
                        // to null.
                        screen.actionName = ((Skill)this.target).getName();
                        // For attackStyle 0, a successful shouldCounter roll takes the state 2
                        // path with animation 4. A failed first roll falls into the else branch,
                        // which rolls again, so attackStyle 0 units get two rolls. Other styles
                        // get only the roll in the else branch, which pauses the screen at once
                        // and goes to state 5.
                        if (this.unit.attackStyle == 0 && this.shouldCounter()) {
                            this.moved = true;
                        }

                        if (this.unit.attackStyle == 0 && this.moved) {
                            this.unit.play(4, 0);
                            this.state = 2;
                        } else {
                            if (this.shouldCounter()) {
                                this.moved = true;
                                screen.paused = true;
                                this.addEffect(screen.hitEffect, this.unit.pixelX, this.unit.pixelY, this.unit.getDirection() == 0);
                            }

                            this.state = 5;
                        }

                        finished = false;
                        break;
                    }
                    case 2: {
                        // Continues only after the unit has settled and animation 4 is ready; if
                        // the roll succeeded, the screen is paused and hitEffect is played on the
                        // caster.
                        if (!areBothSettled(this, this) && this.unit.isReady()) {
                            if (this.moved) {
                                screen.paused = true;
                                this.addEffect(screen.hitEffect, this.unit.pixelX, this.unit.pixelY, this.unit.getDirection() == 0);
                            }

                            this.state = 3;
                        }

                        finished = false;
                        break;
                    }
                    case 3: {
                        // The cast animation is 2 for non-enemy attackStyle 0 and 1 otherwise.
                        if (areBothSettled(this, this)) {
                            finished = false;
                            break;
                        }

                        if (this.unit.kind != 3 && this.unit.attackStyle == 0) {
                            this.unit.playWithFlag(2, 0, true);
                        } else {
                            this.unit.playWithFlag(1, 0, true);
                        }

                        this.state = 4;
                        finished = false;
                        break;
                    }
                    case 4: {
                        // The screen is unpaused here only if the roll paused it in state 2.
                        if (!areBothSettled(this, this) && this.unit.isReady()) {
                            if (this.moved) {
                                screen.paused = false;
                            }

                            this.unit.playWithFlag(0, -1, true);
                            this.state = 6;
                        }

                        finished = false;
                        break;
                    }
                    case 5: {
                        // Path without animation 4: after settling, kind 2 plays 4 and others play
                        // 1, then state 6 finishes the cast.
                        if (areBothSettled(this, this)) {
                            finished = false;
                            break;
                        }

                        if (this.unit.kind == 2) {
                            this.unit.play(4, 0);
                        } else {
                            this.unit.play(1, 0);
                        }

                        this.state = 6;
                        finished = false;
                        break;
                    }
                    case 6: {
                        // Both cast paths meet here. The skill's animation is loaded as "r" plus
                        // its animation id and played on every follower; updateTargets resolves
                        // the hits from those sprites. This effect is flipped when the direction
                        // is non-zero, the opposite of hitEffect.
                        if (this.unit.isReady()) {
                            if (this.moved) {
                                screen.paused = false;
                            }

                            if (this.unit.kind == 3) {
                                this.unit.playWithFlag(0, -1, true);
                            } else {
                                this.unit.playWithFlag(0, -1, true);
                            }

                            this.mark = SpriteAnimation.loadAnimation("r" + ((Skill)this.target).getAnimationId());
                            int count = this.followers.size();

                            for(int i = 0; i < count; ++i) {
                                BattleUnit follower = (BattleUnit)this.followers.elementAt(i);
                                follower.addEffect(this.mark, follower.unit.pixelX, follower.unit.pixelY, follower.unit.getDirection() != 0);
                            }

                            Skill spell = (Skill)this.target;
                            // A kind-3 caster loses the spell from its list instead of paying
                            // mana.
                            if (this.unit.kind == 3) {
                                ((Enemy)this.unit).removeSpell(spell);
                            } else {
                                // The mana cost is halved on a MANA_SAVE roll, which a silenced
                                // caster or an element-1 skill never gets. Example: cost 15 saved
                                // becomes 7, because integer division rounds down.
                                int cost = spell.getMpCost();
                                boolean saved;
                                if (this.unit != null) {
                                    if (!this.isSilenced() && (this.target == null || ((Skill)this.target).getElement() != 1)) {
                                        saved = GraphicsUtil.random(100) < this.unit.getResistance(Hand.MANA_SAVE);
                                    } else {
                                        saved = false;
                                    }
                                } else {
                                    saved = GraphicsUtil.random(100) < 100;
                                }

                                if (saved) {
                                    cost /= 2;
                                }

                                this.unit.addMp(-cost);
                            }

                            this.state = 7;
                            finished = false;
                            break;
                        }

                        finished = false;
                        break;
                    }
                    // From here the helpers wait for the effect sprites on each follower and
                    // resolve them: updateTargets, then clearAndFinish after its state 9.
                    case 7:
                        finished = this.updateTargets(screen);
                        break;
                    case 8:
                        finished = this.checkDone();
                        break;
                    case 9:
                        finished = this.clearAndFinish(screen);
                        break;
                    default:
                        finished = true;
                }
            } else {
                finished = true;
            }

            if (finished) {
                this.removeExpired();
                this.mode = 1;
                return this.mode;
            }
        } else if (this.phase == 3) {
            if (!this.followers.isEmpty()) {
                switch(this.state) {
                    case -1:
                        finished = this.beginTurn(screen);
                        break;
                    case 0:
                        finished = this.canStart(screen);
                        break;
                    case 1: {
                        // target is used through RecordBase here and cast to Equipment only inside
                        // resolveHit.
                        screen.actionName = this.target.getName();
                        if (this.unit.kind == 2) {
                            this.unit.play(4, 0);
                        } else {
                            this.unit.play(1, 0);
                        }

                        this.state = 2;
                        finished = false;
                        break;
                    }
                    case 2:
                        finished = this.resolveHit(screen);
                        break;
                    case 3: {
                        if (areBothSettled(this, this)) {
                            finished = false;
                            break;
                        }

                        this.state = 4;
                        finished = false;
                        break;
                    }
                    // The item turn ends: the name is cleared and reset ends the action.
                    case 4: {
                        screen.actionName = null;
                        this.state = -1;
                        this.reset();
                        finished = true;
                        break;
                    }
                    default:
                        finished = true;
                }
            } else {
                finished = true;
            }

            if (finished) {
                this.removeExpired();
                this.mode = 1;
                return this.mode;
            }
        } else if (this.phase == 2) {
            switch(this.state) {
                case -1:
                    finished = this.beginTurn(screen);
                    break;
                case 0:
                    finished = this.canStart(screen);
                    break;
                case 1: {
                    if (areBothSettled(this, this)) {
                        finished = false;
                        break;
                    }

                    // BattleScreen.startDefend is called and flag 18 raised. Both damage formulas
                    // cut incoming damage to 75% while checkFlag(18) is true. reset clears the
                    // flag.
                    BattleScreen.startDefend(this);
                    this.setFlag((byte)18, (byte)1);
                    this.state = 2;
                    finished = false;
                    break;
                }
                case 2: {
                    if (areBothSettled(this, this)) {
                        finished = false;
                        break;
                    }

                    this.state = 3;
                    finished = false;
                    break;
                }
                // No break: case 3 falls into default, so reset is followed by finished = true.
                case 3:
                    this.state = -1;
                    this.reset();
                default:
                    finished = true;
            }

            if (finished) {
                this.removeExpired();
                this.mode = 1;
                return this.mode;
            }
        } else if (this.phase == 4) {
            switch(this.state) {
                case -1:
                    finished = this.beginTurn(screen);
                    break;
                case 0:
                    finished = this.canStart(screen);
                    break;
                case 1: {
                    if (areBothSettled(this, this)) {
                        finished = false;
                        break;
                    }

                    // stalled is cleared at the start of each attempt so that only this attempt's
                    // result can yield mode 10.
                    this.stalled = false;
                    if (this.unit.kind == 2) {
                        this.unit.playOnce(7);
                    }

                    this.state = 2;
                    finished = false;
                    break;
                }
                case 2: {
                    if (this.unit.kind == 3) {
                        // Kind 3 runs to x = -50 and other kinds to screenWidth + 50, both 50 px
                        // past a screen edge. The roll happens only once the exact x is reached.
                        if (this.unit.pixelX == -50) {
                            // On success, message 171 is shown for 2000 ms and the walk back is
                            // skipped. On failure, message 172 is shown and the unit returns along
                            // x only; y is left unchanged.
                            if (screen.tryEscape()) {
                                (new TimedMessage(StringTable.getString(171), 2000L)).runLoop();
                                this.stalled = true;
                                this.state = 4;
                            } else {
                                (new TimedMessage(StringTable.getString(172), 2000L)).runLoop();
                                this.unit.playOnce(0);
                                this.state = 3;
                            }
                        } else {
                            this.unit.pixelX = GraphicsUtil.approach(this.unit.pixelX, -50);
                        }
                    } else if (this.unit.pixelX == GameView.screenWidth + 50) {
                        if (screen.tryEscape()) {
                            (new TimedMessage(StringTable.getString(171), 2000L)).runLoop();
                            this.stalled = true;
                            this.state = 4;
                        } else {
                            (new TimedMessage(StringTable.getString(172), 2000L)).runLoop();
                            this.unit.playOnce(6);
                            this.state = 3;
                        }
                    } else {
                        this.unit.pixelX = GraphicsUtil.approach(this.unit.pixelX, GameView.screenWidth + 50);
                    }

                    finished = false;
                    break;
                }
                case 3:
                    // When stalled is set, this step does nothing.
                    if (!this.stalled) {
                        if (this.unit.kind == 3) {
                            if (this.unit.pixelX == this.targetX) {
                                this.unit.playWithFlag(0, -1, true);
                                this.state = 4;
                            } else {
                                this.unit.pixelX = GraphicsUtil.approach(this.unit.pixelX, this.targetX);
                            }
                        } else if (this.unit.pixelX == this.targetX) {
                            this.unit.playWithFlag(0, -1, true);
                            this.state = 4;
                        } else {
                            this.unit.pixelX = GraphicsUtil.approach(this.unit.pixelX, this.targetX);
                        }
                    }

                    finished = false;
                    break;
                // Falls into default like defend case 3, so the turn ends with finished true.
                case 4:
                    this.state = -1;
                    this.reset();
                default:
                    finished = true;
            }

            if (finished) {
                this.removeExpired();
                this.mode = 1;
                // mode 10 reports a successful escape
                if (this.stalled) {
                    this.mode = 10;
                }

                return this.mode;
            }
        } else {
            switch(this.state) {
                case -1:
                    finished = this.beginTurn(screen);
                    break;
                case 0:
                    finished = this.canStart(screen);
                    break;
                default:
                    finished = true;
            }

            if (finished) {
                this.removeExpired();
                this.mode = 1;
                return this.mode;
            }
        }

        // The action is still running, so the caller gets the current mode back unchanged.
        return this.mode;
    }
    
    /**
     * Starts a turn: each action loses a round and has its flags set again, then the screen's
     * onTurnStart runs. It always returns false and moves to state 0, so the action waits at least
     * one more tick in canStart.
     */
    private boolean beginTurn(BattleScreen screen) {
        if (this.actions != null) {
            if (this.actions != null) {
                Enumeration elements = this.actions.elements();

                while(elements.hasMoreElements()) {
                    StatusEffect effect = (StatusEffect)elements.nextElement();
                    effect.decrementRounds();
                    this.setFlagsOn(effect);
                }
            }

            screen.onTurnStart(this);
        }

        this.state = 0;
        return false;
    }
    
    /**
     * Does nothing while this unit still has overlays or effects. Once settled, it ends the turn
     * without acting (returns true) if the unit is locked, blocked during a melee, confused during
     * a skill, has no phase, or is defeated. It then waits for the other units listed in
     * screen.units, and only when none are blocking does it move to state 1.
     */
    private boolean canStart(BattleScreen screen) {
        if (this.isSettled()) {
            if (this.actions != null) {
                if (this.isLocked()) {
                    this.state = -1;
                    this.reset();
                    this.removeExpired();
                    return true;
                }

                if (this.isBlocked() && this.phase == 0) {
                    this.state = -1;
                    this.reset();
                    this.removeExpired();
                    return true;
                }

                if (this.isConfused() && this.phase == 1) {
                    this.state = -1;
                    this.reset();
                    this.removeExpired();
                    return true;
                }

                if (this.phase == -1) {
                    this.state = -1;
                    this.reset();
                    this.removeExpired();
                    return true;
                }
            }

            // A defeated unit returns finished without reset, so its phase, target and followers
            // stay as they were.
            if (this.isDefeated()) {
                this.state = -1;
                return true;
            }

            int count = screen.units.size();
            // While the battle is over, a kind-2 unit also waits for every other kind-2 unit to
            // settle.
            if (BattleScreen.battleOver && this.unit.kind == 2) {
                for(int i = 0; i < count; ++i) {
                    BattleUnit other = (BattleUnit)screen.units.elementAt(i);
                    if (other.unit.kind == 2 && !other.isSettled()) {
                        return false;
                    }
                }
            }

            for(int i = 0; i < count; ++i) {
                BattleUnit other = (BattleUnit)screen.units.elementAt(i);
                // Waits for every unsettled unit of the same kind, and for any unit with flag 5.
                // checkFlag is false for a locked unit, so a locked unit blocks only through its
                // kind.
                if ((other.checkFlag((byte)5) || other.unit.kind == this.unit.kind) && !other.isSettled()) {
                    return false;
                }
            }

            this.state = 1;
        }

        return false;
    }

    // true while either controller still has overlays or effects playing
    private static boolean areBothSettled(BattleUnit first, BattleUnit second) {
        if (first.isSettled() && second.isSettled()) {
            return false;
        }
        return true;
    }
    
    /**
     * Resolves the skill on each follower from the mark sprites played on them. If the caster is
     * defeated, it goes straight to state 9. A defeated follower is skipped unless the skill
     * reachesFallen.
     */
    private boolean updateTargets(BattleScreen screen) {
        int count = this.followers.size();
        if (this.isDefeated()) {
            this.state = 9;
            return false;
        } else {
            Skill spell = (Skill)this.target;

            for(int i = 0; i < count; ++i) {
                BattleUnit follower = (BattleUnit)this.followers.elementAt(i);
                if (follower.isDefeated() && !spell.reachesFallen()) {
                    follower.lastSeen = -1;
                } else if (!follower.effects.isEmpty()) {
                    for(int k = 0; k < follower.effects.size(); ++k) {
                        AnimatedSprite sprite;
                        // Only sprites created from this skill's mark count; hit or item effects
                        // on the same follower are ignored.
                        if ((sprite = (AnimatedSprite)follower.effects.elementAt(k)).getSource() == this.mark) {
                            if (!sprite.isReady()) {
                                // While the sprite plays, each new frame that reports isFinished
                                // yields one result. Damaging skills (no ailment and element not
                                // 1) go through screen.resolve; the rest are only shown through
                                // showOutcome.
                                if (sprite.isFinished() && follower.lastSeen != sprite.getFrame()) {
                                    follower.lastSeen = sprite.getFrame();
                                    int[] result = this.computeRangedOutcome(follower, sprite.getAnimation());
                                    if (!spell.hasAilment() && spell.getElement() != 1) {
                                        screen.resolve(this, follower, result);
                                    } else {
                                        BattleScreen.showOutcome(follower, result);
                                    }
                                }
                            } else {
                                // When the sprite is ready, the skill's status effects are
                                // applied. Damaging skills must pass the hit-rate roll in
                                // filterTargets; ailment or element-1 skills are applied without
                                // it.
                                if (spell.effects != null) {
                                    Vector applied;
                                    if (!spell.hasAilment() && spell.getElement() != 1) {
                                        applied = filterTargets(this, follower, spell.effects, false);
                                    } else {
                                        applied = filterTargets(this, follower, spell.effects, true);
                                    }

                                    BattleScreen.showEffects(follower, applied);
                                }

                                // If no frame resolved during playback, one result is produced
                                // now, so each follower gets at least one.
                                if (follower.lastSeen == -1) {
                                    int[] result = this.computeRangedOutcome(follower, sprite.getAnimation());
                                    if (!spell.hasAilment() && spell.getElement() != 1) {
                                        screen.resolve(this, follower, result);
                                    } else {
                                        BattleScreen.showOutcome(follower, result);
                                    }
                                }

                                follower.lastSeen = -1;
                            }
                        }
                    }
                }
            }

            // Stays in state 7 until the caster and every follower have settled, then moves to 9.
            for(int i = 0; i < count; ++i) {
                if (areBothSettled(this, (BattleUnit)this.followers.elementAt(i))) {
                    return false;
                }
            }

            this.state = 9;
            return false;
        }
    }
    
    /**
     * Waits until the caster and every follower have settled, then moves to state 9; it never
     * reports finished itself.
     */
    private boolean checkDone() {
        int count = this.followers.size();

        for(int i = 0; i < count; ++i) {
            if (areBothSettled(this, (BattleUnit)this.followers.elementAt(i))) {
                return false;
            }
        }

        this.state = 9;
        return false;
    }
    
    /**
     * The last skill step: once all followers have settled, it clears the shown name, resets the
     * controller and reports the turn finished.
     */
    private boolean clearAndFinish(BattleScreen screen) {
        int count = this.followers.size();

        for(int i = 0; i < count; ++i) {
            if (areBothSettled(this, (BattleUnit)this.followers.elementAt(i))) {
                return false;
            }
        }

        screen.actionName = null;
        this.state = -1;
        this.reset();
        return true;
    }
    
    /**
     * Uses the Equipment in target once the caster has settled and its animation is ready. One
     * unit is removed from World.instance, and each follower gets itemEffect, its bonuses and its
     * status effects. The outcome array is zeroed and refilled for each follower before it is
     * shown.
     */
    private boolean resolveHit(BattleScreen screen) {
        if (areBothSettled(this, this)) {
            return false;
        }

        if (this.unit.isReady()) {
            this.unit.playWithFlag(0, -1, true);
            World.instance.removeItem(this.target, 1);
            int count = this.followers.size();
            Equipment equipment = (Equipment)this.target;

            for(int i = 0; i < count; ++i) {
                BattleUnit follower = (BattleUnit)this.followers.elementAt(i);
                follower.addEffect(screen.itemEffect, follower.unit.pixelX, follower.unit.pixelY, follower.unit.getDirection() == 0);
                this.resetOutcome();
                if (follower != null && equipment != null) {
                    Character followerUnit = follower.unit;
                    if (equipment.hasDamageBonus()) {
                        // Bonuses land in slot 9 (added to hp by applyOutcome) and slot 10 (added
                        // to mp); both are computed for that follower's character.
                        this.outcome[9] = equipment.getDamageBonus(followerUnit);
                    }

                    if (equipment.hasDefenseBonus()) {
                        this.outcome[10] = equipment.getDefenseBonus(followerUnit);
                    }

                    if (equipment.effects != null) {
                        // Item effects pass always = true, so they skip the hit-rate roll.
                        BattleScreen.showEffects(follower, filterTargets(this, follower, equipment.effects, true));
                    }
                }

                BattleScreen.showOutcome(follower, this.outcome);
            }

            this.state = 3;
        }

        return false;
    }
    
    /**
     * Writes one flag. Indexes 8, 10 and 11 also write 0, 1 and 3, the same pairs setFlagsOn uses
     * for effects 2, 4 and 5. Any other index only writes itself, and an index outside 0 to 19
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void setFlag(byte index, byte value) {
        switch(index) {
            case 0:
                this.flags[index] = value;
                return;
            case 1:
                this.flags[index] = value;
                return;
            case 2:
                this.flags[index] = value;
                return;
            case 3:
                this.flags[index] = value;
                return;
            case 4:
                this.flags[index] = value;
                return;
            case 5:
                this.flags[index] = value;
                return;
            case 6:
                this.flags[index] = value;
                return;
            case 7:
                this.flags[index] = value;
                return;
            case 8:
                this.flags[index] = value;
                this.flags[0] = value;
                return;
            case 9:
                this.flags[index] = value;
                return;
            case 10:
                this.flags[index] = value;
                this.flags[1] = value;
                return;
            case 11:
                this.flags[index] = value;
                this.flags[3] = value;
                return;
            case 12:
                this.flags[index] = value;
                return;
            case 13:
                this.flags[index] = value;
                return;
            case 14:
                this.flags[index] = value;
                return;
            case 15:
                this.flags[index] = value;
                return;
            case 16:
                this.flags[index] = value;
                return;
            case 17:
                this.flags[index] = value;
                return;
            case 18:
                this.flags[index] = value;
                return;
            case 19:
                this.flags[index] = value;
                return;
            default:
                this.flags[index] = value;
        }
    }
    
    /**
     * Maps an effect id to the flags it raises. Effects 2, 4 and 5 also raise 0, 1 and 3, which
     * isLocked, isBlocked and isConfused read. Any id not listed raises flag 17.
     */
    private void setFlagsOn(StatusEffect effect) {
        if (effect != null) {
            switch(effect.id) {
                case 1:
                    this.flags[7] = 1;
                    break;
                case 2:
                    this.flags[8] = 1;
                    this.flags[0] = 1;
                    break;
                case 3:
                    this.flags[9] = 1;
                    break;
                case 4:
                    this.flags[10] = 1;
                    this.flags[1] = 1;
                    break;
                case 5:
                    this.flags[11] = 1;
                    this.flags[3] = 1;
                    break;
                case 6:
                    this.flags[12] = 1;
                    break;
                case 11:
                    this.flags[13] = 1;
                    break;
                case 12:
                    this.flags[14] = 1;
                    break;
                case 13:
                    this.flags[15] = 1;
                    break;
                case 44:
                    this.flags[16] = 1;
                    break;
                case 77:
                    this.flags[17] = 1;
                    break;
                default:
                    this.flags[17] = 1;
            }

        }
    }
    
    /**
     * Lowers the flags raised for an effect when it is removed; effect 6 also lowers flag 19,
     * which addAction raised.
     */
    private void clearFlagsOn(StatusEffect effect) {
        if (effect != null) {
            switch(effect.id) {
                case 1:
                    this.flags[7] = 0;
                    return;
                case 2:
                    this.flags[8] = 0;
                    this.flags[0] = 0;
                    return;
                case 3:
                    this.flags[9] = 0;
                    return;
                case 4:
                    this.flags[10] = 0;
                    this.flags[1] = 0;
                    return;
                case 5:
                    this.flags[11] = 0;
                    this.flags[3] = 0;
                    return;
                case 6:
                    this.flags[12] = 0;
                    this.flags[19] = 0;
                    return;
                case 44:
                    this.flags[16] = 0;
                    return;
                case 77:
                    this.flags[17] = 0;
                    return;
                default:
                    this.flags[17] = 0;
            }
        }
    }
    
    /**
     * Reports whether the unit still has an ongoing condition. It is false with no actions, true
     * when the unit is locked or defeated, and otherwise true only if an action with id 44, 6 or 2
     * is present.
     */
    public final boolean hasPending() {
        if (this.actions.isEmpty()) {
            return false;
        } else if (!this.isLocked() && !this.isDefeated()) {
            int count = this.actions.size();

            for(int i = 0; i < count; ++i) {
                StatusEffect effect;
                if ((effect = (StatusEffect)this.actions.elementAt(i)).id == 44 || effect.id == 6 || effect.id == 2) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
    
    public final boolean isMode(byte value) {
        if (this.mode == value) {
            return true;
        }
        return false;
    }
    
    /**
     * Any locked unit reads false for every index, including 16. Otherwise some indexes use the
     * predicates, so 1 and 3 also count locking; 7, 11, 17 and 18 read their raw flag; 2, 4 and 5
     * read the raw flag or locking; and 6, 13 to 15 and anything above 18 read false.
     */
    public final boolean checkFlag(byte index) {
        if (this.isLocked()) {
            return false;
        } else {
            boolean result;
            switch(index) {
                case 0:
                    result = this.isLocked();
                    break;
                case 1:
                    result = this.isBlocked();
                    break;
                case 2:
                    if (this.flags[index] != 1 && !this.isLocked()) {
                        result = false;
                    } else {
                        result = true;
                    }
                    break;
                case 3:
                    result = this.isConfused();
                    break;
                case 4:
                    if (this.flags[index] != 1 && !this.isLocked()) {
                        result = false;
                    } else {
                        result = true;
                    }
                    break;
                case 5:
                    if (this.flags[index] != 1 && !this.isLocked()) {
                        result = false;
                    } else {
                        result = true;
                    }
                    break;
                case 6:
                default:
                    result = false;
                    break;
                case 7:
                    if (this.flags[index] == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                case 8:
                    result = this.isBurning();
                    break;
                case 9:
                    result = this.isSilenced();
                    break;
                case 10:
                    result = this.isParalyzed();
                    break;
                case 11:
                    if (this.flags[index] == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                case 12:
                    result = this.isBlinded();
                    break;
                case 13:
                case 14:
                case 15:
                    result = false;
                    break;
                case 16:
                    result = this.isDefeated();
                    break;
                case 17:
                    if (this.flags[index] == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                case 18:
                    if (this.flags[index] == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
            }

            return result;
        }
    }
    
    private boolean isLocked() {
        if (this.flags[0] == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * True when flag 1 is set or the unit is locked; isConfused below follows the same rule with
     * flag 3.
     */
    private boolean isBlocked() {
        if (this.flags[1] != 1 && !this.isLocked()) {
            return false;
        }
        return true;
    }
    
    private boolean isConfused() {
        if (this.flags[3] != 1 && !this.isLocked()) {
            return false;
        }
        return true;
    }
    
    private boolean isBurning() {
        if (this.flags[8] == 1) {
            return true;
        }
        return false;
    }
    
    private boolean isSilenced() {
        if (this.flags[9] == 1) {
            return true;
        }
        return false;
    }
    
    private boolean isParalyzed() {
        if (this.flags[10] == 1) {
            return true;
        }
        return false;
    }
    
    private boolean isBlinded() {
        if (this.flags[12] == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * True when flag 16 is set or hp has reached 0 or below, so a unit counts as defeated as soon
     * as hp is spent, even before applyOutcome raises the flag.
     */
    public final boolean isDefeated() {
        if (this.flags[16] != 1 && this.unit.hp > 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Rolls the caster's DOUBLE_CAST resistance as a percent chance. Silenced casters and
     * element-1 skills never succeed.
     */
    private boolean shouldCounter() {
        if (this.unit != null) {
            if (this.isSilenced()) {
                return false;
            }

            if (this.target != null && ((Skill)this.target).getElement() == 1) {
                return false;
            }

            return GraphicsUtil.random(100) < this.unit.getResistance(Hand.DOUBLE_CAST);
        } else {
            return GraphicsUtil.random(100) < 100;
        }
    }
    
    /**
     * Returns the base attack raised by the percent of the first id-11 action only, then passed to
     * GraphicsUtil.clamp with GameConfig.maxAttack and 1. Example: base 40 with a 25% effect gives
     * 40 + 40*25/100 = 50. A negative percent lowers it.
     */
    private int getAttack() {
        int attack = this.unit.getAttack();
        if (this.unit != null) {
            if (!this.actions.isEmpty()) {
                int count = this.actions.size();
                
                for(int i = 0; i < count; ++i) {
                    StatusEffect effect;
                    if ((effect = (StatusEffect)this.actions.elementAt(i)).id == 11) {
                        attack += attack * effect.percent / 100;
                        break;
                    }
                }
            }
            
            return GraphicsUtil.clamp(attack, GameConfig.maxAttack, 1);
        } else {
            return GameConfig.maxAttack;
        }
    }
    
    /**
     * Despite its name, this starts from the character's speed and applies the first id-13
     * action's percent, clamped with GameConfig.maxSpeedLimit and 1. Example: speed 20 with 50%
     * gives 30.
     */
    public final int getDefense() {
        int speed = this.unit.getSpeed();
        if (this.unit != null) {
            if (!this.actions.isEmpty()) {
                int count = this.actions.size();
                
                for(int i = 0; i < count; ++i) {
                    StatusEffect effect;
                    if ((effect = (StatusEffect)this.actions.elementAt(i)).id == 13) {
                        speed += speed * effect.percent / 100;
                        break;
                    }
                }
            }
            
            return GraphicsUtil.clamp(speed, GameConfig.maxSpeedLimit, 1);
        } else {
            return GameConfig.maxSpeedLimit;
        }
    }
    
    public final void setMode(byte value) {
        this.mode = value;
    }
    
    /**
     * Fills outcome for a melee hit on defender. Defense is the defender's character defense
     * raised by its first id-12 action and clamped with maxDefenseLimit. Damage is (attack -
     * defense) times a 90 to 110 roll over 100, divided by the swing's frame count. Example:
     * attack 50, defense 20, roll 100 and 3 frames give 10 per frame; with battleOver that becomes
     * 15.
     */
    private int[] computeOutcome(BattleUnit defender, boolean withRolls) {
        this.resetOutcome();
        int frames = Math.max(1, this.unit.getAnimation().getFrameCount());
        if (defender == null) {
            return this.outcome;
        } else {
            int attack = this.getAttack();
            int defense = defender.unit.getDefense();
            if (defender.unit != null) {
                if (!defender.actions.isEmpty()) {
                    int count = defender.actions.size();
                    
                    for(int i = 0; i < count; ++i) {
                        StatusEffect effect;
                        if ((effect = (StatusEffect)defender.actions.elementAt(i)).id == 12) {
                            defense += defense * effect.percent / 100;
                            break;
                        }
                    }
                }
                
                defense = GraphicsUtil.clamp(defense, GameConfig.maxDefenseLimit, 1);
            } else {
                defense = GameConfig.maxDefenseLimit;
            }

            int damage = (attack - defense) * GraphicsUtil.randomRange(90, 110) / 100 / frames;
            if (BattleScreen.battleOver) {
                damage = damage * 3 / 2;
            }

            this.outcome[0] = 0;
            this.outcome[1] = 0;
            this.outcome[2] = 0;
            // A defending target (flag 18) takes three quarters; the result is then clamped with
            // maxDamage and attack/4 and stored negated in slot 9.
            if (defender.checkFlag((byte)18)) {
                damage = damage * 75 / 100;
            }

            damage = GraphicsUtil.clamp(damage, GameConfig.maxDamage, attack / 4);
            this.outcome[8] = 0;
            this.outcome[9] = -damage;
            this.outcome[10] = 0;
            // Only the attacker's own swings roll. Counter hits from state 5 pass false and keep
            // just the damage.
            if (withRolls) {
                // The attacker rolls EXTRA_ATTACK into slot 4, which lets update chain another
                // swing, and LIFE_STEAL, which puts half the damage in slot 5 to heal the
                // attacker.
                if (!this.checkFlag((byte)9)) {
                    boolean extraAttack;
                    if (this.unit != null) {
                        if (!this.isSilenced()) {
                            extraAttack = GraphicsUtil.random(100) < this.unit.getResistance(Hand.EXTRA_ATTACK);
                        } else {
                            extraAttack = false;
                        }
                    } else {
                        extraAttack = GraphicsUtil.random(100) < 100;
                    }

                    this.outcome[4] = extraAttack ? 1 : 0;

                    boolean lifeSteal;
                    if (this.unit != null) {
                        if (!this.isSilenced()) {
                            lifeSteal = GraphicsUtil.random(100) < this.unit.getResistance(Hand.LIFE_STEAL);
                        } else {
                            lifeSteal = false;
                        }
                    } else {
                        lifeSteal = GraphicsUtil.random(100) < 100;
                    }

                    if (lifeSteal) {
                        this.outcome[5] = damage / 2;
                    }
                }

                // The defender rolls COUNTER, which is ignored when the defender is blocked, and
                // EVADE. An evade zeroes the damage and the life steal.
                if (!defender.checkFlag((byte)9)) {
                    boolean counter;
                    if (defender.unit != null) {
                        if (!defender.isSilenced()) {
                            counter = GraphicsUtil.random(100) < defender.unit.getResistance(Hand.COUNTER);
                        } else {
                            counter = false;
                        }
                    } else {
                        counter = GraphicsUtil.random(100) < 100;
                    }

                    if (counter && !defender.checkFlag((byte)1)) {
                        this.outcome[11] = 1;
                    }

                    boolean evaded;
                    if (defender.unit != null) {
                        if (!defender.isSilenced()) {
                            evaded = GraphicsUtil.random(100) < defender.unit.getResistance(Hand.EVADE);
                        } else {
                            evaded = false;
                        }
                    } else {
                        evaded = GraphicsUtil.random(100) < 100;
                    }

                    if (evaded) {
                        this.outcome[12] = 1;
                        this.outcome[9] = 0;
                        this.outcome[5] = 0;
                    }
                }
            }

            return this.outcome;
        }
    }
    
    /**
     * Fills outcome for one frame of a skill's effect sprite on defender. Damaging skills use
     * (attack - defense) times power percent, times a 90 to 110 roll, divided by the sprite's
     * frame count. Example: attack 60, defense 20, power 150, roll 100 and 2 frames give
     * 40*150/100 = 60, then 60/2 = 30. Other skills only restore. A missing defender or target
     * leaves every slot at zero.
     */
    private int[] computeRangedOutcome(BattleUnit defender, FrameAnimation animation) {
        this.resetOutcome();
        if (defender != null && this.target != null) {
            Skill spell = (Skill)this.target;
            if (!spell.hasAilment() && spell.getElement() != 1) {
                Character defenderUnit = defender.unit;
                int frames = Math.max(1, animation.getFrameCount());
                short powerPercent = spell.getPowerPercent();
                int attack = this.getAttack();
                int defense = defenderUnit.getDefense();
                int variance = GraphicsUtil.randomRange(90, 110);
                int damage = (attack - defense) * powerPercent / 100 * variance / 100 / frames;
                this.outcome[0] = 0;
                this.outcome[1] = 0;
                this.outcome[2] = 0;
                if (defender.checkFlag((byte)18)) {
                    damage = damage * 75 / 100;
                }

                damage = GraphicsUtil.clamp(damage, GameConfig.maxDamage, attack / 4);
                this.outcome[8] = 0;
                this.outcome[9] = -damage;
                this.outcome[10] = 0;
                // After a successful shouldCounter roll, damage is doubled and moved from slot 9
                // to slot 6; applyOutcome adds both to hp. Example: 30 becomes -60 in slot 6.
                if (this.moved) {
                    damage <<= 1;
                    this.outcome[9] = 0;
                    this.outcome[6] = -damage;
                }

                boolean reflected;
                if (defender.unit != null) {
                    if (!defender.isSilenced()) {
                        // Reflect and absorb are rolled only for targets of type 20 with element
                        // not 1, and never against a silenced defender. Reflect puts -damage/2 in
                        // slot 13 (-damage/10 against kind 3), which hurts the caster; absorb puts
                        // at least 1 in slot 14 as defender mana.
                        if (this.target == null || this.target.type != 20) {
                            reflected = false;
                        } else if (((Skill)this.target).getElement() != 1) {
                            reflected = GraphicsUtil.random(100) < defender.unit.getResistance(Hand.REFLECT);
                        } else {
                            reflected = false;
                        }
                    } else {
                        reflected = false;
                    }
                } else {
                    reflected = GraphicsUtil.random(100) < 100;
                }

                if (reflected) {
                    this.outcome[13] = -damage / 2;
                    if (defender.unit.kind == 3) {
                        this.outcome[13] = -damage / 10;
                    }
                }

                boolean absorbed;
                if (defender.unit != null) {
                    if (!defender.isSilenced()) {
                        if (this.target == null || this.target.type != 20) {
                            absorbed = false;
                        } else if (((Skill)this.target).getElement() != 1) {
                            absorbed = GraphicsUtil.random(100) < defender.unit.getResistance(Hand.ABSORB);
                        } else {
                            absorbed = false;
                        }
                    } else {
                        absorbed = false;
                    }
                } else {
                    absorbed = GraphicsUtil.random(100) < 100;
                }

                if (absorbed) {
                    this.outcome[14] = Math.max(1, damage / 4);
                }
            } else {
                // For restoring skills, the hp amount goes in slot 9. A positive mp percent is
                // computed from the defender's current mana and also written to slot 9, replacing
                // the hp amount.
                Character defenderUnit = defender.unit;
                if (spell.getHpAmount() > 0) {
                    this.outcome[9] = spell.getHpAmount();
                }

                if (spell.getMpPercent() > 0) {
                    int amount = defenderUnit.getMp() * spell.getMpPercent() / 100;
                    this.outcome[9] = amount;
                }
            }

            return this.outcome;
        }

        return this.outcome;
    }
    
    /**
     * Applies each candidate effect to receiver and returns the candidates it accepted. Unless
     * always is set, a non-special effect needs receiverResist below hitRate + sourceBonus and a
     * roll at most their difference. Example: hitRate 40, bonus 10 and resist 20 pass when the
     * roll is at most 30. Silenced units count as 0 on their side.
     */
    private static Vector filterTargets(BattleUnit source, BattleUnit receiver, Vector candidates, boolean always) {
        int sourceBonus = source.unit.getResistance(Hand.STATUS_HIT);
        if (source.isSilenced()) {
            sourceBonus = 0;
        }

        int receiverResist = receiver.unit.getResistance(Hand.STATUS_HIT);
        if (receiver.isSilenced()) {
            receiverResist = 0;
        }

        Vector accepted = new Vector();
        Enumeration elements = candidates.elements();

        while(elements.hasMoreElements()) {
            StatusEffect effect = (StatusEffect)elements.nextElement();
            if (!effect.isSpecialId() && !always) {
                int chance = effect.hitRate + sourceBonus;
                // processAction is given StatusEffect.copy of the candidate, while the returned
                // Vector holds the candidates themselves.
                if (receiverResist < chance && GraphicsUtil.random(100) <= chance - receiverResist && receiver.processAction(StatusEffect.copy(effect))) {
                    accepted.addElement(effect);
                }
                continue;
            }

            if (receiver.processAction(StatusEffect.copy(effect))) {
                accepted.addElement(effect);
            }
        }

        return accepted;
    }
    
    /**
     * Adds result slots to hit points and mana. The defender gets slots 9 and 6 as hp and 10 and
     * 14 as mana; the attacker gets slots 1, 5 and 13 as hp. Example: slot 9 at -25 and slot 5 at
     * 12 take 25 hp from the defender and give 12 to the attacker. Either side whose hp ends at 0
     * or below gets flags 16 and 0, so canStart skips its later turns.
     */
    public static void applyOutcome(BattleUnit attacker, BattleUnit defender, int[] result) {
        if (result != null) {
            if (defender != null) {
                Character defenderUnit = defender.unit;
                defenderUnit.addHp(result[9]);
                defenderUnit.addMp(result[10]);
                defenderUnit.addHp(result[6]);
                defenderUnit.addMp(result[14]);
                if (defenderUnit.hp <= 0) {
                    defender.flags[16] = 1;
                    defender.flags[0] = 1;
                }
            }

            if (attacker != null) {
                Character attackerUnit = attacker.unit;
                attackerUnit.addHp(result[1]);
                attackerUnit.addHp(result[5]);
                attackerUnit.addHp(result[13]);
                if (attackerUnit.hp <= 0) {
                    attacker.flags[0] = 1;
                    attacker.flags[16] = 1;
                }
            }

        }
    }
    
    /**
     * Every compute call starts here, so no slot such as 11 or 13 carries over from an earlier
     * hit.
     */
    private void resetOutcome() {
        for(int i = 0; i < this.outcome.length; ++i) {
            this.outcome[i] = 0;
        }

    }
    
    /**
     * Ends the current action: no phase, target, followers, mark or combo-roll state, and the
     * defend flag cleared. state, actions and other flags are left as they are, and callers set
     * state to -1 themselves.
     */
    public final void reset() {
        this.phase = -1;
        this.target = null;
        this.followers.removeAllElements();
        this.mark = null;
        this.moved = false;
        this.lastSeen = -1;
        this.setFlag((byte)18, (byte)0);
    }
    
    /**
     * True only when none of blocked, defeated, locked, flag 8, flag 12 or flag 10 apply;
     * confusion and silence do not count.
     */
    public final boolean isIdle() {
        if (!this.isBlocked() && !this.isDefeated() && !this.isLocked() && !this.isBurning() && !this.isBlinded() && !this.isParalyzed()) {
            return true;
        }
        return false;
    }
    
    /**
     * Starts a one-shot sprite at the given point. If it has no animation it is dropped, so
     * areBothSettled never waits on it.
     */
    public final void addEffect(SpriteAnimation animation, int x, int y, boolean flipped) {
        AnimatedSprite sprite;
        (sprite = new AnimatedSprite(animation)).playInternal(0, 0, 0, flipped, true);
        sprite.pixelX = x;
        sprite.pixelY = y;
        if (sprite.getAnimation() == null) {
            return;
        }

        this.effects.addElement(sprite);
    }
    
    public final void addOverlay(DamageText text) {
        this.overlays.addElement(text);
    }
    
    /**
     * Settled means no overlay and no effect is left.
     */
    private boolean isSettled() {
        if (this.overlays == null && this.effects == null) {
            return true;
        } else {
            return this.overlays.isEmpty() && this.effects.isEmpty();
        }
    }
    
    /**
     * Advances the sprites once per tick. A damage text whose velocity is 0 and which rests at its
     * restY is removed first; the rest are updated, and then the effects are updated the same way.
     */
    public final void updateSprites() {
        if (this.overlays.size() != 0) {
            Vector done = new Vector();

            for(int i = 0; i < this.overlays.size(); ++i) {
                DamageText text;
                if ((text = (DamageText)this.overlays.elementAt(i)).velocity == 0 && text.restY == text.pixelY) {
                    done.addElement(text);
                }
            }

            for(int i = 0; i < done.size(); ++i) {
                this.overlays.removeElement(done.elementAt(i));
            }

            for(int i = 0; i < this.overlays.size(); ++i) {
                ((DamageText)this.overlays.elementAt(i)).update();
            }
        }

        this.updateEffects();
    }

    /**
     * Ready sprites are removed before the others update, so a finished effect stops counting
     * against isSettled on the tick it ends.
     */
    private void updateEffects() {
        if (this.effects.size() == 0) {
            return;
        }

        Vector done = new Vector();

        for(int i = 0; i < this.effects.size(); ++i) {
            AnimatedSprite sprite;
            if ((sprite = (AnimatedSprite)this.effects.elementAt(i)).isReady()) {
                done.addElement(sprite);
            }
        }

        for(int i = 0; i < done.size(); ++i) {
            this.effects.removeElement(done.elementAt(i));
        }

        for(int i = 0; i < this.effects.size(); ++i) {
            ((AnimatedSprite)this.effects.elementAt(i)).update();
        }
    }
    
    /**
     * Draws the character first, then the overlays and effects over it, both drawn as TileSprite
     * at their own positions.
     */
    public final void draw(Graphics graphics) {
        this.unit.draw(graphics, this.unit.pixelX, this.unit.pixelY);

        TileSprite sprite;
        for(int i = 0; i < this.overlays.size(); ++i) {
            (sprite = (TileSprite)this.overlays.elementAt(i)).draw(graphics, sprite.pixelX, sprite.pixelY);
        }

        for(int i = 0; i < this.effects.size(); ++i) {
            (sprite = (TileSprite)this.effects.elementAt(i)).draw(graphics, sprite.pixelX, sprite.pixelY);
        }

    }
}
