/*
 * Runs every actor in the game: the player, scrolling backdrop pieces, enemies in groups, bosses,
 * a cycling hazard with pickups, items, effects and invisible event actors. Each is chosen by kind
 * in initType, update and draw. Positions and velocities are fixed point with 8 fraction bits, so
 * 256 is one pixel. A sprite is bound to a slot by spawn or create, initType sets its per-kind
 * state, update runs once per tick, and draw renders it and advances its animation. Much state is
 * static and shared: the player reference, push and recoil velocities, scores, combo counts, boss
 * flags and the scratch boxes that many methods overwrite in turn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * The one player sprite, set when a kind 0 sprite runs initType. The static helpers read it
     * directly, so it must exist before any enemy, item or boss updates.
     */
    static Sprite player;
    private int timer = 50;
    /**
     * Slot of this sprite in Game.actors, or -1 while the sprite is free. spawn refuses a sprite
     * in use, release and the constructor set it back to -1, and update does nothing while it is
     * -1.
     */
    int actorId;
    /**
     * Index of the level record the sprite was built from, used with Game.actorDataOffsets,
     * Game.actorFlags and Game.actorBounds. Sprites made by create pass -1, which kill and
     * initType check before touching level flags.
     */
    int spriteIndex;
    private int hitTimer;
    /**
     * Frame set shared by all sprites of the same kind, taken from Game.frameSets[kind]. It
     * supplies boxes, frame data, step counts and per-sequence starting velocities.
     */
    private Frame frames;
    /**
     * Current animation sequence in the frame set. Most per-kind state machines in update switch
     * on it together with finished.
     */
    int sequence;
    /**
     * Link ids read from the level record. Event actors (kind 51) use entry 0 as a level record
     * index whose kind byte names what they spawn, entry 1 as a trigger record index or -1, and
     * entry 2 as the boss hp for sequence 10.
     */
    private short[] linkIds;
    private boolean vFlip;
    /**
     * Mirrors drawing and boxes. For moving sprites it also marks a heading toward positive x:
     * setSpeed negates the speed when it is false, and setAnim negates the sequence's x velocity
     * when it is true.
     */
    boolean hFlip;
    /**
     * Position in fixed point with 8 fraction bits: x >> 8 is the pixel, and 768 is 3 px. All
     * velocities use the same scale.
     */
    int x;
    int y;
    /**
     * Per-tick motion. velX also holds the speed magnitude that steerTo reads before turning it
     * into a heading, so setSpeed or a direct assignment must come first.
     */
    private int velX;
    private int velY;
    private int velAlt;
    /**
     * Saved position. Wanderers keep a vertical band around anchorY, and homing returns the player
     * to this spot.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Draw order set per kind by create and initType: player 11, default 12, view overlays 100.
     * reset sets -1.
     */
    int layer;
    /**
     * Selects behavior, setup and frame set. Here 0 is the player, 8 to 36 are enemies with 33 to
     * 36 the bosses, and 37 is the mineTable hazard with its pickups. 38 is the banner, 40 the
     * boss marker, 41 effects, 42 to 47 items, 48 the combo marker and 51 invisible event actors.
     */
    private int kind;
    int stance;
    /**
     * Sprite flag bits. 0x10 makes the last animation step hold, 0x400 is copied to the level
     * record on release, and 0x4000 makes draw delete the sprite once its animation finishes.
     */
    private int flags;
    /**
     * Animation position: animIdx is the step in the sequence, frameIndex and frameDuration come
     * from that step's packed entry, and frameTick counts draw calls spent on it.
     */
    private int frameTick;
    private int frameDuration;
    private int frameIndex;
    private int animIdx;
    /**
     * Set when the sequence runs past its last step, and kept until the next setAnim or
     * setSequence. Update code polls it to chain one sequence into the next.
     */
    boolean finished;
    private int pending;
    /**
     * Which path of Game.regionFrames[Game.currentRegion] updatePath follows, and the key it last
     * found on it. blockIndex is kept between calls so the search resumes near the current key.
     */
    int regionSlot;
    int blockIndex = 0;
    /**
     * Set once a path key shows a message. It stops updatePath for every sprite for as long as it
     * stays set.
     */
    static boolean triggered = false;
    /**
     * Height in px of each black bar drawn by drawLetterbox.
     */
    private static int letterboxHeight = 30;
    /**
     * Shared scratch boxes holding [left, top, right, bottom] in pixels. computeBox, overlaps and
     * many update branches overwrite them, so a box must be rebuilt after any call that may touch
     * it.
     */
    static short[] collisionBox = new short[4];
    private static short[] otherBox = new short[4];
    /**
     * Ticks since the last setAnim, counted in update. setSequence leaves it running, so timers
     * based on age survive a sequence change made with setSequence.
     */
    private int age;
    /**
     * Per-kind behavior code. Enemies take stats column 14 plus 7, items itemTable column 3 plus
     * 41, and kind 37 uses 0 or 1. A delayed-spawn event stores an enemy kind here.
     */
    private int behavior;
    /**
     * The kind 48 sprite whose animation times the combo. touchesPlayer restarts it on every eat.
     */
    private static Sprite comboMarker;
    /**
     * Item rows indexed by kind minus 42. Column 0 is the rise speed in px, 1 the drop period in
     * frames, and 2 the duration, score or net hold time depending on the item. Column 3 is the
     * behavior offset.
     */
    static short[][] itemTable;
    /**
     * Speed boost from item behavior 42, and the ticks it has run.
     */
    private static boolean boostActive = false;
    private static int boostTimer = 0;
    /**
     * The player is flying at prey after item behavior 43. Enemies stop moving while it is set.
     */
    static boolean homing = false;
    /**
     * Actor id that links a netted sprite and its net in both directions.
     */
    private int partnerIndex;
    /**
     * A dash is running. It drains stamina, and while it is set the shockwave effect stays alive.
     */
    private static boolean dashing;
    /**
     * Item score of the stage just finished, and the running total over the whole run.
     */
    private static int itemScore;
    static int totalScore;
    /**
     * Hazard settings, row 0 only. Columns 0 and 1 are drop thresholds, 2 and 3 pickup points, 4
     * to 6 phase waits in ticks, and 7 and 8 pickup progress.
     */
    static short[][] mineTable;
    static int delayLong = 15;
    static int delayShort = 5;
    /**
     * Enemy rows indexed by kind minus 8. Columns 0 and 1 give the speed range in px, 2 and 3 the
     * wave size range, and 4 and 5 the near and far spawn range. Column 6 is the player priority
     * needed before a wave starts, 7 points, 8 priority, 9 to 12 per-behavior sizes, counts, times
     * and chances, 13 progress and 14 the behavior offset.
     */
    static short[][] stats;
    /**
     * A stunned sprite cannot move or think until stunTime reaches 0.
     */
    private boolean stunned;
    private int stunTime;
    /**
     * Kind of the behavior 22 enemy that stunned the player. Its stats row gives the stun bar's
     * total and the drain rate.
     */
    private static int stunKind;
    /**
     * Speed in px for setSpeed mode 5. updateBoss sets 1 before using it, and retreat sets 6.
     */
    private static int speedBase = 1;
    /**
     * Fighting rank: a sprite eats overlapping sprites of lower rank. -1, the default set in
     * initType, keeps a sprite out of every fight loop.
     */
    int priority;
    /**
     * Target timing. steerTo sets cycleLength to the ticks needed to reach a target plus one, and
     * cycleTick counts up to it. Whenever cycleTick is 0, a new target is chosen.
     */
    private int cycleTick;
    private int cycleLength;
    /**
     * Frozen by a shockwave push until the push effect releases it.
     */
    private boolean knockedBack;
    /**
     * Held by a net, whose actor id is in partnerIndex. A netted sprite neither moves nor
     * animates.
     */
    private boolean grabbed;
    /**
     * Behavior 16 hold time for the rage, then the calm time before it can rage again.
     */
    private int attackCooldown;
    /**
     * Holds different meanings by user. It is the rage of a behavior 16 enemy, a 10-tick bounce
     * for other enemies, and a short bounce immunity on the player.
     */
    private boolean enraged;
    /**
     * The enemy has stopped choosing targets. It fled, was sent off after the clear, ran out of
     * roams, or was scattered when a group member was eaten.
     */
    private boolean done;
    static int stageCounter = 0;
    /**
     * Slide direction for kinds 2, 4 and 6: 1 is left, 2 is right, and 0 holds them still.
     */
    static int moveDir;
    /**
     * Actor id of the event that created this enemy. kill lowers that event's count and asks it
     * for more.
     */
    private int spawnSlot;
    /**
     * Actor id of the group leader, or -1 outside a group.
     */
    private int parentIndex = -1;
    /**
     * Per-kind counter. It holds popup points, remaining roams, shots left, or an event's enemy
     * count.
     */
    private int count;
    /**
     * A boss fight is running. bossHp is the countdown loaded from the event's third link.
     */
    static boolean bossSpawned;
    static int bossHp;
    /**
     * The event's trigger has fired, so its spawning or dropping has started.
     */
    private boolean spawnDone;
    /**
     * Spawn and despawn margins in px beyond the view or map, set from the enemy kind of the
     * latest wave.
     */
    private static int spawnRangeFar = 150;
    private static int spawnRangeNear = 50;
    /**
     * On a group leader, the members' actor ids. -1000 marks a member that is gone.
     */
    private short[] childIds;
    private static int lastStock;
    static boolean optionFlag;
    /**
     * Level rows: column 0 is the starting priority, the middle columns are growth thresholds, and
     * the last column is the goal.
     */
    static short[][] levelTable;
    static int levelGoal;
    /**
     * Invulnerability after a respawn, and the ticks it has lasted.
     */
    private static boolean invulnerable;
    private static int invulnerableTimer;
    private static int totalEarned;
    /**
     * Progress toward levelGoal and the growth thresholds. loseLife sets it back to the last
     * threshold reached.
     */
    static int progress;
    /**
     * Raw rewards summed toward the next banner effect at 50.
     */
    private static int bonusAcc;
    static int playerScore;
    /**
     * A banner effect (kind 41, sequence 5) is showing. Only one shows at a time.
     */
    private static boolean bannerShown;
    /**
     * nextGoal is the last growth threshold reached, and goalIndex picks the next threshold
     * column.
     */
    private static int nextGoal;
    private static int goalIndex;
    static int lives;
    private static boolean launching;
    /**
     * Highest enemy priority the player can eat, indexed by player priority. At player priority 2,
     * ranks up to 3 can be eaten.
     */
    static final byte[] threatLimits = {0, 1, 3, 5, 7};
    /**
     * Push acceleration and deceleration per tick now in force. A boost doubles both.
     */
    private static int accelStep;
    private static int dampStep;
    /**
     * Base and fast step pairs. initType picks one pair per level.
     */
    static int baseStep;
    static int baseDamp;
    static int fastStep;
    static int fastDamp;
    /**
     * Rows whose column 0 lists a level, counted from 1, that uses the fast steps.
     */
    static short[][] stageRows;
    /**
     * The player's velocity per tick, built from input, recoil and bounces.
     */
    private static int pushX;
    private static int pushY;
    /**
     * Speed cap during a boost, 16 px per tick. normalSpeedCap (2048 after initType) applies
     * otherwise, and speedCap holds whichever is in force.
     */
    static int fastSpeedCap = 4096;
    static int normalSpeedCap;
    private static int speedCap;
    /**
     * Speed of tap kicks and bounces, 16 px per tick.
     */
    static int kickSpeed = 4096;
    private static boolean respawning = false;
    /**
     * A combo is running, and comboCount counts its eats.
     */
    static boolean comboActive = false;
    static int comboCount;
    /**
     * Eats per kind in the current combo, indexed by kind.
     */
    private static byte[] hitCounts;
    /**
     * The stage goal was met. From then on fights, spawns and event jobs stop.
     */
    private static boolean stageCleared;
    /**
     * No enemy remains after the clear, so the end banner has been created.
     */
    private static boolean allCleared;
    /**
     * A tap kick is decaying. recoilX and recoilY hold what is left of it.
     */
    private static boolean recoiling;
    private static int recoilX;
    private static int recoilY;
    /**
     * Dash fuel. A dash can start only with stamina at staminaThreshold or more. It drains 1 per
     * dashing tick and refills 1 per tick otherwise.
     */
    static int maxStamina = 48;
    static int staminaThreshold = 24;
    static int stamina;
    /**
     * The off-screen marker. Only the first one created is stored and moved.
     */
    static Sprite bossMarker;
    /**
     * Marker placement kept by updateBoss: x offset from the camera in px, and y in fixed point.
     */
    private static int markerOffsetX;
    private static int markerY;
    /**
     * The boss has not yet been in view since it last entered. While set, the marker tracks it.
     */
    private static boolean bossOffscreen;
    private static boolean bossAlerted;
    private static boolean pushActive;
    /**
     * Starting hits per boss kind, indexed by kind minus 33.
     */
    static byte[] bossLives;
    /**
     * Hits left on the boss. -1 means the value loads from bossLives when the next boss starts.
     */
    static short bossHits = -1;
    /**
     * The boss is beaten, which also counts toward clearing the stage.
     */
    static boolean bossDefeated;
    /**
     * The defeated boss's score popup is floating. floatTicks and floatOffset count its frames and
     * its rise in px.
     */
    private static boolean showBossScore;
    private static byte floatTicks;
    private static byte floatOffset;
    /**
     * The first boss sprite set up. Later boss sprites are ignored by initBoss, which works on
     * this one.
     */
    static Sprite boss;
    /**
     * Kind 36 phase bit flipped on each retreat, and the turns counted in that phase.
     */
    private static byte phaseFlag;
    private static byte phaseCount;
    private static boolean bossRage;
    /**
     * Kind 36 charge in progress. The player can hit the boss while it is set.
     */
    private static boolean bossCharging;
    /**
     * Tells the net holding the boss to let go on its next update.
     */
    private static boolean releaseNet;
    /**
     * The boss ate a kind 22, so its next bite and hurt sequences end early.
     */
    private static boolean bounceBack;
    /**
     * Kind 34 attack in progress. The boss bites and can be hit while it is set.
     */
    private static boolean bossAttacking;
    /**
     * Ticks since the last hit on the boss, 0 when none is recent.
     */
    private static byte hitCooldown;
    /**
     * Slots beside the boss for kind 49 sprites, filled in initType.
     */
    static int[][] slotMap;
    static Sprite[] slotSprites;
    /**
     * The single kind 50 sprite placed beside the boss.
     */
    static Sprite rootSprite;
    // integer square root seed table
    private static final short[] sqrtTable = {
            0, 16, 22, 27, 32, 35, 39, 42, 45, 48,
            50, 53, 55, 57, 59, 61, 64, 65, 67, 69,
            71, 73, 75, 76, 78, 80, 81, 83, 84, 86,
            87, 89, 90, 91, 93, 94, 96, 97, 98, 99,
            101, 102, 103, 104, 106, 107, 108, 109, 110, 112,
            113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
            123, 124, 125, 126, 128, 128, 129, 130, 131, 132,
            133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
            143, 144, 144, 145, 146, 147, 148, 149, 150, 150,
            151, 152, 153, 154, 155, 155, 156, 157, 158, 159,
            160, 160, 161, 162, 163, 163, 164, 165, 166, 167,
            167, 168, 169, 170, 170, 171, 172, 173, 173, 174,
            175, 176, 176, 177, 178, 178, 179, 180, 181, 181,
            182, 183, 183, 184, 185, 185, 186, 187, 187, 188,
            189, 189, 190, 191, 192, 192, 193, 193, 194, 195,
            195, 196, 197, 197, 198, 199, 199, 200, 201, 201,
            202, 203, 203, 204, 204, 205, 206, 206, 207, 208,
            208, 209, 209, 210, 211, 211, 212, 212, 213, 214,
            214, 215, 215, 216, 217, 217, 218, 218, 219, 219,
            220, 221, 221, 222, 222, 223, 224, 224, 225, 225,
            226, 226, 227, 227, 228, 229, 229, 230, 230, 231,
            231, 232, 232, 233, 234, 234, 235, 235, 236, 236,
            237, 237, 238, 238, 239, 240, 240, 241, 241, 242,
            242, 243, 243, 244, 244, 245, 245, 246, 246, 247,
            247, 248, 248, 249, 249, 250, 250, 251, 251, 252,
            252, 253, 253, 254, 254, 255};
    /**
     * Top of the credits text in view pixels. It falls by 2 per drawCredits call.
     */
    private static int creditsY;
    /**
     * Kinds that draw skips.
     */
    private static int[] hiddenKinds = {1, 2, 3, 4, 5, 6, 7, 39};
    /**
     * Level on which effects fly fast and the ambient emitter fires more often.
     */
    static int hubLevel;
    static int extraLevel;

    /**
     * New sprites start free, so spawn accepts them.
     */
    public Sprite() {
        actorId = -1;
    }

    /**
     * Binds a free sprite to slot actorId and, when dataIndex names a level record, loads it. The
     * record holds two skipped bytes, kind, sequence, a 4-byte flag word (bit 0 hFlip, bit 1
     * vFlip), layer and a byte length of the links. Then come x and y as 2-byte pixels, eight
     * skipped bytes and the link shorts. Returns false without any change if the sprite is already
     * in use.
     */
    final boolean spawn(int actorId, int dataIndex) {
        if (this.actorId >= 0) {
            return false;
        }
        spriteIndex = dataIndex;
        // reset runs before the record is read, so motion, links and flags from the sprite's
        // previous use do not carry into the new one.
        reset();
        if (dataIndex >= 0) {
            byte[] data = Game.levelBytes;
            int pos = Game.actorDataOffsets[dataIndex];
            pos += 2;
            kind = data[pos++];
            sequence = data[pos++];
            int flagBits = Game.readBigEndian(data, pos, 4);
            pos += 4;
            hFlip = (flagBits & 1) != 0;
            vFlip = (flagBits & 2) != 0;
            layer = data[pos++];
            // The length byte counts bytes, so it is halved: a value of 6 gives three link ids of
            // 2 bytes each.
            int linkCount = data[pos++] >> 1;
            linkIds = new short[linkCount];
            // Level coordinates are whole pixels. Shifting by 8 converts them to the fixed-point
            // scale used everywhere else.
            x = Game.readBigEndian(data, pos, 2) << 8;
            pos += 2;
            y = Game.readBigEndian(data, pos, 2) << 8;
            pos += 2;
            pos += 8;
            if (linkCount > 0) {
                for (int i = 0; i < linkCount; i++) {
                    linkIds[i] = (short) Game.readBigEndian(data, pos, 2);
                    pos += 2;
                }
            }
            // frames must be set before setAnim, which reads the sequence's steps and starting
            // velocity from it.
            frames = Game.frameSets[kind];
            setAnim(sequence, true);
        }
        this.actorId = actorId;
        return true;
    }

    /**
     * Unbinds the sprite, and returns false if it was already free. Before freeing, flag bit 0x400
     * is copied into the level record's Game.actorFlags entry; kill and initType set the same bit
     * on the record directly.
     */
    final boolean release() {
        hFlip = false;
        vFlip = false;
        frames = null;
        if (actorId < 0) {
            return false;
        }
        if ((flags & 0x400) != 0) {
            Game.actorFlags[spriteIndex] |= 0x400;
        }
        actorId = -1;
        return true;
    }

    /**
     * Builds a sprite outside the level data. Game.createSprite(-1, true) supplies it, kind,
     * frames, position and facing are set, and initType runs last so per-kind setup sees the final
     * values. Positions passed in are already fixed point. A sequence of -1 skips setAnim and
     * leaves the animation untouched. Callers use the returned sprite at once to link nets,
     * children, spawners or popup counts.
     */
    static Sprite create(int kind, int sequence, int x, int y, boolean hFlip) {
        Sprite sprite = Game.createSprite(-1, true);
        sprite.x = x;
        sprite.y = y;
        sprite.priority = 0;
        sprite.kind = kind;
        sprite.frames = Game.frameSets[kind];
        sprite.hFlip = hFlip;
        // 12 is the default layer; initType overrides it for several kinds.
        sprite.layer = 12;
        sprite.knockedBack = false;
        sprite.grabbed = false;
        sprite.stunned = false;
        sprite.behavior = -1;
        if (sequence != -1) {
            sprite.setAnim(sequence, true);
        }
        sprite.initType();
        return sprite;
    }

    /**
     * Clears motion, links, flags and combat state and puts timer back to 50. kind, position,
     * sequence, behavior, count and spawnSlot are left alone, so callers set those themselves.
     * Returns true in every case.
     */
    final boolean reset() {
        velX = 0;
        velY = 0;
        velAlt = 0;
        layer = -1;
        pending = 0;
        hitTimer = 0;
        stance = 0;
        flags = 0;
        grabbed = false;
        stunned = false;
        knockedBack = false;
        parentIndex = -1;
        timer = 50;
        linkIds = null;
        frames = null;
        childIds = null;
        return true;
    }

    // part 0 and 1 are frame boxes, 2 is the placement box from level data
    private short[] computeBox(int part, short[] box) {
        // Fills box with [left, top, right, bottom] in pixels and returns it. Each frame owns
        // eight shorts in frames.boxes: part 0 reads the first four and part 1 the second four,
        // both relative to the sprite's origin. Part 2 copies the level placement box from
        // Game.actorBounds. Any exception, such as a sprite with no frames, is swallowed, and box
        // comes back as it was.
        int frameBase = frameIndex << 3;
        try {
            if (part != 2) {
                System.arraycopy(frames.boxes, frameBase + (part == 0 ? 0 : 4), box, 0, 4);
                // Mirroring about the origin swaps and negates the edges so left stays below
                // right: [-3, -10, 5, 0] becomes [-5, -10, 3, 0].
                if (hFlip) {
                    short temp = box[0];
                    box[0] = (short) -box[2];
                    box[2] = (short) -temp;
                }
                if (vFlip) {
                    short temp = box[1];
                    box[1] = (short) -box[3];
                    box[3] = (short) -temp;
                }
                // Only frame boxes are moved to the sprite's pixel position. The placement box is
                // used as stored.
                Game.offsetRect(box, x >> 8, y >> 8);
            } else {
                System.arraycopy(Game.actorBounds, spriteIndex << 2, box, 0, 4);
            }
        } catch (Exception exception) {
        }
        return box;
    }

    /**
     * Public entry to setAnim. It restarts the sequence and reloads its starting velocity.
     */
    final void setAnim(int anim) {
        setAnim(anim, true);
    }

    /**
     * Restarts sequence seq from its first step but, unlike setAnim, keeps the current velocity
     * and age. State machines use it to change the look of a sprite already on a course without
     * disturbing its age-based timers.
     */
    final void setSequence(int seq) {
        finished = false;
        sequence = seq;
        animIdx = 0;
        frameTick = 0;
        loadFrame();
    }

    /**
     * Restarts seq from its first step and loads its first frame. It then takes the starting
     * velocity from frames.velocities through frames.dirs[seq], an entry of four shorts: x, y and
     * a third value. x and the third value are negated when hFlip is set. age returns to 0,
     * restarting every timer that counts from the last setAnim: hazard phases, nets, effects and
     * popups.
     */
    private void setAnim(int seq, boolean restartFlag) {
        if (seq == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        finished = false;
        sequence = seq;
        animIdx = 0;
        frameTick = 0;
        loadFrame();
        byte dirIndex = frames.dirs[sequence];
        velY = frames.velocities[(dirIndex << 2) + 1];
        velX = frames.velocities[dirIndex << 2];
        if (hFlip) {
            velX = -velX;
        }
        velAlt = frames.velocities[(dirIndex << 2) + 2];
        if (hFlip) {
            velAlt = -velAlt;
        }
        age = 0;
    }

    /**
     * Advances the animation by one draw call and returns the frame index. Each step lasts
     * frameDuration calls: with duration 3, frameTick reaches 1 and 2 with no change, and at 3 the
     * next step loads; a duration of 0 or 1 advances every call. Past the last step, finished is
     * set and 0 returned. Without flag 0x10, animIdx becomes -1 so the next call restarts at step
     * 0 while finished stays set. With it, animIdx falls back to the last step, whose frame stays
     * on screen.
     */
    public final int advanceFrame() {
        if (frameTick >= 0) {
            frameTick++;
        }
        if (frameTick < frameDuration) {
            return frameIndex;
        }
        animIdx++;
        try {
            if (animIdx >= frames.stepCounts[sequence]) {
                if ((flags & 0x10) == 0) {
                    animIdx = -1;
                } else {
                    animIdx--;
                }
                finished = true;
                return 0;
            }
        } catch (Exception exception) {
        }
        frameTick = 0;
        loadFrame();
        return frameIndex;
    }

    // frame entries pack the frame index in the high bits and the duration in the low 5 bits
    private void loadFrame() {
        // Reads step animIdx of the sequence as two bytes, high then low, and splits the result.
        // Bytes 0x01 and 0x23 give 291, which is frame 9 with duration 3. A failed read leaves
        // packed at 0, giving frame 0 with duration 0.
        int packed = 0;
        try {
            packed = (frames.frameData[sequence][animIdx << 1] << 8) + (frames.frameData[sequence][(animIdx << 1) + 1] & 0xff);
        } catch (Exception exception) {
        }
        frameIndex = packed >> 5;
        frameDuration = packed & 0x1f;
    }

    /**
     * Draws the sprite relative to the camera and, for drawn kinds, also advances its animation. A
     * sprite that is not drawn (kind 7, a hidden kind, or the player in attract mode) therefore
     * never sets finished. Kind 51 draws no frames, only the score number of sequence 6. Sprites
     * carrying flag 0x4000 delete themselves here once their animation finishes. Exceptions are
     * printed and drawing carries on.
     */
    final void draw(Graphics graphics) {
        try {
            if (kind == 7) {
                return;
            }
            if (isHidden(kind)) {
                return;
            }
            if (Game.attractMode && kind == 0) {
                return;
            }
            // Deleting here makes a flagged sprite, such as a group leader with no members left,
            // vanish on the frame its animation ends.
            if (finished && (flags & 0x4000) != 0) {
                Game.deleteSprite(actorId);
                return;
            }
            if (kind != 51) {
                if (kind == 0) {
                    // While invulnerable, the player is drawn only when age is a multiple of 3,
                    // one frame in three, which makes it flicker.
                    if (!invulnerable || age % 3 == 0) {
                        frames.draw(0, frameIndex, (x >> 8) - Game.cameraX, (y >> 8) - Game.cameraY, hFlip, vFlip);
                    }
                    if (stunned) {
                        // remaining stun time bar above the player
                        Game.screenGraphics.setColor(16405);
                        // The bar's full 30 px stands for stats column 10 of the kind that stunned
                        // the player: with a total of 40 and 20 ticks left it is 15 px wide.
                        // stunTime also counts down here, once per drawn frame, besides the
                        // countdowns in update.
                        short totalTime = stats[stunKind - 8][10];
                        stunTime--;
                        player.computeBox(0, collisionBox);
                        // Centres the 30 px bar on the player's box 0 (half the width minus 15)
                        // and puts it on the box's top edge, in view coordinates.
                        int barX = (collisionBox[2] - collisionBox[0] >> 1) + collisionBox[0] - Game.cameraX - 15;
                        int barY = collisionBox[1] - Game.cameraY;
                        Game.screenGraphics.fillRect(barX, barY, stunTime * 30 / totalTime, 3);
                        Game.screenGraphics.setColor(130853);
                        Game.screenGraphics.drawRect(barX, barY, 30, 3);
                    }
                } else {
                    frames.draw(0, frameIndex, (x >> 8) - Game.cameraX, (y >> 8) - Game.cameraY, hFlip, vFlip);
                }
                // Resets the clip to the full 128 px view width and the screen height before the
                // next sprite is drawn.
                graphics.setClip(0, 0, 128, ScreenConfig.screenHeight);
                // Animation is frozen in screen states 32 and 11 and while a net holds the sprite.
                if (Game.screenState != 32 && !grabbed && Game.screenState != 11) {
                    advanceFrame();
                    return;
                }
                return;
            }
            // Score popups (kind 51, sequence 6, made by addScore) show their count at their
            // position until the stage is cleared.
            if (sequence == 6 && !stageCleared) {
                Game.drawNumber(Game.numberDigits, count, (x >> 8) - Game.cameraX, (y >> 8) - Game.cameraY, 1, 0, Game.screenGraphics);
            }
            // After the boss is beaten, its score popup floats up 1 px per drawn frame for 20 frames.
            if (sequence != 6 || !showBossScore || floatTicks >= 20) {
                return;
            }
            Game.drawNumber(Game.numberDigits, count, (x >> 8) - Game.cameraX, (y >> 8) - Game.cameraY - 20 - floatOffset, 1, 0, Game.screenGraphics);
            floatTicks++;
            floatOffset++;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // follows the scripted key frames of the current region
    final void updatePath() {
        // Moves the sprite along key frames in Game.regionFrames, eight bytes per key: step,
        // animation, message index (negative for none), x and y as 2-byte values, and a flag byte
        // (bit 0 facing, bit 2 remove). The search starts from the stored blockIndex.
        if (triggered) {
            return;
        }
        byte[] path = Game.regionFrames[Game.currentRegion][regionSlot];
        int keyCount = path.length / 8;
        int base;
        while (true) {
            base = blockIndex << 3;
            byte keyFlags = path[base + 7];
            // On the key whose step equals Game.regionStep, actions fire only on ticks where
            // Game.regionTicks is a multiple of 3. The interpolation below also counts three ticks
            // per step.
            if (Game.regionStep == (path[base] & 0xff)) {
                if (Game.regionTicks % 3 == 0) {
                    // Flag bit 2 removes the sprite and marks its level record with 0x400.
                    if ((keyFlags & 4) != 0) {
                        Game.deleteSprite(actorId);
                        Game.actorFlags[spriteIndex] |= 0x400;
                        return;
                    }
                    byte message;
                    // A non-negative message byte wraps Game.stringTable[message] for display and
                    // switches to state 16 instead of changing the animation.
                    if ((message = path[base + 2]) >= 0) {
                        triggered = true;
                        Game.wrapMessage(Game.stringTable[message]);
                        Game.changeState(16);
                        return;
                    }
                    int anim = path[base + 1] & 0xff;
                    hFlip = (keyFlags & 1) == 1;
                    setAnim(anim, true);
                }
                break;
            }
            // The search stops when the step lies past the last key, or strictly between this key
            // and the next. Otherwise it walks back while the step is before this key, clamping at
            // the first key, and forward while it has reached the next key.
            if (Game.regionStep > (path[path.length - 8] & 0xff)
                    || Game.regionStep > (path[base] & 0xff) && Game.regionStep < (path[base + 8] & 0xff)) {
                break;
            }
            if (Game.regionStep < (path[base] & 0xff)) {
                blockIndex--;
                if (blockIndex < 0) {
                    blockIndex = 0;
                    return;
                }
                continue;
            }
            if (Game.regionStep >= (path[base + 8] & 0xff)) {
                blockIndex++;
            }
        }
        // Between key k and k + 1 the position is interpolated linearly over (step[k+1] - step[k])
        // * 3 ticks. With keys at step 2, x 10 and step 4, x 50, span is 6; at regionTicks 9,
        // elapsed is 3 and x is 10 + 40 * 3 / 6 = 30 px. The last key has no successor, so nothing
        // is interpolated there.
        if (blockIndex < keyCount - 1) {
            short startX = Game.makeShort(path[base + 3], path[base + 3 + 1]);
            short startY = Game.makeShort(path[base + 5], path[base + 5 + 1]);
            short endX = Game.makeShort(path[base + 3 + 8], path[base + 3 + 8 + 1]);
            short endY = Game.makeShort(path[base + 5 + 8], path[base + 5 + 8 + 1]);
            int span = ((path[base + 8] & 0xff) - (path[base] & 0xff)) * 3;
            int elapsed = Game.regionTicks - (path[base] & 0xff) * 3;
            x = startX + (endX - startX) * elapsed / span << 8;
            y = startY + (endY - startY) * elapsed / span << 8;
        }
    }

    /**
     * Paints black bars of letterboxHeight px at the top and bottom of the 128 by 160 view. With
     * 30, the middle 100 rows stay visible.
     */
    static void drawLetterbox() {
        Game.screenGraphics.setClip(0, 0, 128, 160);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 128, letterboxHeight);
        Game.screenGraphics.fillRect(0, 160 - letterboxHeight, 128, letterboxHeight);
    }

    /**
     * Runs one tick of the sprite's behavior, chosen by kind; free sprites do nothing. During
     * screen state 40, only kinds 51 and 41 run. age and timer rise before the kind's code, so a
     * sprite whose create set an animation first sees age 1 here.
     */
    final void update() {
        if (actorId == -1) {
            return;
        }
        if (Game.screenState == 40 && kind != 51 && kind != 41) {
            return;
        }
        age++;
        timer++;
        // The label lets nested branches end the tick early with break update. Nothing follows the
        // switch, so it acts like a return.
        update:
        switch (kind) {
            case 0:
                // The player does nothing in attract mode or while a script runs.
                if (!Game.attractMode && !Game.scriptActive) {
                    // Homing from item behavior 43. With cycleTick at 0, the player looks for the
                    // first enemy in the active list that is inside the view, that it can eat by
                    // threatLimits, and that is neither behavior 22 nor a raging behavior 16, and
                    // flies at it. During a flight, cycleTick counts to cycleLength while the
                    // player moves by its velocity. When no target is found, or the stage is
                    // cleared, the player snaps back to anchorX and anchorY and homing ends.
                    if (homing) {
                        boolean release = true;
                        if (player.cycleTick == 0) {
                            short next;
                            for (int slot = Game.activeHead; slot >= 0; slot = next) {
                                next = Game.activeNext[slot];
                                Sprite target = Game.actors[slot];
                                if (isEnemy(target.kind) && target.priority <= threatLimits[player.priority]
                                        && target.behavior != 22 && (target.behavior != 16 || !target.enraged)) {
                                    if (target.x >= Game.cameraX << 8 && target.x <= Game.cameraX + 128 << 8
                                            && target.y >= Game.cameraY << 8 && target.y <= Game.cameraY + 160 << 8) {
                                        // 12800 is 50 px per tick. steerTo reads it as the speed
                                        // and turns it into a velocity toward the target.
                                        player.velX = 12800;
                                        steerTo(player, target.x >> 8, target.y >> 8);
                                        player.cycleTick = 1;
                                        release = false;
                                        break;
                                    }
                                }
                            }
                        } else {
                            player.cycleTick++;
                            release = false;
                            // When a flight ends, cycleTick returns to 0, so the next tick
                            // searches for a new target.
                            if (player.cycleTick >= player.cycleLength) {
                                player.cycleTick = 0;
                            }
                            player.x += player.velX;
                            player.y += player.velY;
                        }
                        if (stageCleared) {
                            release = true;
                        }
                        if (!release) {
                            break update;
                        }
                        player.x = player.anchorX;
                        player.y = player.anchorY;
                        homing = false;
                        pushX = 0;
                        pushY = 0;
                    }
                    // player.enraged is a short immunity after a bounce by a raging enemy. It
                    // lapses once age passes 3, and age is reset when the bounce starts.
                    if (player.age > 3 && player.enraged) {
                        player.enraged = false;
                    }
                    // A net holding the player stops all input. It only carries the player 3 px
                    // per tick with the locked camera's scroll, under the same conditions as
                    // rideScroll.
                    if (player.grabbed) {
                        pushX = 0;
                        pushY = 0;
                        if (!Game.cameraLocked || stageCleared || Game.usingBuffer) {
                            break update;
                        }
                        switch (Game.cameraMode) {
                            case 0:
                                player.x += 768;
                                break;
                            case 1:
                                player.y -= 768;
                                break;
                            case 2:
                                player.y += 768;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Stun wears off one tick at a time here. Holding the 1048576 or 512 key
                        // mask drains it faster further down.
                        if (player.stunned) {
                            player.stunTime--;
                            if (player.stunTime <= 0) {
                                player.stunned = false;
                            }
                        }
                        // Set by the lost-life banner (kind 38, sequence 0) when lives remain. In
                        // camera modes other than 1 and 2, the player is held at the view's centre
                        // column and rises 20 px per tick until cameraY reaches 0. In modes 1 and
                        // 2 it is put 50 px left of the map on the view's middle row, and resetRun
                        // starts the launch at once.
                        if (respawning) {
                            if (Game.cameraMode != 1 && Game.cameraMode != 2) {
                                player.x = Game.cameraX + 64 << 8;
                                player.y -= 5120;
                                if (Game.cameraY <= 0) {
                                    resetRun();
                                }
                                break update;
                            }
                            player.x = -12800;
                            player.y = Game.cameraY + 80 << 8;
                            resetRun();
                        } else if (player.sequence != 0) {
                            if (invulnerable) {
                                invulnerableTimer++;
                            }
                            // A speed boost lasts itemTable[0][2] ticks. Ending it halves the
                            // steps that item behavior 42 doubled and restores normalSpeedCap.
                            if (boostActive && ++boostTimer >= itemTable[0][2]) {
                                boostActive = false;
                                accelStep >>= 1;
                                dampStep >>= 1;
                                speedCap = normalSpeedCap;
                            }
                            // Invulnerability after a respawn lasts 40 ticks.
                            if (invulnerableTimer >= 40) {
                                invulnerableTimer = 0;
                                invulnerable = false;
                            }
                            // Launch after a respawn: the player moves 5 px per tick (1280) until
                            // it reaches 100 px (25600) on the scroll axis. From resetRun's -20 px
                            // that takes 24 ticks. From -50 px in modes 1 and 2 it takes 30 ticks.
                            // Meanwhile it rides the locked camera's scroll, as it does below.
                            if (launching) {
                                rideScroll(player);
                                if (Game.cameraMode != 1 && Game.cameraMode != 2) {
                                    player.y += 1280;
                                    if (player.y >= 25600) {
                                        launching = false;
                                    }
                                    break update;
                                }
                                player.x += 1280;
                                if (player.x < 25600) {
                                    break update;
                                }
                                launching = false;
                            } else if (player.sequence != 0) {
                                // The stage counts as cleared when progress reaches levelGoal,
                                // when the locked camera has reached the map's end in its scroll
                                // direction, or when the boss is defeated. Mode 0 ends when no
                                // more than one view width, 128 px, remains to the right, for
                                // instance map width 1000 with cameraX 872. Mode 1 ends at cameraY
                                // 0, and mode 2 when one view height, 160 px, remains below.
                                goalCheck:
                                {
                                    if (progress < levelGoal) {
                                        boolean atEnd;
                                        if (Game.cameraLocked) {
                                            switch (Game.cameraMode) {
                                                case 0:
                                                    atEnd = Game.mapPixelWidths[0] - Game.cameraX <= 128;
                                                    break;
                                                case 1:
                                                    atEnd = Game.cameraY <= 0;
                                                    break;
                                                case 2:
                                                    atEnd = Game.mapPixelHeights[0] - Game.cameraY <= 160;
                                                    break;
                                                default:
                                                    atEnd = false;
                                                    break;
                                            }
                                        } else {
                                            atEnd = false;
                                        }
                                        if (!atEnd && !bossDefeated) {
                                            break goalCheck;
                                        }
                                    }
                                    // The first cleared tick sets stageCleared and sets bossHits
                                    // to -1 so the next boss reloads its hits. It fills progress
                                    // when the camera is free, releases every knocked-back sprite
                                    // and ends the tick.
                                    if (!stageCleared) {
                                        stageCleared = true;
                                        bossHits = -1;
                                        if (!Game.cameraLocked) {
                                            progress = levelGoal;
                                        }
                                        short next;
                                        for (int slot = Game.activeHead; slot >= 0; slot = next) {
                                            next = Game.activeNext[slot];
                                            Sprite other = Game.actors[slot];
                                            if (other.knockedBack) {
                                                other.knockedBack = false;
                                            }
                                        }
                                        break update;
                                    }
                                }
                                // After the clear, the end banner (kind 38, sequence 1) appears
                                // once the active list holds no enemy of kinds 8 to 36. Until then
                                // the check repeats each tick.
                                if (stageCleared && !allCleared) {
                                    allCleared = true;
                                    short next;
                                    for (int slot = Game.activeHead; slot >= 0; slot = next) {
                                        next = Game.activeNext[slot];
                                        if (isEnemy(Game.actors[slot].kind)) {
                                            allCleared = false;
                                            break;
                                        }
                                    }
                                    if (allCleared) {
                                        create(38, 1, 0, 0, false);
                                    }
                                }
                                // Growth happens outside boss fights and camera locks, when
                                // progress reaches the next threshold in the level's levelTable
                                // row (column 1 + goalIndex). The player's priority rises by one,
                                // nextGoal records the threshold for loseLife, and the sequence
                                // moves up by 6. Player animations come in blocks of six per
                                // priority, so offset 1 is sequence 1 at priority 0 and sequence 7
                                // at priority 1.
                                if (!stageCleared && progress >= levelTable[Game.levelIndex][1 + goalIndex] && !bossSpawned
                                        && !Game.cameraLocked) {
                                    nextGoal = levelTable[Game.levelIndex][1 + goalIndex];
                                    goalIndex++;
                                    player.priority++;
                                    create(41, 2, player.x, player.y, true);
                                    player.setSequence(player.sequence + 6);
                                }
                                // A stun ends any dash.
                                if (player.stunned && dashing) {
                                    dashing = false;
                                }
                                // Direction input applies only while neither the 1048576 nor the
                                // 512 key mask is held or down. Those two masks drive the dash and
                                // the stun drain in the else branch below.
                                if (!Game.isKeyHeld(1048576) && !Game.isKeyDown(1048576) && !Game.isKeyHeld(512)
                                        && !Game.isKeyDown(512)) {
                                    // A tap kicks the player at kickSpeed along one axis and
                                    // starts recoil: masks 4 and 8 kick toward negative and
                                    // positive x, and masks 1 and 2 toward negative and positive
                                    // y. A stunned player is kicked the opposite way. Each kick
                                    // also creates a kind 51, sequence 5 event, which spawns
                                    // effects at the player's edge through fireAtPlayer.
                                    if (Game.isKeyTapped(4)) {
                                        recoiling = true;
                                        if (player.stunned) {
                                            pushX = kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        } else {
                                            pushX = -kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        }
                                        recoilX = pushX;
                                        recoilY = 0;
                                    } else if (Game.isKeyTapped(8)) {
                                        recoiling = true;
                                        if (player.stunned) {
                                            pushX = -kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        } else {
                                            pushX = kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        }
                                        recoilX = pushX;
                                        recoilY = 0;
                                    } else if (Game.isKeyTapped(1)) {
                                        recoiling = true;
                                        if (player.stunned) {
                                            pushY = kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        } else {
                                            pushY = -kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        }
                                        recoilY = pushY;
                                        recoilX = 0;
                                    } else if (Game.isKeyTapped(2)) {
                                        recoiling = true;
                                        if (player.stunned) {
                                            pushY = -kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        } else {
                                            pushY = kickSpeed;
                                            create(51, 5, player.x, player.y, true);
                                        }
                                        recoilY = pushY;
                                        recoilX = 0;
                                    } else if (!Game.isKeyHeld(4) && !Game.isKeyDown(4)) {
                                        if (!Game.isKeyHeld(8) && !Game.isKeyDown(8)) {
                                            if (!Game.isKeyHeld(1) && !Game.isKeyDown(1)) {
                                                if (!Game.isKeyHeld(2) && !Game.isKeyDown(2)) {
                                                    if (dashing) {
                                                        dashing = false;
                                                    }
                                                    // With no direction held, both axes glide to rest by
                                                    // 256 (1 px per tick) each tick, and an ongoing dash
                                                    // ends.
                                                    pushX = damp(pushX, 256);
                                                    pushY = damp(pushY, 256);
                                                } else if (player.stunned) {
                                                    if ((pushY -= accelStep) < -speedCap) {
                                                        pushY = -speedCap;
                                                    }
                                                    pushX = damp(pushX, dampStep);
                                                    steerPlayer(2, true, true);
                                                } else {
                                                    if ((pushY += accelStep) > speedCap) {
                                                        pushY = speedCap;
                                                    }
                                                    pushX = damp(pushX, dampStep);
                                                    steerPlayer(3, true, true);
                                                }
                                            } else if (player.stunned) {
                                                if ((pushY += accelStep) > speedCap) {
                                                    pushY = speedCap;
                                                }
                                                pushX = damp(pushX, dampStep);
                                                steerPlayer(3, true, true);
                                            } else {
                                                if ((pushY -= accelStep) < -speedCap) {
                                                    pushY = -speedCap;
                                                }
                                                pushX = damp(pushX, dampStep);
                                                steerPlayer(2, true, true);
                                            }
                                        } else if (player.stunned) {
                                            if ((pushX -= accelStep) < -speedCap) {
                                                pushX = -speedCap;
                                            }
                                            pushY = damp(pushY, dampStep);
                                            steerPlayer(1, false, false);
                                        } else {
                                            if ((pushX += accelStep) > speedCap) {
                                                pushX = speedCap;
                                            }
                                            pushY = damp(pushY, dampStep);
                                            steerPlayer(1, true, false);
                                        }
                                    } else if (player.stunned) {
                                        if ((pushX += accelStep) > speedCap) {
                                            pushX = speedCap;
                                        }
                                        pushY = damp(pushY, dampStep);
                                        steerPlayer(1, true, false);
                                    } else {
                                        if ((pushX -= accelStep) < -speedCap) {
                                            pushX = -speedCap;
                                        }
                                        pushY = damp(pushY, dampStep);
                                        steerPlayer(1, false, false);
                                    }
                                } else if (player.stunned) {
                                    player.stunTime -= stats[stunKind - 8][12];
                                    if (player.stunTime <= 0) {
                                        player.stunned = false;
                                    }
                                } else if (!dashing) {
                                    if (stamina >= staminaThreshold) {
                                        recoiling = false;
                                        dashing = true;
                                        create(41, 11, player.x, player.y, player.hFlip);
                                        pushX = 0;
                                        pushY = 0;
                                        player.setAnim(6 + player.priority * 6, true);
                                    }
                                } else if (--stamina <= 0) {
                                    dashing = false;
                                }
                                // Once they finish, the bite (offset 5) returns to offset 1
                                // through setSequence and the turn (offset 4) through setAnim.
                                if (player.sequence == 5 + player.priority * 6 && player.finished) {
                                    player.setSequence(1 + player.priority * 6);
                                } else if (player.sequence == 4 + player.priority * 6 && player.finished) {
                                    player.setAnim(1 + player.priority * 6, true);
                                }
                                // Recoil decays only the part of a kick above speedCap, by
                                // dampStep per tick, and overrides the push until it is back under
                                // the cap. Example: a kick of 4096 against a cap of 2048 with
                                // dampStep 256 takes 8 ticks; against the boosted cap of 4096 it
                                // ends at once.
                                if (recoiling && !dashing) {
                                    if (recoilX > speedCap) {
                                        if ((recoilX -= dampStep) <= speedCap) {
                                            recoiling = false;
                                        }
                                    } else if (recoilX < -speedCap) {
                                        if ((recoilX += dampStep) >= -speedCap) {
                                            recoiling = false;
                                        }
                                    } else if (recoilY > speedCap) {
                                        if ((recoilY -= dampStep) <= speedCap) {
                                            recoiling = false;
                                        }
                                    } else if (recoilY >= -speedCap || (recoilY += dampStep) >= -speedCap) {
                                        recoiling = false;
                                    }
                                    pushX = recoilX;
                                    pushY = recoilY;
                                }
                                // While the dash masks are held, the push glides to rest by 256
                                // per tick, so the player comes to a stop during a dash.
                                if (Game.isKeyHeld(1048576) || Game.isKeyDown(1048576) || Game.isKeyHeld(512)
                                        || Game.isKeyDown(512)) {
                                    pushX = damp(pushX, 256);
                                    pushY = damp(pushY, 256);
                                }
                                player.x += pushX;
                                player.y += pushY;
                                // Falls back to offset 1 when the player is at rest with no key
                                // activity, unless a bite is still playing.
                                if (pushX == 0 && pushY == 0 && !Game.anyKeyPressed() && !Game.anyKeyHeld()
                                        && player.sequence != 1 + player.priority * 6
                                        && (player.sequence != 5 + player.priority * 6 || player.finished)) {
                                    player.setAnim(1 + player.priority * 6, true);
                                }
                                // Stamina refills by 1 per tick whenever no dash runs, capped at
                                // maxStamina.
                                if (!dashing && ++stamina >= maxStamina) {
                                    stamina = maxStamina;
                                }
                                // The scroll carry comes after input so the player keeps pace with
                                // a locked camera. The clamps that follow keep it inside the map
                                // and cancel recoil, so a kick cannot push it back out.
                                rideScroll(player);
                                if (player.x < 0 && !Game.scriptActive) {
                                    player.x = 0;
                                    pushX = 0;
                                    recoiling = false;
                                    recoilX = 0;
                                    recoilY = 0;
                                } else if (player.x > Game.mapPixelWidths[0] << 8 && !Game.scriptActive) {
                                    player.x = Game.mapPixelWidths[0] << 8;
                                    pushX = 0;
                                    recoiling = false;
                                    recoilX = 0;
                                    recoilY = 0;
                                }
                                // Hitting the top edge ends the tick before the bottom check,
                                // which cannot also apply.
                                if (player.y < 0 && !Game.scriptActive) {
                                    player.y = 0;
                                    pushY = 0;
                                    recoiling = false;
                                    recoilX = 0;
                                    recoilY = 0;
                                    break update;
                                }
                                if (player.y > Game.mapPixelHeights[0] << 8 && !Game.scriptActive) {
                                    player.y = Game.mapPixelHeights[0] << 8;
                                    pushY = 0;
                                    recoiling = false;
                                    recoilX = 0;
                                    recoilY = 0;
                                }
                            }
                        }
                    }
                }
                return;
            // Kinds 1, 3 and 5 stay where they are.
            case 1:
            case 3:
            case 5:
                return;
            // Kinds 2, 4 and 6 slide 1 px per tick: left when moveDir is 1, right when it is 2.
            // moveDir 0 holds them still.
            case 2:
            case 4:
            case 6:
                if (moveDir == 1) {
                    x -= 256;
                    break;
                }
                if (moveDir == 2) {
                    x += 256;
                }
                return;
            case 7:
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32: {
                // When the turn (sequence 1) finishes, facing is set from the real heading and
                // sequence 0 resumes. A negative velX gives hFlip false.
                if (sequence == 1 && finished) {
                    if (velX < 0) {
                        hFlip = false;
                    } else {
                        hFlip = true;
                    }
                    setSequence(0);
                }
                // After the clear, each enemy gets the leave speed once (setSpeed mode 3, 3840 or
                // 15 px per tick) and, through done, stops choosing targets.
                if (stageCleared && sequence == 0 && !done) {
                    setSpeed(this, 3);
                    done = true;
                }
                // A stun from kill (eating a behavior 22) counts down by one per tick, and the
                // stunned enemy stands still.
                if (stunned) {
                    stunTime--;
                    if (stunTime <= 0) {
                        stunned = false;
                    }
                }
                // Only free enemies move and think. Knocked-back, netted and stunned ones, and
                // every enemy while the player homes, stay frozen.
                if (!knockedBack && !grabbed && !homing && !stunned) {
                    x += velX;
                    y += velY;
                    // For behaviors other than 16, enraged marks a bounce from meeting a raging
                    // behavior 16 enemy (set below), which raised speed by 768 and reversed it.
                    // After 10 ticks the same amount comes off and the heading flips back: a velX
                    // of 512 became -1280 and returns to 512. The wander cycle then restarts from
                    // the current spot.
                    if (enraged && behavior != 16) {
                        if (age > 10) {
                            enraged = false;
                            if (velX > 0) {
                                velX -= 768;
                            } else if (velX < 0) {
                                velX += 768;
                            }
                            if (velY > 0) {
                                velY -= 768;
                            } else if (velY < 0) {
                                velY += 768;
                            }
                            velX = -velX;
                            velY = -velY;
                            cycleTick = 0;
                            savePosition(this);
                        }
                    } else {
                        if (!done && parentIndex != -1) {
                            // a group member that reaches its leader sends the group to a new rally point
                            Sprite leader = Game.actors[parentIndex];
                            int leaderX = leader.x >> 8;
                            int leaderY = leader.y >> 8;
                            collisionBox[0] = (short) (leaderX - (stats[kind - 8][9] >> 1));
                            collisionBox[1] = (short) (leaderY - (stats[kind - 8][10] >> 1));
                            collisionBox[2] = (short) (leaderX + (stats[kind - 8][9] >> 1));
                            collisionBox[3] = (short) (leaderY + (stats[kind - 8][10] >> 1));
                            if (overlaps(collisionBox)) {
                                short[] children;
                                if ((children = leader.childIds) != null) {
                                    int roomLeft = leader.x >> 8;
                                    int roomRight = Game.mapPixelWidths[0] - (leader.x >> 8);
                                    int minX;
                                    if (roomLeft >= 100) {
                                        minX = (leader.x >> 8) - 100;
                                    } else {
                                        minX = (leader.x >> 8) - roomLeft;
                                    }
                                    int maxX;
                                    if (roomRight >= 100) {
                                        maxX = (leader.x >> 8) + 100;
                                    } else {
                                        maxX = (leader.x >> 8) + roomRight;
                                    }
                                    int newX = Game.randomRange(minX, maxX);
                                    int roomTop = leader.y >> 8;
                                    int roomBottom = Game.mapPixelHeights[0] - (leader.y >> 8);
                                    int minY;
                                    if (roomTop >= 100) {
                                        minY = (leader.y >> 8) - 100;
                                    } else {
                                        minY = (leader.y >> 8) - roomTop;
                                    }
                                    int maxY;
                                    if (roomBottom >= 100) {
                                        maxY = (leader.y >> 8) + 100;
                                    } else {
                                        maxY = (leader.y >> 8) + roomBottom;
                                    }
                                    int newY = Game.randomRange(minY, maxY);
                                    leader.x = newX << 8;
                                    leader.y = newY << 8;
                                    for (int i = 0; i < children.length; i++) {
                                        if (leader.childIds[i] != -1000) {
                                            Sprite child = Game.actors[leader.childIds[i]];
                                            setSpeed(child, 0);
                                            steerTo(child, newX, newY);
                                            if (child.hFlip) {
                                                if (child.velX < 0) {
                                                    child.setSequence(1);
                                                }
                                            } else if (child.velX > 0) {
                                                child.setSequence(1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // behavior is stats column 14 plus 7, so the cases start at 8. Behaviors 8
                        // and 19 are group members, handled above, and otherwise only drift.
                        switch (behavior) {
                            case 8:
                            case 19:
                                break;
                            // Wanderers pick a target at the start of each cycle, 100 to 200 px
                            // ahead in the facing direction and within half of stats column 9
                            // above or below anchorY. With a chance of stats column 12 percent
                            // they use the fast speed from column 11 (setSpeed mode 2); a value of
                            // -1 turns that option off. steerTo sets cycleLength, so a new target
                            // is picked once the sprite should have arrived.
                            case 9:
                            case 12:
                            case 13:
                            case 15:
                            case 17:
                            case 18:
                                if (!done) {
                                    if (cycleTick == 0) {
                                        int targetX;
                                        if (hFlip) {
                                            targetX = Game.randomRange((x >> 8) + 100, (x >> 8) + 200);
                                        } else {
                                            targetX = Game.randomRange((x >> 8) - 200, (x >> 8) - 100);
                                        }
                                        int targetY = Game.randomRange((anchorY >> 8) - (stats[kind - 8][9] >> 1),
                                                (anchorY >> 8) + (stats[kind - 8][9] >> 1));
                                        if (Game.randomRange(0, 100) <= stats[kind - 8][12] && -1 != stats[kind - 8][12]) {
                                            setSpeed(this, 2);
                                        } else {
                                            setSpeed(this, 0);
                                        }
                                        steerTo(this, targetX, targetY);
                                        cycleTick++;
                                        break;
                                    }
                                    cycleTick++;
                                    if (cycleTick >= cycleLength) {
                                        cycleTick = 0;
                                    }
                                }
                                break;
                            // The same wander at a random speed, with fleeing added below.
                            case 10:
                            case 21:
                                if (!done) {
                                    if (cycleTick == 0) {
                                        int targetX;
                                        if (hFlip) {
                                            targetX = Game.randomRange((x >> 8) + 100, (x >> 8) + 200);
                                        } else {
                                            targetX = Game.randomRange((x >> 8) - 200, (x >> 8) - 100);
                                        }
                                        int targetY = Game.randomRange((anchorY >> 8) - (stats[kind - 8][9] >> 1),
                                                (anchorY >> 8) + (stats[kind - 8][9] >> 1));
                                        setSpeed(this, 0);
                                        steerTo(this, targetX, targetY);
                                        cycleTick++;
                                    } else {
                                        cycleTick++;
                                        if (cycleTick >= cycleLength) {
                                            cycleTick = 0;
                                        }
                                    }
                                }
                                // weaker enemies flee once the player comes close
                                if (!stageCleared && priority <= player.priority) {
                                    int left = x - (stats[kind - 8][10] << 8 >> 1);
                                    int right = x + (stats[kind - 8][10] << 8 >> 1);
                                    int top = y - (stats[kind - 8][11] << 8 >> 1);
                                    int bottom = y + (stats[kind - 8][11] << 8 >> 1);
                                    int fleeX = Game.randomRange(0, stats[kind - 8][1]);
                                    int fleeY = stats[kind - 8][1] - fleeX;
                                    int fleeVelX = fleeX << 8;
                                    int fleeVelY = fleeY << 8;
                                    if (player.x >= left && player.x <= x) {
                                        if (player.y >= top && player.y <= y) {
                                            done = true;
                                            velX = fleeVelX;
                                            velY = fleeVelY;
                                            if (!hFlip) {
                                                hFlip = true;
                                                setSequence(1);
                                            }
                                            break;
                                        }
                                        if (player.y <= bottom && player.y >= y) {
                                            done = true;
                                            velX = fleeVelX;
                                            velY = -fleeVelY;
                                            if (!hFlip) {
                                                hFlip = true;
                                                setSequence(1);
                                            }
                                        }
                                        break;
                                    }
                                    if (player.x <= right && player.x >= x) {
                                        if (player.y >= top && player.y <= y) {
                                            done = true;
                                            velX = -fleeVelX;
                                            velY = fleeVelY;
                                            if (hFlip) {
                                                hFlip = false;
                                                setSequence(1);
                                            }
                                            break;
                                        }
                                        if (player.y <= bottom && player.y >= y) {
                                            done = true;
                                            velX = -fleeVelX;
                                            velY = -fleeVelY;
                                            if (hFlip) {
                                                hFlip = false;
                                                setSequence(1);
                                            }
                                        }
                                    }
                                }
                                break;
                            // Hunters chase while the player ranks lower, is not busy, and stands
                            // inside the enemy's stats column 10 by 11 box. They then steer
                            // straight at the player every tick and turn to face it; otherwise
                            // they wander like the behaviors above.
                            case 11:
                            case 14:
                                if (!done) {
                                    boolean chasing;
                                    if (player.priority < priority && !isPlayerBusy()) {
                                        collisionBox[0] = (short) ((x >> 8) - (stats[kind - 8][10] >> 1));
                                        collisionBox[2] = (short) ((x >> 8) + (stats[kind - 8][10] >> 1));
                                        collisionBox[1] = (short) ((y >> 8) - (stats[kind - 8][11] >> 1));
                                        collisionBox[3] = (short) ((y >> 8) + (stats[kind - 8][11] >> 1));
                                        if (player.overlaps(collisionBox)) {
                                            setSpeed(this, 0);
                                            steerTo(this, player.x >> 8, player.y >> 8);
                                            if (sequence != 1) {
                                                if (player.x < x) {
                                                    if (hFlip) {
                                                        if (kind == 36) {
                                                            bossCharging = true;
                                                            setSequence(3);
                                                        } else {
                                                            setSequence(1);
                                                        }
                                                    }
                                                } else if (player.x > x && !hFlip) {
                                                    if (kind == 36) {
                                                        bossCharging = true;
                                                        setSequence(3);
                                                    } else {
                                                        setSequence(1);
                                                    }
                                                }
                                            }
                                            chasing = true;
                                        } else {
                                            chasing = false;
                                        }
                                    } else {
                                        chasing = false;
                                    }
                                    // Chasing keeps cycleTick at 0, so as soon as the player
                                    // escapes, the next tick starts a fresh wander cycle.
                                    if (chasing) {
                                        cycleTick = 0;
                                        break;
                                    }
                                    if (cycleTick == 0) {
                                        int targetX;
                                        if (hFlip) {
                                            targetX = Game.randomRange((x >> 8) + 100, (x >> 8) + 200);
                                        } else {
                                            targetX = Game.randomRange((x >> 8) - 200, (x >> 8) - 100);
                                        }
                                        int targetY = Game.randomRange((anchorY >> 8) - (stats[kind - 8][9] >> 1),
                                                (anchorY >> 8) + (stats[kind - 8][9] >> 1));
                                        setSpeed(this, 0);
                                        steerTo(this, targetX, targetY);
                                        cycleTick++;
                                        break;
                                    }
                                    cycleTick++;
                                    if (cycleTick >= cycleLength) {
                                        cycleTick = 0;
                                    }
                                }
                                break;
                            // Behavior 16 roams random points of the whole map count times (from
                            // stats column 9), then stops choosing targets. It rages when, on
                            // screen, a stronger fighter, or the non-busy player at equal or
                            // higher rank, overlaps its box. The rage runs sequence 3, holds
                            // sequence 5 for stats column 12 ticks, then plays 4 and calms to
                            // sequence 0 with a cooldown of the same length.
                            case 16:
                                if (!done) {
                                    if (enraged) {
                                        // While raging, the state machine runs on sequence alone,
                                        // and the sprite keeps moving at the rage speed set when
                                        // it started.
                                        switch (sequence) {
                                            case 3:
                                                if (finished) {
                                                    setSequence(5);
                                                    attackCooldown = stats[kind - 8][12];
                                                }
                                                break;
                                            case 4:
                                                if (finished) {
                                                    setSequence(0);
                                                    attackCooldown = stats[kind - 8][12];
                                                    enraged = false;
                                                }
                                                break;
                                            case 5:
                                                attackCooldown--;
                                                if (attackCooldown <= 0) {
                                                    setSequence(4);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (x >> 8 >= Game.cameraX && x >> 8 <= Game.cameraX + 128 && y >> 8 >= Game.cameraY
                                            && y >> 8 <= Game.cameraY + 160) {
                                        collisionBox[0] = (short) ((x >> 8) - (stats[kind - 8][10] >> 1));
                                        collisionBox[2] = (short) ((x >> 8) + (stats[kind - 8][10] >> 1));
                                        collisionBox[1] = (short) ((y >> 8) - (stats[kind - 8][11] >> 1));
                                        collisionBox[3] = (short) ((y >> 8) + (stats[kind - 8][11] >> 1));
                                        boolean threatened = false;
                                        short next;
                                        for (int slot = Game.activeHead; slot >= 0; slot = next) {
                                            next = Game.activeNext[slot];
                                            Sprite other = Game.actors[slot];
                                            if (other.priority != -1 && other.overlaps(collisionBox) && !stageCleared) {
                                                if (other == player && other.priority >= priority) {
                                                    if (!isPlayerBusy()) {
                                                        threatened = true;
                                                        break;
                                                    }
                                                } else if (other.priority > priority) {
                                                    threatened = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (threatened && !enraged && attackCooldown == 0) {
                                            setSequence(3);
                                            enraged = true;
                                            setSpeed(this, 4);
                                            cycleTick = 0;
                                            break;
                                        }
                                    }
                                    // The cooldown counts down only while calm.
                                    if (attackCooldown > 0) {
                                        attackCooldown--;
                                    }
                                    if (cycleTick == 0) {
                                        // count is checked before it is decremented, so with count
                                        // 3 the sprite picks four targets, and done is set as the
                                        // fourth is chosen.
                                        if (count <= 0) {
                                            done = true;
                                        }
                                        int targetX = Game.randomRange(0, Game.mapPixelWidths[0]);
                                        int targetY = Game.randomRange(0, Game.mapPixelHeights[0]);
                                        count--;
                                        if (!enraged) {
                                            setSpeed(this, 0);
                                        }
                                        steerTo(this, targetX, targetY);
                                        if (sequence != 1) {
                                            if (velX < 0) {
                                                if (hFlip) {
                                                    setSequence(1);
                                                }
                                            } else if (velX > 0 && !hFlip) {
                                                setSequence(1);
                                            }
                                        }
                                        cycleTick++;
                                        break;
                                    }
                                    cycleTick++;
                                    if (cycleTick >= cycleLength) {
                                        cycleTick = 0;
                                    }
                                }
                                break;
                            // Behaviors 20 and 22 roam the same way but pick points inside the
                            // current view.
                            case 20:
                            case 22:
                                if (!done) {
                                    if (cycleTick == 0) {
                                        if (count <= 0) {
                                            done = true;
                                        }
                                        int targetX = Game.randomRange(Game.cameraX, Game.cameraX + 128);
                                        int targetY = Game.randomRange(Game.cameraY, Game.cameraY + 160);
                                        count--;
                                        setSpeed(this, 0);
                                        steerTo(this, targetX, targetY);
                                        if (sequence != 1) {
                                            if (velX < 0) {
                                                if (hFlip) {
                                                    setSequence(1);
                                                }
                                            } else if (velX > 0 && !hFlip) {
                                                setSequence(1);
                                            }
                                        }
                                        cycleTick++;
                                        break;
                                    }
                                    cycleTick++;
                                    if (cycleTick >= cycleLength) {
                                        cycleTick = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Contact with a player who can eat this enemy (touchesPlayer). A calm enemy is
                // eaten: progress gains stats column 13, unless the camera is locked or a boss is
                // present, in which case progress returns to 0. totalEarned and the score still
                // count, a net holding it is deleted, and kill removes it. A raging behavior 16
                // enemy cannot be eaten and bounces the player instead.
                if (priority != -1 && touchesPlayer(this)) {
                    if (behavior != 16 || !enraged) {
                        if (!Game.cameraLocked && !bossSpawned) {
                            progress += stats[kind - 8][13];
                        } else {
                            progress = 0;
                        }
                        totalEarned += stats[kind - 8][13];
                        addScore(kind, stats[kind - 8][7]);
                        Game.countCollected(kind);
                        if (grabbed) {
                            Game.deleteSprite(partnerIndex);
                        }
                        kill(this, player);
                        break;
                    }
                    // an enraged enemy bounces the player back
                    if (!homing && !player.enraged) {
                        player.enraged = true;
                        player.age = 0;
                        recoiling = false;
                        if (dashing) {
                            dashing = false;
                            stamina = 0;
                            if (player.hFlip) {
                                pushX = -kickSpeed;
                            } else {
                                pushX = kickSpeed;
                            }
                        } else {
                            if (pushX > 0) {
                                pushX = -kickSpeed;
                            } else if (pushX < 0) {
                                pushX = kickSpeed;
                            }
                            if (pushY > 0) {
                                pushY = -kickSpeed;
                            } else if (pushY < 0) {
                                pushY = kickSpeed;
                            }
                            if (pushY == 0 && pushX == 0) {
                                if (velX > 0) {
                                    pushX = kickSpeed;
                                } else {
                                    pushX = -kickSpeed;
                                }
                                if (velY > 0) {
                                    pushY = kickSpeed;
                                } else {
                                    pushY = -kickSpeed;
                                }
                            }
                        }
                    }
                } else if (Game.cameraLocked) {
                    if (x > Game.cameraX + 128 + spawnRangeFar << 8) {
                        kill(this, null);
                        break;
                    }
                    if (x < -spawnRangeNear + Game.cameraX << 8) {
                        kill(this, null);
                        break;
                    }
                    if (y < Game.cameraY - spawnRangeNear << 8) {
                        kill(this, null);
                        break;
                    }
                    if (y > Game.cameraY + 160 + spawnRangeNear << 8) {
                        kill(this, null);
                        break;
                    }
                } else {
                    if (hFlip) {
                        if (x > Game.mapPixelWidths[0] + spawnRangeNear << 8) {
                            kill(this, null);
                            break;
                        }
                    } else if (x < -spawnRangeNear << 8) {
                        kill(this, null);
                        break;
                    }
                    if (y < -spawnRangeNear << 8) {
                        kill(this, null);
                        break;
                    }
                    if (y > Game.mapPixelHeights[0] + spawnRangeNear << 8) {
                        kill(this, null);
                        break;
                    }
                }
                // Sequence 2 is the bite. When it ends, the enemy goes back to sequence 0, or a raging
                // behavior 16 enemy to sequence 4, which ends its rage.
                if (sequence == 2 && finished) {
                    setSequence(behavior == 16 && enraged ? 4 : 0);
                }
                // Predation tests this enemy's box 1 against every fighter of lower priority. The
                // player loses a life when this enemy outranks what the player can eat and the
                // player is not busy. Another enemy is eaten unless this one is knocked back or
                // the victim is behavior 20. A raging behavior 16 victim instead bounces this
                // enemy, raising its speed by 768 and reversing it for 10 ticks.
                if (!grabbed) {
                    computeBox(1, collisionBox);
                    short next;
                    for (int slot = Game.activeHead; slot >= 0; slot = next) {
                        next = Game.activeNext[slot];
                        Sprite other = Game.actors[slot];
                        if (other.priority != -1 && priority > other.priority && other.overlaps(collisionBox) && !stageCleared) {
                            if (other == player) {
                                if (priority > threatLimits[player.priority] && !isPlayerBusy()) {
                                    setSequence(2);
                                    loseLife();
                                }
                            } else if (!knockedBack && other.behavior != 20) {
                                if (other.behavior == 16 && other.enraged) {
                                    if (!enraged) {
                                        enraged = true;
                                        age = 0;
                                        if (velX > 0) {
                                            velX += 768;
                                        } else if (velX < 0) {
                                            velX -= 768;
                                        }
                                        if (velY > 0) {
                                            velY += 768;
                                        } else if (velY < 0) {
                                            velY -= 768;
                                        }
                                        velX = -velX;
                                        velY = -velY;
                                    }
                                } else {
                                    setSequence(2);
                                    kill(other, this);
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            }
            // Kinds 33, 34 and 36 run the boss logic.
            case 33:
            case 34:
            case 36:
                updateBoss(this);
                return;
            case 37:
                switch (behavior) {
                    // Behavior 0 cycles through its sequences: 0 (may drop a pickup when
                    // finished), then 2 (waits mineTable column 4 ticks), then 5 (waits column 6)
                    // and 1 (active). From 1 it goes to 4 (when finished), then 3 (waits column 5)
                    // and back to 0. The waits compare age, which setAnim restarts at each phase
                    // change.
                    case 0:
                        switch (sequence) {
                            case 0:
                                if (finished) {
                                    int roll;
                                    // One roll from 0 to 100 decides the drop. Below column 1 it
                                    // drops a sequence 7 pickup, else below column 0 a sequence 6
                                    // pickup, else nothing. With column 1 at 20 and column 0 at
                                    // 50, a roll of 30 drops sequence 6.
                                    if ((roll = Game.randomRange(0, 100)) < mineTable[0][1]) {
                                        create(37, 7, x, y, true);
                                    } else if (roll < mineTable[0][0]) {
                                        create(37, 6, x, y, true);
                                    }
                                    setAnim(2, true);
                                }
                                break;
                            // While active, its box 1 hurts a player who is not busy and removes
                            // any enemy it touches, before the stage is cleared. It also deletes
                            // other kind 37 sprites in reach, pickups included, even after the
                            // clear.
                            case 1: {
                                computeBox(1, collisionBox);
                                short next;
                                for (int slot = Game.activeHead; slot >= 0; slot = next) {
                                    next = Game.activeNext[slot];
                                    Sprite other = Game.actors[slot];
                                    if (other.overlaps(collisionBox)) {
                                        if (!stageCleared) {
                                            if (other == player) {
                                                if (!isPlayerBusy()) {
                                                    loseLife();
                                                }
                                            } else if (isEnemy(other.kind)) {
                                                kill(other, null);
                                            }
                                        }
                                        if (other.kind == 37 && other != this) {
                                            Game.deleteSprite(other.actorId);
                                        }
                                    }
                                }
                                if (finished) {
                                    setAnim(4, true);
                                }
                                break;
                            }
                            case 2:
                                if (age >= mineTable[0][4]) {
                                    setAnim(5, true);
                                }
                                break;
                            case 3:
                                if (age >= mineTable[0][5]) {
                                    setAnim(0, true);
                                }
                                break;
                            case 4:
                                if (finished) {
                                    setAnim(3, true);
                                }
                                break;
                            case 5:
                                if (age >= mineTable[0][6]) {
                                    setAnim(1, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Behavior 1 sprites are pickups. Sequence 6 gives mineTable column 7 progress
                    // and column 2 points; any other sequence gives column 8 progress and column 3
                    // points.
                    case 1:
                        if (touchesPlayer(this)) {
                            if (sequence == 6) {
                                progress += mineTable[0][7];
                                totalEarned += mineTable[0][7];
                                addScore(kind, mineTable[0][2]);
                            } else {
                                progress += mineTable[0][8];
                                totalEarned += mineTable[0][8];
                                addScore(kind, mineTable[0][3]);
                            }
                            Game.deleteSprite(actorId);
                        }
                        break;
                    default:
                        break;
                }
                return;
            // The lost-life and stage-end banner, pinned 64 px right of and 40 px below the
            // camera's corner.
            case 38:
                x = Game.cameraX + 64 << 8;
                y = Game.cameraY + 40 << 8;
                switch (sequence) {
                    case 0:
                        // When the lost-life banner finishes with no lives left, the player goes
                        // back to sequence 0 and the game exits through a fade. It goes to state
                        // 53, with Game.nameBuffer primed as "AAA", when playerScore beats
                        // Game.bestScore, and to state 37 otherwise. With lives left, the banner
                        // sets respawning, which the player's update handles.
                        if (finished) {
                            if (lives <= 0) {
                                player.setAnim(0, true);
                                Game.exitPending = true;
                                Game.fadeSpeed = 15;
                                Game.fadeHeight = 0;
                                if (playerScore > 0 && playerScore > Game.bestScore) {
                                    Game.changeState(53);
                                    Game.nameBuffer = "AAA";
                                    Game.cursorPos = 0;
                                } else {
                                    Game.changeState(37);
                                }
                                Game.deleteSprite(actorId);
                                break update;
                            }
                            respawning = true;
                            Game.deleteSprite(actorId);
                            break update;
                        }
                        break;
                    // The stage-end banner sums column 2 of every collected item into itemScore,
                    // adds that to totalScore and switches to state 32.
                    case 1:
                        if (finished) {
                            Game.deleteSprite(actorId);
                            itemScore = 0;
                            for (int i = 0; i < Game.collectedCount; i++) {
                                itemScore += Game.collectedItems[i][2];
                            }
                            totalScore += itemScore;
                            Game.changeState(32);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 40:
                updateMarker(this);
                break;
            case 41:
                updateEffect();
                return;
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                updateItem();
                return;
            // The combo marker is pinned 230 px right of and 42 px below the camera. When its
            // animation finishes, the combo ends, the per-kind counts clear, and sequence 1 loops.
            // touchesPlayer restarts it with sequence 0 on every eat, so a combo lasts while eats
            // come faster than the animation runs out.
            case 48:
                x = Game.cameraX + 230 << 8;
                y = Game.cameraY + 42 << 8;
                switch (sequence) {
                    case 0:
                    case 1:
                        if (finished) {
                            comboActive = false;
                            clearCounts();
                            setAnim(1, true);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 51:
                updateEvent(this);
                return;
            default:
                break;
        }
    }

    /**
     * Per-kind setup after create or spawn, working from the kind, sequence, position and facing
     * already set. It is skipped entirely when Game.skipActorInit says so. priority starts at -1,
     * which keeps the sprite out of every fight loop unless its kind assigns a rank. During screen
     * state 40, only kinds 51 and 41 are set up.
     */
    public final void initType() {
        if (Game.skipActorInit()) {
            return;
        }
        if (kind < 51) {
            // Kinds 51 and above take no entry from Game.spriteCache.
            frames.cache = Game.spriteCache[kind];
        }
        priority = -1;
        if (Game.screenState != 40 || kind == 51 || kind == 41) {
            switch (kind) {
                case 0:
                    // Setting up the player also starts the level run. Its priority comes from
                    // levelTable column 0, and its sequence moves into that priority's block of
                    // six.
                    player = this;
                    layer = 11;
                    player.priority = levelTable[Game.levelIndex][0];
                    stageCleared = false;
                    // In attract mode the map becomes a single 128 by 160 view at the origin, and
                    // the run state is left as it was.
                    if (Game.attractMode) {
                        Game.mapPixelHeights = new int[1];
                        Game.mapPixelWidths = new int[1];
                        Game.mapPixelHeights[0] = 160;
                        Game.mapPixelWidths[0] = 128;
                        Game.cameraX = 0;
                        Game.cameraY = 0;
                        break;
                    }
                    progress = 0;
                    totalEarned = 0;
                    stageCounter = 0;
                    moveDir = 0;
                    // The goal is the last column of the level's levelTable row; the columns
                    // between hold the growth thresholds.
                    levelGoal = levelTable[Game.levelIndex][levelTable[Game.levelIndex].length - 1];
                    player.setSequence(player.sequence + player.priority * 6);
                    goalIndex = 0;
                    Game.resetKeyState();
                    invulnerableTimer = 0;
                    launching = false;
                    nextGoal = 0;
                    invulnerable = false;
                    pushX = 0;
                    pushY = 0;
                    respawning = false;
                    homing = false;
                    boostActive = false;
                    boostTimer = 0;
                    normalSpeedCap = 2048;
                    speedCap = 2048;
                    bonusAcc = 0;
                    bannerShown = false;
                    comboActive = false;
                    clearCounts();
                    // Each run creates a new combo marker, which sets comboMarker in its own
                    // initType.
                    create(48, 1, player.x, player.y, true);
                    allCleared = false;
                    recoiling = false;
                    recoilX = 0;
                    recoilY = 0;
                    stamina = maxStamina;
                    // Levels listed in stageRows column 0, counted from 1, use the fast steps; all
                    // other levels use the base ones.
                    accelStep = baseStep;
                    dampStep = baseDamp;
                    for (int i = 0; i < stageRows.length; i++) {
                        if (Game.levelIndex + 1 == stageRows[i][0]) {
                            accelStep = fastStep;
                            dampStep = fastDamp;
                        }
                    }
                    return;
                case 1:
                case 3:
                case 5:
                    layer = 0;
                    return;
                // Kinds 2, 4 and 6 draw at layer 100. One placed in the right half of the map
                // shifts right by its scroll width (mapCols times 8 px, less 128) divided by 16,
                // fastSpeedCap in px. On a 64-column map, 512 px wide, an x of 300 px moves 384 /
                // 16 = 24 px.
                case 2:
                case 4:
                case 6: {
                    layer = 100;
                    int mapWidth = Game.mapCols[0] << 3;
                    int offset;
                    if (x >> 8 >= mapWidth / 2) {
                        offset = mapWidth - 128;
                    } else {
                        offset = 0;
                    }
                    x += offset / (fastSpeedCap >> 8) << 8;
                    return;
                }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    // Enemy behavior is stats column 14 plus 7, so column 14 of 1 gives behavior
                    // 8.
                    behavior = stats[kind - 8][14] + 8 - 1;
                    done = false;
                    cycleTick = 0;
                    cycleLength = 0;
                    // The spawn point becomes the anchor that wanderers keep to.
                    savePosition(this);
                    enraged = false;
                    attackCooldown = 0;
                    // Roaming behaviors 16, 20 and 22 take their number of targets from stats
                    // column 9.
                    if (behavior == 20 || behavior == 22 || behavior == 16) {
                        count = stats[kind - 8][9];
                    }
                    return;
                case 33:
                case 34:
                case 35:
                case 36:
                    initBoss(this);
                    return;
                // Sequences 6 and 7 are pickups (behavior 1); all others are the cycling hazard
                // (behavior 0).
                case 37:
                    layer = 10;
                    switch (sequence) {
                        case 6:
                        case 7:
                            behavior = 1;
                            break;
                        default:
                            behavior = 0;
                            return;
                    }
                    break;
                case 38:
                    layer = 100;
                    x = Game.cameraX + 64 << 8;
                    y = Game.cameraY + 40 << 8;
                    return;
                // Only the first marker becomes bossMarker. Later ones move that marker, not
                // themselves.
                case 40:
                    if (bossMarker == null) {
                        bossMarker = this;
                    }
                    bossMarker.x = Game.cameraX + markerOffsetX << 8;
                    bossMarker.y = markerY;
                    break;
                // Effects fly off past the view, and velX is set first because steerTo needs it as
                // the speed. In camera mode 0 the target is 50 px past the right edge (the left
                // edge while Game.usingBuffer is set), in mode 2 it is 50 px below the view (its
                // top while buffered), and otherwise 50 px above it. Speed is 3 to 6 px per tick
                // off the hub level outside mode 1, and in screen state 40; otherwise 13 to 23.
                // steerTo's cycleLength becomes the lifetime updateEffect checks.
                case 41:
                    switch (sequence) {
                        case 0:
                        case 1: {
                            if (Game.cameraMode == 0) {
                                velX = Game.randomRange(10, 18) << 8;
                                int spread = Game.randomRange(-80, 80);
                                if (Game.usingBuffer) {
                                    steerTo(this, Game.cameraX, (y >> 8) + spread);
                                } else {
                                    steerTo(this, Game.cameraX + 128 + 50, (y >> 8) + spread);
                                }
                            } else if (Game.cameraMode == 2) {
                                velX = Game.randomRange(10, 18) << 8;
                                int spread = Game.randomRange(-80, 80);
                                if (Game.usingBuffer) {
                                    steerTo(this, (x >> 8) + spread, Game.cameraY);
                                } else {
                                    steerTo(this, (x >> 8) + spread, Game.cameraY + 160 + 50);
                                }
                            } else {
                                if (Game.levelIndex != hubLevel && Game.cameraMode != 1 || Game.screenState == 40) {
                                    velX = Game.randomRange(3, 6) << 8;
                                } else {
                                    velX = Game.randomRange(13, 23) << 8;
                                }
                                int spread = Game.randomRange(-50, 50);
                                steerTo(this, (x >> 8) + spread, Game.cameraY - 50);
                            }
                            break;
                        }
                        // Sequences 3 and 4 differ from 0 and 1 only in the upward case, where
                        // they drift 0 to 100 px to the right instead of ±50.
                        case 3:
                        case 4: {
                            if (Game.cameraMode == 0) {
                                velX = Game.randomRange(10, 18) << 8;
                                int spread = Game.randomRange(-80, 80);
                                if (Game.usingBuffer) {
                                    steerTo(this, Game.cameraX, (y >> 8) + spread);
                                } else {
                                    steerTo(this, Game.cameraX + 128 + 50, (y >> 8) + spread);
                                }
                            } else if (Game.cameraMode == 2) {
                                velX = Game.randomRange(10, 18) << 8;
                                int spread = Game.randomRange(-80, 80);
                                if (Game.usingBuffer) {
                                    steerTo(this, (x >> 8) + spread, Game.cameraY);
                                } else {
                                    steerTo(this, (x >> 8) + spread, Game.cameraY + 160 + 50);
                                }
                            } else {
                                if (Game.levelIndex != hubLevel && Game.cameraMode != 1 || Game.screenState == 40) {
                                    velX = Game.randomRange(3, 6) << 8;
                                } else {
                                    velX = Game.randomRange(13, 23) << 8;
                                }
                                int spread = Game.randomRange(0, 100);
                                steerTo(this, (x >> 8) + spread, Game.cameraY - 50);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                // Items get behavior itemTable column 3 plus 41 and start rising at itemTable
                // column 0 px per tick. An item placed in the level marks its record with 0x400 at
                // once.
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                    behavior = itemTable[kind - 42][3] + 42 - 1;
                    velY = -itemTable[kind - 42][0] << 8;
                    if (spriteIndex >= 0) {
                        Game.actorFlags[spriteIndex] |= 0x400;
                    }
                    return;
                case 48:
                    layer = 20;
                    x = Game.cameraX + 230 << 8;
                    y = Game.cameraY + 42 << 8;
                    comboMarker = this;
                    return;
                // Kind 49 takes the first free slot of nine, placed in 25 px steps right of the
                // boss (slot 0 at 25 px, slot 8 at 225 px) with layers falling from 21. boss must
                // already exist. slotMap is made once, 4 by 4 and filled with -1.
                case 49: {
                    if (slotSprites == null) {
                        slotSprites = new Sprite[9];
                    }
                    int i = 0;
                    while (i < slotSprites.length) {
                        if (slotSprites[i] != null) {
                            i++;
                            continue;
                        }
                        slotSprites[i] = this;
                        slotSprites[i].y = boss.y;
                        slotSprites[i].x = boss.x + (25 * (i + 1) << 8);
                        slotSprites[i].layer = 21 - i;
                        break;
                    }
                    if (slotMap == null) {
                        slotMap = new int[4][4];
                        for (int row = 0; row < slotMap.length; row++) {
                            for (int col = 0; col < slotMap[row].length; col++) {
                                slotMap[row][col] = -1;
                            }
                        }
                        return;
                    }
                    return;
                }
                // The first kind 50 becomes rootSprite, 250 px (64000) right of the boss at layer
                // 14. Later ones are not placed.
                case 50:
                    if (rootSprite == null) {
                        rootSprite = this;
                        y = boss.y;
                        rootSprite.x = boss.x + 64000;
                        rootSprite.layer = 14;
                    }
                    return;
                // Event actors (kind 51) are invisible drivers. Their sequence picks the job,
                // which updateEvent runs each tick.
                case 51:
                    switch (sequence) {
                        case 0:
                        case 4:
                            spawnDone = false;
                            break;
                        // Sequence 1 starts a scripted region. Any other focused actor drops its
                        // path slot, and this one takes focus. The region is looked up from its
                        // level record, the step restarts at -1, and Game.scriptActive is set,
                        // which pauses the player, the bosses and the boss countdown.
                        case 1:
                            Game.scriptActive = true;
                            if (Game.focusedActor != null && Game.focusedActor != this) {
                                Game.focusedActor.regionSlot = -1;
                            }
                            Game.currentRegion = Game.findRegionOf(spriteIndex);
                            Game.focusActorIndex = spriteIndex;
                            Game.focusedActor = this;
                            Game.regionStep = -1;
                            Game.actorFlags[spriteIndex] |= 0x400;
                            break;
                        case 2:
                            break;
                        case 3:
                            cycleLength = Game.randomRange(5, 50);
                            break;
                        // Sequence 5 fires four shots. The first fires now, taking count from 3 to
                        // 2, then one per tick in updateEvent until count drops below 0 and the
                        // event deletes itself.
                        case 5:
                            count = 3;
                            fireAtPlayer(this);
                            break;
                        // Sequences 7 to 9 set camera mode 0 to 2, lock the camera, mark the
                        // record and delete themselves at once.
                        case 7:
                        case 8:
                        case 9:
                            switch (sequence) {
                                case 7:
                                    Game.cameraMode = 0;
                                    break;
                                case 8:
                                    Game.cameraMode = 1;
                                    break;
                                case 9:
                                    Game.cameraMode = 2;
                                    break;
                                default:
                                    break;
                            }
                            Game.actorFlags[spriteIndex] |= 0x400;
                            Game.deleteSprite(actorId);
                            Game.cameraLocked = true;
                            break;
                        // Sequence 10 starts a boss fight. levelGoal becomes 10000, and bossHp
                        // takes the third link id, which updateEvent counts down.
                        case 10:
                            bossSpawned = true;
                            levelGoal = 10000;
                            bossHp = linkIds[2];
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Per-tick logic of items (kinds 42 to 47), including the net (kind 44, sequence 1) and the
     * net-casting behavior 45.
     */
    private void updateItem() {
        if (behavior == 44 && sequence == 1) {
            // a net holding its captive until it times out
            int holdTime = itemTable[kind - 42][2];
            // The hold time comes from itemTable column 2 of the net's kind and is 10 ticks
            // shorter when the captive is the player. A net holding the player also rides the
            // scroll with it.
            if (Game.actors[partnerIndex] == player) {
                rideScroll(this);
                holdTime -= 10;
            }
            // age restarts whenever another catch refreshes the net. A boss is released early when
            // updateBoss sets releaseNet on a hit, and the flag is consumed only in that case.
            if (age >= holdTime || boss != null && Game.actors[partnerIndex] == boss && releaseNet) {
                if (age < holdTime) {
                    releaseNet = false;
                }
                Game.actors[partnerIndex].grabbed = false;
                if (stageCleared) {
                    setSpeed(Game.actors[partnerIndex], 3);
                }
                Game.deleteSprite(actorId);
            }
            return;
        }
        // Behavior 45 casts nets. Every enemy, or the player, overlapping its box 1 gets a new net
        // (kind 44, sequence 1) at the top of its box 0, linked both ways through partnerIndex.
        // One already netted only has its net's timer restarted. A busy player is skipped, and any
        // dash stops.
        if (behavior == 45) {
            if (!stageCleared) {
                computeBox(1, collisionBox);
                short next;
                for (int slot = Game.activeHead; slot >= 0; slot = next) {
                    next = Game.activeNext[slot];
                    Sprite other = Game.actors[slot];
                    // Bosses are tested box 1 against box 1 directly, since overlaps would compare
                    // their box 0.
                    if (other.kind != 33 && other.kind != 34 && other.kind != 36) {
                        if (other.overlaps(collisionBox) && (isEnemy(other.kind) || other == player)) {
                            if (other == player) {
                                dashing = false;
                                if (isPlayerBusy()) {
                                    continue;
                                }
                            }
                            if (other.grabbed) {
                                Game.actors[other.partnerIndex].age = 0;
                            } else {
                                other.computeBox(0, collisionBox);
                                Sprite net = create(44, 1, other.x, collisionBox[1] << 8, true);
                                net.partnerIndex = other.actorId;
                                other.partnerIndex = net.actorId;
                                other.grabbed = true;
                                // other.computeBox(0, collisionBox) overwrote this sprite's box,
                                // so it is rebuilt before the next sprite is tested.
                                computeBox(1, collisionBox);
                            }
                        }
                    } else {
                        boolean hit;
                        if (collisionBox[0] != collisionBox[2] || collisionBox[1] != collisionBox[3]) {
                            other.computeBox(1, otherBox);
                            if (otherBox[0] < collisionBox[2] && otherBox[1] < collisionBox[3] && otherBox[2] > collisionBox[0]
                                    && otherBox[3] > collisionBox[1]) {
                                hit = true;
                            } else {
                                hit = false;
                            }
                        } else {
                            hit = false;
                        }
                        if (hit) {
                            if (other.grabbed) {
                                Game.actors[other.partnerIndex].age = 0;
                            } else {
                                other.computeBox(0, collisionBox);
                                Sprite net = create(44, 1, other.x, collisionBox[1] << 8, true);
                                net.partnerIndex = other.actorId;
                                other.partnerIndex = net.actorId;
                                other.grabbed = true;
                                computeBox(1, collisionBox);
                            }
                        }
                    }
                }
            }
        } else if (touchesPlayer(this)) {
            switch (behavior) {
                case 42:
                    // A boost doubles accelStep and dampStep only if none is running; a second
                    // boost just restarts its timer.
                    if (!boostActive) {
                        accelStep <<= 1;
                        dampStep <<= 1;
                        speedCap = fastSpeedCap;
                    }
                    boostTimer = 0;
                    boostActive = true;
                    break;
                // Homing records the player's spot to return to.
                case 43:
                    if (!homing) {
                        homing = true;
                        player.anchorX = player.x;
                        player.anchorY = player.y;
                        player.cycleTick = 0;
                    }
                    break;
                // Sequence 0 nets every enemy in the active list and refreshes the nets already on
                // them.
                case 44:
                    switch (sequence) {
                        case 0: {
                            short next;
                            for (int slot = Game.activeHead; slot >= 0; slot = next) {
                                next = Game.activeNext[slot];
                                Sprite other = Game.actors[slot];
                                if (isEnemy(other.kind)) {
                                    if (other.grabbed) {
                                        Game.actors[other.partnerIndex].age = 0;
                                    } else {
                                        other.computeBox(0, collisionBox);
                                        Sprite net = create(44, 1, other.x, collisionBox[1] << 8, true);
                                        net.partnerIndex = other.actorId;
                                        other.partnerIndex = net.actorId;
                                        other.grabbed = true;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 46:
                    addScore(46, itemTable[kind - 42][2]);
                    break;
                // Lives stop at 10.
                case 47:
                    if (lives < 10) {
                        lives++;
                    }
                    break;
                default:
                    break;
            }
            player.computeBox(1, collisionBox);
            if (!player.hFlip) {
                create(41, 6, collisionBox[0] << 8, player.y, true);
            } else {
                create(41, 6, collisionBox[2] << 8, player.y, true);
            }
            Game.deleteSprite(actorId);
            return;
        }
        // Uncaught items rise by velY, or by 1 px per tick in mode 1, and are deleted once out of
        // view. In mode 1 that is 50 px below the view, in mode 2 a full view height above it, and
        // otherwise at the map's top.
        if (!knockedBack) {
            if (Game.cameraMode != 1) {
                y += velY;
            } else {
                y -= 256;
            }
        }
        if (Game.cameraLocked && Game.cameraMode != 0) {
            switch (Game.cameraMode) {
                case 1:
                    if (y >= Game.cameraY + 160 + 50 << 8) {
                        Game.deleteSprite(actorId);
                        return;
                    }
                    return;
                case 2:
                    if (y <= Game.cameraY - 160 << 8) {
                        Game.deleteSprite(actorId);
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (y <= 0) {
            Game.deleteSprite(actorId);
        }
    }

    /**
     * Per-tick logic of effects (kind 41), chosen by sequence.
     */
    private void updateEffect() {
        switch (sequence) {
            // Flying effects 0 and 1 live for the cycleLength from steerTo in camera modes 0 and
            // 2. In other modes they live until they pass 50 px above the view.
            case 0:
            case 1:
                x += velX;
                y += velY;
                if (Game.cameraMode != 0 && Game.cameraMode != 2) {
                    if (y < Game.cameraY - 50 << 8) {
                        Game.deleteSprite(actorId);
                        return;
                    }
                    break;
                }
                if (age >= cycleLength) {
                    Game.deleteSprite(actorId);
                    return;
                }
                break;
            case 2:
                if (finished) {
                    Game.deleteSprite(actorId);
                    return;
                }
                break;
            // Sequences 3 and 4 do the same in modes 0 and 2 and in screen state 40; elsewhere
            // they last 10 ticks.
            case 3:
            case 4:
                x += velX;
                y += velY;
                if (Game.cameraMode != 0 && Game.cameraMode != 2 && Game.screenState != 40) {
                    if (age > 10) {
                        Game.deleteSprite(actorId);
                        return;
                    }
                    break;
                }
                if (age >= cycleLength) {
                    Game.deleteSprite(actorId);
                    return;
                }
                break;
            // Sequence 5 is the banner effect. Clearing bannerShown lets loseLife or addScore show
            // it again.
            case 5:
                if (finished) {
                    bannerShown = false;
                    Game.deleteSprite(actorId);
                    return;
                }
                break;
            case 6:
                if (finished) {
                    Game.deleteSprite(actorId);
                    return;
                }
                break;
            case 11: {
                // dash shockwave that pushes enemies and items aside
                rideScroll(this);
                if (x < Game.cameraX << 8) {
                    x = Game.cameraX << 8;
                } else if (x > Game.mapPixelWidths[0] << 8) {
                    x = Game.mapPixelWidths[0] << 8;
                }
                if (y < Game.cameraY << 8) {
                    y = Game.cameraY << 8;
                } else if (y > Game.mapPixelHeights[0] << 8) {
                    y = Game.mapPixelHeights[0] << 8;
                }
                computeBox(1, collisionBox);
                short next;
                for (int slot = Game.activeHead; slot >= 0; slot = next) {
                    next = Game.activeNext[slot];
                    Sprite other = Game.actors[slot];
                    // Sprites outside the player's vertical band (box 1 top to bottom) are pushed
                    // 6 px (1536) up or down, away from the player; the rest are pushed 6 px left
                    // or right. Pushed sprites are frozen by knockedBack and freed from nets.
                    if ((isEnemy(other.kind) || isItem(other)) && !stageCleared && other.overlaps(collisionBox)) {
                        player.computeBox(1, otherBox);
                        if (!(other.y >> 8 < otherBox[3] && other.y >> 8 > otherBox[1])) {
                            if (other.y < player.y) {
                                other.y -= 1536;
                            } else {
                                other.y += 1536;
                            }
                        } else if (other.x < player.x) {
                            other.x -= 1536;
                        } else {
                            other.x += 1536;
                        }
                        other.knockedBack = true;
                        if (other.grabbed) {
                            other.grabbed = false;
                            Game.deleteSprite(other.partnerIndex);
                        }
                    }
                }
                // When the dash ends, the shockwave releases every frozen sprite and restores the
                // player's offset 1 animation unless it is in sequence 0. Then it deletes itself.
                if (!dashing) {
                    short following;
                    for (int slot = Game.activeHead; slot >= 0; slot = following) {
                        following = Game.activeNext[slot];
                        Sprite other = Game.actors[slot];
                        if (other.knockedBack) {
                            other.knockedBack = false;
                        }
                    }
                    dashing = false;
                    if (player.sequence != 0) {
                        player.setSequence(1 + player.priority * 6);
                    }
                    Game.deleteSprite(actorId);
                    return;
                }
                break;
            }
            // Sequence 12 acts for one tick. A player outside sequence 0 overlapping its box 1
            // moves 6 px toward x 0. Outside the boss's box 1 band it also moves 6 px toward y 0
            // when more than 3 px away. Then every frozen sprite is released, pushActive cleared
            // and the effect deleted.
            case 12: {
                computeBox(1, collisionBox);
                short next;
                for (int slot = Game.activeHead; slot >= 0; slot = next) {
                    next = Game.activeNext[slot];
                    Sprite other = Game.actors[slot];
                    if (other.kind == 0 && player.sequence != 0 && other.overlaps(collisionBox)) {
                        boss.computeBox(1, otherBox);
                        if (!(player.y >> 8 < otherBox[3] && player.y >> 8 > otherBox[1])) {
                            if (other.x < 0) {
                                other.x += 1536;
                            } else {
                                other.x -= 1536;
                            }
                            if (other.y <= -768) {
                                other.y += 1536;
                            } else if (other.y >= 768) {
                                other.y -= 1536;
                            }
                        } else if (other.x < 0) {
                            other.x += 1536;
                        } else {
                            other.x -= 1536;
                        }
                        other.knockedBack = true;
                        if (other.grabbed) {
                            other.grabbed = false;
                            Game.deleteSprite(other.partnerIndex);
                        }
                    }
                }
                short following;
                for (int slot = Game.activeHead; slot >= 0; slot = following) {
                    following = Game.activeNext[slot];
                    Sprite other = Game.actors[slot];
                    if (other.knockedBack) {
                        other.knockedBack = false;
                    }
                }
                pushActive = false;
                Game.deleteSprite(actorId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Kinds 8 to 36, bosses included, count as enemies.
     */
    static boolean isEnemy(int kind) {
        if (kind >= 8 && kind <= 36) {
            return true;
        }
        return false;
    }

    static boolean isBoss(int kind) {
        if (kind >= 33 && kind <= 36) {
            return true;
        }
        return false;
    }

    private static boolean isItem(Sprite sprite) {
        if (sprite.kind >= 42 && sprite.kind <= 47) {
            return true;
        }
        return false;
    }

    /**
     * Sets a sprite's speed by mode, then its sign. Mode 0 is random between stats columns 0 and 1
     * in px, 1 uses column 1, 2 column 11, 3 the fixed 15 px leave speed, 4 column 0 and 5
     * speedBase; other modes keep velX. Only velX is set; steerTo or the movement code turns it
     * into a heading.
     */
    private static void setSpeed(Sprite sprite, int mode) {
        switch (mode) {
            case 0:
                sprite.velX = Game.randomRange(stats[sprite.kind - 8][0], stats[sprite.kind - 8][1]) << 8;
                break;
            case 1:
                sprite.velX = stats[sprite.kind - 8][1] << 8;
                break;
            case 2:
                sprite.velX = stats[sprite.kind - 8][11] << 8;
                break;
            case 3:
                sprite.velX = 3840;
                break;
            case 4:
                sprite.velX = stats[sprite.kind - 8][0] << 8;
                break;
            case 5:
                sprite.velX = speedBase << 8;
                break;
            default:
                break;
        }
        // The speed points toward negative x when hFlip is false, except under a locked mode 0
        // camera, where only kinds 33 and up are turned; other kinds keep a positive velX there.
        // For example, stats 2 and 4 may give 3 px, a velX of 768, or -768 with hFlip false on a
        // free camera.
        if (Game.cameraLocked) {
            switch (Game.cameraMode) {
                case 0:
                    if (!sprite.hFlip && sprite.kind >= 33) {
                        sprite.velX = -sprite.velX;
                        return;
                    }
                    return;
                case 1:
                    if (!sprite.hFlip) {
                        sprite.velX = -sprite.velX;
                        break;
                    }
                    return;
                case 2:
                    if (!sprite.hFlip) {
                        sprite.velX = -sprite.velX;
                        return;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (!sprite.hFlip) {
            sprite.velX = -sprite.velX;
        }
    }

    /**
     * Moves the sprite with the locked camera's scroll, 3 px per tick (768), while the stage runs and no boss holds
     * the view.
     */
    private static void rideScroll(Sprite sprite) {
        if (Game.cameraLocked && !stageCleared && !Game.usingBuffer) {
            switch (Game.cameraMode) {
                case 0:
                    sprite.x += 768;
                    break;
                case 1:
                    sprite.y -= 768;
                    break;
                case 2:
                    sprite.y += 768;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the current position as the anchor. Wanderers keep a vertical band around it, and
     * homing returns the player there.
     */
    private static void savePosition(Sprite sprite) {
        sprite.anchorY = sprite.y;
        sprite.anchorX = sprite.x;
    }

    /**
     * Removes target and updates everything that tracks it. A behavior 22 victim stuns its
     * attacker: the player for stats column 10 ticks, with the victim's kind recorded in stunKind,
     * and other attackers for column 11 ticks. Nets are deleted and level records get 0x10 cleared
     * and 0x400 set. Created sprites lower their spawner's count and let spawnWave top the wave
     * up.
     */
    private static void kill(Sprite target, Sprite attacker) {
        if (target.behavior == 22 && attacker != null) {
            attacker.stunned = true;
            if (attacker == player) {
                player.stunTime = stats[target.kind - 8][10];
                stunKind = target.kind;
            } else {
                attacker.stunTime = stats[target.kind - 8][11];
            }
        }
        if (target.grabbed) {
            target.grabbed = false;
            Game.deleteSprite(Game.actors[target.partnerIndex].actorId);
        }
        // Created sprites must carry a live event in spawnSlot, since its count is changed here.
        if (target.spriteIndex >= 0) {
            Game.actorFlags[target.spriteIndex] &= ~0x10;
            Game.actorFlags[target.spriteIndex] |= 0x400;
        } else {
            Game.actors[target.spawnSlot].count--;
            spawnWave(Game.actors[target.spawnSlot]);
        }
        if (target.parentIndex != -1) {
            Sprite leader = Game.actors[target.parentIndex];
            short[] children = leader.childIds;
            boolean allGone = true;
            boolean fromLeft;
            if (target.x < player.x) {
                fromLeft = true;
            } else {
                fromLeft = false;
            }
            // The member's entry becomes -1000. If the player did the eating, every other active
            // member turns away from the side the player came from, gets full speed (setSpeed mode
            // 1) and stops following the group. When no member is left still following, the leader
            // is marked finished with flag 0x4000, so draw deletes it.
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (leader.childIds[i] == target.actorId) {
                        leader.childIds[i] = -1000;
                    }
                    Sprite sibling;
                    if (leader.childIds[i] != -1000 && !(sibling = Game.actors[leader.childIds[i]]).done) {
                        allGone = false;
                        if (attacker == player) {
                            // the rest of the group scatters away from the player
                            if (fromLeft) {
                                if (!sibling.hFlip) {
                                    setSpeed(sibling, 1);
                                } else {
                                    sibling.hFlip = false;
                                    setSpeed(sibling, 1);
                                    sibling.setSequence(1);
                                }
                            } else if (sibling.hFlip) {
                                setSpeed(sibling, 1);
                            } else {
                                sibling.hFlip = true;
                                setSpeed(sibling, 1);
                                sibling.setSequence(1);
                            }
                            sibling.done = true;
                        }
                    }
                }
                if (allGone) {
                    leader.childIds = null;
                    leader.finished = true;
                    leader.flags |= 0x4000;
                }
            }
        }
        target.parentIndex = -1;
        Game.deleteSprite(target.actorId);
    }

    /**
     * Runs the event actor's job by sequence; nothing runs after the stage is cleared. linkIds[0]
     * points to a level record whose kind byte at offset 2 names what to spawn, and linkIds[1] is
     * a trigger record or -1.
     */
    private static void updateEvent(Sprite event) {
        if (stageCleared) {
            return;
        }
        switch (event.sequence) {
            case 0:
                // Sequence 0 waits until the player's priority reaches stats column 6 of the enemy
                // kind and the trigger record has flag 0x40, or no trigger is set. It then starts
                // the waves with count 0.
                if (!event.spawnDone) {
                    byte enemyKind = Game.levelBytes[Game.actorDataOffsets[event.linkIds[0]] + 2];
                    if (stats[enemyKind - 8][6] > player.priority) {
                        return;
                    }
                    short trigger;
                    if ((trigger = event.linkIds[1]) == -1) {
                        event.spawnDone = true;
                        event.count = 0;
                        spawnWave(event);
                        return;
                    }
                    if ((Game.actorFlags[trigger] & 0x40) != 0) {
                        event.spawnDone = true;
                        event.count = 0;
                        spawnWave(event);
                        return;
                    }
                }
                break;
            case 1:
                return;
            case 2:
                return;
            // Sequence 3 emits drifting effects, choosing animation 0, 1, 3 or 4 at random. In
            // modes 0 and 2 it sits on a view edge and fires at random intervals of 5 to 50 ticks.
            // The interval is redrawn after each shot, so age must reach a multiple of the new
            // value. In mode 1 it sits on the view's bottom, and outside modes 0 and 2 it fires
            // every 15 ticks, or 5 on the hub level.
            case 3: {
                if (Game.cameraMode == 0) {
                    if (Game.usingBuffer) {
                        event.x = Game.cameraX + 128 << 8;
                    } else {
                        event.x = Game.cameraX << 8;
                    }
                    if (event.age % event.cycleLength == 0) {
                        event.cycleLength = Game.randomRange(5, 50);
                        int pick = Game.randomRange(0, 3);
                        int anim = 0;
                        switch (pick) {
                            case 0:
                                anim = 0;
                                break;
                            case 1:
                                anim = 1;
                                break;
                            case 2:
                                anim = 3;
                                break;
                            case 3:
                                anim = 4;
                                break;
                            default:
                                break;
                        }
                        create(41, anim, event.x, event.y, true);
                        return;
                    }
                    break;
                }
                if (Game.cameraMode == 2) {
                    if (Game.usingBuffer) {
                        event.y = Game.cameraY + 160 + 50 << 8;
                    } else {
                        event.y = Game.cameraY << 8;
                    }
                    if (event.age % event.cycleLength == 0) {
                        event.cycleLength = Game.randomRange(5, 50);
                        int pick = Game.randomRange(0, 3);
                        int anim = 0;
                        switch (pick) {
                            case 0:
                                anim = 0;
                                break;
                            case 1:
                                anim = 1;
                                break;
                            case 2:
                                anim = 3;
                                break;
                            case 3:
                                anim = 4;
                                break;
                            default:
                                break;
                        }
                        create(41, anim, event.x, event.y, true);
                        return;
                    }
                    break;
                }
                if (Game.cameraMode == 1) {
                    event.y = Game.cameraY + 160 << 8;
                }
                int interval = 15;
                if (Game.levelIndex == hubLevel) {
                    interval = 5;
                }
                if (event.age % interval == 0) {
                    int pick = Game.randomRange(0, 3);
                    int anim = 0;
                    switch (pick) {
                        case 0:
                            anim = 0;
                            break;
                        case 1:
                            anim = 1;
                            break;
                        case 2:
                            anim = 3;
                            break;
                        case 3:
                            anim = 4;
                            break;
                        default:
                            break;
                    }
                    create(41, anim, event.x, event.y, true);
                    return;
                }
                break;
            }
            // Sequence 4 drops items. Once triggered it moves 35 px below the map, then every
            // itemTable column 1 frames of Game.frameCounter it creates an item there. The item
            // goes at a random x 10 px inside the map, or on the view's right edge while buffered
            // in mode 0. Items rise from there.
            case 4: {
                if (!event.spawnDone) {
                    short trigger;
                    if ((trigger = event.linkIds[1]) == -1) {
                        event.spawnDone = true;
                        event.y = Game.mapPixelHeights[0] + 35 << 8;
                        return;
                    }
                    if ((Game.actorFlags[trigger] & 0x40) != 0) {
                        event.spawnDone = true;
                        event.y = Game.mapPixelHeights[0] + 35 << 8;
                        return;
                    }
                    break;
                }
                byte itemKind = Game.levelBytes[Game.actorDataOffsets[event.linkIds[0]] + 2];
                if (Game.frameCounter % itemTable[itemKind - 42][1] == 0 && Game.frameCounter != 0) {
                    if (Game.usingBuffer && Game.cameraMode == 0) {
                        create(itemKind, 0, Game.cameraX + 128 << 8, event.y, true);
                        return;
                    }
                    create(itemKind, 0, Game.randomRange(10, Game.mapPixelWidths[0] - 10) << 8, event.y, true);
                    return;
                }
                break;
            }
            case 5:
                fireAtPlayer(event);
                return;
            // Sequence 6, the score popup, rises 4 px per tick and is deleted when age reaches 10,
            // after 40 px.
            case 6:
                event.y -= 1024;
                if (event.age % 10 == 0) {
                    Game.deleteSprite(event.actorId);
                    return;
                }
                break;
            // Sequence 10 lowers bossHp by one per tick outside scripts. At 0, progress fills the
            // goal, which clears the stage; a third link of 900 gives 900 ticks.
            case 10:
                if (!Game.scriptActive) {
                    bossHp--;
                }
                if (bossHp <= 0) {
                    progress = levelGoal;
                    return;
                }
                break;
            // Sequence 11 is the delayed spawn made by spawnWave. behavior holds the enemy kind,
            // and after stats column 11 ticks the original event is topped up through spawnGroup.
            case 11:
                if (event.age >= stats[event.behavior - 8][11]) {
                    spawnGroup(Game.actors[event.spawnSlot], event.behavior);
                    Game.deleteSprite(event.actorId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates a shot effect (kind 41, sequence 3) on the player's box 0, at the right edge while
     * hFlip is false and the left edge otherwise. Each call spends one of source's count, and
     * source is deleted once count drops below 0.
     */
    private static void fireAtPlayer(Sprite source) {
        player.computeBox(0, collisionBox);
        if (!player.hFlip) {
            create(41, 3, collisionBox[2] << 8, player.y, true);
        } else {
            create(41, 3, collisionBox[0] << 8, player.y, true);
        }
        source.count--;
        if (source.count < 0) {
            Game.deleteSprite(source.actorId);
        }
    }

    /**
     * Starts or refills an event's enemies. The enemy kind's stats columns 4 and 5 become the
     * global spawn and despawn ranges. Behaviors 8 and 19 make groups, 20 a delayed spawn, and all
     * others go through spawnGroup. Nothing happens after the clear.
     */
    private static void spawnWave(Sprite event) {
        if (stageCleared) {
            return;
        }
        byte enemyKind = Game.levelBytes[Game.actorDataOffsets[event.linkIds[0]] + 2];
        spawnRangeFar = stats[enemyKind - 8][5];
        spawnRangeNear = stats[enemyKind - 8][4];
        switch (stats[enemyKind - 8][14] + 8 - 1) {
            case 8:
            case 19: {
                // a group that gathers around a shared rally point
                int groupSize;
                // Groups are rolled with a size from stats columns 11 to 12, and a group is kept
                // only while the running total stays under column 2. Each kept group gets a leader
                // at a rally point near the map's middle column within the view's rows. Its
                // members start beyond one side of the view and are steered to it. The call
                // repeats until a roll would reach the limit: with limit 10 and sizes 3 to 4,
                // totals 3 and 7 are kept, and a roll of 3 then stops it.
                if ((groupSize = Game.randomRange(stats[enemyKind - 8][11], stats[enemyKind - 8][12])) + event.count < stats[enemyKind - 8][2]) {
                    event.count += groupSize;
                    int side = Game.randomRange(0, 1);
                    int rallyX = Game.randomRange(Game.mapPixelWidths[0] / 2 - 100, Game.mapPixelWidths[0] / 2 + 100);
                    int rallyY = Game.randomRange(Game.cameraY, Game.cameraY + 160);
                    Sprite leader = create(51, 2, rallyX << 8, rallyY << 8, true);
                    leader.childIds = new short[groupSize];
                    // Members starting on the right share one row, spread ±10 px, while those on
                    // the left each get a random row.
                    int rowY = Game.randomRange(20, Game.mapPixelHeights[0] - 20);
                    for (int i = 0; i < groupSize; i++) {
                        Sprite member;
                        if (side == 0) {
                            member = create(enemyKind, 0, -Game.randomRange(spawnRangeNear, spawnRangeFar) + Game.cameraX << 8,
                                    Game.randomRange(20, Game.mapPixelHeights[0] - 20) << 8, true);
                        } else {
                            member = create(enemyKind, 0, Game.cameraX + 128 + Game.randomRange(spawnRangeNear, spawnRangeFar) << 8,
                                    rowY + Game.randomRange(-10, 10) << 8, false);
                        }
                        member.spawnSlot = event.actorId;
                        member.parentIndex = leader.actorId;
                        member.priority = stats[enemyKind - 8][8];
                        setSpeed(member, 0);
                        leader.childIds[i] = (short) member.actorId;
                        steerTo(member, rallyX, rallyY);
                    }
                    spawnWave(event);
                    return;
                }
                break;
            }
            // Behavior 20 creates a kind 51, sequence 11 event that waits and then spawns through
            // spawnGroup.
            case 20: {
                Sprite delayed = create(51, 11, 0, 0, true);
                delayed.behavior = enemyKind;
                delayed.spawnSlot = event.actorId;
                return;
            }
            default:
                spawnGroup(event, enemyKind);
                break;
        }
    }

    // aims the sprite at the target point keeping its current speed
    private static void steerTo(Sprite sprite, int targetX, int targetY) {
        // Keeps the speed, |velX| in px, which must be at least 1 px (256) because it divides. The
        // distance is an integer square root of dx² + dy². distSq is sorted into power-of-4 ranges
        // and shifted so an index fits sqrtTable, and the entry is scaled back up. One or two
        // Newton steps (g + n / g) / 2 refine it, and sqrtRound settles on the nearest of three
        // integers.
        int fixedX = targetX << 8;
        int fixedY = targetY << 8;
        int dx = fixedX - sprite.x >> 8;
        int dy = fixedY - sprite.y >> 8;
        long distSq;
        long dist;
        if ((distSq = dx * dx + dy * dy) >= 65536L) {
            if (distSq >= 16777216L) {
                long guess;
                if (distSq >= 268435456L) {
                    if (distSq >= 1073741824L) {
                        guess = sqrtTable[(int) (distSq >> 24)] << 8;
                    } else {
                        guess = sqrtTable[(int) (distSq >> 22)] << 7;
                    }
                } else if (distSq >= 67108864L) {
                    guess = sqrtTable[(int) (distSq >> 20)] << 6;
                } else {
                    guess = sqrtTable[(int) (distSq >> 18)] << 5;
                }
                long refined;
                dist = sqrtRound(distSq, (refined = guess + 1L + distSq / guess >> 1) + 1L + distSq / refined >> 1);
            } else {
                long guess;
                if (distSq >= 1048576L) {
                    if (distSq >= 4194304L) {
                        guess = sqrtTable[(int) (distSq >> 16)] << 4;
                    } else {
                        guess = sqrtTable[(int) (distSq >> 14)] << 3;
                    }
                } else if (distSq >= 262144L) {
                    guess = sqrtTable[(int) (distSq >> 12)] << 2;
                } else {
                    guess = sqrtTable[(int) (distSq >> 10)] << 1;
                }
                dist = sqrtRound(distSq, guess + 1L + distSq / guess >> 1);
            }
        } else if (distSq >= 256L) {
            long guess;
            if (distSq >= 4096L) {
                if (distSq >= 16384L) {
                    guess = sqrtTable[(int) (distSq >> 8)] + 1;
                } else {
                    guess = (sqrtTable[(int) (distSq >> 6)] >> 1) + 1;
                }
            } else if (distSq >= 1024L) {
                guess = (sqrtTable[(int) (distSq >> 4)] >> 2) + 1;
            } else {
                guess = (sqrtTable[(int) (distSq >> 2)] >> 3) + 1;
            }
            dist = sqrtRound(distSq, guess);
        } else {
            dist = distSq >= 0L ? sqrtRound(distSq, sqrtTable[(int) distSq] >> 4) : -1L;
        }
        // steps is the number of ticks needed at the current speed, at least 1, and the offset is
        // spread over them. For a target 30 px right and 40 px down, distance 50, at velX 768 (3
        // px): 16 steps, velX 7680 / 16 = 480 and velY 10240 / 16 = 640. cycleLength becomes 17,
        // one tick past arrival.
        int distance = (int) dist;
        int steps;
        if ((steps = Math.abs(distance / (sprite.velX >> 8))) == 0) {
            steps = 1;
        }
        sprite.velX = (dx << 8) / steps;
        sprite.velY = (dy << 8) / steps;
        sprite.cycleLength = steps + 1;
    }

    /**
     * Tops an event's enemies up to a random target between stats columns 2 and 3: with target 6
     * and count 4, two are created. Each starts outside the view or map according to the camera
     * and gets the event as spawnSlot, the kind's priority from column 8 and a random speed. count
     * becomes the target; a target not above count changes nothing.
     */
    private static void spawnGroup(Sprite event, int enemyKind) {
        int target;
        int missing;
        if ((missing = (target = Game.randomRange(stats[enemyKind - 8][2], stats[enemyKind - 8][3])) - event.count) > 0) {
            Sprite spawned = null;
            for (int i = 0; i < missing; i++) {
                if (Game.cameraLocked) {
                    switch (Game.cameraMode) {
                        // Under a mode 0 camera, two of three rolls put the enemy spawnRangeNear
                        // px past the right edge, facing either way, and the third the same
                        // distance past the left edge.
                        case 0: {
                            int side;
                            if ((side = Game.randomRange(0, 2)) == 0) {
                                spawned = create(enemyKind, 0, Game.cameraX + 128 + spawnRangeNear << 8,
                                        Game.randomRange(20, Game.mapPixelHeights[0] - 20) << 8, true);
                                break;
                            }
                            if (side == 1) {
                                spawned = create(enemyKind, 0, Game.cameraX + 128 + spawnRangeNear << 8,
                                        Game.randomRange(20, Game.mapPixelHeights[0] - 20) << 8, false);
                                break;
                            }
                            spawned = create(enemyKind, 0, Game.cameraX - spawnRangeNear << 8,
                                    Game.randomRange(20, Game.mapPixelHeights[0] - 20) << 8, true);
                            break;
                        }
                        // Modes 1 and 2 put enemies spawnRangeNear px off the map's left or right
                        // side, near the view's rows.
                        case 1: {
                            if (Game.randomRange(0, 1) == 0) {
                                spawned = create(enemyKind, 0, -spawnRangeNear << 8,
                                        Game.randomRange(Game.cameraY - 80, Game.cameraY + 80) << 8, true);
                                break;
                            }
                            spawned = create(enemyKind, 0, Game.mapPixelWidths[0] + spawnRangeNear << 8,
                                    Game.randomRange(Game.cameraY - 80, Game.cameraY + 80) << 8, false);
                            break;
                        }
                        case 2: {
                            if (Game.randomRange(0, 1) == 0) {
                                spawned = create(enemyKind, 0, -spawnRangeNear << 8,
                                        Game.randomRange(Game.cameraY + 20, Game.cameraY + 160 + 20) << 8, true);
                                break;
                            }
                            spawned = create(enemyKind, 0, Game.mapPixelWidths[0] + spawnRangeNear << 8,
                                    Game.randomRange(Game.cameraY + 20, Game.cameraY + 160 + 20) << 8, false);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    if (Game.randomRange(0, 1) == 0) {
                        spawned = create(enemyKind, 0, -Game.randomRange(spawnRangeNear, spawnRangeFar) << 8,
                                Game.randomRange(20, Game.mapPixelHeights[0] - 20) << 8, true);
                    } else {
                        spawned = create(enemyKind, 0, Game.mapPixelWidths[0] + Game.randomRange(spawnRangeNear, spawnRangeFar) << 8,
                                Game.randomRange(20, Game.mapPixelHeights[0] - 20) << 8, false);
                    }
                }
                spawned.spawnSlot = event.actorId;
                spawned.priority = stats[enemyKind - 8][8];
                setSpeed(spawned, 0);
            }
            event.count = target;
            return;
        }
    }

    /**
     * Reports whether sprite touches the player so that the player can eat it; a netted player
     * touches nothing. Homing uses box 0 and ignores behavior 22 and items; otherwise box 1 is
     * used. A sprite ranked above threatLimits[player.priority] does not count. A hit starts the
     * bite unless the player is dashing, and starts or restarts the combo.
     */
    private static boolean touchesPlayer(Sprite sprite) {
        if (player.grabbed) {
            return false;
        }
        if (homing) {
            if (sprite.behavior == 22 || isItem(sprite)) {
                return false;
            }
            player.computeBox(0, collisionBox);
        } else {
            player.computeBox(1, collisionBox);
        }
        if (sprite.priority <= threatLimits[player.priority] && sprite.overlaps(collisionBox) && !stageCleared) {
            if (!dashing) {
                player.setSequence(5 + player.priority * 6);
            }
            comboMarker.setAnim(0, true);
            comboActive = true;
            return true;
        }
        return false;
    }

    /**
     * The player is busy while homing, while invulnerable, or in sequence 0. Damage, nets and
     * chases all skip a busy player.
     */
    private static boolean isPlayerBusy() {
        if (!homing && !invulnerable && player.sequence != 0) {
            return false;
        }
        return true;
    }

    /**
     * Takes one life and puts the player into sequence 0. progress falls back to nextGoal, the
     * last growth threshold reached, so priority is kept, and dash, recoil and stamina are reset.
     * The kind 38 banner created at the end decides between respawn and game over when it
     * finishes.
     */
    private static void loseLife() {
        if (player.grabbed) {
            player.grabbed = false;
            Game.deleteSprite(Game.actors[player.partnerIndex].actorId);
        }
        lives--;
        player.stunned = false;
        lastStock = lives;
        progress = nextGoal;
        dashing = false;
        recoiling = false;
        recoilX = 0;
        recoilY = 0;
        stamina = maxStamina;
        player.setAnim(0, true);
        if (!bannerShown) {
            bannerShown = true;
            create(41, 5, player.x, player.y, true);
        }
        create(38, 0, 0, 0, false);
    }

    /**
     * Adds points and shows a popup 20 px above the player. During a combo the reward is
     * multiplied by how many of that kind were eaten in it, so a third eat of a 10 point kind
     * earns 30. bonusAcc sums raw rewards; on reaching 50 while no banner shows, it resets and the
     * banner effect appears.
     */
    private static void addScore(int kind, int reward) {
        Sprite popup = create(51, 6, player.x, player.y - 5120, true);
        int points;
        if (comboActive) {
            hitCounts[kind]++;
            comboCount++;
            points = reward * hitCounts[kind];
            Game.showCombo();
        } else {
            points = reward;
        }
        playerScore += points;
        popup.count = points;
        if ((bonusAcc += reward) >= 50 && !bannerShown) {
            bonusAcc = 0;
            bannerShown = true;
            create(41, 5, player.x, player.y - 5120, true);
        }
    }

    /**
     * Prepares the launch after a lost life. Any boost is undone, the combo cleared, and outside
     * modes 1 and 2 the player starts 20 px above the map. Invulnerability and launching start,
     * and respawning ends.
     */
    private static void resetRun() {
        if (boostActive) {
            accelStep >>= 1;
            dampStep >>= 1;
            speedCap = normalSpeedCap;
        }
        boostActive = false;
        boostTimer = 0;
        comboActive = false;
        clearCounts();
        if (Game.cameraMode != 1 && Game.cameraMode != 2) {
            player.y = -5120;
        }
        invulnerable = true;
        launching = true;
        respawning = false;
        player.setAnim(1 + player.priority * 6, true);
    }

    /**
     * A fresh 80-entry count array indexed by kind, and a zero combo count.
     */
    private static void clearCounts() {
        hitCounts = new byte[80];
        for (int i = 0; i < 80; i++) {
            hitCounts[i] = 0;
        }
        comboCount = 0;
    }

    /**
     * Keeps the marker at the view's side and the boss's clamped height. Each time its animation
     * finishes, it shows sequence 1 while the boss is on screen and sequence 0 otherwise.
     */
    private static void updateMarker(Sprite marker) {
        marker.x = Game.cameraX + markerOffsetX << 8;
        marker.y = markerY;
        if (marker.finished) {
            marker.sequence = 0;
            if (!bossOffscreen) {
                marker.sequence = 1;
            }
        }
    }

    /**
     * boss is set only once. A retreating boss re-enters through here and keeps its remaining
     * hits, since bossHits loads from bossLives only while it is -1. No attack carries over, not
     * even from a level left in the middle of one.
     */
    private static void initBoss(Sprite sprite) {
        // Sets the boss's rank, clears its cycle and attack flags and saves its anchor.
        // bossOffscreen starts true, so the marker tracks the boss until it first comes into view.
        if (boss == null) {
            boss = sprite;
        }
        if (boss.kind == 35) {
            boss.layer = 25;
        }
        boss.behavior = 0;
        boss.priority = stats[boss.kind - 8][8];
        boss.done = false;
        boss.cycleTick = 0;
        boss.cycleLength = 0;
        if (bossHits < 0) {
            bossHits = bossLives[boss.kind - 33];
            bossDefeated = false;
            showBossScore = false;
            floatTicks = 0;
            floatOffset = 0;
        }
        savePosition(boss);
        bossOffscreen = true;
        bossAlerted = false;
        bossRage = false;
        bossCharging = false;
        bossAttacking = false;
        boss.grabbed = false;
    }

    private static void updateBoss(Sprite sprite) {
        // Boss logic runs only outside scripts.
        if (Game.scriptActive) {
            return;
        }
        // A kind 36 boss that is calm in sequence 0 and on screen starts a rage with a 1 in 80
        // chance per tick.
        if (sprite.kind == 36 && sprite.sequence == 0 && !bossRage && !sprite.grabbed && !bossOffscreen
                && Game.randomRange(1, 80) == 8) {
            bossRage = true;
        }
        // Sequence 1 is the turn. It reverses the heading with the facing, as kind 36 keeps its own
        // velocity. After it, kind 36 alternates by phaseFlag, kind 34 goes to 0, and others go to 4.
        if (sprite.sequence == 1 && sprite.finished) {
            sprite.hFlip = !sprite.hFlip;
            sprite.velX = -sprite.velX;
            if (sprite.kind == 36 && phaseFlag == 1) {
                sprite.setSequence(0);
                phaseCount++;
            } else if (sprite.kind == 34) {
                sprite.setSequence(0);
            } else {
                sprite.setSequence(4);
            }
        }
        // After sequence 5, the boss turns (facing and heading) toward the view's centre before
        // sequence 6.
        if (sprite.sequence == 5 && sprite.finished) {
            if (sprite.x < Game.cameraX + 64 << 8 && !sprite.hFlip || sprite.x > Game.cameraX + 64 << 8 && sprite.hFlip) {
                sprite.hFlip = !sprite.hFlip;
                sprite.velX = -sprite.velX;
            }
            bossAttacking = false;
            sprite.setSequence(6);
        }
        // Bosses move except in sequences 1, 3, 5 and 7 and while knocked back or netted. With
        // cycleLength 0 from initBoss, a choice is made every second tick: cycleTick goes from 0
        // to 1, then wraps at 2.
        if (!sprite.knockedBack && !sprite.grabbed && sprite.sequence != 3 && sprite.sequence != 7 && sprite.sequence != 1
                && sprite.sequence != 5) {
            sprite.x += sprite.velX;
            sprite.y += sprite.velY;
            if (sprite.cycleTick == 0) {
                // Kinds 33 and 34 choose their speed. Sequence 4 leaves at the fixed speed and 6
                // uses stats column 0. In view during sequence 0 with the player near (closer than
                // column 10 across and half of column 11 down), they close in vertically at 6 px
                // per tick until within 6 px, where kind 34 starts its attack, sequence 8. Being
                // closer across than down gives the slow mode 5 speed of 1 px.
                switch (sprite.kind) {
                    case 33:
                    case 34:
                        if (sprite.sequence == 4) {
                            setSpeed(sprite, 3);
                            break;
                        }
                        if (sprite.sequence == 6) {
                            setSpeed(sprite, 4);
                            break;
                        }
                        if (sprite.x >= Game.cameraX << 8 && sprite.x <= Game.cameraX + 128 << 8) {
                            if (sprite.sequence == 0) {
                                short reachX = stats[sprite.kind - 8][10];
                                int reachY = stats[sprite.kind - 8][11] / 2;
                                int distX = Math.abs(player.x - sprite.x) >> 8;
                                int distY = Math.abs(player.y - sprite.y) >> 8;
                                if (distX < reachX && distY < reachY) {
                                    if (distY <= 6) {
                                        sprite.velY = 0;
                                        if (sprite.kind == 34) {
                                            bossAttacking = true;
                                            sprite.setSequence(8);
                                            break;
                                        }
                                    } else {
                                        sprite.velY = 1536;
                                        if (player.y < sprite.y) {
                                            sprite.velY = -sprite.velY;
                                        }
                                    }
                                    if (distX < distY && sprite.sequence == 0) {
                                        speedBase = 1;
                                        setSpeed(sprite, 5);
                                        break;
                                    }
                                }
                                setSpeed(sprite, 4);
                            }
                            break;
                        }
                        setSpeed(sprite, 4);
                        break;
                    default:
                        break;
                }
                sprite.cycleTick++;
            } else {
                sprite.cycleTick++;
                if (sprite.cycleTick >= sprite.cycleLength) {
                    sprite.cycleTick = 0;
                }
            }
        }
        // A hit sets hitCooldown to 1. It then counts on and returns to 0 once it passes 5, so
        // hits are ignored on the four ticks after one lands.
        if (hitCooldown > 0 && ++hitCooldown > 5) {
            hitCooldown = 0;
        }
        player.computeBox(1, collisionBox);
        // The player scores a hit when its box 1 meets the boss in sequence 0 or 6, or while the
        // boss is netted, charging or attacking, before the clear and outside the cooldown. Every
        // other tick takes the branch below.
        if (sprite.sequence != 0 && sprite.sequence != 6 && !sprite.grabbed && !bossCharging && !bossAttacking
                || !sprite.overlaps(collisionBox) || stageCleared || hitCooldown != 0) {
            // A boss 120 px beyond the view, ahead in its heading or above or below, retreats.
            if (sprite.hFlip) {
                if (sprite.x > Game.cameraX + 128 + 120 << 8) {
                    retreat(sprite);
                    return;
                }
            } else if (sprite.x < Game.cameraX - 120 << 8) {
                retreat(sprite);
                return;
            }
            if (sprite.y < Game.cameraY - 120 << 8) {
                retreat(sprite);
                return;
            }
            if (sprite.y > Game.cameraY + 160 + 120 << 8) {
                retreat(sprite);
                return;
            }
            // Finished sequences chain. The bite 2 goes to 0, or to 3 after eating a kind 22.
            // Sequence 3 goes to the turn 1, or to 0 when that ends a bounce. Sequence 5 goes to
            // 6.
            if (sprite.finished) {
                switch (sprite.sequence) {
                    case 2:
                        if (bounceBack) {
                            sprite.setSequence(3);
                            break;
                        }
                        sprite.setSequence(0);
                        break;
                    case 3:
                        if (bounceBack) {
                            bounceBack = false;
                            sprite.setSequence(0);
                            break;
                        }
                        sprite.setSequence(1);
                        break;
                    case 5:
                        sprite.setSequence(6);
                        break;
                    default:
                        break;
                }
            }
            sprite.computeBox(1, collisionBox);
            short next;
            for (int slot = Game.activeHead; slot >= 0; slot = next) {
                next = Game.activeNext[slot];
                Sprite other = Game.actors[slot];
                // In sequence 0 or 2, or while attacking, the boss eats lower-ranked fighters
                // under its box 1. The player loses a life unless invulnerable or in sequence 0,
                // and eating a kind 22 sets bounceBack.
                if ((sprite.sequence == 0 || bossAttacking || sprite.sequence == 2) && other.priority != -1
                        && sprite.priority > other.priority && other.overlaps(collisionBox) && !sprite.grabbed && !stageCleared) {
                    if (other == player) {
                        if (!invulnerable && player.sequence != 0) {
                            sprite.setSequence(2);
                            loseLife();
                        }
                    } else if (other.kind == 22) {
                        sprite.setSequence(2);
                        kill(other, null);
                        bounceBack = true;
                    } else if (!sprite.knockedBack) {
                        sprite.setSequence(2);
                        kill(other, null);
                    }
                }
            }
            // point the off-screen marker at the boss
            if (sprite.x >= Game.cameraX - 60 << 8 && sprite.x <= Game.cameraX + 128 + 60 << 8 || !bossOffscreen) {
                bossOffscreen = false;
            } else {
                // While the boss is off screen, the marker sits 10 px from the view's left, or 110
                // px (10 × 11) when the boss is right of the view, at the boss's height kept 50 to
                // 140 px into the view. bossOffscreen only turns false here, so tracking stops
                // until retreat sets it again through initBoss.
                markerOffsetX = 10;
                if (sprite.x > Game.cameraX + 128 + 60 << 8) {
                    markerOffsetX *= 11;
                }
                if ((markerY = sprite.y) < Game.cameraY + 50 << 8) {
                    markerY = Game.cameraY + 50 << 8;
                } else if (markerY > Game.cameraY + 160 - 20 << 8) {
                    markerY = Game.cameraY + 160 - 20 << 8;
                }
                if (bossMarker == null) {
                    create(40, 1, 0, 0, false);
                    return;
                }
            }
            return;
        }
        // A hit plays the player's bite unless it is dashing. bossHits counts down one per hit.
        // The hit that takes it to 0 plays sequence 5 (then 6), shows an effect and adds stats
        // column 13 to totalScore; one more hit at 0 defeats the boss for 1000. With bossLives 3
        // that makes four hits, or three hits and a retreat in sequence 6.
        hitCooldown++;
        if (!dashing) {
            player.setSequence(5 + player.priority * 6);
        }
        if (bossHits == 0) {
            showBossScore = true;
            addScore(sprite.kind, 1000);
            kill(sprite, null);
            bossDefeated = true;
            return;
        }
        bossHits--;
        bossRage = false;
        pushActive = false;
        bossCharging = false;
        bossAttacking = false;
        // A hit frees a netted boss: releaseNet tells the net to let go on its next update.
        if (sprite.grabbed) {
            releaseNet = true;
        }
        sprite.grabbed = false;
        if (bossHits == 0) {
            sprite.setSequence(5);
            create(41, 2, sprite.x, sprite.y, true);
            totalScore += stats[sprite.kind - 8][13];
        } else {
            sprite.setSequence(3);
        }
        addScore(sprite.kind, stats[sprite.kind - 8][7]);
    }

    /**
     * Otherwise the boss re-enters through initBoss with its hits kept. Kind 36 flips phaseFlag
     * and clears its turn count.
     */
    private static void retreat(Sprite sprite) {
        bossAttacking = false;
        // A boss leaving the view in sequence 6, or once the stage is cleared, counts as defeated.
        if (sprite.sequence == 6 || stageCleared) {
            kill(sprite, null);
            bossDefeated = true;
            return;
        }
        // It comes back from 120 px past the left edge heading right, or past the right edge heading left.
        if (Game.randomRange(0, 1) == 0) {
            sprite.x = Game.cameraX - 120 << 8;
            sprite.hFlip = true;
        } else {
            sprite.x = Game.cameraX + 128 + 120 << 8;
            sprite.hFlip = false;
        }
        // The new row is random within the view. Sequence 0 restarts with its starting velocity
        // before initBoss resets the rest.
        sprite.y = Game.randomRange(Game.cameraY, Game.cameraY + 160) << 8;
        sprite.setAnim(0, true);
        initBoss(sprite);
        if (sprite.kind == 36) {
            phaseFlag ^= 1;
            phaseCount = 0;
        }
        speedBase = 6;
    }

    /**
     * Picks the player animation for a held direction. move is the offset in the priority's block:
     * 1 for horizontal, 2 and 3 for vertical. Any call ends a dash, and a bite still playing is
     * left alone. Vertical moves switch directly. Horizontal ones set the new facing and play the
     * turn (offset 4) when the facing changes, then switch to move once the turn finishes.
     */
    private static void steerPlayer(int move, boolean faceRight, boolean vertical) {
        dashing = false;
        int anim = player.priority * 6 + move;
        if (player.sequence == 5 + player.priority * 6 && !player.finished) {
            return;
        }
        if (vertical) {
            if (player.sequence != anim) {
                player.setAnim(anim, true);
                return;
            }
        } else if (player.sequence == 4 + player.priority * 6) {
            if (player.finished) {
                player.hFlip = faceRight;
                player.setAnim(anim, true);
                return;
            }
        } else {
            if (player.hFlip != faceRight) {
                player.hFlip = faceRight;
                player.setAnim(4 + player.priority * 6, true);
                return;
            }
            if (player.sequence != anim) {
                player.hFlip = faceRight;
                player.setAnim(anim, true);
            }
        }
    }

    /**
     * Moves value toward 0 by step without passing it: damp(300, 256) is 44, damp(-100, 256) is 0,
     * and 0 stays 0.
     */
    private static int damp(int value, int step) {
        if (value < 0) {
            if ((value += step) > 0) {
                value = 0;
            }
        } else if (value > 0 && (value -= step) < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Tests this sprite's box 0 against box with strict edges, so boxes that only touch do not
     * overlap. A box whose left equals its right and top equals its bottom counts as empty on
     * either side. The call overwrites otherBox, so a caller holding a box there must rebuild it.
     */
    private boolean overlaps(short[] box) {
        if (box[0] == box[2] && box[1] == box[3]) {
            return false;
        }
        computeBox(0, otherBox);
        if (otherBox[0] == otherBox[2] && otherBox[1] == otherBox[3]) {
            return false;
        }
        if (otherBox[0] < box[2] && otherBox[1] < box[3] && otherBox[2] > box[0] && otherBox[3] > box[1]) {
            return true;
        }
        return false;
    }

    // picks the closest of guess - 1, guess and guess + 1
    private static long sqrtRound(long value, long guess) {
        // Compares the error of guess with those of guess - 1 and guess + 1, using (g ± 1)² = g² ±
        // 2g + 1. For value 50 and guess 7, the errors are 1, 14 and 14, so 7 is kept.
        long square;
        long errGuess;
        if ((errGuess = (square = guess * guess) - value) < 0L) {
            errGuess = -errGuess;
        }
        long twice = guess << 1;
        long errLower;
        if ((errLower = value - square + twice - 1L) < 0L) {
            errLower = -errLower;
        }
        long errUpper = square + twice + 1L - value;
        if (errGuess > errLower) {
            if (errLower > errUpper) {
                return guess + 1L;
            }
            return guess - 1L;
        }
        if (errGuess > errUpper) {
            return guess + 1L;
        }
        return guess;
    }

    /**
     * Parses rows first to first + rowCount - 1 of Game.stringTable, each a comma-separated list
     * of integers, into short rows of their own length: "3,-1,20" becomes {3, -1, 20}. A cell that
     * is not a number throws NumberFormatException out of the call.
     */
    static short[][] parseTable(int first, int rowCount) {
        short[][] table = new short[rowCount][];
        int searchFrom = 0;
        for (int row = 0; row < rowCount; row++) {
            String line = Game.stringTable[first + row].trim();
            int columns = 0;
            int comma;
            for (; (comma = line.indexOf(",", searchFrom)) != -1; searchFrom = comma + 1) {
                columns++;
            }
            columns++;
            table[row] = new short[columns];
            int start = 0;
            int column = 0;
            int end;
            for (; (end = line.indexOf(",", start)) != -1; start = end + 1) {
                String cell = line.substring(start, end);
                table[row][column] = (short) Integer.parseInt(cell);
                column++;
            }
            String cell = line.substring(start, line.length());
            table[row][column] = (short) Integer.parseInt(cell);
            searchFrom = 0;
        }
        return table;
    }

    /**
     * Builds an image with alpha from ARGB pixels, cutting alpha to 82/255 of its value, so 255
     * becomes 82. Zero pixels stay zero, and pixels whose colour part is black become fully
     * transparent.
     */
    static Image makeImage(int[] pixels, int width, int height, int mode) {
        int[] faded = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0) {
                faded[i] = pixels[i];
            } else {
                faded[i] = 82 * ((pixels[i] & ~0xffffff) >>> 24) / 255 << 24 | pixels[i] & 0xffffff;
                if ((faded[i] & 0xffffff) << 8 == 0) {
                    faded[i] = 0;
                }
            }
        }
        return Image.createRGBImage(faded, width, height, true);
    }

    /**
     * Wraps string 115 for the credits and starts the scroll from the bottom of the view.
     */
    static void startCredits() {
        Game.wrapMessage(Game.stringTable[115]);
        resetCredits();
    }

    /**
     * Clears the view and draws the wrapped credits 2 px higher on each call, in the system font.
     * The scroll restarts from y 160 once the text's bottom passes 10 px above the view.
     */
    static void drawCredits() {
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 128, 160);
        Game.screenGraphics.setColor(16777215);
        creditsY -= 2;
        Game.useSystemFont = true;
        Game.drawText(Game.wrappedLines[0], 0, 64, creditsY, 1, 1, 128, true, 0, 0, false);
        Game.useSystemFont = false;
        if (Game.lastTextBottom < -10) {
            resetCredits();
        }
    }

    private static void resetCredits() {
        creditsY = 160;
        Game.lastTextBottom = 160;
    }

    /**
     * Kinds in hiddenKinds are skipped by draw, and since animation advances there, they never
     * finish an animation through draw.
     */
    static boolean isHidden(int kind) {
        for (int i = 0; i < hiddenKinds.length; i++) {
            if (kind == hiddenKinds[i]) {
                return true;
            }
        }
        return false;
    }
}
