/*
 * Runs a game of sixteen-tile mahjong as a state, and allocateSprites, loadSounds and loadStrings
 * fill the static tables every screen shares. nextState resets the tallies for a new game, deals,
 * then polls every 100 ms: keys go to step while a hand is on, to nextHand once the result shows,
 * and soft keys to pauseMenu. step moves a hand through its phases, with drawFromWall, discardTile
 * and checkClaims passing turns until endHand scores the win with findPatterns and settle and sets
 * RESULT. Hands are counts per tile kind, so the static rule methods test and split them by
 * adjusting counts and restoring them before returning.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The resources every screen shares (sprites, sounds, labels) and the play itself: sixteen-tile
 * mahjong with concealed hands only, the player (seat 0) against three computer opponents, as a
 * free game (SetupMenu mode 0) or as a challenge (mode 1).
 *
 * A tile is coded as its index into GameScreen.tilePairs: 0-8, 10-18 and 20-28 are the three
 * suits, 30-33 the winds and 34-36 the dragons; 9, 19 and 29 are never tiles, so no run can cross
 * from one suit into the next.
 */
public final class MahjongGame extends GameEngine {
    /**
     * Filled once by allocateSprites; sprites[2] holds the digits, sprites[6] one frame per
     * pattern id and sprites[18] the result banner.
     */
    public static Sprite[] sprites;
    /**
     * A character with id c is loaded into hudSprites[9 + c].
     */
    public static Sprite[] hudSprites;
    public static SoundPlayer[] soundEffects;
    public static String[] labels;
    // 0 starts a new game, 1 goes on with the challenge that SetupMenu restored
    public static int gameState;
    // the play's frame counter
    public static int frameSkip;

    /**
     * Kinds 0 to 36, gaps included, so every count array is indexed straight by tile code; the gap
     * kinds stay at zero.
     */
    public static final int KINDS = 37;
    // tai of each pattern by its id, the frame of sprite 6 and the N of Achievements.awardN
    public static final int[] TAI = new int[32];
    private static final String[] PATTERN_NAMES = new String[32];
    private static final String NUMBERS = "一二三四五六七八九";
    private static final String SUITS = "万筒条";
    private static final String HONOURS = "东南西北中发白";

    // soundEffects: 0 is the select sound, 9 the pick screen's music
    private static final int SOUND_DRAW = 1;
    private static final int SOUND_DISCARD = 2;
    private static final int SOUND_WIN = 3;
    private static final int SOUND_SELF_DRAWN = 4;
    private static final int SOUND_DRAWN_HAND = 5;
    private static final int SOUND_LOST = 6;
    private static final int SOUND_MUSIC = 7;

    // phases of a hand
    static final int TURN = 0;
    static final int OPPONENT = 1;
    static final int DISCARD = 2;
    static final int ASK = 3;
    static final int RESULT = 4;

    static {
        // Each pair is {pattern id, tai}, and names follows the same order; ids not listed keep
        // tai 0 and no name, and findPatterns only produces listed ids.
        int[][] table = {{1, 24}, {3, 16}, {6, 16}, {2, 16}, {31, 8}, {8, 8}, {9, 8}, {11, 8}, {7, 5},
                {12, 4}, {13, 4}, {14, 4}, {15, 2}, {17, 2}, {18, 1}, {20, 1}, {21, 1}, {24, 1}};
        String[] names = {"天胡", "地胡", "字一色", "大四喜", "小四喜", "大三元", "清一色", "五暗刻", "四暗刻",
                "混一色", "碰碰胡", "小三元", "三暗刻", "平胡", "自摸", "门清", "海底捞月", "独听"};
        for (int i = 0; i < table.length; i++) {
            TAI[table[i][0]] = table[i][1];
            PATTERN_NAMES[table[i][0]] = names[i];
        }
    }

    /**
     * Set again from SetupMenu on every nextState; it picks chips and clock over money.
     */
    boolean challenge;
    /**
     * Four of each of the 34 tile kinds; wallPos is the next tile to draw, and reaching 136 makes
     * the hand a draw.
     */
    private final int[] wall = new int[136];
    int wallPos;
    /**
     * Counts per tile kind for each seat: 16 tiles between turns, 17 from a draw or a claimed win
     * until the discard or the result.
     */
    final int[][] hands = new int[4][KINDS];
    /**
     * Each seat's discards in order; riverSize is how many are held, and endHand drops the last
     * one when it is claimed.
     */
    private final int[][] rivers = new int[4][40];
    private final int[] riverSize = new int[4];
    /**
     * Draws each seat made this hand; a value of 1 at a self-drawn win marks a win on the first
     * draw.
     */
    private final int[] draws = new int[4];
    // the character of each seat, as getSeatIds gave it when the seats were last filled
    private int[] seatIds = new int[4];
    // the free game's money of each seat; a challenge keeps its chips in GameScreen.slotStates
    final int[] money = new int[4];
    int phase;
    private int seat;
    /**
     * Ticks an opponent waits after drawing before it acts; drawFromWall sets 1, so it acts on the
     * next tick.
     */
    private int delay;
    /**
     * Index into playerTiles, 0 to 16; 16 is the tile just drawn.
     */
    private int cursor;
    /**
     * Last tile drawn by the seat whose turn it is, -1 once it discards; endHand takes it as the
     * winning tile of a self-drawn win.
     */
    private int drawn = -1;
    /**
     * The player's just-drawn tile, kept apart so playerTiles can show it last; -1 outside the
     * player's turn.
     */
    private int playerDrawn = -1;
    private int discard = -1;
    private int discarder;
    /**
     * Which seat after the discarder checkClaims is testing, 1 to 3; kept in a field so a declined
     * claim resumes with the next seat.
     */
    private int claimFrom;
    /**
     * In ASK, true offers a self-drawn win and false a win on another seat's discard.
     */
    private boolean askSelf;
    /**
     * Whether the player's 16 tiles wait on some tile, set after each of its discards and only
     * when GameScreen.extraEnabled.
     */
    private boolean ready;
    // the hand's result: winner -1 is a drawn hand, payer -1 a self-drawn win
    int winner = -1;
    int payer = -1;
    int tai;
    private int[] patterns = new int[0];
    /**
     * Each seat's gain or loss this hand, zeroed by deal and shown on the result page.
     */
    final int[] payments = new int[4];

