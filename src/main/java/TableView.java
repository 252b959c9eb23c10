/*
 * Lays out and paints a card table and paces its animations, all through static state. layout()
 * turns width and height into row, column, box and card-slot coordinates kept in fields. The draw
 * methods then paint players, trick markers, the hand fan, the tray, the message banner, score
 * pages and the history list with painter, reading what info and screen hold. tick() advances the
 * clock that delay(), showMessage() and handleEvent() push busyUntil against, so isBusy() holds
 * the game until pauses and message lines finish. screen, info, width, height and painter must be
 * set before init(), and start() must run before drawing, since it allocates the marker, score and
 * icon arrays.
 */
import javax.microedition.lcdui.Image;

/**
 * The game screen's table: its layout, the hands, the trick, the players, the messages and the
 * score and history pages, drawn for GameScreen from its BridgeState.
 */
public final class TableView {

    /**
     * Read for mode, cursor, selection, choice state and the dirty flag; layout() reads
     * screen.dirty, so this must be set before init().
     */
    public static GameScreen screen;
    /**
     * Game state that every draw method reads: seats, hands, played cards, scores and the trick
     * winner.
     */
    public static BridgeState info;
    // card positions in 19.13 fixed point: hand ranks, tray slots from 13, player markers from 16
    private static int[][] cardPositions;
    // per player marker x, y and scale in 19.13 fixed point
    private static int[][] markerPositions;
    /**
     * How many hand cards layoutRanks placed; drawRanks draws exactly this many positions.
     */
    private static int rankCount;
    /**
     * True when layoutRanks counted with the filter on; drawRanks then skips cards found in the
     * declarer's seatWinnings, so its visible index matches the position index.
     */
    private static boolean filterRanks;
    public static Painter painter;
    private static Menu panel;
    private static int centerX;
    private static int centerY;
    public static int width;
    public static int height;
    /**
     * Bit set that event type 2 clears, type 4 gives bits 1 and 8, and type 7 strips of bit 8.
     */
    public static int flags;
    private static int buttonY;
    public static int handY;
    private static int bannerHeight;
    public static int trayY;
    public static int lineHeight;
    public static int listHeight;
    public static int shortListHeight;
    private static int panelX;
    private static int panelY;
    private static int panelHeight;
    private static int panelWidth;
    private static int[] scoreColumns;
    private static int rowHeight;
    public static int rowsPerPage;
    private static int scoreWidth;
    /**
     * Clock value from the latest tick; delay, isBusy and message timing compare against it.
     */
    private static int time;
    /**
     * Sum of tick deltas, zeroed by event types 5 and 7.
     */
    public static int elapsed;
    /**
     * Time until which isBusy reports true; delay, showMessage and tick only move it later, while
     * reset, clearDelay and start set it to 0.
     */
    private static int busyUntil;
    private static String message;
    private static String messageLines[];
    /**
     * Index into messageLines of the line the banner shows.
     */
    private static int messageLine;
    private static int messageSender;
    /**
     * When tick moves to the next line; -1 while no message is set.
     */
    private static int nextLineTime;
    /**
     * Width of the ellipsis, kept free when wrapping so the suffix added to each wrapped line
     * still fits.
     */
    private static int ellipsisWidth;
    private static boolean messageLoop;
    /**
     * Copy of seatScore taken when event type 7 arrives.
     */
    private static int savedScores[];
    private static int markerIcons[];
    private static int boxHeight;
    /**
     * Row positions from Painter.arrange for the bar, two box rows, the hand row and the button
     * row; entries 2 and 3 are the box rows, 4 the hand and 5 the button, and entry 3 also serves
     * as the tray's y.
     */
    private static int rowY[];
    private static int boxWidth;
    /**
     * From Painter.spread for two box columns; entry 0 is the left column's x, and entry 0 plus
     * entry 2 is the right column's x, as drawPlayers reads it.
     */
    private static int boxColumns[];
    /**
     * Entry 0 is the inner part of a player box that layout grows by spare width; entry 1 is the
     * most it may grow.
     */
    private static int boxParts[];
    /**
     * Column starts from Painter.arrange for widths 44, 25 and 25; entry 1 is the tray's x, and
     * entries 2 and 3 are the two columns of the player grid.
     */
    private static int trayColumns[];
    public static Menu historyPanel;
    /**
     * Reused screen point that the message pointer aims at.
     */
    private static int bubbleTarget[] = new int[4];

    /**
     * Builds the score panel and runs a first layout before cardPositions exists, so that pass
     * skips the tray and marker slots; start() lays out again and fills them.
     */
    public static void init()
    {
        panel = new Menu();
        panel.setup(2, 1, 0);
        layout();
        cardPositions = new int[20][2];
    }

    /**
     * Prepares the table for a new deal: allocates per-game arrays, lays out, places the hand fan
     * and markers, and clears any message and pause.
     */
    public static void start()
    {
        // Allocated before layout, because layout calls layoutMarkers when screen.dirty is set.
        markerPositions = new int[4][3];
        layout();
        savedScores = new int[4];
        busyUntil = 0;
        // Hand positions depend on width and handY, so they come after layout.
        refreshRanks(info.isFirstTrick(), false);
        layoutMarkers(false);
        clearMessage();
        markerIcons = new int[4];
        for (int player = 0; player < 4; player++)
        {
            if (BridgeState.isPartnership())
            {
                markerIcons[player] = 14;
            } else
            {
                markerIcons[player] = 14;
            }
        }
    }

    /**
     * Sets each seat's trick marker on the inner edge of its box. Seats 0 and 3 sit against the
     * right edge of the left column less one 14-pixel card, and seats 1 and 2 one pixel into the
     * right column. Seats 0 and 1 use row 2 and seats 2 and 3 row 3. The 20-high marker is centred
     * in the 25-high box, so y is the row start plus (25 + 1 - 20) / 2 = 3. Values are stored
     * shifted left 13, with a scale of 100.
     */
    private static void layoutMarkers(boolean refresh)
    {
        for (int player = 0; player < BridgeState.handCount; player++)
        {
            int x = player != 0 && player != 3 ? boxColumns[0] + boxColumns[2] + 1 : boxColumns[0] + boxWidth - 14 - 1;
            int row = player < 2 ? 2 : 3;
            int y = rowY[row] + (boxHeight + 1 - 20) / 2;
            markerPositions[player][0] = x << 13;
            markerPositions[player][1] = y << 13;
            markerPositions[player][2] = 100 << 13;
        }

    }

