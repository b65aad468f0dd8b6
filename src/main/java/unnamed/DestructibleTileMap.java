/*
 * Models a rectangular block of breakable cells that a ball and projectiles knock out, drawn
 * either as sprite-sheet tiles or as colored rectangles or circles. A factory builds the grid with
 * a border of empty cells, so neighbour lookups near the edge stay inside the array. collideMoving
 * and collideProjectile map a fixed-point world position to a padded cell and call destroyTile,
 * which empties the cell, erases it from the cached image and updates the board. paint renders the
 * whole grid into an image once through rebuildImage, and after that only destroyed cells are
 * repainted with background. writeState and readState save and restore the set of emptied cells,
 * and world x runs along the image's vertical axis.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public final class DestructibleTileMap implements Drawable, Streamable {

    /**
     * Scratch endpoints for the mode 1 bisection, shared by every map because they are static. The
     * recursive probe call returns before it touches them whenever it would bisect, so the outer
     * loop's values survive.
     */
    private static final Vector2 scratchA = new Vector2();
    private static final Vector2 scratchB = new Vector2();

    // collision
    private byte collisionMode;
    /**
     * Fixed-point world corner of data cell (0,0); the padding cells lie at negative offsets from
     * it.
     */
    private int originX;
    private int originY;
    /**
     * Fixed-point size of the data area only, without padding, used by the bounding-box tests and
     * to place the cached image on screen.
     */
    private int pixelWidth;
    private int pixelHeight;

    // cells
    private byte[][] tileGrid;
    /**
     * Null in colored mode; isSolid and rebuildImage use that null to choose between the two
     * grids.
     */
    private SpriteSheet tileSprite;
    /**
     * Counts of data cells only; their padded indices run from 2 to columns + 1 and from 2 to rows
     * + 1.
     */
    private int columns;
    private int rows;
    /**
     * Cell size in fixed point; the Units fields below hold the same sizes shifted down to whole
     * units for index math.
     */
    private int cellPixelWidth;
    private int cellPixelHeight;
    private int cellWidthUnits;
    private int cellHeightUnits;

    // colored mode
    private int[][] colorGrid;
    /**
     * The value 0xFFFF00FF turns off the outline pass in rebuildImage; edgeColor uses the same
     * value to turn off shape borders and the edge-aware clip in clearCellImage.
     */
    private int outlineColor;
    private int edgeColor;
    /**
     * 0 draws rectangles and 1 draws circles; any other value draws no cells in colored mode.
     */
    private byte fillShape;
    /**
     * Shape size in fixed point along the image axes, so shapeWidth spans world y; shapeHeight
     * also sets each cell's hit radius in the collision tests.
     */
    private int shapeWidth;
    private int shapeHeight;
    /**
     * Whole-unit offsets that center a shape inside its cell on the image.
     */
    private int offsetX;
    private int offsetY;

    // game stuff
    public short tilesLeft;
    /**
     * Compared with a roll of 0 to 99 on each direct hit; chainChance below is used the same way
     * for each neighbour.
     */
    private byte spawnChance;
    private Board level;
    private String effectName;
    private byte chainChance;

    /**
     * Corner point and extent handed to GameHelper.bounceOffPoint in mode 1.
     */
    private Vector2 tmpPosition;
    private Vector2 tmpExtent;
    /**
     * Displacement of one sub-step in mode 0.
     */
    private final Vector2 tmpStep;
    /**
     * Center of the cell under test, advanced in step with the neighbourhood loops.
     */
    private final Vector2 tmpCell;

    // rendering
    private Image cachedImage;
    /**
     * Buffer size in whole units, swapped from pixelHeight and pixelWidth because world x maps to
     * the buffer's vertical axis, with one extra pixel on each axis.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Starts true so the first paint builds the buffer; readState sets it again.
     */
    private boolean needsRebuild;

    // tag
    public byte id;

    /**
     * Only the two factories call this, and each must run initState and fill either tileGrid or
     * colorGrid before the map is used.
     */
    private DestructibleTileMap() {
        tmpPosition = new Vector2();
        tmpExtent = new Vector2();
        tmpStep = new Vector2();
        tmpCell = new Vector2();
        needsRebuild = true;
        id = -1;
        tileSprite = null;
    }

    // factory: tileset mode
    public static DestructibleTileMap createTiled(int originX, int originY,
            byte collisionMode, byte fillShape,
            int shapeHeight, int shapeWidth, int outlineColor,
            short tilesLeft, byte spawnChance,
            Board board,
            String tilesheetName, int[][] tileData,
            String effectName, byte chainChance) {

        DestructibleTileMap self = new DestructibleTileMap();
        self.initState(originX, originY, collisionMode, fillShape,
                shapeHeight, shapeWidth, outlineColor,
                tilesLeft, spawnChance, effectName, chainChance, board);

        // tileData is indexed [row][column] and must be non-empty, because its first row sets the
        // column count.
        self.columns = tileData[0].length;
        self.rows = tileData.length;
        // padded grid: two empty cells on every side
        self.tileGrid = new byte[self.rows + 4][self.columns + 4];

        // Data lands at an offset of two; for example tileData[0][0] goes to tileGrid[2][2]. The
        // byte cast makes 0 an empty cell and wraps values above 127 to negative ones.
        for (int r = 2; r < self.rows + 2; r++)
            for (int c = 2; c < self.columns + 2; c++)
                self.tileGrid[r][c] = (byte) tileData[r - 2][c - 2];

        // zero out padding
        for (int r = 0; r < self.rows + 4; r++) {
            self.tileGrid[r][0] = 0;
            self.tileGrid[r][1] = 0;
            self.tileGrid[r][self.columns + 2] = 0;
            self.tileGrid[r][self.columns + 3] = 0;
        }
        for (int c = 2; c < self.columns + 2; c++) {
            self.tileGrid[0][c] = 0;
            self.tileGrid[1][c] = 0;
            self.tileGrid[self.rows + 2][c] = 0;
            self.tileGrid[self.rows + 3][c] = 0;
        }

        // Fails at once when the sheet is not in the board's resource pool, because both collision
        // and drawing need its frame size.
        self.tileSprite = (SpriteSheet)
                ResourceManager.getInstance().getResource(tilesheetName, Board.resourcesPoolId);
        if (self.tileSprite == null)
            throw new RuntimeException("Couldn't load tiles sprite. Resource name: " + tilesheetName);

        // The frame's height gives the cell's world width and its width gives the world height,
        // matching the rotated buffer. For example, a frame 16 wide and 8 high makes cells 8 units
        // wide and 16 tall in world space.
        self.cellPixelWidth = self.tileSprite.frameHeight << FixedPoint.FIXED_SHIFT;
        self.cellPixelHeight = self.tileSprite.frameWidth << FixedPoint.FIXED_SHIFT;
        self.cellWidthUnits = self.cellPixelWidth >> FixedPoint.FIXED_SHIFT;
        self.cellHeightUnits = self.cellPixelHeight >> FixedPoint.FIXED_SHIFT;
        // Multiplication binds tighter than the shift, so this is (columns × frameHeight) <<
        // FIXED_SHIFT.
        self.pixelWidth = self.columns * self.tileSprite.frameHeight << FixedPoint.FIXED_SHIFT;
        self.pixelHeight = self.rows * self.tileSprite.frameWidth << FixedPoint.FIXED_SHIFT;

        return self;
    }

    // factory: colored mode
    public static DestructibleTileMap createColored(int originX, int originY,
            byte collisionMode, byte fillShape,
            int shapeHeight, int shapeWidth, int outlineColor,
            short tilesLeft, byte spawnChance,
            Board board,
            int cellWidth, int cellHeight,
            int[][] colorData, int edgeColor,
            String effectName, byte chainChance) {

        // colorData holds one color per cell as [row][column]; cellWidth and cellHeight arrive
        // already in fixed point, unlike createTiled, which derives them from whole-unit frames.
        DestructibleTileMap self = new DestructibleTileMap();
        self.initState(originX, originY, collisionMode, fillShape,
                shapeHeight, shapeWidth, outlineColor,
                tilesLeft, spawnChance, effectName, chainChance, board);

        self.columns = colorData[0].length;
        self.rows = colorData.length;
        self.edgeColor = edgeColor;
        // padded grid: two empty cells on every side
        // 0xFFFF00FF marks an empty cell
        final int PAD = 0xFFFF00FF;
        self.colorGrid = new int[self.rows + 4][self.columns + 4];

        // Each row's own length is copied at offset 2, so every row must be exactly as long as the
        // first.
        for (int r = 0; r < self.rows; r++)
            System.arraycopy(colorData[r], 0, self.colorGrid[r + 2], 2, colorData[r].length);

        // fill padding with empty cells
        for (int r = 0; r < self.rows + 4; r++) {
            self.colorGrid[r][0] = PAD;
            self.colorGrid[r][1] = PAD;
            self.colorGrid[r][self.columns + 2] = PAD;
            self.colorGrid[r][self.columns + 3] = PAD;
        }
        for (int c = 2; c < self.columns + 2; c++) {
            self.colorGrid[0][c] = PAD;
            self.colorGrid[1][c] = PAD;
            self.colorGrid[self.rows + 2][c] = PAD;
            self.colorGrid[self.rows + 3][c] = PAD;
        }

        // Here the width stays world width, with no swap, because the caller passes sizes in world
        // axes.
        self.cellPixelWidth = cellWidth;
        self.cellPixelHeight = cellHeight;
        self.cellWidthUnits = self.cellPixelWidth >> FixedPoint.FIXED_SHIFT;
        self.cellHeightUnits = self.cellPixelHeight >> FixedPoint.FIXED_SHIFT;
        // fixed-point size of the whole grid
        self.pixelWidth = (self.columns << FixedPoint.FIXED_SHIFT) * self.cellPixelWidth >> FixedPoint.FIXED_SHIFT;
        // Shifting the count up, multiplying and shifting back gives rows × cellHeight in fixed
        // point; for example 3 rows of 2.5-unit cells give 7.5 units.
        self.pixelHeight = (self.rows << FixedPoint.FIXED_SHIFT) * self.cellPixelHeight >> FixedPoint.FIXED_SHIFT;

        // compute centering offsets for shapes
        self.offsetX = ((cellHeight >> 1) - (shapeWidth >> 1)) >> FixedPoint.FIXED_SHIFT;
        // Each offset centers along one buffer axis, so offsetY pairs cellWidth (world x, buffer
        // vertical) with shapeHeight. For example, a 12-unit cell and an 8-unit shape give (6 - 4)
        // = 2 units.
        self.offsetY = ((cellWidth >> 1) - (shapeHeight >> 1)) >> FixedPoint.FIXED_SHIFT;

        return self;
    }

    /**
     * Shared by both factories; it sets everything except the grid, the cell sizes and tileSprite,
     * which the factory fills next.
     */
    private void initState(int originX, int originY,
            byte collisionMode, byte fillShape,
            int shapeHeight, int shapeWidth, int outlineColor,
            short tilesLeft, byte spawnChance, String effectName, byte chainChance, Board level) {
        this.originX = originX;
        this.originY = originY;
        this.collisionMode = collisionMode;
        this.fillShape = fillShape;
        this.shapeHeight = shapeHeight;
        this.shapeWidth = shapeWidth;
        this.outlineColor = outlineColor;
        this.tilesLeft = tilesLeft;
        this.spawnChance = spawnChance;
        this.effectName = effectName;
        this.chainChance = chainChance;
        this.level = level;
    }

    /**
     * Builds the buffer on the first call or after readState, then draws it with anchor 0, which
     * MIDP treats as top-left.
     */
    public final void paint(Graphics g) {
        if (needsRebuild) {
            rebuildImage();
            needsRebuild = false;
        }
        // World y becomes screen x and world x is reversed onto screen y. For example, with
        // originX at 10 units and a 30-unit width, the non-mirrored top edge is at 320 - 40 = 280;
        // mirrored mode swaps the roles of the two edges.
        if (GameplayScreen2.mirrored)
            g.drawImage(cachedImage, 240 - (originY + pixelHeight >> FixedPoint.FIXED_SHIFT),
                    originX >> FixedPoint.FIXED_SHIFT, 0);
        else
            g.drawImage(cachedImage, originY >> FixedPoint.FIXED_SHIFT,
                    320 - (originX + pixelWidth >> FixedPoint.FIXED_SHIFT), 0);
    }

    /**
     * Returns true when at least one cell was destroyed; the call may move the ball and, in mode
     * 1, reflect its velocity.
     */
    public final boolean collideMoving(Ball ball) {
        return resolveMoving(ball, false);
    }

    /**
     * probe is true only in the recursive call from the mode 1 bisection, where it stops a second
     * bisection when the tested point is inside a tile.
     */
    private boolean resolveMoving(Ball ball, boolean probe) {
        boolean hit = false;
        // The box test widens the data area by the radius; the two padding cells let the index
        // math below work for centers up to two cells outside it.
        if (ball.position.xCoord + ball.radius >= originX
                && ball.position.xCoord - ball.radius <= originX + pixelWidth
                && ball.position.yCoord + ball.radius >= originY
                && ball.position.yCoord - ball.radius <= originY + pixelHeight) {

            int gridRow;
            int gridCol;

            // Modes other than 0 and 1 do nothing and return false.
            switch (collisionMode) {
                // mode 0: sub-pixel sweep + neighborhood
                case 0: {
                    int speed = 0;
                    // Length of this frame's move, in fixed point.
                    int sweepStart = MathUtil.distance(ball.lastPosition, ball.position);
                    int cellMin = Math.min(cellPixelWidth, cellPixelHeight);
                    int s = 0;
                    Vector2.difference(ball.position, ball.lastPosition, tmpStep);

                    // A move longer than the smaller cell side is split so that no sub-step jumps
                    // over a cell. For example, 25 units with 10-unit cells gives a ratio of 2.5,
                    // rounded up to 3 steps of about 8.3 units.
                    if (sweepStart > cellMin) {
                        speed = (sweepStart << FixedPoint.FIXED_SHIFT) / cellMin;
                        // Adding FIXED_ONE - 1 before shifting rounds the fixed-point ratio up to
                        // a whole step count.
                        int steps = (speed + (FixedPoint.FIXED_ONE - 1)) >> FixedPoint.FIXED_SHIFT;
                        speed = (sweepStart << FixedPoint.FIXED_SHIFT) / (steps << FixedPoint.FIXED_SHIFT);
                        tmpStep.normalizeFast();
                        tmpStep.scale(speed);
                        // The ball is replayed from lastPosition, so after the loop it rests at
                        // the end of the last sub-step rather than exactly where it started the
                        // call.
                        ball.position.set(ball.lastPosition);
                        for (s = 0; s < steps; s++) {
                            ball.position.add(tmpStep);
                            // Padded index: the two-cell pad is added before dividing. For
                            // example, 25 units below originY with 10-unit cells gives (25 + 20) /
                            // 10 = 4, which is data row 2.
                            gridRow = (((ball.position.yCoord - originY) + (cellPixelHeight << 1)) >> FixedPoint.FIXED_SHIFT) / cellHeightUnits;
                            gridCol = (((ball.position.xCoord - originX) + (cellPixelWidth << 1)) >> FixedPoint.FIXED_SHIFT) / cellWidthUnits;
                            // Center of the cell up and left of the ball's cell: padded index
                            // gridCol - 1 is data column gridCol - 3, plus half a cell.
                            int cellX_start = originX + ((gridCol - 3) * cellWidthUnits << FixedPoint.FIXED_SHIFT) + (cellPixelWidth >> 1);
                            int cellY = originY + ((gridRow - 3) * cellHeightUnits << FixedPoint.FIXED_SHIFT) + (cellPixelHeight >> 1);
                            tmpCell.setXY(cellX_start, cellY);
                            // Tests the 3×3 block; tmpCell moves one cell per dc and returns to
                            // the start column per dr, so it always holds the center of (gridRow +
                            // dr, gridCol + dc).
                            for (int dr = -1; dr <= 1; dr++) {
                                for (int dc = -1; dc <= 1; dc++) {
                                    // An occupied cell counts as a circle of diameter shapeHeight.
                                    // Every overlapping cell is destroyed, with no early exit, and
                                    // mode 0 never changes the ball's velocity.
                                    if (!isSolid(gridRow + dr, gridCol + dc)
                                            && MathUtil.distance(ball.position, tmpCell) < ball.radius + (shapeHeight >> 1)) {
                                        destroyTileAt(gridRow + dr, gridCol + dc);
                                        hit = true;
                                    }
                                    tmpCell.xCoord += cellPixelWidth;
                                }
                                tmpCell.yCoord += cellPixelHeight;
                                tmpCell.xCoord = cellX_start;
                            }
                        }
                    } else {
                        // A short move runs a single step of the whole displacement, which puts
                        // the ball back on its current position.
                        ball.position.set(ball.lastPosition);
                        for (s = 0; s < 1; s++) {
                            ball.position.add(tmpStep);
                            gridRow = (((ball.position.yCoord - originY) + (cellPixelHeight << 1)) >> FixedPoint.FIXED_SHIFT) / cellHeightUnits;
                            gridCol = (((ball.position.xCoord - originX) + (cellPixelWidth << 1)) >> FixedPoint.FIXED_SHIFT) / cellWidthUnits;
                            int cellX_start = originX + ((gridCol - 3) * cellWidthUnits << FixedPoint.FIXED_SHIFT) + (cellPixelWidth >> 1);
                            int cellY = originY + ((gridRow - 3) * cellHeightUnits << FixedPoint.FIXED_SHIFT) + (cellPixelHeight >> 1);
                            tmpCell.setXY(cellX_start, cellY);
                            for (int dr = -1; dr <= 1; dr++) {
                                for (int dc = -1; dc <= 1; dc++) {
                                    if (!isSolid(gridRow + dr, gridCol + dc)
                                            && MathUtil.distance(ball.position, tmpCell) < ball.radius + (shapeHeight >> 1)) {
                                        destroyTileAt(gridRow + dr, gridCol + dc);
                                        hit = true;
                                    }
                                    tmpCell.xCoord += cellPixelWidth;
                                }
                                tmpCell.yCoord += cellPixelHeight;
                                tmpCell.xCoord = cellX_start;
                            }
                        }
                    }
                    break;
                }

                // mode 1: swept + directional bounce
                case 1: {
                    gridRow = (((ball.position.yCoord - originY) + (cellPixelHeight << 1)) >> FixedPoint.FIXED_SHIFT) / cellHeightUnits;
                    gridCol = (((ball.position.xCoord - originX) + (cellPixelWidth << 1)) >> FixedPoint.FIXED_SHIFT) / cellWidthUnits;

                    // A false result here means the ball's center sits inside an occupied cell.
                    // The face and corner checks below run only when the center is in an empty
                    // cell.
                    if (!isSolid(gridRow, gridCol)) {
                        if (probe)
                            return false;
                        // bisect between the last and the current position
                        scratchA.set(ball.lastPosition);
                        scratchB.set(ball.position);
                        int dist = MathUtil.distance(scratchA, scratchB);
                        // The loop runs once per whole unit of distance and at least once, because
                        // the do-while tests after the body; for example, a half-unit move runs
                        // once.
                        int iter = dist >> FixedPoint.FIXED_SHIFT;
                        do {
                            ball.position.setXY(
                                    scratchA.xCoord + scratchB.xCoord >> 1,
                                    scratchA.yCoord + scratchB.yCoord >> 1);
                            int nr = (((ball.position.yCoord - originY) + (cellPixelHeight << 1)) >> FixedPoint.FIXED_SHIFT) / cellHeightUnits;
                            int nc = (((ball.position.xCoord - originX) + (cellPixelWidth << 1)) >> FixedPoint.FIXED_SHIFT) / cellWidthUnits;
                            // The probe returns false at once if the midpoint is inside a tile;
                            // otherwise it runs the face and corner checks there and destroys
                            // cells as it finds them, and the first hit ends the search.
                            hit = resolveMoving(ball, true);
                            if (hit)
                                return hit;
                            Vector2 half;
                            // Keeps scratchA in an empty cell and scratchB in an occupied one,
                            // halving the gap each pass. If no pass hits, the ball stays at the
                            // last midpoint and false is returned.
                            if (!isSolid(nr, nc)) {
                                scratchB.xCoord = ball.position.xCoord;
                                half = scratchB;
                            } else {
                                scratchA.xCoord = ball.position.xCoord;
                                half = scratchA;
                            }
                            half.yCoord = ball.position.yCoord;
                        } while (--iter > 0);
                        return hit;
                    }
                    int ballXStart;
                    // Left neighbour occupied: the shared edge is the current cell's left side,
                    // originX + (gridCol - 2) cells. Crossing it pushes the ball back, flips the x
                    // velocity and destroys that neighbour.
                    if (!isSolid(gridRow, gridCol - 1)) {
                        ballXStart = originX + ((gridCol - 2) * cellWidthUnits << FixedPoint.FIXED_SHIFT);
                        if (ball.position.xCoord - ball.radius < ballXStart) {
                            ball.position.xCoord = ballXStart + ball.radius;
                            ball.velocity.setXY(-ball.velocity.xCoord, ball.velocity.yCoord);
                            destroyTileAt(gridRow, gridCol - 1);
                            hit = true;
                        }
                    } else {
                        // Corner case: a diagonal cell is bounced off as a point only when both
                        // cells between it and the ball are empty. The point sits one unit into
                        // that diagonal cell, and each corner passes its own extent signs.
                        if (!isSolid(gridRow - 1, gridCol - 1) && isSolid(gridRow - 1, gridCol)) {
                            tmpPosition.setXY(originX + ((gridCol - 2) * cellWidthUnits - 1 << FixedPoint.FIXED_SHIFT),
                                    originY + ((gridRow - 2) * cellHeightUnits - 1 << FixedPoint.FIXED_SHIFT));
                            tmpExtent.setXY(181, 181);
                            if (GameHelper.bounceOffPoint(ball, tmpPosition, tmpExtent)) {
                                destroyTileAt(gridRow - 1, gridCol - 1);
                                hit = true;
                            }
                        }
                        if (!isSolid(gridRow + 1, gridCol - 1) && isSolid(gridRow + 1, gridCol)) {
                            tmpPosition.setXY(originX + ((gridCol - 2) * cellWidthUnits - 1 << FixedPoint.FIXED_SHIFT),
                                    originY + ((gridRow - 1) * cellHeightUnits << FixedPoint.FIXED_SHIFT));
                            tmpExtent.setXY(181, -181);
                            if (GameHelper.bounceOffPoint(ball, tmpPosition, tmpExtent)) {
                                destroyTileAt(gridRow + 1, gridCol - 1);
                                hit = true;
                            }
                        }
                    }
                    // Right neighbour: the edge is the current cell's right side, one cell past
                    // the left edge used above.
                    if (!isSolid(gridRow, gridCol + 1)) {
                        ballXStart = originX + ((gridCol - 1) * cellWidthUnits << FixedPoint.FIXED_SHIFT);
                        if (ball.position.xCoord + ball.radius >= ballXStart) {
                            ball.position.xCoord = ballXStart - ball.radius;
                            ball.velocity.setXY(-ball.velocity.xCoord, ball.velocity.yCoord);
                            destroyTileAt(gridRow, gridCol + 1);
                            hit = true;
                        }
                    } else {
                        if (!isSolid(gridRow - 1, gridCol + 1) && isSolid(gridRow - 1, gridCol)) {
                            tmpPosition.setXY(originX + ((gridCol - 1) * cellWidthUnits << FixedPoint.FIXED_SHIFT),
                                    originY + ((gridRow - 2) * cellHeightUnits - 1 << FixedPoint.FIXED_SHIFT));
                            tmpExtent.setXY(-181, 181);
                            if (GameHelper.bounceOffPoint(ball, tmpPosition, tmpExtent)) {
                                destroyTileAt(gridRow - 1, gridCol + 1);
                                hit = true;
                            }
                        }
                        if (!isSolid(gridRow + 1, gridCol + 1) && isSolid(gridRow + 1, gridCol)) {
                            tmpPosition.setXY(originX + ((gridCol - 1) * cellWidthUnits << FixedPoint.FIXED_SHIFT),
                                    originY + ((gridRow - 1) * cellHeightUnits << FixedPoint.FIXED_SHIFT));
                            tmpExtent.setXY(-181, -181);
                            if (GameHelper.bounceOffPoint(ball, tmpPosition, tmpExtent)) {
                                destroyTileAt(gridRow + 1, gridCol + 1);
                                hit = true;
                            }
                        }
                    }
                    // The vertical faces reuse ballXStart as a y edge, so a ball near a corner can
                    // be pushed and reflected on both axes in one call.
                    if (!isSolid(gridRow - 1, gridCol)) {
                        ballXStart = originY + ((gridRow - 2) * cellHeightUnits << FixedPoint.FIXED_SHIFT);
                        if (ball.position.yCoord - ball.radius < ballXStart) {
                            ball.position.yCoord = ballXStart + ball.radius;
                            ball.velocity.setXY(ball.velocity.xCoord, -ball.velocity.yCoord);
                            destroyTileAt(gridRow - 1, gridCol);
                            hit = true;
                        }
                    }
                    // Bottom face at the current cell's lower edge; the ball's lower extent
                    // touching it counts as contact.
                    if (!isSolid(gridRow + 1, gridCol)) {
                        ballXStart = originY + ((gridRow - 1) * cellHeightUnits << FixedPoint.FIXED_SHIFT);
                        if (ball.position.yCoord + ball.radius >= ballXStart) {
                            ball.position.yCoord = ballXStart - ball.radius;
                            ball.velocity.setXY(ball.velocity.xCoord, -ball.velocity.yCoord);
                            destroyTileAt(gridRow + 1, gridCol);
                            hit = true;
                        }
                    }
                    break;
                }
            }
        }
        return hit;
    }

    // destroy a single tile cell, with optional chain propagation
    // propagateChain=true means we're being called from a chain - skip effects and further chaining
    private void destroyTile(int row, int col, boolean propagateChain) {
        // Board counters change for every destroyed cell, chained ones included.
        level.blockHitPointsLeft--;
        if (colorGrid != null) colorGrid[row][col] = 0xFFFF00FF;
        else tileGrid[row][col] = 0;
        // Repaints only this cell in the cached buffer, so no full rebuild is needed.
        clearCellImage(row, col);
        Board.showTargetHealth((byte) 0);

        if (!propagateChain) {
            // World center of the cell; padded index 2 is data column 0, hence col - 2.
            int wx = originX + ((col - 2) * cellWidthUnits << FixedPoint.FIXED_SHIFT) + (cellPixelWidth >> 1);
            int wy = originY + ((row - 2) * cellHeightUnits << FixedPoint.FIXED_SHIFT) + (cellPixelHeight >> 1);

            // spawn bonus
            if (Math.abs(RandomUtil.random.nextInt()) % 100 < spawnChance)
                level.trySpawnBonus(wx, wy);

            // The effect sprite is spawned at the cell center on direct hits only.
            level.addSprite(effectName, wx, wy, false);
        }

        GameplayScreen2.addScore(3);
        // When the last cell goes, the map queues its own removal and returns before any chaining.
        tilesLeft--;
        if (tilesLeft <= 0) {
            level.queueTileMapRemoval(this);
            return;
        }

        // chain propagation - only in mode 1, only from direct hits (not recursive calls)
        if (!propagateChain && collisionMode == 1) {
            // Walks the 3×3 block around the cell. The center is already empty and is skipped, and
            // each occupied neighbour falls with chainChance percent odds; for example, 30 passes
            // on rolls 0 to 29.
            for (int dr = -1; dr <= 1; dr++) {
                for (int dc = -1; dc <= 1; dc++) {
                    if (!isSolid(row + dr, col + dc)) {
                        if (Math.abs(RandomUtil.random.nextInt()) % 100 < chainChance)
                            destroyTile(row + dr, col + dc, true);
                    }
                }
            }
        }
    }

    /**
     * Entry point for direct hits: effects, bonus rolls and chaining all apply.
     */
    private void destroyTileAt(int row, int col) {
        destroyTile(row, col, false);
    }

    /**
     * Only the cell under the bullet's center is tested, so at most one cell breaks per call, and
     * bullet.onHit runs only on a hit.
     */
    public final boolean collideProjectile(Bullet bullet) {
        // Weapon types 17 and 18 pass through while they have no target.
        if ((bullet.weaponType == 17 || bullet.weaponType == 18) && bullet.target == null)
            return false;

        if (bullet.position.xCoord + bullet.radius >= originX
                && bullet.position.xCoord - bullet.radius <= originX + pixelWidth
                && bullet.position.yCoord + bullet.radius >= originY
                && bullet.position.yCoord - bullet.radius <= originY + pixelHeight) {

            // Same padded-index mapping as in resolveMoving.
            int row = (((bullet.position.yCoord - originY) + (cellPixelHeight << 1)) >> FixedPoint.FIXED_SHIFT) / cellHeightUnits;
            int col = (((bullet.position.xCoord - originX) + (cellPixelWidth << 1)) >> FixedPoint.FIXED_SHIFT) / cellWidthUnits;

            if (!isSolid(row, col)) {
                tmpCell.setXY(originX + ((col - 2) * cellWidthUnits << FixedPoint.FIXED_SHIFT) + (cellPixelWidth >> 1),
                        originY + ((row - 2) * cellHeightUnits << FixedPoint.FIXED_SHIFT) + (cellPixelHeight >> 1));
                if (MathUtil.distance(bullet.position, tmpCell) < bullet.radius + (shapeHeight >> 1)) {
                    destroyTileAt(row, col);
                    bullet.onHit();
                    return true;
                }
            }
        }
        return false;
    }

    // true for an empty cell or one outside the grid
    private boolean isSolid(int row, int col) {
        // The mode is chosen by tileSprite being null. Indices outside the padded array also
        // return true, so callers can test a neighbour past the padding without checking bounds.
        if (tileSprite == null) {
            // colored mode - 0xFFFF00FF marks an empty cell
            if (row >= 0 && row < colorGrid.length
                    && col >= 0 && col < colorGrid[row].length) {
                if (colorGrid[row][col] == 0xFFFF00FF)
                    return true;
                return false;
            }
            return true;
        }
        // tileset mode
        if (row >= 0 && row < tileGrid.length
                && col >= 0 && col < tileGrid[row].length) {
            if (tileGrid[row][col] == 0)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Does nothing before the first rebuild, because rebuildImage draws from the grid and will
     * already leave the cell out.
     */
    private void clearCellImage(int row, int col) {
        if (cachedImage == null)
            return;

        Graphics g = cachedImage.getGraphics();
        // Top-left of the cell in whole world units.
        int wx = originX + ((col - 2) * cellWidthUnits << FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT;
        int wy = originY + ((row - 2) * cellHeightUnits << FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT;
        // Clip sizes are in buffer axes and start one pixel larger, because a MIDP drawRect of
        // width w covers w + 1 pixels, so a cell's edge line reaches one pixel past the cell.
        int clipW = cellHeightUnits + 1;
        int clipH = cellWidthUnits + 1;
        int offX, offY, bgX, bgY;

        // Buffer coordinates are screen coordinates minus the buffer's screen position from paint.
        // For example, when not mirrored, wy = 50 with originY at 40 units gives offX = 10.
        if (GameplayScreen2.mirrored) {
            bgY = wx; bgX = 240 - wy - cellHeightUnits;
            offY = bgY - (originX >> FixedPoint.FIXED_SHIFT);
            offX = bgX - (240 - (originY + pixelHeight >> FixedPoint.FIXED_SHIFT));
            // With edge lines on, each side that faces an occupied neighbour is pulled in one
            // pixel so that neighbour's border survives. The mirrored buffer is turned, so row + 1
            // and col - 1 move the offset there.
            if (edgeColor != 0xFFFF00FF) {
                if (!isSolid(row + 1, col)) {
                    offX++;
                    clipW--;
                }
                if (!isSolid(row, col - 1)) {
                    offY++;
                    clipH--;
                }
                if (!isSolid(row - 1, col)) {
                    clipW--;
                }
                if (!isSolid(row, col + 1)) {
                    clipH--;
                }
            } else {
                // Without edge lines, the clip shrinks back to exactly one cell.
                clipW--;
                clipH--;
            }
        } else {
            bgX = wy; bgY = 320 - wx - cellWidthUnits;
            offX = bgX - (originY >> FixedPoint.FIXED_SHIFT);
            offY = bgY - (320 - (originX + pixelWidth >> FixedPoint.FIXED_SHIFT));
            if (edgeColor != 0xFFFF00FF) {
                // When not mirrored, row - 1 lies at lower buffer x and col + 1 at lower buffer y,
                // so those two neighbours move the offset.
                if (!isSolid(row - 1, col)) {
                    offX++;
                    clipW--;
                }
                if (!isSolid(row, col + 1)) {
                    offY++;
                    clipH--;
                }
                if (!isSolid(row + 1, col)) {
                    clipW--;
                }
                if (!isSolid(row, col - 1)) {
                    clipH--;
                }
            } else {
                clipW--;
                clipH--;
            }
        }

        // Repaints with the same background source that rebuildImage uses; any other background
        // type leaves the old pixels.
        switch (level.backgroundType) {
            case 0:
                g.setColor(level.backgroundColor);
                g.fillRect(offX, offY, clipW, clipH);
                return;
            case 1:
                // Shifts the layer by minus the buffer's screen position so the clipped paint
                // matches what lies behind the cell on screen, then resets it to the origin
                // afterwards.
                if (GameplayScreen2.mirrored)
                    level.backgroundLayer.setPosition(-(240 - (originY + pixelHeight >> FixedPoint.FIXED_SHIFT)), -(originX >> FixedPoint.FIXED_SHIFT));
                else
                    level.backgroundLayer.setPosition(-(originY >> FixedPoint.FIXED_SHIFT), -(320 - (originX + pixelWidth >> FixedPoint.FIXED_SHIFT)));
                // Image.getGraphics returns a new Graphics on each call, so this clip does not
                // carry over to later drawing.
                g.setClip(offX, offY, clipW, clipH);
                level.backgroundLayer.paint(g);
                ((Layer) level.backgroundLayer).setPosition(0, 0);
                return;
            case 2:
                int mirrorXOffset = 0;
                if (GameplayScreen2.mirrored) {
                    // Turns the mirrored position back into unmirrored image coordinates one pixel
                    // over. For example, wy = 50 with 10-unit cells gives bgX = 180, then 240 -
                    // 180 - 10 - 1 = 49.
                    bgX = 240 - bgX - cellHeightUnits - 1;
                    bgY = 320 - bgY - cellWidthUnits - 1;
                    // Transform 3 is Sprite.TRANS_ROT180 in MIDP, which turns the sampled region
                    // to match the mirrored view.
                    mirrorXOffset = 3;
                }
                // Clamps the source corner so that a cell plus one pixel fits inside the
                // background image.
                bgX = Math.max(0, bgX);
                bgY = Math.max(0, bgY);
                bgX = Math.min(level.backgroundImage.getWidth() - cellHeightUnits - 1, bgX);
                bgY = Math.min(level.backgroundImage.getHeight() - cellWidthUnits - 1, bgY);
                try {
                    g.drawRegion(level.backgroundImage, bgX, bgY, clipW, clipH, mirrorXOffset, offX, offY, 0);
                } catch (IllegalArgumentException e) {
                    // region outside the background image: leave the cell as it is
                }
                return;
        }
    }

    /**
     * Draws background, then every occupied cell, then outlines into a fresh buffer. It reads the
     * current grid, so cells emptied by readState or earlier hits are left out.
     */
    private void rebuildImage() {
        bufferWidth = (pixelHeight >> FixedPoint.FIXED_SHIFT) + 1;
        bufferHeight = (pixelWidth >> FixedPoint.FIXED_SHIFT) + 1;
        cachedImage = Image.createImage(bufferWidth, bufferHeight);
        Graphics g = cachedImage.getGraphics();

        // draw background first
        switch (level.backgroundType) {
            case 0:
                g.setColor(level.backgroundColor);
                g.fillRect(0, 0, bufferWidth, bufferHeight);
                break;
            case 1:
                if (GameplayScreen2.mirrored)
                    level.backgroundLayer.setPosition(-(240 - (originY + pixelHeight >> FixedPoint.FIXED_SHIFT)), -(originX >> FixedPoint.FIXED_SHIFT));
                else
                    level.backgroundLayer.setPosition(-(originY >> FixedPoint.FIXED_SHIFT), -(320 - (originX + pixelWidth >> FixedPoint.FIXED_SHIFT)));
                level.backgroundLayer.paint(g);
                ((Layer) level.backgroundLayer).setPosition(0, 0);
                break;
            case 2:
                int regionW = (pixelHeight >> FixedPoint.FIXED_SHIFT) + 1;
                int regionH = (pixelWidth >> FixedPoint.FIXED_SHIFT) + 1;
                // The source corner is the buffer's own screen position from paint's non-mirrored
                // branch; mirrored mode steps back one pixel and samples rotated.
                int bgSrcX = originY >> FixedPoint.FIXED_SHIFT;
                int bgSrcY = 320 - (originX + pixelWidth >> FixedPoint.FIXED_SHIFT);
                int mirrorXOffset = 0;
                if (GameplayScreen2.mirrored) {
                    bgSrcX--;
                    bgSrcY--;
                    mirrorXOffset = 3;
                }
                bgSrcX = Math.max(0, bgSrcX);
                bgSrcY = Math.max(0, bgSrcY);
                // Clamped by cell size as in clearCellImage; a region that still runs past the
                // image makes drawRegion throw, and the catch below handles that.
                bgSrcX = Math.min(level.backgroundImage.getWidth() - cellHeightUnits - 1, bgSrcX);
                bgSrcY = Math.min(level.backgroundImage.getHeight() - cellWidthUnits - 1, bgSrcY);
                try {
                    g.drawRegion(level.backgroundImage, bgSrcX, bgSrcY, regionW, regionH, mirrorXOffset, 0, 0, 0);
                } catch (IllegalArgumentException e) {
                    // region outside the background image: keep the buffer as it is
                }
                break;
        }

        // draw tiles/shapes
        int flipFlag = 0;
        int stepX = cellHeightUnits;
        int stepY = cellWidthUnits;
        int startX;
        int startY;
        int restoreX;
        int restoreY;

        // Mirrored drawing starts at the far corner with negative steps and flip 3, which turns
        // the whole grid half a turn inside the buffer.
        if (GameplayScreen2.mirrored) {
            flipFlag = 3;
            startX = (pixelHeight >> FixedPoint.FIXED_SHIFT) - cellHeightUnits;
            startY = (pixelWidth >> FixedPoint.FIXED_SHIFT) - cellWidthUnits;
            stepX = -stepX;
            stepY = -stepY;
        } else {
            startX = FixedPoint.FIXED_ZERO;
            startY = FixedPoint.FIXED_ZERO;
        }
        restoreX = startX;
        restoreY = startY;

        if (tileSprite == null) {
            // colored mode - draw filled shapes
            startX += offsetX;
            // restoreY gets no offset because only the outline pass reads it. restoreX does get
            // one, since it resets startX for each column, and the outline pass removes it again.
            startY += offsetY;
            restoreX += offsetX;

            switch (fillShape) {
                case 0: // rectangle
                    // Columns run from last to first so the highest world x lands at the top of
                    // the buffer, matching the reversed screen y in paint; rows advance along
                    // buffer x.
                    for (int c = columns + 1; c >= 2; c--) {
                        for (int r = 2; r < rows + 2; r++) {
                            if (colorGrid[r][c] != 0xFFFF00FF) {
                                g.setColor(colorGrid[r][c]);
                                // Fill and outline sizes come from the shape, not the cell, and
                                // the offsets keep the shape centered.
                                g.fillRect(startX, startY, shapeWidth >> FixedPoint.FIXED_SHIFT, shapeHeight >> FixedPoint.FIXED_SHIFT);
                                if (edgeColor != 0xFFFF00FF) {
                                    g.setColor(edgeColor);
                                    g.drawRect(startX, startY, shapeWidth >> FixedPoint.FIXED_SHIFT, shapeHeight >> FixedPoint.FIXED_SHIFT);
                                }
                            }
                            startX += stepX;
                        }
                        startY += stepY;
                        startX = restoreX;
                    }
                    break;
                case 1: // circle
                    for (int c = columns + 1; c >= 2; c--) {
                        for (int r = 2; r < rows + 2; r++) {
                            if (colorGrid[r][c] != 0xFFFF00FF) {
                                g.setColor(colorGrid[r][c]);
                                g.fillArc(startX, startY, shapeWidth >> FixedPoint.FIXED_SHIFT, shapeHeight >> FixedPoint.FIXED_SHIFT, 0, 360);
                                if (edgeColor != 0xFFFF00FF) {
                                    g.setColor(edgeColor);
                                    g.drawArc(startX, startY, shapeWidth >> FixedPoint.FIXED_SHIFT, shapeHeight >> FixedPoint.FIXED_SHIFT, 0, 360);
                                }
                            }
                            startX += stepX;
                        }
                        startY += stepY;
                        startX = restoreX;
                    }
                    break;
            }
        } else {
            // tileset mode
            for (int c = columns + 1; c >= 2; c--) {
                for (int r = 2; r < rows + 2; r++) {
                    // Tile value v draws frame v - 1. Zero is empty, and negative values from
                    // wrapped bytes are skipped here even though isSolid counts them as occupied.
                    if (tileGrid[r][c] > 0)
                        tileSprite.drawFrameTransformed(g, startX, startY, tileGrid[r][c] - 1, flipFlag);
                    startX += stepX;
                }
                startY += stepY;
                startX = restoreX;
            }
        }

        // draw outline if enabled
        if (outlineColor != 0xFFFF00FF) {
            // Outlines trace whole cells, so the shape-centering offset comes back out first.
            if (tileSprite == null)
                restoreX -= offsetX;
            startX = restoreX;
            startY = restoreY;
            g.setColor(outlineColor);
            for (int c = columns + 1; c >= 2; c--) {
                for (int r = 2; r < rows + 2; r++) {
                    // Cell size minus one, since drawRect covers one pixel more than its width.
                    if (!isSolid(r, c))
                        g.drawRect(startX, startY, cellHeightUnits - 1, cellWidthUnits - 1);
                    startX += stepX;
                }
                startY += stepY;
                startX = restoreX;
            }
        }
    }

    /**
     * Writes tilesLeft, then a count taken as rows × columns - tilesLeft, then one padded row and
     * column per empty data cell. For example, a 4×5 grid with 17 left writes a count of 3; the
     * count comes from tilesLeft, not from the cells found.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeShort(tilesLeft);
        stream.writeShort((short) (rows * columns - tilesLeft));
        for (int r = 2; r < rows + 2; r++)
            for (int c = 2; c < columns + 2; c++)
                if ((colorGrid != null && colorGrid[r][c] == 0xFFFF00FF)
                        || (tileGrid != null && tileGrid[r][c] == 0)) {
                    // Indices take one byte each, and readByte returns them signed, so only values
                    // up to 127 read back unchanged.
                    stream.writeByte(r);
                    stream.writeByte(c);
                }
    }

    /**
     * Reads the layout writeState produced, into a map built from the same data. It only empties
     * the listed cells and never refills others, and needsRebuild makes the next paint redraw the
     * whole buffer instead of patching cells.
     */
    public final void readState(DataInputStream stream) throws IOException {
        tilesLeft = stream.readShort();
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            byte r = stream.readByte();
            byte c = stream.readByte();
            if (colorGrid != null)
                colorGrid[r][c] = 0xFFFF00FF;
            else
                tileGrid[r][c] = 0;
        }
        needsRebuild = true;
    }

    /**
     * -1 unless a caller sets id.
     */
    public final byte getSaveId() {
        return id;
    }
}
