/*
 * Generates every data file the game loads: the text table, the animation file with one
 * flat-colour sheet per drawn kind, and one binary file per level. writeStrings places 116 lines
 * at fixed indexes that the engine reads by number. writeFrames collects frames, sequences and
 * velocity entries into static lists, and endKind writes each kind to frames.bin and then clears
 * them. writeLevels builds each level's actor records and script regions in memory through actor,
 * region and path, and endLevel writes the tile map followed by both buffers. Each kind must end
 * with endKind, and each level must begin with startLevel before the next one starts.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: strings.txt, frames.bin, k0.png to k50.png and
 * the levels l0.bin to l4.bin (levels 1 to 5) and l5.bin (the title's attract level). Run from the
 * project root:
 * java src/main/data/MakeData.java
 */
public class MakeData {
    /**
     * Relative to the working directory, which is why the run must start from the project root;
     * every output name is appended to it.
     */
    static final String OUT = "src/main/resources/";
    static final int HUB_LEVEL = 5;

    // Enemy and boss stats, kinds 8 to 36. Columns: 0/1 speed range px, 2/3 wave size, 4/5 near and
    // far spawn distance, 6 lowest player priority for a wave, 7 score, 8 priority, 9-12 per behavior,
    // 13 progress (bosses: bonus), 14 behavior - 7. Columns 9-12 by behavior:
    //   8/19 group: rally box w, h, group size min, max (column 2 caps the wave)
    //   9/12/13/15/17/18 wander: y range, -, fast speed, fast % chance (-1 never)
    //   10/21 flee, 11/14 chase: y range, box w, h, -
    //   16 rage: retargets, box w, h, hold ticks     20 late: retargets, -, delay ticks, -
    //   22 stun: retargets, player stun ticks, others' stun ticks, ticks off per dash press
    //   bosses: -, reach x, reach y, -
    static final int[][] STATS = {
            {1, 2, 4, 6, 30, 90, 0, 10, 0, 60, 0, 3, 15, 2, 2}, // 8 minnow, wander 9
            {1, 2, 12, 12, 30, 90, 0, 5, 0, 40, 30, 3, 5, 1, 1}, // 9 sprat school, group 8
            {1, 3, 2, 4, 30, 90, 1, 20, 1, 60, 60, 40, 0, 4, 3}, // 10 goby, flee 10
            {1, 2, 1, 2, 30, 90, 0, 40, 2, 60, 80, 60, 0, 6, 4}, // 11 perch, chase 11
            {1, 2, 2, 4, 30, 90, 0, 20, 1, 80, 0, 5, 25, 4, 5}, // 12 darter, wander 12
            {1, 2, 1, 3, 30, 90, 0, 60, 3, 60, 0, 3, 10, 8, 6}, // 13 bream, wander 13
            {2, 3, 1, 2, 30, 90, 0, 60, 3, 60, 90, 60, 0, 8, 7}, // 14 pike, chase 14
            {2, 3, 2, 4, 30, 90, 0, 40, 2, 80, 0, 5, 30, 6, 8}, // 15 mackerel, wander 15
            {1, 1, 1, 2, 30, 90, 1, 30, 1, 8, 50, 40, 40, 4, 9}, // 16 puffer, rage 16
            {1, 2, 1, 3, 30, 90, 0, 80, 4, 60, 0, 4, 15, 10, 10}, // 17 snapper, wander 17
            {1, 2, 1, 2, 30, 90, 0, 100, 5, 40, 0, 3, 10, 12, 11}, // 18 grouper, wander 18
            {2, 3, 10, 10, 30, 90, 1, 15, 1, 40, 30, 3, 4, 3, 12}, // 19 herring school, group 19
            {2, 3, 1, 2, 30, 90, 1, 40, 2, 6, 0, 100, 0, 6, 13}, // 20 eel, late 20
            {1, 3, 1, 3, 30, 90, 0, 60, 3, 40, 70, 50, 0, 8, 14}, // 21 flounder, flee 21
            {1, 1, 1, 3, 30, 90, 1, 30, 1, 8, 40, 30, 4, 4, 15}, // 22 jellyfish, stun 22
            {2, 3, 1, 3, 30, 90, 0, 100, 5, 80, 0, 6, 25, 12, 2}, // 23 tuna, wander 9
            {2, 3, 1, 2, 30, 90, 0, 150, 6, 60, 100, 70, 0, 14, 4}, // 24 barracuda, chase 11
            {1, 2, 1, 2, 30, 90, 0, 150, 6, 60, 80, 60, 0, 14, 3}, // 25 ray, flee 10
            {2, 3, 1, 1, 30, 90, 0, 200, 7, 60, 110, 80, 0, 16, 7}, // 26 shark, chase 14
            {2, 3, 1, 2, 30, 90, 0, 200, 7, 80, 0, 7, 30, 16, 6}, // 27 swordfish, wander 13
            {2, 3, 1, 1, 30, 90, 0, 0, 8, 60, 120, 80, 0, 0, 4}, // 28 great shark, chase 11, never edible
            {1, 2, 3, 5, 30, 90, 0, 5, 0, 40, 50, 40, 0, 1, 14}, // 29 shrimp, flee 21
            {2, 3, 1, 2, 30, 90, 0, 80, 4, 6, 0, 150, 0, 10, 13}, // 30 sea snake, late 20
            {1, 1, 1, 2, 30, 90, 0, 60, 5, 8, 60, 40, 6, 8, 15}, // 31 man-o-war, stun 22
            {1, 1, 1, 1, 30, 90, 0, 0, 8, 30, 0, 2, -1, 0, 2}, // 32 whale, wander 9, never edible
            {2, 3, 1, 1, 30, 90, 0, 200, 9, 0, 90, 60, 0, 500, 1}, // 33 boss crab
            {2, 3, 1, 1, 30, 90, 0, 250, 9, 0, 90, 60, 0, 600, 1}, // 34 boss angler
            {1, 2, 1, 1, 30, 90, 0, 300, 9, 0, 90, 60, 0, 700, 1}, // 35 boss kraken
            {3, 4, 1, 1, 30, 90, 0, 400, 9, 0, 100, 70, 0, 1000, 1}}; // 36 boss orca