    /**
     * Recomputes every position from width and height, and must run again after they or the titles
     * change. It fills the tray and marker slots only once cardPositions exists and sizes the
     * history list only once historyPanel exists. It rebuilds the hand and markers only when
     * screen.dirty is set.
     */
    public static void layout()
    {
        lineHeight = ArrayOps.max(Painter.fontHeight, 23);
        centerX = width >> 1;
        centerY = height >> 1;
        panelHeight = height - Painter.titleHeight - Resources.softKeyHeight;
        panelWidth = width;
        // Always 25, the larger of the two.
        rowHeight = ArrayOps.max(19, 25);
        // When a page cannot hold one row per hand, each page gets at most two rows; for example,
        // 70 pixels gives 70 / 25 = 2 rows.
        if ((rowsPerPage = panelHeight / rowHeight) < BridgeState.handCount)
            rowsPerPage = ArrayOps.min(2, rowsPerPage);
        ellipsisWidth = Painter.stringWidth("...", 0);
        boxParts = new int[2];
        boxParts[0] = 20;
        boxParts[1] = 5;
        // Avatar, inner part and a 14-pixel marker: 25 + 20 + 14 = 59 before widening.
        boxWidth = 25 + boxParts[0] + 14;
        int spare;
        // Half of what two boxes and 3 pixels leave is added, up to boxParts[1]; on a 128-wide
        // screen (128 - 3 - 118) >> 1 = 3, so boxWidth becomes 62.
        if ((spare = width - 3 - (boxWidth << 1) >> 1) > 0)
        {
            int extra = ArrayOps.min(spare, boxParts[1]);
            boxParts[0] += extra;
            boxWidth += extra;
        }
        // Odd widths take a 1-pixel gap and even ones 2, which makes width minus gap even; since
        // twice boxWidth is also even, the leftover is even too.
        int gap = (width & 1) == 1 ? 1 : 2;
        boxColumns = Painter.spread(2, boxWidth, width, gap, false);
        boxHeight = 25;
        // The 20-high row fits a card, whose tiles are 20 pixels tall in drawCard.
        rowY = Painter.arrange(new int[] {
            Painter.barHeight(0), boxHeight, boxHeight, 20, 16
        }, new int[] {
            1, 1, 1, 1, 1, 1
        }, height);
        handY = rowY[4];
        buttonY = rowY[5];
        // The banner ends one pixel above the first box row.
        bannerHeight = rowY[2] - 1;
        trayY = rowY[3];
        int trayX = (trayColumns = Painter.arrange(new int[] {
            44, 25, 25
        }, new int[] {
            1, 1, 1, 1
        }, width))[1];
        // Two pixels below the tray top, so a 20-high card sits in the 24-high tray box with 2
        // pixels to spare above and below.
        int slotY = trayY + 2;
        int[][] positions;
        if ((positions = cardPositions) != null)
        {
            // drawCard draws from x - 7, so the first card's left edge is trayX + 2, inside the
            // tray's 2-pixel margin; each further slot is 15 along, one card plus a 1-pixel gap.
            int slotX = trayX + 9;
            for (int slot = 0; slot < 3; slot++)
            {
                int index = slot + 13;
                positions[index][0] = slotX;
                positions[index][1] = slotY;
                slotX += 15;
            }

            int markerY = handY;
            // Centres handCount cards of 14 pixels with 1-pixel gaps, then adds half a card
            // because positions are card centres; with 4 hands on 128 pixels the first x is (128 -
            // 59 + 14) >> 1 = 41.
            int markerX = width - (BridgeState.handCount * 14 + (BridgeState.handCount - 1)) + 14 >> 1;
            for (int player = 0; player < BridgeState.handCount; player++)
            {
                int index = player + 16;
                positions[index][0] = markerX;
                positions[index][1] = markerY;
                markerX += 15;
            }

            // Only slots 13 onward are converted here, since layoutRanks writes the hand slots
            // already converted.
            for (int slot = 0; slot < 3 + BridgeState.handCount; slot++)
            {
                int index = slot + 13;
                positions[index][0] = ArrayOps.toFixed(positions[index][0]);
                positions[index][1] = ArrayOps.toFixed(positions[index][1]);
            }

        }
        if (historyPanel != null)
        {
            GameScreen.renderMenu(historyPanel);
            // Space left for list rows after the panel's top margin, 4 pixels of padding and any
            // soft key bar.
            listHeight = historyPanel.getHeight() - historyPanel.topMargin() - 4;
            if (Resources.softKeyHeight > 0)
                listHeight -= Resources.softKeyHeight;
            int arrowHeight = 0;
            if (Painter.images[16] != null)
                arrowHeight = Painter.images[16].getHeight();
            // The short height leaves room for the two scroll arrows, which drawHistory draws as
            // the two halves of image 16.
            shortListHeight = listHeight - arrowHeight;
        }
        panel.layout(width, height);
        // width >> 1 equals width / 2 for a non-negative width, so panelX works out to 0 and
        // panelY to titleHeight.
        panelX = centerX - width / 2;
        panelY = (centerY - height / 2) + Painter.titleHeight;
        scoreWidth = 29;
        // Widths for the avatar, the second avatar, a gap and the score; the second avatar column
        // gets room only in partnership games. drawScoreRow reads entries 1, 2 and 4 as the x of
        // both avatars and of the score.
        int[] widths = {21, 0, 0, scoreWidth};
        if (BridgeState.isPartnership())
        {
            widths[1] = 21;
        }
        scoreColumns = Painter.arrange(widths, new int[] {
            1, 0, 1, 1, 1
        }, panel.getWidth());
        // When screen.dirty is set, the hand fan and markers are rebuilt from the new positions.
        if (screen.dirty)
        {
            refreshRanks(info.isFirstTrick(), true);
            layoutMarkers(true);
        }
    }