    // ========== loading ==========

    // Every sheet is read once here; loadStage then keeps only what a screen draws.
    public final void allocateSprites(LoadingBar loader) throws Exception {
        sprites = new Sprite[GameData.spriteNames.length];
        hudSprites = new Sprite[GameData.npcNames.length];
        for (int i = 0; i < sprites.length; i++) {
            GameScreen.loadSprite(sprites, i, GameData.spriteNames[i], GameData.spriteFrames[i], loader);
        }
        for (int i = 0; i < hudSprites.length; i++) {
            GameScreen.loadSprite(hudSprites, i, GameData.npcNames[i], GameData.npcFrames[i], loader);
        }
        for (int i = 0; i < GameScreen.extraSprites.length; i++) {
            GameScreen.loadSprite(GameScreen.extraSprites, i, GameScreen.spriteNames[i], GameScreen.spriteFrames[i], loader);
        }
    }

    public final void loadSounds(LoadingBar loader) {
        // Ten players, snd0 to snd9, matching the sound ids above.
        soundEffects = new SoundPlayer[10];
        for (int i = 0; i < soundEffects.length; i++) {
            soundEffects[i] = SoundPlayer.load("snd" + i, loader);
        }
    }

    public final void loadStrings(LoadingBar loader) throws Exception {
        labels = ResourceManager.loadStrings("strl", loader);
    }

    // Readies the sound players at the title screen, silent when sound is off.
    public final void load() {
        SoundPlayer.setMuted(!GameScreen.soundOn);
        for (int i = 0; i < soundEffects.length; i++) {
            soundEffects[i].prefetch();
        }
    }

    /**
     * Loads the eight faces and the pick screen's marks, then the expressions of the characters in
     * column 0 of rows 0 to last. Sheets already loaded are kept.
     */
    public static final void loadCharacters(int[][] table, int last, LoadingBar loader) throws Exception {
        for (int i = 0; i <= 8; i++) {
            GameScreen.loadSprite(hudSprites, i, GameData.npcNames[i], GameData.npcFrames[i], loader);
        }
        for (int i = 0; i <= last; i++) {
            // Character sheets start at index 9, after sheets 0 to 8.
            int id = 9 + table[i][0];
            GameScreen.loadSprite(hudSprites, id, GameData.npcNames[id], GameData.npcFrames[id], loader);
        }
    }