    // body half width and half height by priority
    static final int[] FISH_W = {4, 6, 8, 10, 12, 14, 17, 20, 24};
    /**
     * Both tables are indexed by column 8 of a STATS row. Enemies reach priority 8 at most, so the
     * nine entries cover them, and the bosses' priority 9 never indexes here because bossSize
     * supplies their halves. Example: the perch has priority 2, so its body is 16 by 10 px.
     */
    static final int[] FISH_H = {3, 4, 5, 6, 7, 8, 10, 12, 14};
    /**
     * The player's halves for priorities 0 to 4, one entry per pass of the loop in writeFrames; at
     * priority 4 the body spans 32 by 20 px.
     */
    static final int[] PLAYER_W = {5, 7, 10, 13, 16};
    static final int[] PLAYER_H = {3, 4, 6, 8, 10};

    /**
     * mkdirs runs first so the three writers can open files inside a missing folder; when the
     * folder already exists it does nothing.
     */
    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        writeStrings();
        writeFrames();
        writeLevels();
    }

    // ---------------------------------------------------------------- strings.txt

    static void writeStrings() throws IOException {
        String[] s = new String[116];
        Arrays.fill(s, "");
        String[] ui = {"Start", "Credits", "Exit", "PAUSED", "GAME OVER", "NEW BEST SCORE", "LEVEL", "GOAL", "BEST",
                "SCORE", "BONUS", "TOTAL", "PRESS A KEY"};
        System.arraycopy(ui, 0, s, 0, ui.length);
        // script messages, pages split by '|'
        s[20] = "A herring! Where there is one, a school is near.|Grow a little and the schools come.";
        s[21] = "Press 5 or fire to dash. Dashing pushes other fish aside.";
        s[22] = "Something huge is coming...|Hit it while it swims to drive it away!";
        // settings: baseStep, baseDamp, fastStep, fastDamp, hubLevel, lives, stageRowCount
        s[31] = "320,192,448,320," + HUB_LEVEL + ",3,1";
        for (int i = 0; i < STATS.length; i++) {
            s[32 + i] = csv(STATS[i]);
        }
        // items, kinds 42-47: rise px/tick, spawn period, duration / hold / score, behavior - 41
        s[61] = "1,100,150,1"; // 42 boost: speed doubled for 150 ticks
        s[62] = "1,120,100,2"; // 43 homing
        s[63] = "1,140,60,3"; // 44 net: nets every enemy; its sequence 1 net holds 60 ticks
        s[64] = "1,150,0,4"; // 45 net trap: nets what touches it; each one sweeps level 4's view
        s[65] = "1,80,100,5"; // 46 pearl: 100 points
        s[66] = "1,160,0,6"; // 47 extra life
        // mine: drop thresholds (pearl, big pearl), pickup scores, waits, pickup progress. A mine comes into
        // play 48 px ahead of level 2's scrolling view: it waits 14 ticks and arms for 6, so the pearl it drops
        // lies about 20 ticks before the blast clears it, and the blast still starts in view.
        s[67] = "60,20,50,100,14,60,6,2,5";
        // One hit count per boss, in kind order from 33 to 36; the engine copies each one into a
        // byte.
        s[68] = "3,3,3,4"; // boss hits before the final one, kinds 33-36
        // A single row, matching the stageRowCount of 1 at the end of the settings line.
        s[69] = "2"; // stageRows: level 2 uses the fast steps
        // levelTable: starting priority, growth thresholds, goal last; the hub row last. The locked
        // stages end at the map edge or by their boss, never by the goal.
        s[75] = "0,16,40,80"; // level 1: priority 1 at 16, 2 at 40, cleared at 80
        s[76] = "1,100"; // level 2: scrolls right, ends at the map edge
        s[77] = "2,100"; // levels 3 and 4: scroll to a boss whose timer sets the goal
        s[78] = "2,100";
        s[79] = "1,30,70"; // level 5: priority 2 at 30, cleared at 70 or by the boss
        s[75 + HUB_LEVEL] = "0,1000";
        s[115] = "THANKS FOR PLAYING - Code by the fish team. The art is still to come: every sheet is a placeholder. See you in the next reef!";
        // Joined with newlines and no trailing newline, so splitting on newline gives back exactly
        // 116 lines. The text is UTF-8, the same encoding the engine uses to decode it.
        Files.write(Paths.get(OUT + "strings.txt"), String.join("\n", s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins a row with commas and no spaces; for example {1, 2, 4} becomes 1,2,4.
     */
    static String csv(int[] row) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            b.append(i > 0 ? "," : "").append(row[i]);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- frames.bin and sheets

    static List<int[]> frames = new ArrayList<>(); // 14 values each, as written
    static List<int[]> seqs = new ArrayList<>(); // dir, then frame and duration pairs
    static List<int[]> dirs = new ArrayList<>(); // velX, velY, alt
    /**
     * Stays open for all of writeFrames. Each endKind call appends one kind, so kinds land in the
     * file in call order, which is the order the engine reads them, from kind 0 to kind 51.
     */
    static DataOutputStream frameOut;

    /**
     * Adds a frame and returns its index. v holds the body box, then optionally the mouth box,
     * then optionally the drawn rectangle (each left, top, right, bottom around the origin, art
     * facing left). The drawn rectangle defaults to the body. Sources all start at 0, 0 of the
     * flat sheet.
     */
    static int frame(int... v) {
        // Eight or more values carry a mouth box; with fewer, the mouth box is all zeros.
        int[] mouth = v.length >= 8 ? new int[]{v[4], v[5], v[6], v[7]} : new int[4];
        // Twelve values carry a drawn rectangle at v[8..11]; otherwise d = 0 reuses the body box.
        // Example: frame(-6, -3, 6, 3, 0, 0, 0, 0, -6, -2, 6, 2) gives width 12, height 4 and a
        // top-left of -6, -2.
        int d = v.length >= 12 ? 8 : 0;
        // Written order: body, mouth, source x and y (always 0), width, height, then the
        // rectangle's left and top offsets from the origin.
        int[] f = {v[0], v[1], v[2], v[3], mouth[0], mouth[1], mouth[2], mouth[3],
                0, 0, v[d + 2] - v[d], v[d + 3] - v[d + 1], v[d], v[d + 1]};
        frames.add(f);
        // Indexes follow call order, so a caller that adds several frames in a row can reach them
        // as f, f + 1 and so on.
        return frames.size() - 1;
    }

    // a sequence: its velocity entry, then frame, duration pairs
    static void seq(int dir, int... steps) {
        // Element 0 is the velocity entry and the rest are pairs, so the length is always odd and
        // endKind's length / 2 recovers the step count. For example, seq(0, f, 8, f + 1, 8) stores
        // five values for two steps.
        int[] s = new int[steps.length + 1];
        s[0] = dir;
        System.arraycopy(steps, 0, s, 1, steps.length);
        seqs.add(s);
    }

    // writes the collected kind and its blank sheet, then starts the next one
    static void endKind(int kind) throws IOException {
        // A kind that added no velocity entries gets one zero entry, so dir 0, which most seq
        // calls use, always points at an entry that exists.
        if (dirs.isEmpty()) {
            dirs.add(new int[3]);
        }
        // All counts are written as single bytes, so a kind holds at most 255 sequences, 255
        // velocity entries and 255 frames.
        frameOut.writeByte(seqs.size());
        for (int[] s : seqs) {
            frameOut.writeByte(s[0]);
            frameOut.writeByte(s.length / 2);
            for (int i = 1; i < s.length; i += 2) {
                // The frame index goes in the high bits and the duration in the low 5 bits, so a
                // duration must stay below 32. For example, frame 3 shown for 8 ticks becomes 3 <<
                // 5 | 8 = 104.
                frameOut.writeShort(s[i] << 5 | s[i + 1]);
            }
        }
        frameOut.writeByte(dirs.size());
        for (int[] d : dirs) {
            for (int i = 0; i < 4; i++) {
                // Each entry takes four shorts and the last one is always 0, which is why Frame
                // reads count << 2 values.
                frameOut.writeShort(i < 3 ? d[i] : 0);
            }
        }
        frameOut.writeByte(frames.size());
        int w = 1;
        int h = 1;
        for (int[] f : frames) {
            for (int v : f) {
                frameOut.writeShort(v);
            }
            // The sheet grows to the widest and tallest drawn rectangle. Every frame's source is
            // 0, 0, so each frame is cut from the sheet's top-left corner.
            w = Math.max(w, f[10]);
            h = Math.max(h, f[11]);
        }
        // Kind 51 gets no sheet, matching the engine, which loads images only for kinds 0 to 50.
        if (kind <= 50) {
            BufferedImage sheet = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = colour(kind);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    sheet.setRGB(x, y, rgb);
                }
            }
            ImageIO.write(sheet, "png", new File(OUT + "k" + kind + ".png"));
        }
        // Clearing here makes the next kind's frame indexes start again at 0.
        frames.clear();
        seqs.clear();
        dirs.clear();
    }

    // placeholder colours for kinds 37-50: mine, banners, -, boss marker, effects, six items (greens),
    // combo marker, boss slot, boss root
    static final int[] OTHER_COLOURS = {0x505050, 0xf0f0f0, 0x808080, 0xff8000, 0xc0ffff, 0x40c040, 0x60e060,
            0x208020, 0x80ff80, 0x309030, 0xa0ffa0, 0xff00ff, 0x806040, 0x604020};

    // player bright yellow, fish from light blue (small) to dark red (big), bosses dark purple to crimson
    static int colour(int kind) {
        if (kind == 0) {
            return 0xffff00;
        }
        if (kind >= 8 && kind <= 32) {
            // The enemy's priority (STATS column 8) drives all three components: as size grows,
            // the hue falls, the saturation rises and the brightness drops, and kind % 3 separates
            // kinds of equal priority. At priority 0 that gives hue 0.55 plus up to 0.04,
            // saturation 0.3 and full brightness. At priority 8 the hue drops below 0, and
            // HSBtoRGB wraps it round.
            int p = STATS[kind - 8][8];
            return Color.HSBtoRGB(0.55f - p * 0.07f + kind % 3 * 0.02f, 0.3f + p * 0.08f, 1f - p * 0.07f);
        }
        if (kind >= 33 && kind <= 36) {
            // Kinds 33 to 36 get hues 0.8, 0.85, 0.9 and 0.95, all at the same saturation and
            // brightness.
            return Color.HSBtoRGB(0.8f + (kind - 33) * 0.05f, 0.8f, 0.45f);
        }
        // Kinds 37 to 50 index the table from 0; kinds 1 to 7 fall through to grey.
        return kind >= 37 ? OTHER_COLOURS[kind - 37] : 0x808080;
    }

    // the five frames of a fish facing left with half sizes w, h: swim, flap, turn, bite, puffed
    static int fishFrames(int w, int h) {
        // The mouth depth is half the body width but at least 3 px. For w = 4, h = 3 it is 3, so
        // the swim mouth spans x -6 to -1 and y -2 to 2.
        int m = Math.max(3, w / 2);
        int f = frame(-w, -h, w, h, -w - 2, -h / 2 - 1, -w + m, h / 2 + 1);
        // Flap: the drawn rectangle loses 1 px at the top and 1 px at the bottom.
        frame(-w, -h, w, h, -w - 2, -h / 2 - 1, -w + m, h / 2 + 1, -w, -h + 1, w, h - 1);
        // Turn: drawn at half the body width.
        frame(-w, -h, w, h, -w - 2, -h / 2 - 1, -w + m, h / 2 + 1, -w / 2, -h, w / 2, h);
        // Bite: the mouth reaches 3 px further forward and takes the body's full height. There is
        // no drawn rectangle, so the body box is drawn.
        frame(-w, -h, w, h, -w - 5, -h, -w + m, h);
        // Puffed: the body box itself grows 3 px on every side, not just the drawn rectangle.
        frame(-w - 3, -h - 3, w + 3, h + 3, -w - 5, -h, -w + m, h);
        // Only the first index is returned; sequences reach the others as f + 1 to f + 4, which
        // works because the five frames are added back to back.
        return f;
    }

    static void writeFrames() throws IOException {
        // frames.bin holds the kinds back to back with no index, so every kind from 0 to 51 must
        // be ended exactly once and in order.
        frameOut = new DataOutputStream(new FileOutputStream(OUT + "frames.bin"));
        // kind 0, the player: 0 lost life, then per priority swim, up, down, turn, catch, dash
        int lost = frame(-6, -3, 6, 3, 0, 0, 0, 0, -6, -2, 6, 2);
        seq(0, lost, 10);
        for (int p = 0; p < 5; p++) {
            int w = PLAYER_W[p];
            int h = PLAYER_H[p];
            int f = frame(-w, -h, w, h, -w - 3, -h / 2 - 1, -w / 2, h / 2 + 1);
            frame(-w, -h, w, h, -w - 3, -h / 2 - 1, -w / 2, h / 2 + 1, -w, -h + 1, w, h - 1);
            frame(-w, -h, w, h, -w - 3, -h / 2 - 1, -w / 2, h / 2 + 1, -w / 2, -h, w / 2, h);
            frame(-w, -h, w, h, -w - 5, -h, -w / 2, h);
            frame(-w, -h, w, h, -w - 5, -h, -w / 2, h, -w - 2, -h + 1, w + 2, h - 1);
            seq(0, f, 8, f + 1, 8); // swim / idle
            seq(0, f, 4, f + 1, 4); // up
            seq(0, f + 1, 4, f, 4); // down
            // Repeating a frame gives the turn 2 + 2 ticks without a second drawing; the catch
            // below does the same to last 6 ticks.
            seq(0, f + 2, 2, f + 2, 2); // turn, 4 ticks
            seq(0, f + 3, 3, f + 3, 3); // catch, 6 ticks
            seq(0, f + 4, 2, f, 2); // dash
        }
        endKind(0);
        // kinds 1-7: never drawn, one empty frame
        for (int kind = 1; kind <= 7; kind++) {
            // Each of these kinds gets one empty frame and a single one-tick sequence, which keeps
            // the kind numbers in the file aligned.
            emptyKind(kind, 1);
        }
        // kinds 8-32, enemies: 0 swim, 1 turn, 2 bite, 3 rage, 4 calm, 5 hold
        for (int kind = 8; kind <= 32; kind++) {
            // The six sequences below are the same for every enemy; only the frame size changes,
            // taken from FISH_W and FISH_H by priority. For example, the minnow has priority 0 and
            // draws an 8 by 6 px body.
            int p = STATS[kind - 8][8];
            int f = fishFrames(FISH_W[p], FISH_H[p]);
            seq(0, f, 8, f + 1, 8);
            seq(0, f + 2, 3, f + 2, 3);
            seq(0, f + 3, 4, f, 4);
            // Rage, calm and hold all use the puffed frame f + 4: rage keeps it for 10 ticks, calm
            // eases back to the swim frame, and hold is a single 10-tick step.
            seq(0, f + 4, 5, f + 4, 5);
            seq(0, f + 4, 5, f, 5);
            seq(0, f + 4, 10);
            endKind(kind);
        }
        // kinds 33-36, bosses: 0 swim, 1 turn, 2 bite, 3 hurt, 4 charge, 5 last hit, 6 leave, 7 still, 8 attack
        int[][] bossSize = {{30, 18}, {34, 20}, {40, 26}, {36, 22}};
        for (int kind = 33; kind <= 36; kind++) {
            // Bosses take their halves from bossSize rather than FISH_W, so their priority 9 never
            // indexes that table.
            int f = fishFrames(bossSize[kind - 33][0], bossSize[kind - 33][1]);
            // 34 and 36 swim by their own velocity in sequence 0, 2 px per tick
            dirs.add(new int[3]);
            // Entry 1 moves -512 per tick in x. Positions are in 1/256 px, so that is 2 px a tick
            // to the left, the way the art faces.
            dirs.add(new int[]{-512, 0, 0});
            // Only sequence 0 of kinds 34 and 36 points at entry 1; every other boss sequence uses
            // zero entry 0.
            seq(kind == 34 || kind == 36 ? 1 : 0, f, 8, f + 1, 8);
            seq(0, f + 2, 4, f + 2, 4);
            seq(0, f + 3, 5, f, 5);
            seq(0, f + 4, 4, f, 4, f + 4, 4);
            seq(0, f + 3, 6, f, 6);
            seq(0, f + 4, 5, f, 5, f + 4, 5, f, 5);
            seq(0, f, 6, f + 1, 6);
            seq(0, f, 10);
            seq(0, f + 3, 4, f, 4);
            endKind(kind);
        }
        // kind 37, mine: 0 idle, 1 active (blast box), 2/3 waits, 4 settle, 5 arming, 6/7 pickups
        int mine = frame(-5, -5, 5, 5);
        int blast = frame(-5, -5, 5, 5, -20, -20, 20, 20, -8, -8, 8, 8);
        int blink = frame(-5, -5, 5, 5, 0, 0, 0, 0, -4, -4, 4, 4);
        int pearl = frame(-4, -4, 4, 4);
        int bigPearl = frame(-6, -6, 6, 6);
        seq(0, mine, 10, blink, 10, mine, 10);
        // Four 5-tick steps, so the active blast box lasts 20 ticks.
        seq(0, blast, 5, blast, 5, blast, 5, blast, 5);
        seq(0, mine, 10);
        seq(0, mine, 10);
        seq(0, blink, 5, mine, 5);
        seq(0, blink, 3, mine, 3);
        // Pickup sequences 6 and 7 use their own frames, so each pearl is drawn and boxed at its
        // own size: 8 px and 12 px square.
        seq(0, pearl, 10);
        seq(0, bigPearl, 10);
        endKind(37);
        // kind 38, banners: 0 lost life, 1 stage clear, 40 ticks each
        int bar = frame(0, 0, 0, 0, 0, 0, 0, 0, -50, -8, 50, 8);
        int bar2 = frame(0, 0, 0, 0, 0, 0, 0, 0, -48, -7, 48, 7);
        // Two 20-tick steps give each banner its 40 ticks; the second sequence swaps the order of
        // the two frames.
        seq(0, bar, 20, bar2, 20);
        seq(0, bar2, 20, bar, 20);
        endKind(38);
        // Kind 39 gets one empty sequence, so the kind numbers after it stay in place.
        emptyKind(39, 1);
        // kind 40, off-screen boss marker: 0 while the boss is off the view, 1 (nothing) while in it
        int arrow = frame(-4, -4, 4, 4);
        int arrow2 = frame(-3, -3, 3, 3);
        seq(0, arrow, 5, arrow2, 5);
        // Sequence 1 shows a 20-tick empty frame, so the marker draws nothing while it plays.
        seq(0, frame(0, 0, 0, 0), 20);
        endKind(40);
        // kind 41, effects: 0/1/3/4 bubbles, 2 level-up, 5 bonus, 6 pickup, 11 dash wave, 12 push
        int bubble = frame(-1, -1, 1, 1);
        int bubble2 = frame(-2, -2, 2, 2);
        // Ring and bonus have no body and are drawn above the origin (y -22 to -18 and y -28 to
        // -22), so they appear over the point where they are placed.
        int ring = frame(0, 0, 0, 0, 0, 0, 0, 0, -12, -22, 12, -18);
        int bonus = frame(0, 0, 0, 0, 0, 0, 0, 0, -20, -28, 20, -22);
        int flash = frame(-4, -4, 4, 4);
        // The dash wave and the push carry only a mouth box, 48 and 64 px across, with a 4 px
        // drawn dot; sequence 12 lasts a single tick.
        int wave = frame(0, 0, 0, 0, -24, -24, 24, 24, -2, -2, 2, 2);
        int push = frame(0, 0, 0, 0, -32, -32, 32, 32, -2, -2, 2, 2);
        seq(0, bubble, 4, bubble2, 4);
        seq(0, bubble2, 4, bubble, 4);
        seq(0, ring, 5, ring, 5, ring, 5);
        seq(0, bubble, 6);
        seq(0, bubble2, 6);
        seq(0, bonus, 10, bonus, 10);
        seq(0, flash, 4, flash, 4);
        // Sequences 7 to 10 fill the gap so that the dash wave and push keep numbers 11 and 12.
        for (int i = 7; i <= 10; i++) {
            seq(0, bubble, 1); // unused
        }
        seq(0, wave, 4);
        seq(0, push, 1);
        endKind(41);
        // kinds 42-47, items; 44 also has sequence 1, the net around a caught fish (drawn as its top bar)
        for (int kind = 42; kind <= 47; kind++) {
            // Only kind 45, the net trap, gets a mouth box: 16 px square, beyond its 10 px body.
            int item = kind == 45 ? frame(-5, -5, 5, 5, -8, -8, 8, 8) : frame(-5, -5, 5, 5);
            seq(0, item, 10);
            if (kind == 44) {
                // The net's body box reaches 26 px below the origin to enclose a caught fish,
                // while only a 32 by 4 px bar at the top is drawn.
                int net = frame(-16, -2, 16, 26, 0, 0, 0, 0, -16, -2, 16, 2);
                seq(0, net, 10);
            }
            endKind(kind);
        }
        // kind 48, combo marker: sequence 0 is the 40 tick combo window
        int dot = frame(0, 0, 0, 0, 0, 0, 0, 0, -4, -4, 4, 4);
        // Two 20-tick steps make up the 40-tick window; sequence 1 lasts 20 ticks.
        seq(0, dot, 20, dot, 20);
        seq(0, dot, 20);
        endKind(48);
        // kinds 49 and 50, boss slot and root sprites
        for (int kind = 49; kind <= 50; kind++) {
            // A 12 px square in one 10-tick sequence, for each of the two kinds.
            seq(0, frame(-6, -6, 6, 6), 10);
            endKind(kind);
        }
        // kind 51, events: never drawn, setAnim reads the dirs of sequences 0-11
        emptyKind(51, 12);
        // Closing flushes the buffered stream; the file is complete only after this call.
        frameOut.close();
    }

    /**
     * Adds one zero-size frame and seqCount one-tick sequences that all show it, then ends the
     * kind.
     */
    static void emptyKind(int kind, int seqCount) throws IOException {
        int f = frame(0, 0, 0, 0);
        for (int i = 0; i < seqCount; i++) {
            seq(0, f, 1);
        }
        endKind(kind);
    }

    // ---------------------------------------------------------------- levels

    static ByteArrayOutputStream records;
    /**
     * rec writes into records. startLevel replaces both of them and resets recordCount, so one
     * level's buffers never mix with the previous level's.
     */
    static DataOutputStream rec;
    static int recordCount;

    /**
     * Adds one actor record and returns its index. The placement box reaches half px around x, y.
     * Links are record indexes, -1 for none.
     */
    static int actor(int kind, int seq, int flags, int layer, int x, int y, int half, int... links) throws IOException {
        // The length counts the record's own 2 bytes: 2 + 1 + 1 + 4 + 1 + 1 + 12 = 22 fixed bytes,
        // plus 2 per link. The reader hops from one record to the next by adding this length.
        rec.writeShort(22 + links.length * 2);
        rec.writeByte(kind);
        rec.writeByte(seq);
        rec.writeInt(flags);
        rec.writeByte(layer);
        // The size of the link area in bytes, which is twice the link count.
        rec.writeByte(links.length * 2);
        // First the point, then the placement box. For example, x 256, y 160 and half 100 give a
        // box from 156, 60 to 356, 260.
        for (int v : new int[]{x, y, x - half, y - half, x + half, y + half}) {
            rec.writeShort(v);
        }
        for (int link : links) {
            rec.writeShort(link);
        }
        // Returns the index before incrementing, so a level's first record is 0; callers use the
        // returned index as a link.
        return recordCount++;
    }

    /**
     * Must run before each level's records and regions, because endLevel writes whatever the
     * buffers hold.
     */
    static void startLevel() {
        records = new ByteArrayOutputStream();
        rec = new DataOutputStream(records);
        recordCount = 0;
        regions = new ByteArrayOutputStream();
        reg = new DataOutputStream(regions);
        regionCount = 0;
    }

    static ByteArrayOutputStream regions;
    static DataOutputStream reg;
    static int regionCount;

    // starts a script region: the kind 51 sequence 1 record that starts it, then its slots
    static void region(int owner, int slots) throws IOException {
        // The owner is a record index; the engine finds a region by matching this value.
        reg.writeShort(owner);
        // Exactly this many path calls must follow, because the reader loops on this count.
        reg.writeByte(slots);
        regionCount++;
    }

    // one slot of the region: its actor record, then keys of 6 values each: step (3 ticks), animation,
    // message line (-1 none), x, y, flags (1 faces right, 4 removes the actor)
    static void path(int record, int... keys) throws IOException {
        // Keys come in groups of 6 and their count is written as keys.length / 6, so an incomplete
        // final group would be dropped.
        reg.writeShort(record);
        reg.writeShort(keys.length / 6);
        for (int i = 0; i < keys.length; i += 6) {
            // Step, animation, message and flags are one byte each: steps run from 0 to 255, and a
            // message of -1 is written as 255.
            reg.writeByte(keys[i]);
            reg.writeByte(keys[i + 1]);
            reg.writeByte(keys[i + 2]);
            // Each key takes 1 + 1 + 1 + 2 + 2 + 1 = 8 bytes, which is how the reader sizes a
            // path.
            reg.writeShort(keys[i + 3]);
            reg.writeShort(keys[i + 4]);
            reg.writeByte(keys[i + 5]);
        }
    }

    // a wave spawner for each kind, each waiting on the trigger record (its template flagged 0x400)
    static void waves(int x, int y, int trigger, int... kinds) throws IOException {
        for (int kind : kinds) {
            // The template is written first, inside the argument list, so it takes the lower index
            // and the spawner links to it; each kind therefore uses two records. Example: level
            // 1's waves(256, 160, zone, 29, 12, 15) writes records 10 to 15.
            actor(51, 0, 0, 0, x, y, 8, actor(kind, 0, 0x400, 12, 0, 0, 0), trigger);
        }
    }

    // writes the map (water over a seabed of sand then rock, with a mound every 11 columns) and the records
    static void endLevel(int index, int cols, int rows, int depth) throws IOException {
        // The file number is the level index 0 to 4, or 5 for the attract level.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "l" + index + ".bin"));
        out.writeShort(cols);
        out.writeShort(rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // This is the seabed's top row for the column; columns with c % 11 from 0 to 2
                // rise 2 rows higher. For level 1 (40 rows, depth 4), plain columns are water down
                // to row 35, sand on rows 36 and 37 and rock on 38 and 39, while mound columns
                // start their sand at row 34.
                int top = rows - depth - (c % 11 < 3 ? 2 : 0);
                // Tile 0 is water, 2 the two sand rows and 1 the rock below; the engine draws 1 in
                // grey and any other nonzero tile in sand colour.
                out.writeByte(r < top ? 0 : r < top + 2 ? 2 : 1);
            }
        }
        // Record count, records, region count as one byte, then regions: the order in which the
        // engine reads them after the tiles.
        out.writeShort(recordCount);
        out.write(records.toByteArray());
        out.writeByte(regionCount);
        out.write(regions.toByteArray());
        out.close();
    }

    static void writeLevels() throws IOException {
        final int template = 0x400; // never spawned by proximity; spawners copy it
        final int right = 1; // faces right

        // level 1: free camera, 64 x 40 tiles, player in the middle
        startLevel();
        // Record 0. The engine spawns the first kind 0 record before anything else, and sequence 1
        // is priority 0's swim, since sequence 0 is the lost life.
        actor(0, 1, 0, 11, 256, 160, 16); // 0 player, swim offset 1
        // The player sets flag 0x40 on this zone while inside its 200 px placement box; the
        // spawners below link to it as their trigger.
        int zone = actor(7, 0, 0, 0, 256, 160, 100); // 1 trigger zone around the start
        int minnow = actor(8, 0, template, 12, 0, 0, 0); // 2 small edible fish
        int perch = actor(11, 0, template, 12, 0, 0, 0); // 3 predator, eats a priority 0 or 1 player
        int goby = actor(10, 0, template, 12, 0, 0, 0); // 4 food once the player reaches priority 1
        int boost = actor(42, 0, template, 12, 0, 0, 0); // 5 boost item
        // Each spawner links its template first, then its trigger.
        actor(51, 0, 0, 0, 256, 160, 8, minnow, zone); // 6 minnow waves
        actor(51, 0, 0, 0, 256, 160, 8, perch, zone); // 7 perch waves
        actor(51, 0, 0, 0, 256, 160, 8, goby, zone); // 8 goby waves
        actor(51, 4, 0, 0, 256, 160, 8, boost, zone); // 9 boosts rising from the seabed
        waves(256, 160, zone, 29, 12, 15); // 10-15 shrimps, darters and mackerels
        // 16-23 templates and spawners of the waves that come once the player reaches priority 1:
        // herring schools, puffers that puff up, stinging jellyfish and eels that come late
        waves(256, 160, zone, 19, 16, 22, 20);
        // A placed actor with no links; it spawns once the view comes near 200, 284.
        actor(51, 3, 0, 0, 200, 284, 8); // 24 bubbles rising from the seabed
        // 25 a scene on the seabed, out of the first view: the camera rides this actor while a herring
        // (26) swims in, stops, speaks, turns to bite, turns back and swims off
        int scene = actor(51, 1, 0, 0, 330, 300, 8);
        // A template, so proximity never spawns it; when the region starts, the engine creates any
        // path actor it cannot find.
        int herring = actor(19, 0, template, 12, 250, 240, 0);
        region(scene, 2);
        // Steps count 3 ticks each. The camera actor pans from 290 to 330 by step 12 (36 ticks),
        // rests until step 24, then moves to 400 by step 34, the last step of either path, so the
        // region ends after it.
        path(scene, 0, 1, -1, 290, 240, 0, 12, 1, -1, 330, 240, 0, 24, 1, -1, 330, 240, 0, 34, 1, -1, 400, 230, 0);
        path(herring, 0, 0, -1, 250, 240, right, 10, 0, -1, 330, 240, right, 12, 0, 20, 330, 240, right,
                14, 2, -1, 330, 240, 0, 20, 0, -1, 330, 240, right, 32, 0, -1, 440, 220, right, 33, 0, -1, 440, 220, 4);
        // 64 by 40 tiles make 512 by 320 px, with four seabed rows.
        endLevel(0, 64, 40, 4);

        // level 2: the camera scrolls right over a long, low map; items rise from the seabed once the
        // player passes their trigger zones, mines wait above and below the player's row
        startLevel();
        // The player starts facing right, the scroll direction.
        actor(0, 1, right, 11, 64, 72, 16); // 0 player
        actor(51, 7, 0, 0, 80, 72, 8); // 1 locks the camera, scrolling right
        zone = actor(7, 0, 0, 0, 64, 80, 80); // 2 the start
        waves(80, 72, zone, 8, 12, 29); // 3-8
        actor(51, 3, 0, 0, 0, 100, 8); // 9 a current of bubbles from the view's left edge
        for (int i = 0; i < 6; i++) {
            // 10-27 item kinds 42 to 47: template, trigger zone across the map's height, spawner
            int item = actor(42 + i, 0, template, 12, 0, 0, 0);
            // Arguments are evaluated left to right, so each pass writes template, zone and
            // spawner: records 10 to 12 for i = 0, up to 25 to 27. The zones sit 80 px apart from
            // x 160, and a half of 80 makes each one 160 px tall, the whole map height.
            actor(51, 4, 0, 0, 160 + i * 80, 80, 8, item, actor(7, 0, 0, 0, 160 + i * 80, 80, 80));
        }
        // x runs 300, 450, ... 1950: twelve mines, records 28 to 39. Multiples of 300 sit at y 24
        // and the rest at y 136.
        for (int x = 300; x < 2000; x += 150) {
            actor(37, 0, 0, 10, x, x % 300 == 0 ? 24 : 136, 8); // 28-39 mines
        }
        actor(51, 5, 0, 0, 600, 72, 8); // 40 bubbles shot at the player
        // 260 by 20 tiles make 2080 by 160 px, exactly the view's height, so the camera can only
        // move right; at 3 px a tick it reaches its end at x 1952 after about 650 ticks.
        endLevel(1, 260, 20, 2);

        // level 3: the camera scrolls up from the seabed to a crab boss and holds while it is in play
        startLevel();
        // The map is 800 px tall, so the free camera at load clamps 760 - 80 to 640, the lowest
        // possible view.
        actor(0, 1, 0, 11, 64, 760, 16); // 0 player near the bottom, where the camera starts
        actor(51, 8, 0, 0, 64, 740, 8); // 1 locks the camera, scrolling up
        zone = actor(7, 0, 0, 0, 64, 760, 40); // 2 the start
        waves(64, 740, zone, 8, 29); // 3-6
        actor(51, 3, 0, 0, 90, 790, 8); // 7 bubbles rising from the view's bottom
        // Placed at y 200; it spawns once the upward-scrolling view comes within 48 px of it.
        actor(33, 0, 0, 12, 100, 200, 30); // 8 the boss, in the view once the camera holds
        // Links: no template, no trigger, then 6000 as a third value.
        actor(51, 10, 0, 0, 64, 70, 8, -1, -1, 6000); // 9 boss timer: holds the camera, 6000 ticks
        // 16 columns make 128 px, exactly the view's width; 100 rows make 800 px.
        endLevel(2, 16, 100, 2);

        // level 4: the camera scrolls down to an angler boss and holds while it is in play
        startLevel();
        actor(0, 1, 0, 11, 64, 40, 16); // 0 player at the top
        actor(51, 9, 0, 0, 64, 60, 8); // 1 locks the camera, scrolling down
        zone = actor(7, 0, 0, 0, 64, 40, 40); // 2 the start
        waves(64, 60, zone, 8, 10); // 3-6
        actor(51, 3, 0, 0, 40, 0, 8); // 7 bubbles from the view's top
        actor(34, 0, 0, 12, 100, 560, 30); // 8 the boss
        actor(51, 10, 0, 0, 64, 690, 8, -1, -1, 6000); // 9 boss timer
        for (int i = 0; i < 6; i++) {
            // 10-21 item kinds 42 to 47: template and spawner. The map is as wide as the view, so each
            // item rises into the view that the boss holds.
            actor(51, 4, 0, 0, 64, 60, 8, actor(42 + i, 0, template, 12, 0, 0, 0), zone);
        }
        endLevel(3, 16, 100, 2);

        // level 5: free camera; near the far end the orca boss waits with its parts. All spawn in one
        // batch when the view nears x 600, the boss first, so the parts find it; a scene then shows a
        // kraken (kind 35) rising beside it, which sinks and is removed before the fight
        startLevel();
        actor(0, 1, right, 11, 100, 160, 16); // 0 player
        zone = actor(7, 0, 0, 0, 100, 160, 100); // 1 the start
        waves(100, 160, zone, 8, 12, 10, 13); // 2-9
        // The boss comes first among records 10 to 13, which share one point. Within a batch it is
        // created before its parts, and none of them initialises until the whole batch exists.
        actor(36, 0, 0, 12, 600, 150, 30); // 10 the boss
        actor(49, 0, 0, 13, 600, 150, 8); // 11 and 12 slot sprites, 25 and 50 px right of it
        actor(49, 0, 0, 13, 600, 150, 8);
        // 880 px is 110 columns of 8 px.
        actor(50, 0, 0, 14, 600, 150, 8); // 13 root sprite, 250 px right of it, on the 880 px map
        actor(40, 1, 0, 30, 600, 150, 8); // 14 marker, shown while the boss is off the view
        actor(51, 10, 0, 0, 600, 150, 8, -1, -1, 6000); // 15 boss timer
        scene = actor(51, 1, 0, 0, 600, 150, 8); // 16
        // A template at layer 25, drawn above the boss's layer 12 and the sprites' layers 13 and
        // 14; only the script spawns it.
        int kraken = actor(35, 0, template, 25, 670, 350, 0); // 17
        region(scene, 2);
        // The camera actor moves from 560 to 640 by step 8, holds there until step 30, and returns
        // by step 38. This is the longest path, so the region ends after step 38.
        path(scene, 0, 1, -1, 560, 160, 0, 8, 1, -1, 640, 160, 0, 30, 1, -1, 640, 160, 0, 38, 1, -1, 560, 160, 0);
        path(kraken, 0, 0, -1, 670, 350, 0, 10, 0, -1, 670, 180, 0, 12, 0, 22, 670, 180, 0, 20, 2, -1, 670, 180, 0,
                30, 0, -1, 670, 350, 0, 31, 0, -1, 670, 350, 4);
        // 110 by 40 tiles, with four seabed rows.
        endLevel(4, 110, 40, 4);

        // the title's attract level: one screen, the player far away, small fish swimming by
        startLevel();
        // Far outside the 128 by 160 px map, so the camera clamps to 0, 0 and the player stays out
        // of view.
        actor(0, 1, 0, 11, 2000, 2000, 0); // 0 hidden player
        int sprat = actor(9, 0, template, 12, 0, 0, 0); // 1 school of sprats
        minnow = actor(8, 0, template, 12, 0, 0, 0); // 2 minnows
        // A trigger of -1 means no trigger record, so these waves need no zone.
        actor(51, 0, 0, 0, 64, 80, 8, sprat, -1); // 3 sprat waves, at once
        actor(51, 0, 0, 0, 64, 80, 8, minnow, -1); // 4 minnow waves, at once
        // 16 by 20 tiles: exactly one 128 by 160 px view.
        endLevel(HUB_LEVEL, 16, 20, 2);
    }
}
