/*
 * Tracks one player's progress through a fixed 41-row level table and the five display slots that
 * table rows fill. Points passed to accrue are counted against the current row, and when a row is
 * paid off, advance moves on to the next row that has a nonzero weight and a non-empty name for
 * the current generation; that completion stays pending until takePendingNames is read and
 * clearPending or saveSlots runs. Generation (0 or 1) chooses which name, image and slot columns
 * are read, and subCode picks between two sprite variants. State passes between instances through
 * saveState/loadState streams, writeToTable/readFromTable hashtables, and syncFrom/absorb. paint
 * needs setImages first and draws the slots plus three fixed layers as stacked sprites.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class LevelTrack {
    /**
     * String ids returned by labelOf, indexed 0 to 4.
     */
    private static final int[] labelIds = {231, 232, 229, 230, 233};
    /**
     * One row per level, in progress order. Column 0 is the level the source must have reached
     * (compared with getLevel), and column 1 is the points needed to complete the row. Columns 2,
     * 3 and 4 hold the name string id, sprite index and slot (0 to 4) for generation 0, and
     * columns 6, 7 and 8 hold the same for generation 1. An image of -1 makes paint use a fixed
     * sprite of that slot, and 0 draws nothing.
     */
    private static final int[][] levelTable = {{1, 0, 252, 0, 0, 1, 252, 0, 0, 2}, {1, 0, 242, 26, 1, 3, 262, 78, 1, 3}, {1, 0, 234, 42, 2, 3, 253, 92, 2, 1}, {1, 0, 239, 36, 3, 1, 259, 86, 3, 3}, {1, 0, 246, 50, 4, 3, 266, 102, 4, 1}, {1, 0, 249, 56, 0, 1, 249, 108, 0, 1}, {1, 315, 236, 46, 2, 1, 255, 96, 2, 1}, {1, 315, 238, 34, 3, 2, 258, 84, 3, 1}, {1, 400, 245, 32, 1, 1, 265, 82, 1, 3}, {1, 400, -2, -1, 4, 2, -2, -1, 4, 1}, {1, 400, -2, -1, 0, 1, -2, -1, 0, 1}, {1, 400, -2, -1, 2, 3, -2, -1, 2, 3}, {1, 400, -2, -1, 3, 1, -2, -1, 3, 1}, {2, 530, 243, 28, 1, 2, 263, 76, 1, 2}, {2, 530, 247, 52, 4, 1, 267, 104, 4, 3}, {2, 673, -2, 40, 3, 2, -2, 90, 3, 3}, {2, 673, -2, -1, 0, 2, -2, -1, 0, 2}, {2, 673, -2, -1, 2, 3, -2, -1, 2, 2}, {2, 673, -2, -1, 0, 2, -2, -1, 0, 2}, {2, 673, -2, -1, 3, 3, -2, -1, 3, 2}, {3, 660, 250, 58, 0, 3, 250, 110, 0, 3}, {3, 660, 244, 30, 1, 1, 264, 74, 1, 1}, {3, 842, -2, -1, 2, 2, 257, 100, 2, 1}, {3, 842, -2, -1, 3, 2, -2, -1, 3, 2}, {3, 842, -2, -1, 0, 3, -2, -1, 0, 3}, {3, 842, -2, -1, 2, 2, -2, -1, 2, 2}, {3, 842, -2, -1, 4, 3, -2, -1, 4, 3}, {4, 1320, 241, 24, 1, 2, 261, 80, 1, 2}, {4, 1320, 251, 60, 0, 2, 251, 112, 0, 2}, {4, 1685, 237, 48, 2, 2, 256, 98, 2, 3}, {4, 1685, -2, -1, 4, 2, -2, -1, 4, 2}, {4, 1685, -2, -1, 3, 1, -2, -1, 3, 1}, {4, 1685, -2, 23, 1, 3, -2, -1, 1, 1}, {4, 1685, -2, -1, 0, 2, -2, -1, 0, 2}, {5, 2640, 235, 44, 2, 1, 254, 94, 2, 3}, {5, 2640, 248, 54, 4, 1, 268, 106, 4, 2}, {5, 3370, 240, 38, 3, 3, 260, 88, 3, 3}, {5, 3370, -2, -1, 0, 1, -2, -1, 0, 1}, {5, 3370, -2, -1, 3, 3, -2, -1, 3, 2}, {5, 3370, -2, -1, 2, 1, -2, -1, 2, 2}, {5, 3370, -2, -1, 0, 3, -2, -1, 0, 3}};
    /**
     * Sprite array indexed by image number, set by setImages; paint draws nothing and getHeight
     * fails until it is set.
     */
    private Sprite[] images;
    /**
     * Table row shown in each of the five slots; the constructor fills them with the first row
     * listed for each slot.
     */
    private int[] slots;
    /**
     * Snapshot taken by saveSlots for slotsChanged to compare against.
     */
    private int[] savedSlots;
    private short offsetX;
    private short offsetY;
    /**
     * 0 or 1; selects the column set of levelTable and the second index of slotCoords.
     * readFromTable marks the track invalid for any other value.
     */
    private int generation;
    /**
     * Row currently being worked towards, or -1 once every row has been passed.
     */
    private int levelIndex;
    /**
     * Points still needed to finish levelIndex, including the weights of the skipped rows that
     * advance summed.
     */
    private int remaining;
    /**
     * Points credited through accrue and through bonus folding.
     */
    private int accrued;
    private int bonus;
    /**
     * Cached result of getCarry, where 0 means recompute; advance clears it.
     */
    private int cachedCarry;
    private int[] digits;
    private int lastScore;
    /**
     * Rows completed by accrue since the last saveSlots or clearPending.
     */
    private int pendingCount;
    private String name;
    private String gradeText;
    private boolean unlocked;
    /**
     * Cleared when received data fails validation; paint draws nothing while it is false.
     */
    private boolean valid;
    /**
     * 0 or 1; the third index into slotCoords.
     */
    private int subCode;
    private LevelSource source;
    /**
     * Shared by all instances once set; see getHeight.
     */
    private static int cachedHeight;
    /**
     * Per-row, per-column memo for isAvailable, shared by all instances. Only the name columns 2
     * and 6 are used, so the two generations never overwrite each other.
     */
    private static byte[][] levelFlags;
    /**
     * Sprite indices of the three fixed layers drawn by paint, indexed
     * [layer][generation][subCode].
     */
    private static final int[][][] slotCoords = {{{19, 21}, {70, 72}}, {{15, 17}, {66, 68}}, {{11, 13}, {62, 64}}};

    public LevelTrack(String name, int generation, boolean unlocked) {
        this.valid = true;
        this.name = name;
        this.generation = generation;
        this.slots = new int[5];
        this.unlocked = unlocked;
        this.subCode = 0;
        // Slot column of levelTable for this generation.
        int col = generation == 0 ? 4 : 8;
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = -1;
        }
        // Scans rows in order so each slot gets the first row listed for it; with either
        // generation that gives slots {0, 1, 2, 3, 4}.
        for (int i2 = 0; i2 < levelTable.length; i2++) {
            int slot = levelTable[i2][col];
            if (this.slots[slot] == -1) {
                this.slots[slot] = i2;
            }
        }
        // Runs after generation is set because availability depends on that generation's name
        // column. Starting from levelIndex 0, it steps over the zero-weight rows 1 to 5 and stops
        // at row 6 (weight 315) if that row has a name, leaving remaining at 315.
        advance();
        this.digits = new int[25];
        this.gradeText = Resources.getString(368);
    }

    /**
     * Unnamed, generation-0, unlocked track.
     */
    public LevelTrack() {
        this((String) null, 0, true);
    }

    /**
     * Writes ten fields and then the five slots in a fixed order that loadState reads back. An
     * IOException stops writing silently, so the stream may hold a partial record.
     */
    public final void saveState(DataOutputStream dos) {
        try {
            dos.writeInt(this.generation);
            dos.writeInt(this.lastScore);
            dos.writeInt(this.accrued);
            dos.writeInt(this.bonus);
            dos.writeBoolean(this.unlocked);
            dos.writeInt(this.levelIndex);
            dos.writeInt(this.remaining);
            dos.writeInt(this.cachedCarry);
            dos.writeUTF(this.name);
            dos.writeInt(this.subCode);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(this.slots[i]);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Must read in exactly the order saveState writes. On IOException the fields already read keep
     * their new values and the rest keep their old ones.
     */
    public final void loadState(DataInputStream dis) {
        try {
            this.generation = dis.readInt();
            this.lastScore = dis.readInt();
            this.accrued = dis.readInt();
            this.bonus = dis.readInt();
            this.unlocked = dis.readBoolean();
            this.levelIndex = dis.readInt();
            this.remaining = dis.readInt();
            this.cachedCarry = dis.readInt();
            this.name = dis.readUTF();
            this.subCode = dis.readInt();
            for (int i = 0; i < 5; i++) {
                this.slots[i] = dis.readInt();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Asks the controller to keep every sprite this class can draw. That covers both subCode
     * variants of each fixed layer and each table image other than 0 and -1, each together with
     * the sprite at index + 1. The fallback sprites paint uses for -1 entries are table images
     * themselves, so they are covered too.
     */
    public static void markSpritesNeeded(GameController controller) {
        for (int i = 0; i < slotCoords.length; i++) {
            int length = slotCoords[i].length;
            for (int j = 0; j < length; j++) {
                controller.markSpriteNeeded(slotCoords[i][j][1]);
                controller.markSpriteNeeded(slotCoords[i][j][1] + 1);
                controller.markSpriteNeeded(slotCoords[i][j][0]);
                controller.markSpriteNeeded(slotCoords[i][j][0] + 1);
            }
        }
        for (int i2 = 0; i2 < levelTable.length; i2++) {
            if (!(levelTable[i2][3] == 0 || levelTable[i2][3] == -1)) {
                controller.markSpriteNeeded(levelTable[i2][3]);
                controller.markSpriteNeeded(levelTable[i2][3] + 1);
            }
            if (!(levelTable[i2][7] == 0 || levelTable[i2][7] == -1)) {
                controller.markSpriteNeeded(levelTable[i2][7]);
                controller.markSpriteNeeded(levelTable[i2][7] + 1);
            }
        }
    }

    /**
     * Draws eight layers back to front at (baseX + offsetX, baseY + offsetY): fixed layer 0, slot
     * 4, slot 3, fixed layer 1, slot 2, fixed layer 2, slot 1, slot 0.
     */
    public final void paint(Graphics g, int baseX, int baseY, boolean highlight) {
        if (this.valid && this.images != null) {
            int screenW = Resources.canvas.getWidth();
            int screenH = Resources.canvas.getHeight();
            int offX = baseX + this.offsetX;
            int offY = baseY + this.offsetY;
            // Image column for this generation.
            int col = this.generation == 0 ? 3 : 7;
            for (int slot = 0; slot < 8; slot++) {
                int imageIdx;
                switch (slot) {
                    case 0:
                        imageIdx = slotCoords[0][this.generation][this.subCode];
                        break;
                    case 2:
                        imageIdx = this.levelTable[this.slots[3]][col];
                        if (imageIdx == -1) {
                            // When a slot's row has no image of its own (-1), a fixed sprite of
                            // the same slot is drawn instead; 34 and 84 are row 7's images in
                            // generations 0 and 1.
                            imageIdx = this.generation == 0 ? 34 : 84;
                            break;
                        }
                        break;
                    case 3:
                        imageIdx = slotCoords[1][this.generation][this.subCode];
                        break;
                    case 4:
                        imageIdx = this.levelTable[this.slots[2]][col];
                        if (imageIdx == -1) {
                            imageIdx = this.generation == 0 ? 46 : 96;
                            break;
                        }
                        break;
                    case 5:
                        imageIdx = slotCoords[2][this.generation][this.subCode];
                        break;
                    case 6:
                        imageIdx = this.levelTable[this.slots[1]][col];
                        if (imageIdx == -1) {
                            imageIdx = this.generation == 0 ? 24 : 76;
                            break;
                        }
                        break;
                    case 7:
                        imageIdx = this.levelTable[this.slots[0]][col];
                        if (imageIdx == -1) {
                            imageIdx = this.generation == 0 ? 56 : 110;
                            break;
                        }
                        break;
                    default:
                        imageIdx = this.levelTable[this.slots[4]][col];
                        if (imageIdx == -1) {
                            imageIdx = this.generation == 0 ? 52 : 104;
                            break;
                        }
                        break;
                }
                // 0 and -1 mean this layer has nothing to draw.
                if (imageIdx != 0 && imageIdx != -1) {
                    // Slot 1 sprites 32, 28, 24 and 30 (rows 8, 13, 27 and 21 in generation 0) are
                    // replaced by sprite 26, row 1's image, whenever slot 0 holds any row other
                    // than 0.
                    if (slot == 6 && (imageIdx == 32 || imageIdx == 28 || imageIdx == 24 || imageIdx == 30) && this.slots[0] != 0) {
                        imageIdx = 26;
                    }
                    if (highlight) {
                        // The highlighted frame is always stored right after the normal one, which
                        // is why markSpritesNeeded requests index + 1.
                        imageIdx++;
                    }
                    // Draws only when the sprite's box, placed by its pivot, overlaps the screen.
                    // For example, on a 240-pixel-wide screen a sprite whose left edge lands at x
                    // = 240 is skipped.
                    if (this.images[imageIdx] != null && offX - this.images[imageIdx].getPivotX() < screenW && offY - this.images[imageIdx].getPivotY() < screenH && offX - this.images[imageIdx].getPivotX() > (-this.images[imageIdx].getWidth()) && offY - this.images[imageIdx].getPivotY() > (-this.images[imageIdx].getHeight())) {
                        this.images[imageIdx].draw(g, offX, offY);
                    }
                }
            }
        }
    }

    /**
     * Moves levelIndex to the next row that has a nonzero weight and a name, summing the weights
     * of every row stepped onto into remaining. For example, from row 12, if row 13 had no name
     * but row 14 did, remaining would be 530 + 530 = 1060. Past the last row it sets levelIndex to
     * -1 and remaining to 0, and a track already at -1 is left alone.
     */
    private void advance() {
        int weightSum = 0;
        // A new row starts with no cached carry, so getCarry recomputes it.
        this.cachedCarry = 0;
        if (this.levelIndex != -1) {
            do {
                this.levelIndex++;
                if (this.levelIndex < this.levelTable.length) {
                    weightSum += this.levelTable[this.levelIndex][1];
                }
                if (this.levelIndex >= this.levelTable.length) {
                    break;
                }
            } while (!(this.levelTable[this.levelIndex][1] != 0 && isAvailable(this.levelIndex)));
            if (this.levelIndex < this.levelTable.length) {
                this.remaining = weightSum;
                return;
            }
            this.levelIndex = -1;
            this.remaining = 0;
        }
    }

    /**
     * Snapshots the slots for slotsChanged and also clears the pending count.
     */
    public final void saveSlots() {
        this.pendingCount = 0;
        if (this.savedSlots == null) {
            this.savedSlots = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            this.savedSlots[i] = this.slots[i];
        }
    }

    /**
     * Requires saveSlots to have run at least once, because savedSlots starts null.
     */
    public final boolean slotsChanged() {
        for (int i = 0; i < 5; i++) {
            if (this.savedSlots[i] != this.slots[i]) {
                return true;
            }
        }
        return false;
    }

    public final void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    /**
     * Slot numbers outside 0 to 4 are ignored; the row number itself is not checked.
     */
    public final void setSlot(int slot, int level) {
        if (slot >= 0 && slot < 5) {
            this.slots[slot] = level;
        }
    }

    /**
     * Computed from the layer-2 sprite's pivot Y for the first caller's generation and subCode,
     * then reused by every instance. A pivot of 0 is not cached, so it is recomputed on each call.
     */
    public final int getHeight() {
        if (cachedHeight == 0) {
            cachedHeight = this.images[slotCoords[2][this.generation][this.subCode]].getPivotY();
        }
        return cachedHeight;
    }

    public final int getSlot(int slot) {
        return this.slots[slot];
    }

    public final void setGeneration(int generation2) {
        this.generation = generation2;
    }

    public final int getGeneration() {
        return this.generation;
    }

    /**
     * index is a table row; the string id comes from column 2 or 6.
     */
    public final String getLevelName(int index) {
        int col = this.generation == 0 ? 2 : 6;
        return Resources.getString(this.levelTable[index][col]);
    }

    public static String labelOf(int index) {
        return Resources.getString(labelIds[index]);
    }

    /**
     * Collects the names of the last pendingCount completed rows, newest first, by scanning back
     * from the current row (or from the table end once finished) and skipping unnamed rows. For
     * example, at row 8 with pendingCount 2 and rows 7 and 6 named, it returns row 7's name and
     * then row 6's. pendingCount is left unchanged here.
     */
    public final String[] takePendingNames() {
        String[] result = new String[this.pendingCount];
        int remainingCount = this.pendingCount;
        int resultIdx = 0;
        int scanIdx = this.levelIndex != -1 ? this.levelIndex : this.levelTable.length;
        while (remainingCount > 0) {
            if (isAvailable(scanIdx - 1) || scanIdx <= 0) {
                result[resultIdx] = getLevelName(scanIdx - 1);
                resultIdx++;
                remainingCount--;
            }
            scanIdx--;
        }
        return result;
    }

    public final boolean hasPending() {
        return this.pendingCount > 0;
    }

    public final void clearPending() {
        this.pendingCount = 0;
    }

    public final int getTotalScore() {
        return this.accrued + this.bonus + this.lastScore;
    }

    public final int getScore() {
        return this.lastScore;
    }

    public final void setScore(int score) {
        this.lastScore = score;
    }

    public final void resetAccrued(int score) {
        this.accrued = 0;
    }

    public final void setBonus(int bonus2) {
        this.bonus = bonus2;
    }

    // Points count in full at the source's own level and at half rate once the source is past it.
    public final void accrue(int amount) {
        // Loops so that one large amount can complete several rows in turn, each completion adding
        // to pendingCount and calling advance.
        while (amount > 0) {
            // Progress applies only while a row is active and the source has reached its level;
            // otherwise the whole amount is simply credited.
            if (this.levelIndex != -1 && this.remaining > 0 && this.levelTable[this.levelIndex][0] <= this.source.getLevel()) {
                if (this.levelTable[this.levelIndex][0] == this.source.getLevel()) {
                    // Example: remaining 315 and amount 400 credit 315, finish the row and carry
                    // the other 85 into the next row.
                    if (amount >= this.remaining) {
                        this.accrued += this.remaining;
                        amount -= this.remaining;
                        this.pendingCount++;
                        advance();
                    } else {
                        this.remaining -= amount;
                        this.accrued += amount;
                        amount = 0;
                    }
                } else if (this.levelTable[this.levelIndex][0] < this.source.getLevel()) {
                    // Here each point takes two off remaining. With remaining 315 and amount 200,
                    // 400 >= 315, so 157 (315 >> 1) is credited, the row finishes and 43 points
                    // carry on.
                    if (amount << 1 >= this.remaining) {
                        this.accrued += this.remaining >> 1;
                        amount -= this.remaining >> 1;
                        this.pendingCount++;
                        advance();
                    } else {
                        // Example: remaining 315 and amount 100 leave remaining at 115 and credit
                        // 100.
                        this.remaining -= amount << 1;
                        this.accrued += amount;
                        amount = 0;
                    }
                } else {
                    // The row needs a higher level than the source has, so the points are credited
                    // without progress.
                    this.accrued += amount;
                    amount = 0;
                }
            } else {
                this.accrued += amount;
                amount = 0;
            }
        }
    }

    public final boolean isLocked() {
        return !this.unlocked;
    }

    public final void lock(boolean locked) {
        this.unlocked = false;
    }

    public final String getName() {
        return this.name;
    }

    public final int getRemaining() {
        return this.remaining;
    }

    /**
     * Point value of the current position: the current row's weight if it has a name, plus the
     * weights of unnamed rows directly before it, walking back until a named row. For example, at
     * row 9 with rows 9 and 8 both named, the result is 400. A positive cached value is returned
     * as is, and a finished track gives 0.
     */
    public final int getCarry() {
        if (this.levelIndex != -1) {
            if (this.cachedCarry > 0) {
                return this.cachedCarry;
            }
            int carry = 0;
            int backOff = 1;
            if (isAvailable(this.levelIndex)) {
                carry = 0 + this.levelTable[this.levelIndex][1];
            }
            while (!isAvailable(this.levelIndex - backOff)) {
                carry += this.levelTable[this.levelIndex - backOff][1];
                backOff++;
            }
            return carry;
        }
        return 0;
    }

    /**
     * Publishes position, subCode, slots and the joined digits under short keys that readFromTable
     * reads; the grade text is added only when isMyTurn.
     */
    public final void writeToTable(Hashtable table, boolean isMyTurn) {
        table.put("gen", new Integer(this.generation));
        table.put("cig", new Integer(this.levelIndex));
        table.put("sfg", new Integer(this.remaining));
        table.put("sc", new Integer(this.subCode));
        if (isMyTurn) {
            table.put("gr", this.gradeText);
        }
        table.put("ta", joinDigits());
        table.put("ss", new Integer(this.slots[4]));
        table.put("ps", new Integer(this.slots[3]));
        table.put("st", new Integer(this.slots[2]));
        table.put("hr", new Integer(this.slots[1]));
        table.put("ht", new Integer(this.slots[0]));
    }

    /**
     * Concatenates digits 5 to 24 in decimal with no separator, so 20 single-digit entries give a
     * 20-character string.
     */
    private String joinDigits() {
        String out = "";
        for (int i = 5; i < this.digits.length; i++) {
            out = out + this.digits[i];
        }
        return out;
    }

    public final void setName(String n) {
        this.name = n;
    }

    /**
     * "cig", "sfg", "sc" and "scr" must be present as Integer values, because unboxing a missing
     * one throws NullPointerException; "gen" and the slot keys may be absent.
     */
    public final void readFromTable(Hashtable table, boolean withSlots) {
        // A missing "gen" gives -1, which marks the track invalid.
        this.generation = table.get("gen") != null ? ((Integer) table.get("gen")).intValue() : -1;
        if (!(this.generation == 0 || this.generation == 1)) {
            this.valid = false;
        }
        this.levelIndex = ((Integer) table.get("cig")).intValue();
        this.remaining = ((Integer) table.get("sfg")).intValue();
        this.subCode = ((Integer) table.get("sc")).intValue();
        int score = ((Integer) table.get("scr")).intValue();
        // When the flag is set, a pending bonus is kept only if the score rose by less than the
        // bonus, and it is then folded into accrued. For example, bonus 50 with the score going
        // from 100 to 130 adds 50 to accrued, while going from 100 to 160 drops it.
        if (DCTreat.trackBonus) {
            int delta = score - this.lastScore;
            if (delta >= this.bonus) {
                this.bonus = 0;
            } else {
                this.accrued += this.bonus;
                this.bonus = 0;
            }
        }
        this.lastScore = score;
        if (withSlots) {
            // Slot and image columns for the received generation; any value other than 1 reads the
            // generation-0 columns.
            int col = this.generation == 1 ? 8 : 4;
            int imageCol = this.generation == 1 ? 7 : 3;
            int ss = table.get("ss") != null ? ((Integer) table.get("ss")).intValue() : -1;
            if (ss > -1) {
                // A slot value is accepted only when its row belongs to that slot for this
                // generation and has an image index from 1 to 122 (the hat may also have 0, no
                // image, as its first row has); out-of-range row numbers throw rather than clear
                // valid.
                if (this.levelTable[ss][col] == 4 && this.levelTable[ss][imageCol] > 0 && this.levelTable[ss][imageCol] < 123) {
                    setSlot(4, ss);
                } else {
                    this.valid = false;
                }
            }
            int ps = table.get("ps") != null ? ((Integer) table.get("ps")).intValue() : -1;
            if (ps > -1) {
                if (this.levelTable[ps][col] == 3 && this.levelTable[ps][imageCol] > 0 && this.levelTable[ps][imageCol] < 123) {
                    setSlot(3, ps);
                } else {
                    this.valid = false;
                }
            }
            int st = table.get("st") != null ? ((Integer) table.get("st")).intValue() : -1;
            if (st > -1) {
                if (this.levelTable[st][col] == 2 && this.levelTable[st][imageCol] > 0 && this.levelTable[st][imageCol] < 123) {
                    setSlot(2, st);
                } else {
                    this.valid = false;
                }
            }
            int hr = table.get("hr") != null ? ((Integer) table.get("hr")).intValue() : -1;
            if (hr > -1) {
                if (this.levelTable[hr][col] == 1 && this.levelTable[hr][imageCol] > 0 && this.levelTable[hr][imageCol] < 123) {
                    setSlot(1, hr);
                } else {
                    this.valid = false;
                }
            }
            int ht = table.get("ht") != null ? ((Integer) table.get("ht")).intValue() : -1;
            if (ht > -1) {
                if (this.levelTable[ht][col] == 0 && this.levelTable[ht][imageCol] >= 0 && this.levelTable[ht][imageCol] < 123) {
                    setSlot(0, ht);
                } else {
                    this.valid = false;
                }
            }
        }
        // A received row without a name for this generation is moved past before the carry is
        // recomputed.
        if (this.levelIndex != -1) {
            if (!isAvailable(this.levelIndex)) {
                advance();
            }
            this.cachedCarry = sumPrecedingWeights();
        }
    }

    public final void setImages(Sprite[] c) {
        this.images = c;
    }

    public final String getSourceText() {
        if (this.source != null) {
            return this.source.getLabel();
        }
        return null;
    }

    public final void setSource(LevelSource source2) {
        this.source = source2;
    }

    /**
     * Returns the current row only when the source has reached its level, and -1 when finished or
     * not yet reachable; setSource must have been called.
     */
    public final int getReachedIndex() {
        if (this.levelIndex == -1) {
            return -1;
        }
        if (this.levelTable[this.levelIndex][0] > this.source.getLevel()) {
            return -1;
        }
        return this.levelIndex;
    }

    /**
     * Slot (0 to 4) that table row i belongs to in this generation.
     */
    public final int getSlotOfRow(int i) {
        int col = this.generation == 0 ? 4 : 8;
        return this.levelTable[i][col];
    }

    /**
     * Points the slot at the level-th row, counting from 0, whose slot column matches. For
     * example, generation 0, slot 1, level 1 picks row 8, the one after row 1. With fewer matching
     * rows the slot is unchanged.
     */
    public final void setSlotToLevel(int slot, int level) {
        int count = 0;
        int col = this.generation == 0 ? 4 : 8;
        for (int i = 0; i < this.levelTable.length; i++) {
            int cmp = this.levelTable[i][col];
            if (cmp == slot && count == level) {
                this.slots[slot] = i;
                return;
            } else if (cmp == slot) {
                count++;
            }
        }
    }

    /**
     * Row before the current one, or the last row (40) once finished.
     */
    public final int getPreviousIndex() {
        return this.levelIndex == -1 ? this.levelTable.length - 1 : this.levelIndex - 1;
    }

    // Lazily caches whether the level has a non-empty name (1 = no, 2 = yes).
    private boolean isAvailable(int index) {
        // Rows outside the table count as unavailable.
        if (index < 0 || index >= this.levelTable.length) {
            return false;
        }
        if (levelFlags == null) {
            levelFlags = new byte[this.levelTable.length][];
        }
        if (levelFlags[index] == null) {
            levelFlags[index] = new byte[this.levelTable[index].length];
        }
        int col = this.generation == 0 ? 2 : 6;
        // 0 means not yet checked; the name is looked up once per row and column and then reused
        // by every instance.
        if (levelFlags[index][col] == 0) {
            levelFlags[index][col] = 1;
            if (getLevelName(index).length() > 0) {
                levelFlags[index][col] = 2;
            }
        }
        if (levelFlags[index][col] == 2) {
            return true;
        }
        return false;
    }

    // Reads a big-endian entry pointer; a zero marker there is followed by the x and y offsets.
    public final void loadOffsets(byte[] d, int entry) {
        // -1 means no entry, and the offsets stay unchanged.
        if (entry != -1) {
            // Example: entry 3 reads its pointer from bytes 6 and 7.
            int index = (entry << 1) + 1;
            int cursor = (d[index - 1] << 8) | (d[index] & 255);
            // Otherwise the previous offsets are kept; the offsets are signed 16-bit values.
            if (d[cursor] == 0) {
                int cursor2 = cursor + 1;
                this.offsetX = (short) ((d[cursor2] << 8) | (d[cursor2 + 1] & 255));
                int cursor3 = cursor2 + 2;
                this.offsetY = (short) ((d[cursor3] << 8) | (d[cursor3 + 1] & 255));
            }
        }
    }

    public final void resetOffsets() {
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Same effect as syncFrom.
     */
    public final void mergeFrom(LevelTrack competitorTrack) {
        syncFrom(competitorTrack);
    }

    /**
     * Takes the other track's total score as this track's score. The pending bonus is dropped if
     * the other's last score exceeds this one's by at least the bonus; otherwise it is folded into
     * accrued.
     */
    public final void absorb(LevelTrack playerTrack) {
        int newScore = playerTrack.getTotalScore();
        int delta = playerTrack.lastScore - this.lastScore;
        if (delta >= this.bonus) {
            this.bonus = 0;
        } else {
            this.accrued += this.bonus;
            this.bonus = 0;
        }
        this.lastScore = newScore;
    }

    /**
     * Only moves forward: it adopts the other track's row and remaining when the other is further
     * along, or finishes when the other has finished. A track that is finished, or level with or
     * ahead of the other, is left alone.
     */
    public final void syncFrom(LevelTrack other) {
        if (this.levelIndex != -1 && other.levelIndex != -1 && this.levelIndex < other.levelIndex) {
            this.levelIndex = other.levelIndex;
            this.remaining = other.remaining;
            this.cachedCarry = sumPrecedingWeights();
        } else if (this.levelIndex != -1 && other.levelIndex == -1) {
            this.levelIndex = -1;
            this.remaining = 0;
            this.cachedCarry = 0;
        }
    }

    public static int getLevelCount() {
        return levelTable.length;
    }

    public final int getTotalAccrued() {
        return this.accrued + this.bonus;
    }

    public final int getAccrued() {
        return this.accrued;
    }

    /**
     * Rebuilds the carry after a jump. When remaining exceeds the current row's weight, it sums
     * weights from the current row backward until the total reaches remaining or row 1 has been
     * added, and otherwise returns 0. Example: at row 9 with remaining 800, it adds 400 (row 9)
     * and 400 (row 8), then stops at 800.
     */
    private int sumPrecedingWeights() {
        int total = 0;
        if (this.levelIndex != -1) {
            int cursor = this.levelIndex;
            if (this.remaining > this.levelTable[this.levelIndex][1]) {
                while (this.remaining > total && cursor > 0) {
                    total += this.levelTable[cursor][1];
                    cursor--;
                }
            }
        }
        return total;
    }
}