    // The character id of each seat; seat 0 is the player's.
    public static final int[] getSeatIds() {
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            // A challenge seats the characters in GameScreen.slotValues, which nextHand refills as
            // opponents drop out; a free game takes column 0 of StartMenu's lineup.
            ids[i] = SetupMenu.getMode() == 1 ? GameScreen.slotValues[i] : StartMenu.getLineup()[i][0];
        }
        return ids;
    }

    // Draws the digits of value with sprite 2, the first at offsetX + x, each step further right.
    public static final void drawNumber(Graphics g, int value, int x, int y, int step) {
        // The sign is dropped, so -250 draws 2, 5, 0, each digit being the frame of its own value.
        String digits = String.valueOf(value < 0 ? -value : value);
        for (int i = 0; i < digits.length(); i++) {
            sprites[2].draw(g, digits.charAt(i) - '0', GameScreen.offsetX + x + i * step, GameScreen.offsetY + y);
        }
    }

    // ========== rules ==========

    public static final boolean isTile(int kind) {
        // For example 9 and 37 are not tiles, 8 and 36 are.
        return kind >= 0 && kind < KINDS && kind % 10 != 9;
    }

    // A hand of 17 tiles wins when it makes five sets and one pair.
    public static final boolean isWin(int[] counts) {
        // Tries each kind held twice or more as the pair and asks formsSets whether the rest
        // splits into sets; counts are put back before returning, so the caller's hand is
        // unchanged.
        for (int p = 0; p < KINDS; p++) {
            if (counts[p] >= 2) {
                counts[p] -= 2;
                boolean win = formsSets(counts, 0);
                counts[p] += 2;
                if (win) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean formsSets(int[] c, int i) {
        // The lowest kind still held must start a pung or a run, since every lower kind is used
        // up, so only those two choices are tried.
        while (i < KINDS && c[i] == 0) {
            i++;
        }
        if (i == KINDS) {
            return true;
        }
        boolean done = false;
        if (c[i] >= 3) {
            c[i] -= 3;
            done = formsSets(c, i);
            c[i] += 3;
        }
        // Runs only start below 30, so honours never make runs, and a run from 7 or 8 of a suit
        // meets an always-empty gap kind and fails; counts of one each at 0, 1 and 2, for example,
        // make the run and succeed.
        if (!done && i < 30 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            done = formsSets(c, i);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        return done;
    }

    // How many kinds of tile would complete a hand of 16.
    public static final int countWaits(int[] counts) {
        int waits = 0;
        // Adds each tile kind not already held four times, tests the 17 with isWin and takes it
        // back; a hand complete but for a 4-5 of one suit waits on 3 and 6, giving 2.
        for (int k = 0; k < KINDS; k++) {
            if (isTile(k) && counts[k] < 4) {
                counts[k]++;
                if (isWin(counts)) {
                    waits++;
                }
                counts[k]--;
            }
        }
        return waits;
    }

    /**
     * The patterns of a winning hand of 17, ids of TAI. firstDraw is 1 when the dealer wins on its
     * first draw, 3 when another seat does, else 0. Of the ways the hand splits into sets, the one
     * worth most tai counts.
     */
    public static final int[] findPatterns(int[] counts, int winTile, boolean selfDrawn, int firstDraw, boolean lastTile) {
        // Patterns that do not depend on how the hand splits go into common first, at most six of
        // them.
        int[] common = new int[8];
        int n = 0;
        if (firstDraw != 0) {
            common[n++] = firstDraw;
        }
        int suits = 0;
        boolean honours = false;
        for (int k = 0; k < KINDS; k++) {
            if (counts[k] > 0) {
                if (k >= 30) {
                    honours = true;
                } else {
                    suits |= 1 << (k / 10);
                }
            }
        }
        // suits has bit 0, 1 or 2 set for each suit held; one bit set means one suit, giving 12
        // with honours or 9 without, and no suit at all gives 6. Tiles of 10-18 and a wind, for
        // example, give suits 2 and pattern 12.
        if (suits == 0) {
            common[n++] = 6;
        } else if (suits == 1 || suits == 2 || suits == 4) {
            common[n++] = honours ? 12 : 9;
        }
        if (selfDrawn) {
            common[n++] = 18;
        }
        // Pattern 20 is added to every win.
        common[n++] = 20;
        if (lastTile) {
            common[n++] = 21;
        }
        // Without the winning tile the hand is back to 16; if it waited on that tile alone,
        // pattern 24 counts.
        counts[winTile]--;
        if (countWaits(counts) == 1) {
            common[n++] = 24;
        }
        counts[winTile]++;

        int[] best = null;
        int bestTai = -1;
        // Every pair choice and every split of the rest is scored; the list with the most tai
        // wins, the first found on a tie.
        for (int p = 0; p < KINDS; p++) {
            if (counts[p] >= 2) {
                counts[p] -= 2;
                // At most 64 splits per pair are kept.
                int[][] shapes = new int[64][];
                int found = splitSets(counts, 0, new int[4], shapes, 0);
                counts[p] += 2;
                for (int s = 0; s < found; s++) {
                    int[] list = setPatterns(shapes[s], p, selfDrawn, honours, common, n);
                    int t = taiOf(list);
                    if (t > bestTai) {
                        bestTai = t;
                        best = list;
                    }
                }
            }
        }
        return best;
    }

    // Collects each way of splitting the tiles into sets as {pungs, runs, wind pungs, dragon pungs}.
    private static int splitSets(int[] c, int i, int[] shape, int[][] shapes, int found) {
        // Unlike formsSets it follows both the pung and the run branch, each on its own clone of
        // shape, and records a clone of the finished shape, dropping any beyond the array's
        // length.
        while (i < KINDS && c[i] == 0) {
            i++;
        }
        if (i == KINDS) {
            if (found < shapes.length) {
                shapes[found++] = shape.clone();
            }
            return found;
        }
        if (c[i] >= 3) {
            int[] pung = shape.clone();
            pung[0]++;
            // Winds are 30 to 33 and dragons 34 to 36; every pung, honour ones too, also counts in
            // shape[0].
            if (i >= 30 && i <= 33) {
                pung[2]++;
            } else if (i >= 34) {
                pung[3]++;
            }
            c[i] -= 3;
            found = splitSets(c, i, pung, shapes, found);
            c[i] += 3;
        }
        if (i < 30 && c[i + 1] > 0 && c[i + 2] > 0) {
            int[] run = shape.clone();
            run[1]++;
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            found = splitSets(c, i, run, shapes, found);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        return found;
    }

    private static int[] setPatterns(int[] shape, int pair, boolean selfDrawn, boolean honours, int[] common, int n) {
        // Room for the common patterns plus at most five added here: one for the pung count, one
        // for no runs, one for winds, one for dragons and one for all runs.
        int[] list = new int[n + 6];
        System.arraycopy(common, 0, list, 0, n);
        // Five pungs give 11, four give 7, three give 15; fewer give none.
        if (shape[0] == 5) {
            list[n++] = 11;
        } else if (shape[0] == 4) {
            list[n++] = 7;
        } else if (shape[0] == 3) {
            list[n++] = 15;
        }
        if (shape[1] == 0) {
            list[n++] = 13;
        }
        if (shape[2] == 4) {
            list[n++] = 2;
        } else if (shape[2] == 3 && pair >= 30 && pair <= 33) {
            list[n++] = 31;
        }
        if (shape[3] == 3) {
            list[n++] = 8;
        } else if (shape[3] == 2 && pair >= 34) {
            list[n++] = 14;
        }
        // Pattern 17 needs five runs, no honour anywhere in the hand and a win on a discard.
        if (shape[1] == 5 && !honours && !selfDrawn) {
            list[n++] = 17;
        }
        int[] result = new int[n];
        System.arraycopy(list, 0, result, 0, n);
        return result;
    }

    public static final int taiOf(int[] patterns) {
        // For example {18, 20, 24} sums 1 + 1 + 1 = 3.
        int sum = 0;
        for (int i = 0; i < patterns.length; i++) {
            sum += TAI[patterns[i]];
        }
        return sum;
    }

    /**
     * The tile that helps the hand least: a lone honour, then a lone suit tile (the nearer the
     * end of its suit, the sooner), then one with a neighbour two or one apart, then a pair when
     * the hand holds more than two, and a tile in a pair, run or set alike last.
     */
    public static final int pickDiscard(int[] counts) {
        // Pairs are counted first because breaking a pair only scores low when the hand holds more
        // than two of them.
        int pairs = 0;
        for (int k = 0; k < KINDS; k++) {
            if (counts[k] == 2) {
                pairs++;
            }
        }
        int best = -1;
        // The lowest score is discarded, and with strict less-than the lowest kind wins a tie.
        int bestScore = 99;
        for (int k = 0; k < KINDS; k++) {
            if (counts[k] == 0) {
                continue;
            }
            int score;
            if (counts[k] >= 3) {
                score = 50;
            } else if (counts[k] == 2) {
                score = pairs > 2 ? 30 : 40;
            } else if (k >= 30) {
                score = 0;
            } else if (has(counts, k, -1) && (has(counts, k, 1) || has(counts, k, -2)) || has(counts, k, 1) && has(counts, k, 2)) {
                score = 40;
            } else if (has(counts, k, -1) || has(counts, k, 1)) {
                score = 20;
            } else if (has(counts, k, -2) || has(counts, k, 2)) {
                score = 15;
            } else {
                // An isolated suit tile scores 10 plus its distance to the nearer end of its suit:
                // kind 8 scores 10, kind 24 scores 14, so 8 goes first.
                score = 10 + Math.min(k % 10, 8 - k % 10);
            }
            if (score < bestScore) {
                bestScore = score;
                best = k;
            }
        }
        return best;
    }

    // Whether the suit tile d places from k, in the same suit, is in the hand.
    private static boolean has(int[] counts, int k, int d) {
        // The same-suit test rejects crossing suits: k 10 with d -1 gives 9, whose suit 0 is not
        // 1.
        int j = k + d;
        return j >= 0 && j < 30 && j / 10 == k / 10 && counts[j] > 0;
    }

    // ========== the play ==========

    public final GameEngine nextState() throws Exception {
        challenge = SetupMenu.getMode() == 1;
        setLabels(" ", " ");
        // A non-zero gameState resumes a restored challenge with its RoundState and Stats kept; it
        // is cleared at once so the next entry starts fresh.
        if (gameState == 0) {
            RoundState.phase = 0;
            RoundState.turn = 0;
            RoundState.stage = 0;
            RoundState.streak = 0;
            RoundState.hits = 0;
            RoundState.misses = 0;
            RoundState.bonuses = 0;
            RoundState.bestCombo = 0;
            Stats.moves = 0;
            Stats.longestChain = 0;
        }
        gameState = 0;
        // Each seat starts with column 2 of the stake row; endFreeGame compares the player's money
        // to the same value.
        for (int i = 0; i < 4; i++) {
            money[i] = GameScreen.levelTable[GameScreen.levelIndex][2];
        }
        GameScreen.loadStage(3, null);
        loadSeats();
        soundEffects[SOUND_MUSIC].setState(0);
        deal();
        clearCommand();
        while (true) {
            tick(100L);
            frameSkip++;
            GameEngine next = null;
            // Order matters: the result page waits for any key, soft keys pause before the clock
            // is checked, and the challenge clock only counts down in play, one per 100 ms tick.
            if (phase == RESULT) {
                if (keyCode != 0 || commandCode != 0) {
                    clearCommand();
                    next = nextHand();
                }
            } else if (commandCode == -6 || commandCode == -7) {
                clearCommand();
                next = pauseMenu();
            } else if (challenge && --GameScreen.tickCount <= 0) {
                // Running out of time ends the challenge as lost.
                GameScreen.tickCount = 0;
                next = endChallenge(false);
            } else {
                step();
            }
            if (next != null) {
                return next;
            }
        }
    }

    private void loadSeats() throws Exception {
        seatIds = getSeatIds();
        loadCharacters(new int[][]{{seatIds[0]}, {seatIds[1]}, {seatIds[2]}, {seatIds[3]}}, 3, null);
    }

    // Shuffles the wall and deals 16 tiles to each seat, the dealer first.
    final void deal() {
        int n = 0;
        // The wall is built in kind order, four of each, then shuffled from the end, each slot
        // swapped with one picked by randomRange(0, i + 1).
        for (int k = 0; k < KINDS; k++) {
            if (isTile(k)) {
                for (int i = 0; i < 4; i++) {
                    wall[n++] = k;
                }
            }
        }
        for (int i = wall.length - 1; i > 0; i--) {
            int j = randomRange(0, i + 1);
            int t = wall[i];
            wall[i] = wall[j];
            wall[j] = t;
        }
        wallPos = 0;
        for (int s = 0; s < 4; s++) {
            for (int k = 0; k < KINDS; k++) {
                hands[s][k] = 0;
            }
            riverSize[s] = 0;
            draws[s] = 0;
            payments[s] = 0;
        }
        // Sixteen rounds of one tile per seat, starting at the dealer RoundState.turn, leave
        // wallPos at 64.
        for (int r = 0; r < 16; r++) {
            for (int s = 0; s < 4; s++) {
                hands[(RoundState.turn + s) % 4][wall[wallPos++]]++;
            }
        }
        // The dealer moves first; phase TURN makes the next step draw.
        seat = RoundState.turn;
        phase = TURN;
        winner = -1;
        payer = -1;
        discard = -1;
        drawn = -1;
        playerDrawn = -1;
        ready = false;
        GameScreen.spawnCount = GameScreen.tickCount;
    }

    private void step() throws Exception {
        switch (phase) {
            case TURN:
                drawFromWall();
                break;
            case OPPONENT:
                if (--delay <= 0) {
                    if (isWin(hands[seat])) {
                        endHand(seat, -1, drawn);
                    } else {
                        discardTile(seat, pickDiscard(hands[seat]));
                    }
                }
                break;
            case DISCARD:
                if (keyCode == Canvas.LEFT) {
                    // Adding 16 modulo 17 steps left, so from 0 the cursor wraps to 16, the drawn
                    // tile.
                    cursor = (cursor + 16) % 17;
                } else if (keyCode == Canvas.RIGHT) {
                    cursor = (cursor + 1) % 17;
                } else if (keyCode == Canvas.FIRE) {
                    discardTile(0, playerTiles()[cursor]);
                }
                break;
            case ASK:
                if (keyCode == Canvas.FIRE) {
                    if (askSelf) {
                        endHand(0, -1, drawn);
                    } else {
                        endHand(0, discarder, discard);
                    }
                } else if (keyCode != 0) {
                    if (askSelf) {
                        phase = DISCARD;
                    } else {
                        claimFrom++;
                        checkClaims();
                    }
                }
                break;
        }
        // Each key is consumed so it acts once.
        clearCommand();
    }

    private void drawFromWall() throws Exception {
        // An empty wall ends the hand drawn, with no winner and no payer.
        if (wallPos == wall.length) {
            endHand(-1, -1, -1);
            return;
        }
        drawn = wall[wallPos++];
        hands[seat][drawn]++;
        draws[seat]++;
        if (seat == 0) {
            playerDrawn = drawn;
            soundEffects[SOUND_DRAW].play(1);
            cursor = 16;
            askSelf = true;
            // The player is offered the win if the draw completes the hand; opponents always take
            // theirs in OPPONENT.
            phase = isWin(hands[0]) ? ASK : DISCARD;
        } else {
            delay = 1;
            phase = OPPONENT;
        }
    }

    // The player's 17 tiles in order, the tile just drawn last.
    final int[] playerTiles() {
        int[] tiles = new int[17];
        int n = 0;
        // One copy of playerDrawn is skipped in the sorted run and put at index 16; with no drawn
        // tile the 16 tiles come sorted and index 16 stays 0.
        int skip = playerDrawn;
        for (int k = 0; k < KINDS; k++) {
            for (int i = 0; i < hands[0][k]; i++) {
                if (k == skip) {
                    skip = -1;
                } else if (n < tiles.length) {
                    tiles[n++] = k;
                }
            }
        }
        if (playerDrawn >= 0 && n < tiles.length) {
            tiles[n++] = playerDrawn;
        }
        return tiles;
    }

    final void discardTile(int s, int tile) throws Exception {
        hands[s][tile]--;
        rivers[s][riverSize[s]++] = tile;
        discard = tile;
        discarder = s;
        drawn = -1;
        soundEffects[SOUND_DISCARD].play(1);
        if (s == 0) {
            playerDrawn = -1;
            ready = GameScreen.extraEnabled && countWaits(hands[0]) > 0;
        }
        // Claims are tested from the seat after the discarder.
        claimFrom = 1;
        checkClaims();
    }

    // The first seat after the discarder whose hand the discard completes may win on it.
    private void checkClaims() throws Exception {
        for (; claimFrom < 4; claimFrom++) {
            int s = (discarder + claimFrom) % 4;
            // The discard is added only for the test and taken back before deciding.
            hands[s][discard]++;
            boolean win = isWin(hands[s]);
            hands[s][discard]--;
            if (win) {
                // The player is asked; an opponent wins at once.
                if (s == 0) {
                    askSelf = false;
                    phase = ASK;
                } else {
                    endHand(s, discarder, discard);
                }
                return;
            }
        }
        // With no claim the seat after the discarder draws next.
        seat = (discarder + 1) % 4;
        phase = TURN;
    }

    // Ends the hand: winner -1 is a drawn hand, payer -1 a self-drawn win.
    final void endHand(int w, int p, int tile) throws Exception {
        winner = w;
        payer = p;
        tai = 0;
        patterns = new int[0];
        if (w >= 0) {
            if (p >= 0) {
                // A claimed win moves the discard from the payer's river into the winner's hand,
                // making the 17 tiles findPatterns and the result page need.
                hands[w][tile]++;
                riverSize[p]--;
            }
            // Only a self-drawn win on the seat's first draw counts: 1 for the dealer, 3 for any
            // other seat.
            int first = p < 0 && draws[w] == 1 ? (w == RoundState.turn ? 1 : 3) : 0;
            // The last-tile pattern needs a self-drawn win with the wall used up, wallPos 136.
            patterns = findPatterns(hands[w], tile, p < 0, first, p < 0 && wallPos == wall.length);
            tai = taiOf(patterns);
            settle(w, p, tai);
        }
        // Stats.moves counts hands played, drawn hands included.
        Stats.moves++;
        if (w == 0) {
            RoundState.hits++;
            RoundState.streak++;
            if (p < 0) {
                RoundState.bonuses++;
            }
            if (tai > RoundState.bestCombo) {
                RoundState.bestCombo = tai;
            }
            if (RoundState.streak > Stats.longestChain) {
                Stats.longestChain = RoundState.streak;
            }
            if (!challenge) {
                addAwards(patterns);
            }
            if (GameScreen.optionEnabled) {
                display.vibrate(500);
            }
        } else {
            // Any hand the player does not win breaks the streak; misses only counts hands won off
            // the player's discard.
            RoundState.streak = 0;
            if (p == 0) {
                RoundState.misses++;
            }
        }
        // A drawn hand plays 5, an opponent winning off the player's discard 6, any self-drawn win
        // 4 and other claimed wins 3.
        soundEffects[w < 0 ? SOUND_DRAWN_HAND : w != 0 && p == 0 ? SOUND_LOST : p < 0 ? SOUND_SELF_DRAWN : SOUND_WIN].play(1);
        GameScreen.loadStage(4, null);
        phase = RESULT;
    }

    /**
     * The discarder alone pays the winner, or all three others on a self-drawn win. In a free game
     * a payment is base + tai x per tai of the stake; in a challenge it is tai chips, no more than
     * the payer has.
     */
    final void settle(int w, int p, int handTai) {
        // With a base of 100, 20 per tai and 5 tai, for example, a discarder pays 200, while on a
        // self-drawn win three seats pay 200 each and the winner gains 600; a challenge payer with
        // 2 chips owes only 2.
        int[] score = challenge ? GameScreen.slotStates : money;
        for (int s = 0; s < 4; s++) {
            if (s != w && (p < 0 || s == p)) {
                int amount = challenge ? Math.min(handTai, score[s])
                        : GameScreen.levelTable[GameScreen.levelIndex][0] + handTai * GameScreen.levelTable[GameScreen.levelIndex][1];
                score[s] -= amount;
                score[w] += amount;
                payments[s] -= amount;
                payments[w] += amount;
            }
        }
    }

    private static void addAwards(int[] ids) {
        // Each id bumps its own counter once; called only for the player's free-game wins.
        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case 1: Achievements.award1++; break;
                case 2: Achievements.award2++; break;
                case 3: Achievements.award3++; break;
                case 6: Achievements.award6++; break;
                case 7: Achievements.award7++; break;
                case 8: Achievements.award8++; break;
                case 9: Achievements.award9++; break;
                case 11: Achievements.award11++; break;
                case 12: Achievements.award12++; break;
                case 13: Achievements.award13++; break;
                case 14: Achievements.award14++; break;
                case 15: Achievements.award15++; break;
                case 17: Achievements.award17++; break;
                case 18: Achievements.award18++; break;
                case 20: Achievements.award20++; break;
                case 21: Achievements.award21++; break;
                case 24: Achievements.award24++; break;
                case 31: Achievements.award31++; break;
            }
        }
    }

    /**
     * After the result: the dealer stays on its win or a drawn hand, else the deal passes on and a
     * wind round ends when it is back at seat 0. Then the game ends or the next hand is dealt.
     */
    final GameEngine nextHand() throws Exception {
        GameScreen.loadStage(3, null);
        // stage counts hands in a row under one dealer; phase counts wind rounds, and paintTable
        // shows its wind.
        if (winner == RoundState.turn || winner < 0) {
            RoundState.stage++;
        } else {
            RoundState.turn = (RoundState.turn + 1) % 4;
            RoundState.stage = 0;
            if (RoundState.turn == 0) {
                RoundState.phase++;
            }
        }
        // A challenge is lost when the player's chips run out; a broke opponent is replaced by
        // character GameScreen.chances with modeTable's starting chips, and one going broke with
        // chances at 8 or more wins it. At chances 7 a broke seat gets character 7 and the next
        // broke seat wins.
        if (challenge) {
            if (GameScreen.slotStates[0] <= 0) {
                return endChallenge(false);
            }
            for (int s = 1; s < 4; s++) {
                if (GameScreen.slotStates[s] <= 0) {
                    if (GameScreen.chances >= 8) {
                        return endChallenge(true);
                    }
                    GameScreen.slotValues[s] = GameScreen.chances++;
                    GameScreen.slotStates[s] = GameScreen.modeTable[GameScreen.mode][1];
                }
            }
            loadSeats();
        } else {
            // A free game ends when any seat's money goes below zero or when the wind rounds reach
            // GameScreen.gameMode.
            for (int s = 0; s < 4; s++) {
                if (money[s] < 0) {
                    return endFreeGame();
                }
            }
            if (RoundState.phase >= GameScreen.gameMode) {
                return endFreeGame();
            }
        }
        deal();
        return null;
    }

    final GameEngine endFreeGame() throws Exception {
        SoundPlayer.stopAll();
        // Only ending above the starting stake counts as a win; ending level counts as a loss.
        if (money[0] > GameScreen.levelTable[GameScreen.levelIndex][2]) {
            Achievements.totalWins++;
        } else {
            Achievements.totalLosses++;
        }
        Achievements.totalHits += RoundState.hits;
        Achievements.totalMisses += RoundState.misses;
        Achievements.totalBonuses += RoundState.bonuses;
        if (Stats.longestChain > Achievements.bestStreak) {
            Achievements.bestStreak = Stats.longestChain;
        }
        if (RoundState.bestCombo > Achievements.bestCombo) {
            Achievements.bestCombo = RoundState.bestCombo;
        }
        MenuScreen.setDialogOpen(false);
        MenuScreen.computeScore();
        return showEnd(1);
    }

    final GameEngine endChallenge(boolean won) throws Exception {
        SoundPlayer.stopAll();
        MenuScreen.setDialogOpen(false);
        MenuScreen.onRoundEnd(won);
        return showEnd(0);
    }

    // Shows the results (MenuScreen 0) or the achievements (1), then goes back to the main menu.
    private GameEngine showEnd(int screen) throws Exception {
        GameScreen.loadStage(5, null);
        enterState(new MenuScreen(screen));
        GameScreen.loadStage(1, null);
        return new OptionMenu(0);
    }

    // Item 22 goes on playing; 23 leaves, saving a challenge first so that "continue" resumes it.
    private GameEngine pauseMenu() throws Exception {
        SoundPlayer.stopAll();
        GameScreen.loadStage(1, null);
        OptionMenu menu = new OptionMenu(challenge ? 66 : 56);
        enterState(menu);
        if (menu.getSelectedItem() == 23) {
            if (challenge) {
                MenuScreen.captureState();
                SaveFlags.saveExists = true;
                MenuScreen.persistState(true);
            }
            return new OptionMenu(0);
        }
        // Resuming: stage 1 was loaded for the menu, so the table's stage is loaded again and the
        // music set back as at the start of play; null tells nextState to keep playing.
        GameScreen.loadStage(3, null);
        soundEffects[SOUND_MUSIC].setState(0);
        return null;
    }

    // ========== drawing ==========

    public final void paint(Graphics g) {
        setClipToScreen(g);
        setColor(g, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        setColor(g, 0x0b5a2a);
        // A 264-pixel green square reaching 12 pixels beyond offsetX and offsetY on each side.
        g.fillRect(GameScreen.offsetX - 12, GameScreen.offsetY - 12, 264, 264);
        try {
            if (phase == RESULT) {
                paintResult(g);
            } else {
                paintTable(g);
            }
        } catch (Exception e) {
        }
        GameScreen.drawMask(g);
    }

    private String seatName(int s) {
        return s == 0 ? "玩家" : labels[seatIds[s]];
    }

    private int score(int s) {
        return challenge ? GameScreen.slotStates[s] : money[s];
    }

    public static final String tileName(int k) {
        // Honours are one character; a suit tile is its number then its suit, so 12 gives 3 and
        // the second suit character.
        if (k >= 30) {
            return HONOURS.substring(k - 30, k - 29);
        }
        return (k % 10 + 1) + SUITS.substring(k / 10, k / 10 + 1);
    }

    // The latest nine discards of a seat.
    private String riverText(int s) {
        String text = "";
        // Walks back from the newest, prepending, so the oldest of the nine comes first; with 12
        // discards it shows indices 3 to 11.
        for (int i = riverSize[s] - 1; i >= 0 && i >= riverSize[s] - 9; i--) {
            text = tileName(rivers[s][i]) + " " + text;
        }
        return text;
    }

    private void paintTable(Graphics g) {
        int x = GameScreen.offsetX;
        int y = GameScreen.offsetY;
        int h = GameScreen.lineHeight;
        setColor(g, 0xffffff);
        // The header shows the wind of round RoundState.phase modulo 4, the dealer and the tiles
        // left in the wall.
        drawString(g, HONOURS.charAt(RoundState.phase % 4) + "风圈 庄:" + seatName(RoundState.turn)
                + " 余" + (wall.length - wallPos), x + 2, y - 10);
        if (challenge) {
            // tickCount falls by one each 100 ms tick, so dividing by 10 shows seconds.
            drawString(g, "时间" + GameScreen.tickCount / 10, x + 180, y - 10);
        }
        for (int s = 1; s < 4; s++) {
            // Each opponent takes two lines plus 6 pixels: name and score, then its latest
            // discards; the seat to move is yellow.
            int ry = y + 8 + (s - 1) * (2 * h + 6);
            setColor(g, s == seat && phase != RESULT ? 0xffff00 : 0xffffff);
            drawString(g, seatName(s) + "  " + score(s), x, ry);
            setColor(g, 0xc0e0c0);
            drawString(g, riverText(s), x, ry + h);
        }
        int py = y + 8 + 3 * (2 * h + 6);
        setColor(g, seat == 0 ? 0xffff00 : 0xffffff);
        drawString(g, seatName(0) + "  " + score(0) + (ready ? "  " + labels[13] : ""), x, py);
        setColor(g, 0xc0e0c0);
        drawString(g, riverText(0), x, py + h);
        int[] tiles = playerTiles();
        // Seventeen tiles show while the player holds a drawn tile, in DISCARD or a self-drawn
        // ASK; otherwise 16.
        int count = phase == DISCARD || phase == ASK && askSelf ? 17 : 16;
        for (int i = 0; i < count; i++) {
            boolean picked = phase == DISCARD && i == cursor;
            // Tiles are 14 pixels apart, the drawn tile 2 further, and the one under the cursor is
            // raised 6.
            drawTile(g, tiles[i], x + i * 14 + (i == 16 ? 2 : 0), y + 204 - (picked ? 6 : 0), picked);
        }
        if (phase == ASK) {
            setColor(g, 0xffff00);
            drawString(g, (askSelf ? labels[9] : labels[8] + " " + tileName(discard)) + "? " + labels[11], x + 2, y + 186);
        } else if (discard >= 0) {
            setColor(g, 0xffffff);
            drawString(g, seatName(discarder) + ": " + tileName(discard), x, y + 186);
        }
    }

    private static void drawTile(Graphics g, int k, int x, int y, boolean picked) {
        g.setColor(picked ? 0xffffd0 : 0xf0f0e0);
        g.fillRect(x, y, 13, 32);
        g.setColor(0x404040);
        g.drawRect(x, y, 13, 32);
        String top = k >= 30 ? HONOURS.substring(k - 30, k - 29) : NUMBERS.substring(k % 10, k % 10 + 1);
        String bottom = k >= 30 ? "" : SUITS.substring(k / 10, k / 10 + 1);
        // Dragons are red, winds blue and suit tiles black; a suit tile shows its number character
        // over its suit character, each centred in the 14-pixel column.
        g.setColor(k >= 34 ? 0xc00000 : k >= 30 ? 0x202080 : 0x000000);
        drawString(g, top, x + (14 - stringWidth(defaultFont, top)) / 2, y + 2);
        drawString(g, bottom, x + (14 - stringWidth(defaultFont, bottom)) / 2, y + 16);
    }

    private void paintResult(Graphics g) {
        int x = GameScreen.offsetX;
        int y = GameScreen.offsetY;
        int h = GameScreen.lineHeight;
        if (winner >= 0) {
            // Banner frame 0 when the player won, 1 when an opponent did; a drawn hand has none.
            sprites[18].draw(g, winner == 0 ? 0 : 1, x + 48, y - 8);
        }
        setColor(g, 0xffffff);
        // labels 10 titles a drawn hand, 9 a self-drawn win and 8 a claimed one with the payer
        // named.
        String title = winner < 0 ? labels[10] : seatName(winner) + " " + (payer < 0 ? labels[9] : labels[8] + " (" + seatName(payer) + ")");
        drawString(g, title, x + (240 - stringWidth(defaultFont, title)) / 2, y + 4);
        if (winner >= 0) {
            int n = 0;
            for (int k = 0; k < KINDS; k++) {
                for (int i = 0; i < hands[winner][k]; i++) {
                    drawTile(g, k, x + n++ * 14, y + 26, false);
                }
            }
            for (int i = 0; i < patterns.length; i++) {
                // Patterns go two to a row, 120 pixels apart; the total sits on the next row, so 5
                // patterns take rows 0 to 2 and the total row 3.
                int px = x + (i % 2) * 120;
                int py = y + 64 + (i / 2) * h;
                sprites[6].draw(g, patterns[i], px, py - 5);
                setColor(g, 0xffffff);
                drawString(g, PATTERN_NAMES[patterns[i]] + " " + TAI[patterns[i]] + "台", px + 4, py);
            }
            drawString(g, "共 " + tai + " 台", x + 4, y + 64 + ((patterns.length + 1) / 2) * h);
        }
        for (int s = 0; s < 4; s++) {
            // Each seat's change this hand, with a plus sign on gains, then its total.
            String line = seatName(s) + "  " + (payments[s] > 0 ? "+" : "") + payments[s] + "  (" + score(s) + ")";
            drawString(g, line, x + 4, y + 160 + s * h);
        }
        setColor(g, 0xffff00);
        drawString(g, labels[12], x + (240 - stringWidth(defaultFont, labels[12])) / 2, y + 230);
    }

    public final void onTick() {
        GameScreen.computeLayout();
    }
}