    public static void tick(int now, int delta, int frameCount)
    {
        time = now;
        elapsed = elapsed + delta;
        if ((message != null) && (time >= nextLineTime))
        {
            messageLine = (1 + messageLine);
            if ((messageLoop) && (messageLine >= messageLines.length))
                messageLine = 0;
            if (messageLine >= messageLines.length)
            {
                clearMessage();
            } else
            {
                nextLineTime = (time + 2500);
                if (busyUntil < nextLineTime)
                    busyUntil = nextLineTime;
            }
        }
        if (panel != null)
            panel.update(delta);
        if (historyPanel != null)
            historyPanel.update(delta);
    }

    /**
     * The seat due to play gets the highlight colour while the trick is still open. Otherwise, in
     * partnership games seats share a colour by parity (0 with 2, 1 with 3), and in other games
     * all seats get one colour.
     */
    private static int playerColor(int player)
    {
        int color;
        if ((player == info.nextSeat()) && (!info.allPlayed()))
            color = 16768512;
        else
        if (BridgeState.isPartnership())
            color = (player & 1) == 0 ? 4678862 : 14110806;
        else
            color = 6862156;
        return color;
    }

    /**
     * Draws one box per seat in a clockwise square: seat 0 top left, 1 top right, 2 bottom right,
     * 3 bottom left. Each box shows an avatar on its outer side, then a marker icon and the sum of
     * the seat's strength values. The finished trick's winner gets a one-pixel frame.
     */
    public static void drawPlayers()
    {
        painter.fillBackground(2711828, 4820272);
        boolean trickDone = info.allPlayed();
        for (int player = 0; player < BridgeState.handCount; player++)
        {
            int row = player < 2 ? 2 : 3;
            boolean leftSide = player == 0 || player == 3;
            int x;
            if (leftSide)
            {
                x = boxColumns[0];
            } else
            {
                x = boxColumns[0] + boxColumns[2];
            }
            int color = playerColor(player);
            painter.fillBox(x, rowY[row], boxWidth, boxHeight, color, color);
            // The outer lines stop short of the corners; the four one-point lines below mark the
            // box's own corner pixels.
            if (player == info.winnerSeat && trickDone)
            {
                painter.graphics.setColor(16768512);
                int left = x;
                int top = rowY[row];
                int right = x + boxWidth - 1;
                int bottom = (rowY[row] + boxHeight) - 1;
                painter.graphics.drawLine(left - 1, top, left - 1, bottom);
                painter.graphics.drawLine(right + 1, top, right + 1, bottom);
                painter.graphics.drawLine(left, top - 1, right, top - 1);
                painter.graphics.drawLine(left, bottom + 1, right, bottom + 1);
                painter.graphics.drawLine(left, top, left, top);
                painter.graphics.drawLine(right, top, right, top);
                painter.graphics.drawLine(right, bottom, right, bottom);
                painter.graphics.drawLine(left, bottom, left, bottom);
            }
            // Content starts one pixel inside the box.
            x++;
            int midY = rowY[row] + (boxHeight >> 1);
            int iconX;
            if (leftSide)
            {
                drawAvatar(info.seatOrder[player], x, midY - 11);
                // Left boxes draw the avatar first, so the icon sits further in than in right
                // boxes, where the avatar follows the icon on the outer side.
                iconX = x + (22 + (boxParts[0] >> 1));
            } else
            {
                iconX = x + (15 + (boxParts[0] >> 1));
            }
            painter.drawIcon(markerIcons[player], iconX, midY - 11, 1, 0);
            // Centred on the icon (align 1), just below its middle.
            drawNumber(BridgeState.sumValues(info.seatStrength[player]), iconX, midY + 1, 1);
            if (!leftSide)
            {
                int avatarX = iconX + ((boxParts[0] >> 1) + 1);
                drawAvatar(info.seatOrder[player], avatarX, midY - 11);
            }
        }

    }

    /**
     * Draws the seats as a 2 by 2 grid of avatars in tray columns 2 and 3. Bit 1 of the seat picks
     * the row, and the column is bit 0 xor that row, so seats 0, 1, 2 and 3 land top left, top
     * right, bottom right and bottom left, the same clockwise order as drawPlayers.
     */
    public static void drawPlayerGrid()
    {
        painter.fillBackground(2711828, 4820272);
        for (int player = 0; player < BridgeState.handCount; player++)
        {
            int half = player >> 1 & 1;
            int x = trayColumns[(((player & 1) ^ half) + 2)];
            int y = rowY[half + 2];
            int color = playerColor(player);
            painter.fillRoundBox(x - 2, y - 2, 25, 27, 2, color, color);
            drawAvatar(info.seatOrder[player], x, y);
        }

    }

    /**
     * Draws a frame image, then body and face tiles. Avatar -1 uses image 7 with fixed frames 0
     * and 1. Otherwise the body frame is (avatar + avatar / 4) % 4 and the face frame is avatar %
     * 4, so avatar 5 gives body 2 and face 1. Odd avatars, and also -1 since -1 % 2 is -1 in Java,
     * set the face 3 pixels down instead of 2.
     */
    private static void drawAvatar(byte avatar, int x, int y)
    {
        if (avatar == -1)
        {
            painter.drawImage(7, x, y);
        } else
        {
            painter.drawImage(6, x, y);
        }
        int bodyFrame = (avatar + avatar / 4) % 4;
        int faceFrame = avatar % 4;
        if (avatar == -1)
        {
            bodyFrame = 0;
            faceFrame = 1;
        }
        int faceOffset = avatar % 2 == 0 ? 2 : 3;
        painter.drawTile(13, 16, 6, bodyFrame, x + 2, y + 16);
        painter.drawTile(12, 16, 17, faceFrame, x + 2, y + faceOffset);
    }

    /**
     * Draws label 108 in a rounded box centred on the screen at buttonY, as wide as the text plus
     * one font height. Its colour shows whether the declarer plays next. Its side arrows are grey
     * unless the screen is in mode 10 and the declarer holds more than one card.
     */
    public static void drawButton()
    {
        int mode = screen.getMode();
        boolean disabled = !(mode == 10 && info.cardCount(BridgeState.declarer) > 1);
        String label = GameScreen.labels[108];
        int halfWidth = Painter.stringWidth(label, 0) + Painter.fontHeight >> 1;
        int buttonHeight = Painter.fontHeight + 2;
        int left = (width >> 1) - halfWidth;
        int color = info.nextSeat() == BridgeState.declarer ? 6862156 : 6842472;
        painter.fillRoundBox(left, buttonY, halfWidth << 1, buttonHeight, 2, color, color);
        painter.drawString(GameScreen.labels[108], left + halfWidth, buttonY + (buttonHeight >> 1), 0, 3);
        int arrowColor = disabled ? 10197915 : 16777215;
        painter.drawArrows(width >> 1, buttonY + (buttonHeight >> 1), (halfWidth << 1) + 2, Painter.fontHeight >> 1, arrowColor, arrowColor, 1);
    }

    /**
     * Paints the banner with the current line and a pointer from the banner's bottom towards the
     * sender. During play the pointer aims 10 pixels into the avatar side of the sender's box; in
     * the first trick or mode 29 it aims at the sender's grid cell.
     */
    public static void drawMessage()
    {
        if (messageLines != null)
        {
            int screenWidth = width;
            painter.fillRoundBox(0, 0, screenWidth, bannerHeight, 2, 16313529, 0);
            int textY = rowY[1];
            painter.drawString(messageLines[messageLine], centerX, textY, 0, 17);
            int sender = messageSender;
            if (!info.isFirstTrick() && screen.getMode() != 29)
            {
                int row = sender < 2 ? 2 : 3;
                boolean leftSide = sender == 0 || sender == 3;
                int offset = boxColumns[0] + 1 + 10;
                bubbleTarget[0] = leftSide ? offset : width - offset;
                bubbleTarget[1] = rowY[row] + 11;
            } else
            {
                int half = sender >> 1 & 1;
                bubbleTarget[0] = trayColumns[((sender & 1) ^ half) + 2] + 10;
                bubbleTarget[1] = rowY[half + 2] + 11;
            }
            // the bubble's tail starts on the side of the sender
            int side = ((messageSender << 1 ^ messageSender) & 2) != 0 ? -1 : 1;
            // (messageSender << 1 ^ messageSender) & 2 is bit 0 xor bit 1 of the seat, so seats 1
            // and 2 give -1 and seats 0 and 3 give 1; in the grid views the 1 is clamped to 0.
            if (info.isFirstTrick() || screen.getMode() == 29)
                side = ArrayOps.min(0, side);
            // On a 128-wide screen, side 1 puts the base at 64 - 32 = 32, side -1 at 96, and side
            // 0 at the centre, 64.
            int baseX = (screenWidth >> 1) - side * ((screenWidth >> 1) - (screenWidth >> 2));
            int baseY = bannerHeight - 1;
            // The pointer reaches two thirds of the way to the target, and at least 2 pixels down.
            painter.drawPointer(baseX, baseY, 13, (bubbleTarget[0] - baseX << 1) / 3, ArrayOps.max((bubbleTarget[1] - baseY << 1) / 3, 2), 16313529, 0);
        }
    }

    /**
     * Lays out the hand fan, counting with countLosers during the first trick or in mode 29, and
     * with the declarer's full card count otherwise.
     */
    public static void refreshRanks(boolean exchange, boolean force)
    {
        layoutRanks(exchange, info.isFirstTrick() || screen.getMode() == 29);
    }

    /**
     * Spreads count cards of the declarer across the hand row, 12 pixels apart unless that would
     * not fit in width - 2. It then anchors the cursor card and places the others outward from it
     * in fixed point. With width 128 and 13 cards, 12 * 12 + 14 = 158 exceeds 126, so the step is
     * (126 - 14) / 12 = 9. Only a positive count updates the positions, rankCount or filterRanks.
     */
    public static void layoutRanks(boolean exchange, boolean filter)
    {
        int count;
        if ((count = filter ? info.countLosers(BridgeState.declarer) : info.cardCount(BridgeState.declarer)) > 0)
        {
            int[] spacing = new int[count];
            int total = 0;
            int beforeCursor = 0;
            int step = 12;
            if (12 * (count - 1) + 14 > width - 2)
                step = (width - 2 - 14) / (count - 1);
            for (int rank = 0; rank < count; rank++)
            {
                spacing[rank] = step;
                total += spacing[rank];
                if (rank < screen.cursor)
                    beforeCursor += spacing[rank];
                cardPositions[rank][1] = ArrayOps.toFixed(handY);
            }

            // total - step is the span between the first and last centres, so the first centre is
            // (width - span) / 2 and the cursor card lies beforeCursor beyond it; with step 9, 13
            // cards and cursor 4, that is (128 - 108) / 2 + 36 = 46.
            int cursorX = (width - (total - step)) / 2 + beforeCursor;
            int cursor;
            // The cursor is clamped into 0 to count - 1 before it indexes cardPositions.
            if ((cursor = screen.cursor) < 0)
                cursor = 0;
            else
            if (cursor >= count)
                cursor = count - 1;
            rankCount = count;
            filterRanks = filter;
            cardPositions[cursor][0] = ArrayOps.toFixed(cursorX);
            for (int rank = cursor + 1; rank < count; rank++)
                cardPositions[rank][0] = cardPositions[rank - 1][0] + ArrayOps.toFixed(spacing[rank]);

            for (int rank = cursor - 1; rank >= 0; rank--)
                cardPositions[rank][0] = cardPositions[rank + 1][0] - ArrayOps.toFixed(spacing[rank]);

        }
    }

    /**
     * Draws the hand fan from cardPositions. It finds each position's card by walking the
     * declarer's hand, skipping cards found in its winnings when filterRanks is set, so the
     * rank-th visible card matches the rank-th position.
     */
    public static void drawRanks()
    {
        int cursor = screen.cursor >= 0 ? screen.cursor : 0;
        for (int order = 0; order < rankCount; order++)
        {
            // cards left of the cursor are drawn first, the rest from the right so the cursor card is on top
            int rank;
            boolean leftCorner;
            boolean rightCorner;
            // Cards drawn left to right are each partly covered by the next, so they show their
            // left corners; those drawn from the right inward show their right corners.
            if (order < cursor)
            {
                rank = order;
                leftCorner = true;
                rightCorner = false;
            } else
            {
                rank = (rankCount - 1) - (order - cursor);
                leftCorner = false;
                rightCorner = true;
            }
            // The enabled flag picks which tile images drawCard uses.
            boolean enabled = !(info.isFirstTrick() && info.winnerCount(BridgeState.declarer) < 3 || info.nextSeat() == BridgeState.declarer && info.playable[rank]);
            int[][] hand = info.handCards[BridgeState.declarer];
            int[][] played = info.seatWinnings[BridgeState.declarer];
            // Dividing by 8192 drops the 13 fraction bits.
            int x = cardPositions[rank][0] / 8192;
            int y = cardPositions[rank][1] / 8192;
            int card = -1;
            int[] cards = ArrayOps.elements(hand);
            int cardCount = ArrayOps.size(hand);
            int visible = 0;
            for (int index = 0; index < cardCount; index++)
            {
                if (!filterRanks || ArrayOps.indexOf(played, 0, cards[index]) == -1)
                {
                    if (visible == rank)
                    {
                        card = cards[index];
                        break;
                    }
                    visible++;
                }
            }

            if (card != -1)
                drawCard(x, y, card, 100, enabled, rank == screen.cursor && (!info.isFirstTrick() || !screen.showingChoices), leftCorner, rightCorner);
        }

    }

    /**
     * Draws each played card on its seat's marker position.
     */
    public static void drawMarkers()
    {
        // the trick winner's marker is drawn last so it lies on top
        for (int index = 0; index <= BridgeState.handCount; index++)
        {
            if (index != info.winnerSeat)
            {
                if (index == BridgeState.handCount)
                    index = info.winnerSeat;
                // A played-card value of 0 means the seat has not played.
                if (info.playedCards[index] != 0)
                {
                    int x = ArrayOps.fromFixed(markerPositions[index][0]);
                    int y = ArrayOps.fromFixed(markerPositions[index][1]);
                    int card = info.playedCards[index];
                    // The low 4 bits hold the rank, offset so that 2 becomes frame pair 0, and the
                    // bits above hold the suit plus one; suits whose value plus one is 2 or 4 use
                    // the red rank frame. Card 0x3E gives rank 12, suit 2, black, rank frame 24.
                    int rank = (card & 0xf) - 2;
                    int suit;
                    int red = (suit = (card >> 4) - 1) + 1 != 4 && suit + 1 != 2 ? 0 : 1;
                    painter.drawImage(9, x, y);
                    // Suit in the top-right corner and rank in the bottom-right corner of the 14
                    // by 20 card image.
                    painter.drawTile(3, 7, 7, suit, x + 14 - 7 - 2, y + 2);
                    painter.drawTile(1, 6, 6, (rank << 1) + red, x + 14 - 6 - 2, y + 20 - 6 - 2);
                }
                // Once the winner is drawn the loop ends here; without the return, index, reset to
                // winnerSeat, would run on and draw seats again.
                if (index == info.winnerSeat)
                    return;
            }
        }
    }

    /**
     * Draws a 14 by 20 card centred on x, so its left edge is x - 7, with the rank at the top and
     * the suit at the bottom of the chosen corners. Enabled cards use tile sets 10, 2 and 4,
     * others 9, 1 and 3. Each rank has a black and a red frame side by side, picked as rank * 2 +
     * red. A selected card is lifted one pixel and gets outline image 11 one pixel outside it.
     */
    private static void drawCard(int x, int y, int card, int scale, boolean enabled, boolean selected, boolean leftCorner, boolean rightCorner)
    {
        int rank = (card & 0xf) - 2;
        int suit = (card >> 4) - 1;
        int left = x - 7;
        int rankStrip = enabled ? 2 : 1;
        int suitStrip = enabled ? 4 : 3;
        if (selected)
            y--;
        painter.drawTileScaled(enabled ? 10 : 9, 14, 20, 0, left, y, 14, 20);
        int red = suit + 1 != 4 && suit + 1 != 2 ? 0 : 1;
        int rankX = left + 2;
        int rankY = y + 2;
        if (leftCorner)
            painter.drawTileShaded(rankStrip, 6, 6, (rank << 1) + red, rankX, rankY);
        if (rightCorner)
            painter.drawTileShaded(rankStrip, 6, 6, (rank << 1) + red, left + 14 - 2 - 6, rankY);
        if (leftCorner)
            painter.drawTileShaded(suitStrip, 7, 7, suit, left + 2, y + 20 - 7 - 2);
        if (rightCorner)
            painter.drawTileShaded(suitStrip, 7, 7, suit, left + 14 - 2 - 7, y + 20 - 2 - 7);
        if (selected)
        {
            painter.resetShade();
            painter.drawImage(11, left - 1, y - 1);
        }
        painter.resetShade();
    }

    // event layout: type in the top byte, argument in the next 12 bits, value in the low 12 bits
    public static void handleEvent(int event)
    {
        int type = event & ~0xffffff;
        // Masked before shifting, so argument and value each range from 0 to 4095.
        int argument = (event & 0xfff000) >> 12;
        int value = event & 0xfff;
        switch (type)
        {
        case 0x1000000:
            delay(argument);
            return;

        case 0x2000000:
            flags = 0;
            return;

        case 0x3000000:
            return;

        case 0x4000000:
            // Markers return to the seats' boxes before flags gains bits 1 and 8.
            layoutMarkers(false);
            flags |= 9;
            return;

        case 0x5000000:
            elapsed = 0;
            // When not hidden, a nonzero value adds a one-second pause.
            if (!BridgeState.isHidden() && value != 0)
            {
                delay(1000);
                return;
            }
            break;

        case 0x6000000:
            if (value > 0)
            {
                delay(2000);
                return;
            }
            break;

        case 0x7000000:
            if (value > 0)
            {
                elapsed = 0;
                // Keeps the scores as they stood, then stacks every marker on the winner's marker
                // and pauses for two seconds.
                System.arraycopy(info.seatScore, 0, savedScores, 0, info.seatScore.length);
                for (int player = 0; player < BridgeState.handCount; player++)
                {
                    markerPositions[player][0] = markerPositions[info.winnerSeat][0];
                    markerPositions[player][1] = markerPositions[info.winnerSeat][1];
                }
                delay(2000);
                flags &= ~8;
            }
            break;

        case 0xb000000:
            // The argument names a seat; the declarer's hand fan is laid out again when the event
            // is for that seat.
            if (argument == BridgeState.declarer)
            {
                refreshRanks(false, false);
            }
            // Hidden games pause one second here unless undoing.
            if (BridgeState.isHidden() && !BridgeState.undoing)
            {
                delay(1000);
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * In non-hidden games, shows a hint by index, optionally shifted by the speaker: by 16 for the
     * declarer, or by the seat's avatar number otherwise. So index 40 for a seat with avatar 3
     * reads hints[43]. A null hint shows nothing.
     */
    public static void showChat(int player, int index, boolean byAvatar)
    {
        if (!BridgeState.isHidden())
        {
            if (byAvatar)
            {
                if (player == BridgeState.declarer)
                    index += 16;
                else
                    index += info.seatOrder[player];
            }
            String text;
            if ((text = GameScreen.hints[index]) != null)
                showMessage(text, player, false);
        }
    }

    /**
     * Only extends the busy period: at time 5000 with busyUntil 7000, delay(1000) leaves 7000,
     * while delay(3000) moves it to 8000.
     */
    public static void delay(int duration)
    {
        if (busyUntil < time + duration)
            busyUntil = time + duration;
    }

    /**
     * The comparison is strict, so the view stops being busy on the tick where time reaches
     * busyUntil.
     */
    public static boolean isBusy()
    {
        return busyUntil > time;
    }

    /**
     * Drops any pause and message at once.
     */
    public static void reset()
    {
        busyUntil = 0;
        clearMessage();
    }

    /**
     * Drops a pause but leaves the message; its next line still raises busyUntil in tick.
     */
    public static void clearDelay()
    {
        busyUntil = 0;
    }

    /**
     * Draws a number with 5 by 8 digit tiles placed 4 pixels apart, so n glyphs span 5n - (n - 1)
     * = 4n + 1 pixels. Align bit 1 centres on x (three digits shift left by 13 >> 1 = 6), and bit
     * 2 lifts y by 4 to centre it vertically. '-' uses frame 11, characters below '0' are skipped
     * but still advance x, and the return value is the x after the last glyph.
     */
    private static final int drawNumber(int value, int x, int y, int align)
    {
        char digits[] = ArrayOps.digits(value, false);
        if ((align & 1) != 0)
        {
            int overlap = -(digits.length - 1);
            x -= digits.length * 5 + overlap >> 1;
        }
        if ((align & 2) != 0)
            y -= 4;
        for (int index = 0; index < digits.length; index++)
        {
            char ch;
            int digit = (ch = digits[index]) - 48;
            if (ch == '-')
            {
                painter.drawTile(5, 5, 8, 11, x, y);
            } else
            if (digit >= 0)
                painter.drawTile(5, 5, 8, digit, x, y);
            x += 4;
        }

        return x;
    }

    /**
     * Titles the score panel with label 113 or 112, then lays out again so the panel and score
     * columns follow it.
     */
    public static void setTitle(boolean alternate)
    {
        String s = GameScreen.labels[alternate ? 113 : 112];
        panel.setTitle(s, (Image) null, 1);
        layout();
    }

    /**
     * Pages 0 up to (seatsInPlay - 1) / rowsPerPage list one row per entry, rowsPerPage at a time;
     * the page after them shows a summary of boxes with scores. With 4 seats and 2 rows per page,
     * pages 0 and 1 are lists and page 2 is the summary.
     */
    public static void drawScores(int page)
    {
        painter.paintMenu(panel, 0, 0, 3, 0, 0);
        if (page < (BridgeState.seatsInPlay() - 1) / rowsPerPage + 1)
        {
            if (BridgeState.isPartnership())
            {
                int first = page * rowsPerPage;
                int count;
                int rows[] = Painter.spread(count = ArrayOps.min(rowsPerPage, BridgeState.seatsInPlay() - first), rowHeight, panelHeight, 0, true);
                for (int row = 0; row < count; row++)
                {
                    int y = panelY + rows[0] + row * rows[2];
                    int entry;
                    // In partnership games, entry 0 gets its own fill and a border, and other
                    // entries get the second fill with no border, since -99 skips a layer.
                    int fill = (entry = first + row) == 0 ? 4678862 : 14110806;
                    int border = entry == 0 ? 10199567 : -99;
                    drawScoreRow(y, entry, info.seatStrengthOf(entry), fill, border);
                }
                return;
            }
            int first = page * rowsPerPage;
            int count;
            int rows[] = Painter.spread(count = ArrayOps.min(rowsPerPage, BridgeState.seatsInPlay() - first), rowHeight, panelHeight, 0, true);
            for (int row = 0; row < count; row++)
            {
                int y = panelY + rows[0] + row * rows[2];
                int entry;
                // Otherwise only entry 0, when not hidden, is filled and bordered; other rows draw
                // neither layer.
                int border = (entry = first + row) == 0 && !BridgeState.isHidden() ? 10199567 : -99;
                drawScoreRow(y, entry, info.seatStrengthOf(entry), border, border);
            }
            return;
        }
        boolean team;
        // One 21-wide column per hand, or two 48-wide team columns, each with a 12-high score
        // plate above its box.
        int columns = !(team = BridgeState.isPartnership()) ? BridgeState.handCount : 2;
        int boxTotalHeight;
        int xs[];
        if (!team)
        {
            boxTotalHeight = 23;
            int sizes[] = new int[BridgeState.handCount];
            int gaps[] = new int[BridgeState.handCount + 1];
            for (int player = 0; player < BridgeState.handCount; player++)
            {
                sizes[player] = 21;
                gaps[player] = 1;
            }
            gaps[BridgeState.handCount] = 1;
            xs = Painter.arrange(sizes, gaps, panelWidth);
        } else
        {
            boxTotalHeight = 27;
            xs = Painter.arrange(new int[] {
                48, 48
            }, new int[] {
                2, 1, 2
            }, panelWidth);
        }
        for (int column = 0; column < columns; column++)
        {
            int x = panelX + xs[column + 1];
            // Centres the box and its plate vertically in the panel.
            int y = panelY + (panelHeight - boxTotalHeight - 12 >> 1);
            boolean local = BridgeState.declarer == column && !BridgeState.isHidden();
            int score = info.seatScore[column];
            int plateColor;
            // A score of 0 or more that equals the lowest score among all hands gets the highlight
            // plate.
            if (score >= 0)
            {
                int lowest = Integer.MAX_VALUE;
                for (int player = 0; player < BridgeState.handCount; player++)
                    lowest = ArrayOps.min(lowest, info.seatScore[player]);

                if (score == lowest)
                    plateColor = 16768512;
                else
                    plateColor = 10199567;
            } else
            {
                plateColor = 10199567;
            }
            int boxW = team ? 48 : team ? 25 : 21;
            int boxH = team ? 27 : team ? 27 : 23;
            int midX = x + boxW / 2;
            int boxY = y + 12;
            painter.fillPlate(midX - 9, y, 19, 12, plateColor);
            drawNumber(score, midX, y + 2, 1);
            if (team)
            {
                int fill = (column & 1) == 0 ? 4678862 : 14110806;
                // The local team's box gets a one-pixel border.
                if (local)
                {
                    painter.fillBox(x - 1, boxY - 1, boxW + 2, boxH + 2, 10199567, 10199567);
                }
                painter.fillBox(x, boxY, boxW, boxH, fill, fill);
                int avatarX = x + 2;
                int avatarY = boxY + 2;
                drawAvatar(info.seatOrder[column], avatarX, avatarY);
                if (team)
                {
                    avatarX += 23;
                    // Partners sit two seats apart, so a team box shows seats column and column +
                    // 2.
                    drawAvatar(info.seatOrder[column + 2], avatarX, avatarY);
                }
            } else
            {
                drawAvatar(info.seatOrder[column], x, boxY + 2);
            }
        }
    }

    /**
     * Draws one list row: an optional border and inner fill (-99 skips either), one avatar or two
     * partners, and the score with icon 8 in front. The score is centred in a 29-wide box, which
     * non-partnership games colour, highlighting the lowest strength.
     */
    private static void drawScoreRow(int y, int entry, int score, int fill, int border)
    {
        if (border != -99)
            painter.fillBox(panelX, y - 1, panelWidth, rowHeight + 2, border, border);
        if (fill != -99)
            painter.fillBox(panelX + 1, y, panelWidth - 2, rowHeight, fill, fill);
        byte avatar = info.seatOrder[entry];
        for (int column = 1; column <= 2; column++)
        {
            // Offset (rowHeight - 23) / 2, which is 1 for the 25-pixel rows.
            drawAvatar(avatar, panelX + scoreColumns[column], y + (rowHeight - 23) / 2);
            if (!BridgeState.isPartnership())
                break;
            avatar = info.seatOrder[entry + 2];
        }

        int scoreX = panelX + scoreColumns[4];
        int scoreY = y + (rowHeight - 10) / 2;
        if (!BridgeState.isPartnership())
        {
            int color = info.minStrength() == score ? 16768512 : 10199567;
            painter.fillBox(scoreX, scoreY, scoreWidth, 10, color, color);
        }
        // Counts digits plus a sign for centring: -120 divides down to -1 after two steps, giving
        // 3 digits and a sign. That makes 4 glyphs of 4 * 4 + 1 = 17 pixels plus the 10-pixel
        // icon, so the left padding is (29 - 27) / 2 = 1.
        int rest = score;
        int digitCount = 0;
        for (; ArrayOps.abs(rest) >= 10; rest /= 10)
            digitCount++;

        digitCount++;
        if (rest < 0)
            digitCount++;
        int textX = scoreX + (scoreWidth - (10 + ((digitCount << 2) + 1))) / 2;
        scoreY += 5;
        painter.drawIcon(8, textX, scoreY, 2, 0);
        textX += 10;
        drawNumber(score, textX, scoreY, 2);
    }

    /**
     * Shows text in the banner, prefixed with the sender's name through label format 119 when not
     * hidden (label avatar + 25, or label 111 for a seat without an avatar). Text wider than width
     * - 8 is wrapped with room left for '...', which ends every line but the last. The first line
     * shows for 2500 ms, and busyUntil is raised to match.
     */
    public static void showMessage(String text, int sender, boolean loop)
    {
        // Set before the null check, but clearMessage turns it off again for null text.
        messageLoop = loop;
        if (text == null)
        {
            clearMessage();
            return;
        }
        if (!BridgeState.isHidden())
        {
            byte avatar;
            String name;
            if ((avatar = info.seatOrder[sender]) >= 0)
                name = GameScreen.labels[avatar + 25];
            else
                name = GameScreen.labels[111];
            text = Resources.format(GameScreen.labels[119], new String[] {
                name, text
            });
        }
        message = text;
        messageSender = sender;
        int maxWidth = width - 8;
        if (Painter.stringWidth(text, 0) <= maxWidth)
        {
            messageLines = new String[] {
                text
            };
        } else
        {
            messageLines = Painter.wrap(text, maxWidth - ellipsisWidth, 0);
            for (int line = 0; line < messageLines.length - 1; line++)
            {
                messageLines[line] = new StringBuffer().append(messageLines[line]).append("...").toString();
            }

        }
        messageLine = 0;
        nextLineTime = time + 2500;
        if (busyUntil < nextLineTime)
            busyUntil = nextLineTime;
    }

    /**
     * With message null, tick no longer steps lines, and with messageLines null, drawMessage draws
     * nothing.
     */
    public static void clearMessage()
    {
        message = null;
        messageLines = null;
        nextLineTime = -1;
        messageLoop = false;
    }

    /**
     * Draws the history dialog and a scrolled list of scoreTable entries, clipped to the list
     * area. If fewer than 17 rows of lineHeight + 2 fit, the shorter height is used and scroll
     * arrows appear: up when scroll is above 0, down when content remains below. With listHeight
     * 200 and lineHeight 23, (200 + 2) / 25 = 8 rows fit, so the arrows show.
     */
    public static void drawHistory(int scroll, int contentHeight)
    {
        int y = (painter.viewHeight - historyPanel.getHeight() >> 1) + historyPanel.topMargin() + 2;
        int x = (painter.viewWidth - historyPanel.getWidth() >> 1) + 5;
        painter.paintMenu(historyPanel, 0, 0, 3, 0, 0);
        int visibleHeight;
        int lines = ((visibleHeight = listHeight) + 2) / (lineHeight + 2);
        boolean arrows = false;
        if (lines < 17)
        {
            lines = ((visibleHeight = shortListHeight) + 2) / (lineHeight + 2);
            arrows = true;
        }
        int arrowHeight = 0;
        int arrowWidth = 0;
        if (arrows)
        {
            arrowHeight = Painter.images[16].getHeight() >> 1;
            arrowWidth = Painter.images[16].getWidth();
            if (scroll > 0)
                painter.drawTile(16, arrowWidth, arrowHeight, 0, painter.viewWidth - arrowWidth >> 1, y);
            y += arrowHeight;
        }
        y += 2;
        int bottomY = y + visibleHeight + 2;
        painter.pushClip();
        painter.clip(x, y, painter.viewWidth - (x << 1), visibleHeight);
        // One extra row covers the partly visible row at the bottom.
        int rows = lines + 1;
        int firstRow = scroll / lineHeight;
        int lineY = y - scroll % lineHeight;
        for (int row = 0; row < rows; row++)
        {
            int index = row + firstRow;
            // Index 0 maps to the last table entry, so the list runs from the end of scoreTable
            // backwards.
            int entry = info.scoreTable.length - 1 - index;
            if (index >= 0 && entry >= 0)
            {
                int player = info.scoreOf(entry);
                int cellX = x;
                // Rows whose player is -1 get a plate across the list width.
                if (player == -1)
                    painter.fillPlate(cellX - 2, lineY, painter.viewWidth - cellX * 2 + 4, lineHeight, 10199567);
                drawAvatar((byte) player, cellX, lineY);
                cellX += 25;
                int textY = lineY + ArrayOps.max(0, lineHeight - Painter.fontHeight) / 2;
                painter.drawString(new StringBuffer().append("").append(GameScreen.labels[player + 8]).toString(), cellX, textY, 0, 20);
                // The player's label goes at the left and the score, looked up through rankTable,
                // at the right edge.
                painter.drawString(new StringBuffer().append("").append(info.scoreTable[info.rankTable[entry]]).toString(), painter.viewWidth - x, textY, 0, 24);
                lineY += lineHeight + 2;
            }
        }

        painter.popClip();
        if (arrows && scroll + visibleHeight < contentHeight)
            painter.drawTile(16, arrowWidth, arrowHeight, 1, painter.viewWidth - arrowWidth >> 1, bottomY);
    }

    /**
     * Creates the history dialog and lays out again, since layout only sizes the list while
     * historyPanel is set.
     */
    public static void createHistory(String title)
    {
        (historyPanel = GameScreen.createDialog(title, null, true)).scrollTo(-1, 0);
        layout();
    }

    /**
     * Draws the three-slot tray from card positions 13 to 15, coloured as full when three cards
     * are chosen. A dot appears between the tray and the hand while a card is chosen or choices
     * show.
     */
    public static void drawTray()
    {
        boolean full = ArrayOps.size(screen.selection) == 3;
        drawCardRow(screen.selection, 3, trayY, false, full, 13);
        // Midway between the bottom of the tray's cards (trayY + 22) and handY; markX is the
        // middle of the 48-wide tray.
        int markY = trayY + 20 + 2 + handY >> 1;
        int markX = trayColumns[1] + 24;
        if (ArrayOps.size(screen.selection) > 0 || screen.showingChoices)
            painter.drawDot(markX, markY, 5, 16777215, screen.showingChoices ? 2 : 0);
    }

    public static void drawCardRow(int[][] cards, int slots, int y, boolean centered, boolean full, int firstPosition)
    {
        // A row is slots * 14, plus one pixel between slots, plus 4 for the border: 3 slots give
        // 48.
        int rowWidth = slots * 14 + (slots - 1) + 4;
        int x = centered ? width - rowWidth >> 1 : trayColumns[1];
        int color = full ? 6330910 : 10050066;
        // Masking with 0xfefefe clears the low bit of each colour channel, so the shift halves
        // every channel without spilling into the next, giving a half-bright second colour.
        painter.drawBevelBox(x, y, rowWidth, 24, color, (color & 0xfefefe) >> 1, 0);
        int count = ArrayOps.min(ArrayOps.size(cards), slots);
        for (int slot = 0; slot < count; slot++)
        {
            int cardX = ArrayOps.fromFixed(cardPositions[firstPosition + slot][0]);
            int cardY = ArrayOps.fromFixed(cardPositions[firstPosition + slot][1]);
            int card;
            // A zero card leaves its slot empty; a card is outlined only while choices show and
            // the choice cursor is on it.
            if ((card = ArrayOps.get(cards, slot)) != 0)
                drawCard(cardX, cardY, card, 100, false, screen.showingChoices && screen.choiceCursor == slot, true, false);
        }
    }
}
