/*
 * Loads one level from a board resource, then runs, paints and saves it. The static loader reads a
 * header of group counts, builds pools of reusable balls, bullets and bonuses, and decodes tagged
 * records into blocks, barriers, tile maps, unit groups and lasers. It then recounts what must be
 * destroyed to win. Live objects sit in two arrays of Vectors that mostly share the same Vector
 * instances: objectLists drives ticking and collision through activeListIndices, and layerLists
 * drives painting through drawOrder. Each update ticks everything, runs collide, applies the
 * removal queues filled during the frame, then checks for a win and only otherwise for a loss.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public final class Board {

    public static final int originX = FixedPoint.ZERO;
    /**
     * Sizes are 320 and 240 pixels in fixed point, but the 320 extent is used along the board's x
     * axis: the quake bonus drops at half of screenHeight, and text is centred on x 160.
     */
    public static final int screenHeight = 320 << FixedPoint.SHIFT;
    public static final int originY = FixedPoint.ZERO;
    public static final int screenWidth = 240 << FixedPoint.SHIFT;
    /**
     * Fade length in fixed point: FixedPoint.ONE plus 35 shifted up twice and divided by
     * DECIMAL_SCALE. Both end screens start fadeTimer one DELTA above this value and count it down
     * in update.
     */
    private static final int fadeDuration = FixedPoint.ONE + (35 << FixedPoint.SHIFT << FixedPoint.SHIFT) / FixedPoint.DECIMAL_SCALE;
    /**
     * Number of tagged parameters that follow each attachment type byte in readAttachment. Type 0
     * has none, types 1, 2 and 3 have 9, 11 and 10, and type 4 (child links) has one. A type byte
     * outside 0..4 indexes past the array and throws.
     */
    private static final byte[] attachmentParamCounts = new byte[]{0, 9, 11, 10, 1};
    /**
     * Time between rare bonus drops once few hit points remain. quakeTimer starts at half of this,
     * so the first drop comes after half an interval.
     */
    private static final int quakeInterval = 14 << FixedPoint.SHIFT;
    /**
     * Shared by all boards. loadBoard zeroes all seven entries, and serialize and deserialize
     * carry them with the rest of the state.
     */
    public static final byte[] statCounters = new byte[7];
    /**
     * Pool holding this board's resources; -1 means none is set. release removes the pool only
     * when it is set, and addSprite and deserialize use it for sprites that are not shared.
     */
    public static short resourcesPoolId = -1;
    public Ship paddle;
    /**
     * Counts the balls flagged inPlay, which splitBall sets on its partners; spawnBall adds balls
     * with the flag off. The list size minus this count is the number of regular balls, which
     * spawnBall caps and checkLoss watches.
     */
    private byte ballsInPlay = 0;
    /**
     * Free pools. Items are taken from the end, and removeQueued returns them only after they
     * actually leave a live list. freeBullets stays null when the board has no bullets, and
     * freeBonuses stays null when the bonus mask is empty.
     */
    private Vector freeBalls;
    private Vector freeBonuses;
    private Vector freeBullets;
    /**
     * Distinct sprite animation resources that have spawned overlay items. Each is added once,
     * then updated by updateOverlays and painted every frame.
     */
    private Vector sprites;
    /**
     * One bit per bonus type the board may drop, with bit n meaning type n. bonusCount holds the
     * number of set bits, so trySpawnBonus can pick one of them uniformly.
     */
    private long bonusMask;
    private byte bonusCount;
    /**
     * Set when the file byte is zero. It enables the barrier-against-barrier pass at the end of
     * collide.
     */
    private boolean pairInteractions;
    /**
     * Live objects by role: 0 balls, 1 bullets, 2 blocks, 3 unit groups, 4 bonuses handed to
     * addBonus, 5 bonuses spawned by spawnBonus, 6 barriers, 7 lasers. A slot stays null when the
     * board has none of that kind, except the balls list, which loadBoard always creates.
     */
    private Vector[] objectLists;
    /**
     * Indices of the non-null objectLists slots in ascending order. update ticks the lists in this
     * order every frame.
     */
    private byte[] activeListIndices;
    /**
     * Paint layers: 0 tile maps, 1 unit groups, 2 blocks, 3 barriers, 4 lasers, 5 spawned bonuses,
     * 6 bullets, 7 balls. Every slot but 0 aliases an objectLists Vector, so a removal from one is
     * seen by both. objectLists slot 4 has no layer and is never painted.
     */
    private Vector[] layerLists;
    /**
     * Indices of the non-null layerLists slots in ascending order, so tile maps are painted first
     * and balls last.
     */
    private byte[] drawOrder;
    /**
     * Removal queues filled during a frame and emptied by removeQueued after collide. Each queue
     * is created only together with the list it drains, so it is null exactly when that kind is
     * absent, except the ball queue, which always exists.
     */
    private Vector ballsToRemove;
    private Vector bonusesToRemove;
    private Vector powerupsToRemove;
    private Vector blocksToRemove;
    private Vector barriersToRemove;
    private Vector unitGroupsToRemove;
    private Vector tileMapsToRemove;
    private Vector bulletsToRemove;
    private Vector lasersToRemove;
    /**
     * Five fixed blocks kept outside every list. A blocker whose hit points are zero or below is
     * skipped by update, paint and collide.
     */
    private Block[] blockers;
    /**
     * Board x of a vertical divider line, with -1 meaning none. When a divider is present, its
     * colour follows it in the file, and each laser receives its x in fixed point.
     */
    private short dividerX = (short) -1;
    private int dividerColor = 0;
    public short messageX;
    public short messageY;
    /**
     * Background kind from the file: 0 is a solid colour, 1 a tiled image, anything else a single
     * image. It selects the branch taken in paint and paintRegion.
     */
    public int backgroundColor = 0;
    public TiledLayer backgroundLayer;
    public Image backgroundImage;
    private int backgroundWidth;
    private int backgroundHeight;
    public byte backgroundType = 0;
    /**
     * blocksLeft counts the destructible objects still needed to win. blockHitPointsLeft counts
     * the same objects, except that each tile map contributes its remaining tiles. loadBoard
     * recomputes both, the queue methods decrement them, and checkWin ends the level when
     * blocksLeft reaches zero.
     */
    public byte blocksLeft;
    public short blockHitPointsLeft;
    private StringBuffer statusText;
    private StringBuffer endMessage;
    private boolean isGameOverScreen;
    /**
     * fadePixels holds the overlay colours for the end screen, fadeTimer counts down the fade, and
     * messageTimer counts down how long statusText stays visible.
     */
    private int[] fadePixels;
    private int fadeTimer;
    private int messageTimer;
    private boolean quakeEnabled;
    /**
     * Starts at half an interval, so the first quake drop comes sooner than the later ones.
     */
    private int quakeTimer = quakeInterval >> 1;
    private boolean rareBonusSpawned;
    public boolean gameOver;
    /**
     * Hit-point level at or below which quake drops begin: 3, 2 or 1 for difficulty 0, 1 or 2.
     */
    private byte quakeThreshold;
    private SpriteSheet fontNormal = (SpriteSheet) ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId);
    private SpriteSheet fontInGame;
    /**
     * Static state for the compact layout. When it is on, blocks are also drawn into shadowImage,
     * which is sized from their bounding box with corner minX, minY. paint then draws that image
     * and skips the block layer in its draw-order loop.
     */
    public static boolean compactLayout;
    public static Image shadowImage;
    public static int minX;
    public static int minY;
    public static int shadowHeight;
    public static int shadowWidth;

    /**
     * Builds a board from the named resource; the pool id becomes the static resourcesPoolId used
     * by later lookups. The file is read strictly in order: header counts, divider, background,
     * paddle colour, gravity, message row, bonus mask and flags, then the group sections in a
     * fixed sequence. Any IOException becomes a RuntimeException, and the reader is closed in
     * every case.
     */
    public static Board loadBoard(String boardResource, short resourcePoolId) {
        Board board = new Board();
        resourcesPoolId = resourcePoolId;
        board.fontInGame = (SpriteSheet) ResourceManager.getInstance().getResource("FONT_INGAME", resourcePoolId);
        // Statistics are static, so every new board starts them again from zero.
        for (int index = 0; index < statCounters.length; ++index) {
            statCounters[index] = 0;
        }
        BoardReader reader = null;
        try {
            reader = new BoardReader(boardResource);
            // Header bytes. Each section byte only gates whether that section follows and sizes
            // its Vector; every section then reads its own record count inside readBlockGroup or
            // readUnitGroups.
            board.blocksLeft = reader.readByte();
            byte activeBlockGroupCount = reader.readByte();
            byte hardBlockGroupCount = reader.readByte();
            byte unbreakableBlockGroupCount = reader.readByte();
            byte barrierGroupCount = reader.readByte();
            byte tiledMapGroupCount = reader.readByte();
            byte coloredMapGroupCount = reader.readByte();
            byte unitGroupCount = reader.readByte();
            byte laserGroupCount = reader.readByte();
            // The divider colour is present in the file only when the divider x is not -1, so this
            // branch must stay in step with the file layout.
            board.dividerX = reader.readShort();
            if (board.dividerX != -1) {
                board.dividerColor = reader.readInt();
            }
            byte bulletCount = reader.readByte();
            board.backgroundType = reader.readByte();
            // The compact layout needs at least 15 in the first block-group byte, no tile maps of
            // either kind, and a colour or tiled background.
            compactLayout = activeBlockGroupCount >= 15 && coloredMapGroupCount == 0 && tiledMapGroupCount == 0 && board.backgroundType <= 1;
            board.backgroundColor = 0;
            // Background 0 reads a colour, 1 reads a tile image name, and anything else reads an
            // image name. The branches consume different bytes, so the type decides how the rest
            // of the file lines up.
            if (board.backgroundType == 0) {
                board.backgroundColor = reader.readInt();
            } else if (board.backgroundType == 1) {
                String tileName = reader.readString();
                Image tileImage = (Image) ResourceManager.getInstance().getResource(tileName, resourcePoolId);
                // Enough tiles to cover 240 by 320 with one partial tile to spare. A 32 by 32 tile
                // gives 240 / 32 + 1 = 8 columns and 320 / 32 + 1 = 11 rows.
                int tileWidth = 240 / tileImage.getWidth() + 1;
                int tileHeight = 320 / tileImage.getHeight() + 1;
                board.backgroundLayer = new TiledLayer(tileWidth, tileHeight, tileImage,
                        tileImage.getWidth(), tileImage.getHeight());
                // Every cell shows tile index 1, which is the first tile of the image in
                // TiledLayer numbering (0 means empty).
                board.backgroundLayer.fillCells(0, 0, tileWidth, tileHeight, 1);
            } else {
                String imageName = reader.readString();
                board.backgroundImage = (Image) ResourceManager.getInstance().getResource(imageName, resourcePoolId);
                board.backgroundWidth = board.backgroundImage.getWidth();
                board.backgroundHeight = board.backgroundImage.getHeight();
            }
            int paddleColor = reader.readInt();
            // Gravity lives in static fields of the gameplay screen, so loading a board overwrites
            // it for the whole game.
            GameplayScreen2.gravityX = reader.readInt();
            GameplayScreen2.gravityY = reader.readInt();
            board.messageY = reader.readShort();
            board.bonusMask = reader.readLong();
            // Stored inverted: a zero byte in the file turns barrier pair interactions on.
            board.pairInteractions = reader.readByte() == 0;
            board.quakeEnabled = reader.readByte() != 0;
            board.objectLists = new Vector[8];
            board.layerLists = new Vector[8];
            // The static speed tables for ship and balls are refreshed on every load, before the
            // paddle and the ball pool are created.
            Ship.speedTable = Ship.getSpeedTable();
            // The paddle starts at board x 160, y 222, with the skin chosen in the settings.
            board.paddle = new Ship(160 << FixedPoint.SHIFT, 222 << FixedPoint.SHIFT, SettingsMenu.settings.getShipSkin(), paddleColor, board);
            // Both counts start at one for the balls list, which every board has. Each optional
            // section below adds to them, so that activeListIndices and drawOrder can be sized
            // exactly.
            int listCount = 1;
            int drawCount = 1;
            Ball.speedLevels = Ball.getSpeedLevels();
            Ball.maxSpeed = Ball.getMaxSpeed();
            // Nine pooled balls: spawnBall allows six regular balls and splitBall three in-play
            // balls, and 6 + 3 = 9.
            board.freeBalls = new Vector(9);
            int index = 0;
            while (index < 9) {
                board.freeBalls.addElement(new Ball(board));
                ++index;
            }
            board.objectLists[0] = new Vector(9);
            board.ballsToRemove = new Vector(6);
            // Without bullets, freeBullets, bulletsToRemove and list 1 all stay null.
            if (bulletCount > 0) {
                board.freeBullets = new Vector(bulletCount);
                index = 0;
                while (index < bulletCount) {
                    board.freeBullets.addElement(new Bullet(board));
                    ++index;
                }
                board.objectLists[1] = new Vector(bulletCount);
                board.bulletsToRemove = new Vector(bulletCount >> 1);
                ++listCount;
                ++drawCount;
            }
            // All three block kinds share list 2 and are read in this order. Block indices
            // therefore follow file order, and both dominant links and unit group members refer to
            // these indices.
            if (activeBlockGroupCount > 0 || hardBlockGroupCount > 0 || unbreakableBlockGroupCount > 0) {
                board.objectLists[2] = new Vector(activeBlockGroupCount + hardBlockGroupCount + unbreakableBlockGroupCount);
                board.blocksToRemove = new Vector(9);
                ++listCount;
                ++drawCount;
                if (activeBlockGroupCount > 0) {
                    readBlockGroup(reader, board, (byte) 0);
                }
                if (hardBlockGroupCount > 0) {
                    readBlockGroup(reader, board, (byte) 1);
                }
                if (unbreakableBlockGroupCount > 0) {
                    readBlockGroup(reader, board, (byte) 2);
                }
            }
            // Barriers go to list 6. configureAttachment can link a barrier only to barriers
            // already read into this list.
            if (barrierGroupCount > 0) {
                board.objectLists[6] = new Vector(barrierGroupCount);
                board.barriersToRemove = new Vector(5);
                ++listCount;
                ++drawCount;
                readBlockGroup(reader, board, (byte) 3);
            }
            // Tile maps live only in layer 0. They add to drawCount but not to listCount, so
            // update never ticks them, while collide and paint reach them through layerLists.
            if (tiledMapGroupCount > 0 || coloredMapGroupCount > 0) {
                board.layerLists[0] = new Vector(tiledMapGroupCount + coloredMapGroupCount);
                board.tileMapsToRemove = new Vector(9);
                ++drawCount;
                if (tiledMapGroupCount > 0) {
                    readBlockGroup(reader, board, (byte) 4);
                }
                if (coloredMapGroupCount > 0) {
                    readBlockGroup(reader, board, (byte) 5);
                }
            }
            // Unit groups are read after every block section, because their members are looked up
            // by index in list 2.
            if (unitGroupCount > 0) {
                board.objectLists[3] = new Vector(unitGroupCount);
                board.unitGroupsToRemove = new Vector(9);
                ++listCount;
                ++drawCount;
                readUnitGroups(reader, board);
            }
            // Lasers are read after the divider x is known, since each laser receives it.
            if (laserGroupCount > 0) {
                board.objectLists[7] = new Vector(laserGroupCount);
                board.lasersToRemove = new Vector(9);
                ++listCount;
                ++drawCount;
                readBlockGroup(reader, board, (byte) 6);
            }
            // Bonus pools and lists exist only when the mask has a set bit. List 4 takes bonuses
            // handed to addBonus and list 5 up to three spawned ones. listCount gains two, but
            // only list 5 is painted, so drawCount gains one.
            board.bonusCount = GameHelper.countSetBits(board.bonusMask);
            if (board.bonusMask != 0L) {
                board.freeBonuses = new Vector(13);
                index = 0;
                while (index < 13) {
                    board.freeBonuses.addElement(new Bonus(board));
                    ++index;
                }
                board.objectLists[4] = new Vector(13);
                board.powerupsToRemove = new Vector(10);
                board.objectLists[5] = new Vector(3);
                board.bonusesToRemove = new Vector(3);
                listCount += 2;
                ++drawCount;
            }
            // Layer slots alias the object lists. Paint order can therefore differ from tick order
            // while both see the same objects, and absent sections stay null in both arrays.
            board.layerLists[2] = board.objectLists[2];
            board.layerLists[1] = board.objectLists[3];
            board.layerLists[5] = board.objectLists[5];
            board.layerLists[3] = board.objectLists[6];
            board.layerLists[4] = board.objectLists[7];
            board.layerLists[7] = board.objectLists[0];
            board.layerLists[6] = board.objectLists[1];
            // Compresses the non-null slots into index arrays. The counts gathered above equal the
            // number of non-null slots, so each array is filled exactly.
            board.activeListIndices = new byte[listCount];
            board.drawOrder = new byte[drawCount];
            byte activeIndex = 0;
            index = 0;
            while (index < 8) {
                if (board.objectLists[index] != null) {
                    board.activeListIndices[activeIndex++] = (byte) index;
                }
                ++index;
            }
            activeIndex = 0;
            index = 0;
            while (index < 8) {
                if (board.layerLists[index] != null) {
                    board.drawOrder[activeIndex++] = (byte) index;
                }
                ++index;
            }
            // Blockers are made after all sections, as sprite blocks that are not stored in any
            // list.
            board.createBlockers();
        }
        catch (IOException ioException) {
            // Any read failure aborts loading with a RuntimeException that carries the I/O
            // message.
            ioException.printStackTrace();
            throw new RuntimeException(new StringBuffer().append("IOException while reading board file: ")
                    .append(ioException.getMessage()).append(".").toString());
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        board.sprites = new Vector();
        // Difficulty picks the quake threshold; any value outside 0..2 throws.
        switch (SettingsMenu.settings.getDifficulty()) {
            case 0: {
                board.quakeThreshold = 3;
                break;
            }
            case 1: {
                board.quakeThreshold = 2;
                break;
            }
            case 2: {
                board.quakeThreshold = 1;
                break;
            }
            default: {
                throw new RuntimeException("Impossible!");
            }
        }
        // Seeds hit points from the file count. Each tile map counted there as one block is
        // swapped for its remaining tiles.
        board.blockHitPointsLeft = (short) board.blocksLeft;
        if (board.layerLists[0] != null) {
            int count = board.layerLists[0].size();
            board.blockHitPointsLeft -= count;
            int index = 0;
            while (index < count) {
                board.blockHitPointsLeft += ((DestructibleTileMap) board.layerLists[0].elementAt(index)).tilesLeft;
                ++index;
            }
        }
        // Recount from the built objects. Each unit group, each destructible barrier and each
        // laser counts once. A block counts once only if it is registered, not frozen and its hit
        // points differ from 32767.
        int totalBlocks = 0;
        if (board.layerLists[1] != null) {
            totalBlocks = 0 + board.layerLists[1].size();
        }
        if (board.layerLists[2] != null) {
            int index = 0;
            while (index < board.layerLists[2].size()) {
                if (((Block) board.layerLists[2].elementAt(index)).hitPoints != 32767 && !((Block) board.layerLists[2].elementAt(index)).frozen && ((Block) board.layerLists[2].elementAt(index)).registered) {
                    ++totalBlocks;
                }
                ++index;
            }
        }
        if (board.layerLists[3] != null) {
            int index = 0;
            while (index < board.layerLists[3].size()) {
                if (((Barrier) board.layerLists[3].elementAt(index)).isDestructible()) {
                    ++totalBlocks;
                }
                ++index;
            }
        }
        if (board.layerLists[4] != null) {
            totalBlocks += board.layerLists[4].size();
        }
        // Tile maps count once as blocks but add all their remaining tiles as hit points. With 4
        // counted objects and one map holding 12 tiles, blocksLeft becomes 5 and
        // blockHitPointsLeft becomes 16.
        int totalHitPoints = totalBlocks;
        if (board.layerLists[0] != null) {
            totalBlocks += board.layerLists[0].size();
            int index = 0;
            while (index < board.layerLists[0].size()) {
                totalHitPoints += ((DestructibleTileMap) board.layerLists[0].elementAt(index)).tilesLeft;
                ++index;
            }
        }
        // A mismatch only prints an alert with both pairs of counts; the recomputed values replace
        // the file values either way.
        if (totalBlocks != board.blocksLeft || totalHitPoints != board.blockHitPointsLeft) {
            System.out.println(new StringBuffer().append("ALERT Niezgodno\u015b\u0107 liczby klock\u00f3w do zniszczenia ").append(totalBlocks).append(" ").append(totalHitPoints).append(" | ").append(board.blocksLeft).append(" ").append(board.blockHitPointsLeft).toString());
        }
        board.blocksLeft = (byte) totalBlocks;
        board.blockHitPointsLeft = (short) totalHitPoints;
        // Bounding box, in whole pixels, of every prepared block. It starts from the opposite
        // extremes so the first block sets all four edges.
        if (compactLayout) {
            minX = 240;
            int maxX = 0;
            minY = 320;
            int maxY = 0;
            if (board.layerLists[2] != null) {
                int index = 0;
                while (index < board.layerLists[2].size()) {
                    Block block;
                    if ((block = (Block) board.layerLists[2].elementAt(index)).prepared) {
                        int posX = block.posX >> FixedPoint.SHIFT;
                        int posY = block.posY >> FixedPoint.SHIFT;
                        int spriteWidth = block.sprite.frameWidth;
                        int spriteHeight = block.sprite.frameHeight;
                        if (posX < minX) {
                            minX = posX;
                        }
                        // The x extent grows by the frame height and the y extent by the frame
                        // width, because the box is later drawn with board x running vertically on
                        // screen and board y horizontally.
                        if (posX + spriteHeight > maxX) {
                            maxX = posX + spriteHeight;
                        }
                        if (posY < minY) {
                            minY = posY;
                        }
                        if (posY + spriteWidth > maxY) {
                            maxY = posY + spriteWidth;
                        }
                    }
                    ++index;
                }
                // A second pass stores each prepared block's offset from the box corner;
                // paintRegion uses these offsets to test overlap inside the cached image.
                index = 0;
                while (index < board.layerLists[2].size()) {
                    Block block;
                    if ((block = (Block) board.layerLists[2].elementAt(index)).prepared) {
                        block.shadowX = (block.posX >> FixedPoint.SHIFT) - minX;
                        block.shadowY = (block.posY >> FixedPoint.SHIFT) - minY;
                    }
                    ++index;
                }
            }
            // Image width comes from the y extent and height from the x extent. A block spanning x
            // 100 to 140 and y 50 to 80 gives a 31-wide, 41-high image.
            shadowHeight = maxX - minX + 1;
            shadowWidth = maxY - minY + 1;
            // With no prepared block, the extents stay negative, no image is made, and the compact
            // layout is switched off.
            if (shadowHeight > 0 && shadowWidth > 0) {
                shadowImage = Image.createImage(shadowWidth, shadowHeight);
            } else {
                compactLayout = false;
            }
        }
        return board;
    }

    /**
     * Reads one section of the given kind: 0 sprite blocks, 1 plain blocks, 2 animated blocks, 3
     * barriers, 4 tiled maps, 5 coloured maps, 6 lasers. The parameter arrays are allocated once
     * per section, and only tags that are read overwrite them, so every object inherits any value
     * an earlier object in the section set.
     */
    private static void readBlockGroup(BoardReader reader, Board board, byte blockType) throws IOException {
        int[] params = new int[15];
        String[] stringArguments = new String[3];
        int[][] gridArguments = new int[2][];
        int[][][] mapArguments = new int[1][][];
        int[] animationArguments = new int[12];
        String[] animationStringArguments = new String[3];
        int[][] animationMapArguments = new int[2][];
        // Record count for the section. Each record holds shared arguments followed by rowCount
        // objects.
        byte blockCount = reader.readByte();
        int i = 0;
        while (i < blockCount) {
            byte barrierType = -1;
            // Only barrier records start with a barrier type byte.
            if (blockType == 3) {
                barrierType = reader.readByte();
            }
            // Arguments read here apply to every object of the record, unless a row's own tags
            // override them.
            byte argumentCount = reader.readByte();
            int a = 0;
            while (a < argumentCount) {
                readParam(reader, reader.readByte(), params, stringArguments, gridArguments, mapArguments, animationArguments, animationStringArguments, animationMapArguments);
                ++a;
            }
            // Each row yields one object, and columnCount is the number of tagged parameters read
            // for that object. A record with 3 shared arguments, rowCount 2 and columnCount 1
            // builds two objects that differ in a single parameter.
            byte rowCount = reader.readByte();
            byte columnCount = reader.readByte();
            int y = 0;
            while (y < rowCount) {
                int x = 0;
                while (x < columnCount) {
                    readParam(reader, reader.readByte(), params, stringArguments, gridArguments, mapArguments, animationArguments, animationStringArguments, animationMapArguments);
                    ++x;
                }
                switch (blockType) {
                    case 0: {
                        Block block = Block.createSpriteBlock((byte) params[0], params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, (short) params[5], params[6], (byte) params[7], (byte) params[8], board, stringArguments[0], stringArguments[1], stringArguments[2], (short) params[9], (byte) params[10], (short) params[14]);
                        // When slot 8 is 3, the sprite block also takes a delay timer, threshold
                        // and limit from slots 11 to 13.
                        if (params[8] == 3) {
                            block.delayTimer = (short) params[11];
                            block.threshold = (short) params[12];
                            block.limit = (short) params[13];
                        }
                        // Links the block to an earlier block in list 2 if a link record is set,
                        // then gives it an id equal to its index in that list.
                        attachToDominant(block, gridArguments, board);
                        block.id = (byte) board.objectLists[2].size();
                        board.objectLists[2].addElement(block);
                        break;
                    }
                    case 1: {
                        Block block = Block.createBlock((byte) params[0], params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, (short) params[5], params[6], (byte) params[7], (byte) params[8], board, params[9], params[10], gridArguments[0], stringArguments[1], stringArguments[2]);
                        attachToDominant(block, gridArguments, board);
                        block.id = (byte) board.objectLists[2].size();
                        board.objectLists[2].addElement(block);
                        break;
                    }
                    case 2: {
                        // Animated blocks get no dominant link; they only take an id and join list
                        // 2.
                        Block block = Block.createAnimatedBlock((byte) params[0], params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, (short) params[5], params[6], (byte) params[7], (byte) params[8], board, stringArguments[0], (short) params[9], params[10] << FixedPoint.SHIFT, (byte) params[11], stringArguments[1], stringArguments[2]);
                        block.id = (byte) board.objectLists[2].size();
                        board.objectLists[2].addElement(block);
                        break;
                    }
                    case 3: {
                        Barrier barrier;
                        // Each barrier shape reads its own subset of slots. For example, gate and
                        // arm take two extra coordinates from slots 10 and 11 instead of slot 4.
                        switch (barrierType) {
                            case 0: {
                                barrier = Barrier.createCircle(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, params[8] << FixedPoint.SHIFT, (short) params[5], (byte) params[7], board, stringArguments[0], stringArguments[1]);
                                break;
                            }
                            case 1: {
                                barrier = Barrier.createTriple(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, params[8] << FixedPoint.SHIFT, (short) params[5], (byte) params[7], board, stringArguments[0], stringArguments[1]);
                                break;
                            }
                            case 2: {
                                barrier = Barrier.createGate(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[10] << FixedPoint.SHIFT, params[11] << FixedPoint.SHIFT, (short) params[5], (byte) params[7], board, stringArguments[0], stringArguments[1], stringArguments[2], (byte) params[0]);
                                break;
                            }
                            case 3: {
                                // The rail passes slots 7 and 9 as raw values, without the
                                // fixed-point shift applied to its coordinates.
                                barrier = Barrier.createRail(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[7], params[9], board);
                                break;
                            }
                            case 4: {
                                int length = params[3];
                                // 255 stands for a length derived from the screen height
                                int rowLength = length == 255
                                        ? (FixedPoint.ONE + (16 << FixedPoint.SHIFT << FixedPoint.SHIFT) / FixedPoint.DECIMAL_SCALE) * (320 << FixedPoint.SHIFT) >> FixedPoint.SHIFT
                                        : length << FixedPoint.SHIFT;
                                barrier = Barrier.createRow(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[11] << FixedPoint.SHIFT, params[12] << FixedPoint.SHIFT, rowLength, params[7], params[9], board);
                                break;
                            }
                            case 5: {
                                barrier = Barrier.createLine(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[6], params[9], board);
                                break;
                            }
                            case 6: {
                                barrier = Barrier.createSquare(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, (short) params[5], (byte) params[7], board, stringArguments[0], stringArguments[1], stringArguments[2]);
                                break;
                            }
                            case 7: {
                                barrier = Barrier.createArm(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[10] << FixedPoint.SHIFT, params[11] << FixedPoint.SHIFT, params[6], board, stringArguments[0], gridArguments[0]);
                                break;
                            }
                            case 8: {
                                barrier = Barrier.createPivot(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, (short) params[5], (byte) params[7], board, params[10], params[9], stringArguments[0], stringArguments[1], stringArguments[2]);
                                break;
                            }
                            default: {
                                // An unknown barrier type aborts loading.
                                throw new RuntimeException("Not implemented!");
                            }
                        }
                        // Applies the attachment parsed by tag 32, or the one kept from an earlier
                        // barrier in this section, before the barrier joins list 6.
                        configureAttachment(barrier, board, animationArguments, animationStringArguments, animationMapArguments);
                        barrier.id = (byte) board.objectLists[6].size();
                        board.objectLists[6].addElement(barrier);
                        break;
                    }
                    case 4: {
                        // Both map kinds share layer 0, so a map's id is its index there.
                        DestructibleTileMap tileMap = DestructibleTileMap.createTiled(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, (byte) params[0], (byte) params[5], params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, params[6], (short) params[8], (byte) params[7], board, stringArguments[0], mapArguments[0], stringArguments[2], (byte) params[12]);
                        tileMap.id = (byte) board.layerLists[0].size();
                        board.layerLists[0].addElement(tileMap);
                        break;
                    }
                    case 5: {
                        DestructibleTileMap cellMap = DestructibleTileMap.createColored(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, (byte) params[0], (byte) params[5], params[3] << FixedPoint.SHIFT, params[4] << FixedPoint.SHIFT, params[6], (short) params[8], (byte) params[7], board, params[10] << FixedPoint.SHIFT, params[11] << FixedPoint.SHIFT, mapArguments[0], params[9], stringArguments[2], (byte) params[12]);
                        cellMap.id = (byte) board.layerLists[0].size();
                        board.layerLists[0].addElement(cellMap);
                        break;
                    }
                    case 6: {
                        // Each laser receives the divider x in fixed point; with no divider, that
                        // is -1 shifted.
                        Laser laserBlock = new Laser(params[1] << FixedPoint.SHIFT, params[2] << FixedPoint.SHIFT, (short) params[5], (byte) params[7], stringArguments[0], board.dividerX << FixedPoint.SHIFT, board, stringArguments[1], stringArguments[2]);
                        laserBlock.id = (byte) board.objectLists[7].size();
                        board.objectLists[7].addElement(laserBlock);
                        break;
                    }
                    default: {
                        throw new RuntimeException("Opeation not implemented!");
                    }
                }
                ++y;
            }
            ++i;
        }
    }

    /**
     * Decodes one tagged parameter into the shared slots. The tag chooses both the slot and the
     * field width, and several tags write the same slot at different widths. Tags 0 and 20 both
     * fill slot 0 as a byte. Slot 9 is filled as a short by tags 12 and 30 and as an int by tags
     * 14 and 26. Any other tag throws.
     */
    private static void readParam(BoardReader reader, byte param, int[] ints, String[] strings, int[][] gridA, int[][][] gridB, int[] ints2, String[] strings2, int[][] gridC) throws IOException {
        switch (param) {
            case 0: {
                ints[0] = reader.readByte();
                return;
            }
            case 1: {
                // Coordinates in slots 1 and 2 are signed shorts, while slots 3, 4 and 7 use
                // unsigned shorts and range from 0 to 65535.
                ints[1] = reader.readShort();
                return;
            }
            case 2: {
                ints[2] = reader.readShort();
                return;
            }
            case 3: {
                ints[3] = reader.readUnsignedShort();
                return;
            }
            case 4: {
                ints[4] = reader.readUnsignedShort();
                return;
            }
            case 5: {
                ints[5] = reader.readShort();
                return;
            }
            case 6: {
                ints[6] = reader.readInt();
                return;
            }
            case 7: {
                ints[7] = reader.readUnsignedShort();
                return;
            }
            case 8: {
                ints[8] = reader.readByte();
                return;
            }
            case 9: {
                // Tags 9 to 11 fill the three string slots, which are passed to the factories as
                // resource names.
                strings[0] = reader.readString();
                return;
            }
            case 10: {
                strings[1] = reader.readString();
                return;
            }
            case 11: {
                strings[2] = reader.readString();
                return;
            }
            case 12: {
                ints[9] = reader.readShort();
                return;
            }
            case 13: {
                ints[10] = reader.readByte();
                return;
            }
            case 14: {
                ints[9] = reader.readInt();
                return;
            }
            case 15: {
                ints[10] = reader.readInt();
                return;
            }
            case 16: {
                // A byte count followed by that many ints replaces grid slot 0; a negative count
                // throws when the array is created.
                gridA[0] = new int[reader.readByte()];
                int i = 0;
                while (i < gridA[0].length) {
                    gridA[0][i] = reader.readInt();
                    ++i;
                }
                return;
            }
            case 17: {
                ints[11] = reader.readShort();
                return;
            }
            case 18: {
                ints[12] = reader.readShort();
                return;
            }
            case 19: {
                ints[13] = reader.readShort();
                return;
            }
            case 20: {
                ints[0] = reader.readByte();
                return;
            }
            case 21: {
                ints[5] = reader.readByte();
                return;
            }
            case 22: {
                ints[6] = reader.readInt();
                return;
            }
            case 23: {
                ints[8] = reader.readShort();
                return;
            }
            case 24: {
                // Tags 24 and 25 read a map grid of bytes or of ints into the single map slot.
                readGrid(reader, gridB, (byte) 0);
                return;
            }
            case 25: {
                readGrid(reader, gridB, (byte) 1);
                return;
            }
            case 26: {
                ints[9] = reader.readInt();
                return;
            }
            case 27: {
                ints[10] = reader.readByte();
                return;
            }
            case 28: {
                ints[11] = reader.readByte();
                return;
            }
            case 29: {
                // Link record for attachToDominant. A leading 0 means no link and leaves the other
                // three entries at 0; otherwise the dominant index and two more bytes follow.
                gridA[1] = new int[4];
                gridA[1][0] = reader.readByte();
                if (gridA[1][0] == 0) return;
                gridA[1][1] = reader.readByte();
                gridA[1][2] = reader.readByte();
                gridA[1][3] = reader.readByte();
                return;
            }
            case 30: {
                ints[9] = reader.readShort();
                return;
            }
            case 31: {
                ints[10] = reader.readShort();
                return;
            }
            case 32: {
                // Tag 32 reads an attachment into the separate animation slots, which
                // configureAttachment later applies to barriers.
                readAttachment(reader, ints2, strings2, gridC);
                return;
            }
            case 33: {
                ints[14] = reader.readShort();
                return;
            }
            case 34: {
                ints[12] = reader.readByte();
                return;
            }
        }
        throw new RuntimeException(new StringBuffer().append("Unknown static block param number: ").append(param).append(".").toString());
    }

    /**
     * Replaces grid[0] with a new table of rows by columns. A 2 by 3 byte grid consumes 2 + 6
     * bytes.
     */
    private static void readGrid(BoardReader reader, int[][][] grid, byte wideValues) throws IOException {
        byte rows = reader.readByte();
        byte columns = reader.readByte();
        grid[0] = new int[rows][];
        int row = 0;
        while (row < rows) {
            grid[0][row] = new int[columns];
            int column = 0;
            while (column < columns) {
                if (wideValues == 0) {
                    grid[0][row][column] = reader.readByte();
                } else {
                    grid[0][row][column] = reader.readInt();
                }
                ++column;
            }
            ++row;
        }
    }

    /**
     * Links a block to an earlier block in list 2 when a link record exists and its first entry is
     * non-zero. The dominant block must already be in the list, otherwise loading fails. Because
     * slot 1 persists through a section, a later block read without tag 29 repeats the same link.
     */
    private static void attachToDominant(Block block, int[][] links, Board board) {
        if (links[1] == null || links[1][0] == 0) return;
        if (links[1][1] >= board.objectLists[2].size()) {
            throw new RuntimeException("Couldn't obtain reference to dominant static block. Dominant block must be created before you reference it.");
        }
        block.linkTo((Block) board.objectLists[2].elementAt(links[1][1]), (byte) links[1][0], (byte) links[1][2], (byte) links[1][3]);
    }

    /**
     * Reads the attachment type, then exactly attachmentParamCounts[type] tagged values. Each tag
     * maps to a fixed slot; tags 8 and 11 both write argsA[5], one as an int and one as a byte.
     */
    private static void readAttachment(BoardReader reader, int[] argsA, String[] argsB, int[][] linkArguments) throws IOException {
        argsA[0] = reader.readByte();
        int paramIndex = 0;
        while (paramIndex < attachmentParamCounts[argsA[0]]) {
            switch (reader.readByte()) {
                case 1: {
                    argsA[1] = reader.readByte();
                    break;
                }
                case 2: {
                    argsA[2] = reader.readShort();
                    break;
                }
                case 3: {
                    argsA[3] = reader.readByte();
                    break;
                }
                case 4: {
                    argsB[0] = reader.readString();
                    break;
                }
                case 5: {
                    argsB[1] = reader.readString();
                    break;
                }
                case 6: {
                    argsB[2] = reader.readString();
                    break;
                }
                case 7: {
                    argsA[4] = reader.readShort();
                    break;
                }
                case 8: {
                    argsA[5] = reader.readInt();
                    break;
                }
                case 9: {
                    argsA[6] = reader.readInt();
                    break;
                }
                case 10: {
                    argsA[7] = reader.readByte();
                    break;
                }
                case 11: {
                    argsA[5] = reader.readByte();
                    break;
                }
                case 12: {
                    argsA[8] = reader.readByte();
                    break;
                }
                case 13: {
                    // Child list: linkArguments[0] holds the count followed by the child barrier
                    // indices, and linkArguments[1] holds the paired values. A count of 2 with
                    // bytes 3, 7, 5, 9 gives [2, 3, 5] and [7, 9].
                    byte listLength = reader.readByte();
                    linkArguments[0] = new int[listLength + 1];
                    linkArguments[1] = new int[listLength];
                    linkArguments[0][0] = listLength;
                    int k = 0;
                    while (k < listLength) {
                        linkArguments[0][1 + k] = reader.readByte();
                        linkArguments[1][k] = reader.readByte();
                        ++k;
                    }
                    break;
                }
                case 14: {
                    argsA[9] = reader.readByte();
                    break;
                }
                default: {
                    throw new RuntimeException("Unknown attachment param name!");
                }
            }
            ++paramIndex;
        }
    }

    /**
     * Applies the parsed attachment to a barrier. Type 0 does nothing, types 1 to 3 call the
     * barrier's three activation variants with the shared slots, and type 4 resolves child
     * barriers by index in list 6, so children must precede the parent in the file. Unknown types
     * throw.
     */
    private static void configureAttachment(Barrier barrier, Board board, int[] argsA, String[] argsB, int[][] linkArguments) {
        switch (argsA[0]) {
            case 0: {
                return;
            }
            case 1: {
                barrier.activate(argsA[1] << FixedPoint.SHIFT, (short) argsA[2], (byte) argsA[3], board, argsB[0], argsB[1], argsB[2], argsA[8] != 0, (byte) argsA[9]);
                return;
            }
            case 2: {
                barrier.activateSpin(argsA[1] << FixedPoint.SHIFT, argsA[7] != 0, (short) argsA[2], (byte) argsA[3], board, argsB[0], argsB[1], argsB[2], argsA[5], argsA[6], argsA[8] != 0);
                return;
            }
            case 3: {
                barrier.activateBurst(argsA[1] << FixedPoint.SHIFT, argsA[5] << FixedPoint.SHIFT, (short) argsA[2], (byte) argsA[3], board, argsB[0], argsB[1], argsB[2], argsA[8] != 0, (byte) argsA[9]);
                return;
            }
            case 4: {
                Barrier[] children = new Barrier[linkArguments[0][0]];
                int index = 0;
                while (index < children.length) {
                    children[index] = (Barrier) board.objectLists[6].elementAt(linkArguments[0][index + 1]);
                    ++index;
                }
                // With an empty child list nothing is linked.
                if (children.length <= 0) return;
                barrier.linkChildren(children, linkArguments[1]);
                return;
            }
        }
        throw new RuntimeException("Unknown attachment type!");
    }

    /**
     * Each group record starts with a type and member indices into the block list. Type 0 then
     * reads one byte per member; type 1 reads a start index, speed, optional targets and a
     * restartable flag. Any other type builds nothing and moves to the next record.
     */
    private static void readUnitGroups(BoardReader reader, Board board) throws IOException {
        byte groupCount = reader.readByte();
        // Reused buffer for type 0 groups, so at most 10 members fit.
        byte[] memberIndices = new byte[10];
        for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
            byte groupType = reader.readByte();
            byte memberCount = reader.readByte();
            Block[] members = new Block[memberCount];
            int memberIndex = 0;
            while (memberIndex < memberCount) {
                // Member blocks are resolved by index in list 2, which is complete at this point.
                members[memberIndex] = (Block) board.objectLists[2].elementAt(reader.readByte());
                ++memberIndex;
            }
            UnitGroup unitGroup;
            switch (groupType) {
                case 0: {
                    int indexIndex = 0;
                    while (indexIndex < memberCount) {
                        memberIndices[indexIndex] = reader.readByte();
                        ++indexIndex;
                    }
                    unitGroup = UnitGroup.createIndexed(members, memberIndices, board);
                    unitGroup.id = (byte) board.objectLists[3].size();
                    break;
                }
                case 1: {
                    byte startIndex = reader.readByte();
                    short speedValue = reader.readShort();
                    byte targetCount = reader.readByte();
                    Vector2[] targetPositions = null;
                    String[] targetNames = null;
                    if (targetCount > 0) {
                        targetPositions = new Vector2[targetCount];
                        targetNames = new String[targetCount];
                        int targetPositionIndex = 0;
                        while (targetPositionIndex < targetCount) {
                            // Target points are read as x, y short pairs and shifted to fixed
                            // point; all positions come before all names in the file.
                            targetPositions[targetPositionIndex] = new Vector2(reader.readShort() << FixedPoint.SHIFT, reader.readShort() << FixedPoint.SHIFT);
                            ++targetPositionIndex;
                        }
                        targetPositionIndex = 0;
                        while (targetPositionIndex < targetCount) {
                            targetNames[targetPositionIndex] = reader.readString();
                            ++targetPositionIndex;
                        }
                    }
                    unitGroup = UnitGroup.createSwitched(members, startIndex, speedValue, targetPositions, targetNames, board);
                    // The restartable flag follows the group's other data in the file, so it is
                    // read after the factory call.
                    unitGroup.restartable = reader.readByte() != 0;
                    unitGroup.id = (byte) board.objectLists[3].size();
                    break;
                }
                default: {
                    continue;
                }
            }
            board.objectLists[3].addElement(unitGroup);
        }
    }

    /**
     * Creates five inert sprite blocks at board y 225, each 35 pixels wide with 24 pixels before
     * each. Their x starts are 24, 83, 142, 201 and 260. They are frozen, unregistered and start
     * at 0 hit points, and resetBlockers gives them hit points to switch them on.
     */
    private void createBlockers() {
        this.blockers = new Block[5];
        int blockerIndex = 0;
        while (blockerIndex < 5) {
            this.blockers[blockerIndex] = Block.createSpriteBlock((byte) 0, (blockerIndex + 1) * 24 + blockerIndex * 35 << FixedPoint.SHIFT, 225 << FixedPoint.SHIFT, 35 << FixedPoint.SHIFT, 10 << FixedPoint.SHIFT, Bonus.randomType(), FixedPoint.ONE, (byte) 0, (byte) 0, this, "BLOCKER", null, null, (short) 0, (byte) 1, (short) 0);
            this.blockers[blockerIndex].frozen = true;
            this.blockers[blockerIndex].registered = false;
            this.blockers[blockerIndex].hitPoints = 0;
            ++blockerIndex;
        }
    }

    /**
     * Takes the last pooled ball, resets it and appends it as a regular ball, returning its index
     * in list 0. It returns -1 when six regular balls already exist.
     */
    private int spawnBall(byte state, byte tier, byte speedIndex, int posX, int posY, int velX, int velY, short speed) {
        if (this.objectLists[0].size() - this.ballsInPlay >= 6) {
            return -1;
        }
        int index = this.freeBalls.size() - 1;
        Ball ball = (Ball) this.freeBalls.elementAt(index);
        this.freeBalls.removeElementAt(index);
        ball.reset(posX, posY, velX, velY, speed);
        ball.setState(state);
        ball.setTier(tier);
        ball.setSpeedIndex(speedIndex);
        // Regular balls have inPlay cleared; only splitBall's partners are counted in ballsInPlay.
        ball.setInPlay(false);
        this.objectLists[0].addElement(ball);
        return this.objectLists[0].size() - 1;
    }

    /**
     * Copies state, tier, speed index, position and speed from the source but uses the given
     * velocity, under the same six-ball cap as spawnBall.
     */
    public final int cloneBall(Ball source, int velX, int velY) {
        return this.spawnBall(source.state, source.tier, source.speedIndex, source.position.xCoord, source.position.yCoord, velX, velY, source.speed);
    }

    /**
     * Pairs the first regular, unpartnered, unhooked ball with a new ball from the pool. It does
     * nothing at three in-play balls, with an empty list, or when no such ball exists.
     */
    public final void splitBall() {
        if (this.ballsInPlay >= 3 || this.objectLists[0].size() <= 0) return;

        Ball base = null;
        int count = this.objectLists[0].size();
        int index = 0;
        while (index < count) {
            Ball candidate;
            if (!(candidate = (Ball) this.objectLists[0].elementAt(index)).inPlay && candidate.partner == null && !candidate.attachedToHook) {
                base = candidate;
                break;
            }
            ++index;
        }
        if (base == null) return;
        index = this.freeBalls.size() - 1;
        Ball newBall = (Ball) this.freeBalls.elementAt(index);
        this.freeBalls.removeElementAt(index);
        // The partner starts at the base ball's position, with velocity (ONE, ZERO) and the split
        // speed.
        newBall.reset(base.position.xCoord, base.position.yCoord, FixedPoint.ONE, FixedPoint.ZERO, Ball.getSplitSpeed());
        newBall.setInPlay(true);
        // Tier 0 or 4 with equal chance.
        newBall.setTier(Math.abs(RandomUtil.random.nextInt()) % 2 == 0 ? (byte) 0 : (byte) 4);
        // Partnership is two-way; serialize stores each side as a list index.
        base.partner = newBall;
        newBall.partner = base;
        this.objectLists[0].addElement(newBall);
        ++this.ballsInPlay;
    }

    /**
     * Runs one frame. After game over only overlays advance and the fade counts down. Otherwise
     * blockers, paddle and lists tick first, then timers and overlays, then collisions, queued
     * removals, the quake drop and the win or loss check.
     */
    public final void update(int elapsed) {
        if (this.gameOver) {
            this.updateOverlays(elapsed);
            // the level is over once: the fade ends on one step only
            if (this.fadeTimer > FixedPoint.ZERO && (this.fadeTimer -= elapsed) <= FixedPoint.ZERO) {
                this.fadeTimer = FixedPoint.ZERO;
                this.messageTimer = FixedPoint.ZERO;
                // No blocks left means the level is complete; otherwise the game-over path goes to
                // the highscore check.
                if (this.blocksLeft <= 0) {
                    GameplayScreen2.onLevelComplete();
                } else {
                    GameplayScreen2.checkHighscore();
                }
            }
        } else {
            int index;
            // Blockers are outside the lists and tick only while they have hit points.
            for (index = 0; index < 5; ++index) {
                if (this.blockers[index].hitPoints <= 0) continue;
                this.blockers[index].tick(elapsed);
            }
            this.paddle.tick(elapsed);
            index = 0;
            // Each list's size is read before its loop, so objects added during a tick are not
            // ticked until the next frame.
            while (index < this.activeListIndices.length) {
                byte listIndex = this.activeListIndices[index];
                int elementCount = this.objectLists[listIndex].size();
                int arrayIndex = 0;
                while (arrayIndex < elementCount) {
                    ((Ticker) this.objectLists[listIndex].elementAt(arrayIndex)).tick(elapsed);
                    ++arrayIndex;
                }
                ++index;
            }
            // The status text is cleared when its timer runs out.
            if (this.statusText != null) {
                this.messageTimer -= elapsed;
                if (this.messageTimer <= FixedPoint.ZERO) {
                    this.statusText = null;
                    this.messageTimer = FixedPoint.ZERO;
                }
            }
            this.updateOverlays(elapsed);
            // Collisions run after all moves, and removals queued during ticks and collisions are
            // applied only afterwards, so no list shrinks while it is being walked.
            this.collide(elapsed);
            this.removeQueued();
            // Quake drops need the flag, a bonus pool, and hit points at or below the threshold.
            // Each time the timer runs out, a rare bonus is offered at board x (originX +
            // screenHeight) >> 1 (160 pixels when originX is zero) and y 40, and the timer
            // restarts even if spawnBonus refuses.
            if (this.quakeEnabled && this.freeBonuses != null && this.blockHitPointsLeft <= this.quakeThreshold) {
                this.quakeTimer -= elapsed;
                if (this.quakeTimer <= 0) {
                    this.spawnBonus(Bonus.randomRareType(), originX + screenHeight >> 1, 40 << FixedPoint.SHIFT);
                    this.quakeTimer = quakeInterval;
                }
            }
            // A loss is checked only when the level was not won in this frame.
            if (!this.checkWin()) {
                this.checkLoss();
            }
        }
    }

    /**
     * Advances every sprite animation by elapsed times TIME_SCALE, shifted down twice by the
     * fixed-point shift.
     */
    private void updateOverlays(int timeElapsed) {
        int spriteCount = this.sprites.size();
        int spriteIndex = 0;
        while (spriteIndex < spriteCount) {
            ((SpriteAnimation) this.sprites.elementAt(spriteIndex)).update(FixedPoint.TIME_SCALE * timeElapsed >> FixedPoint.SHIFT >> FixedPoint.SHIFT);
            ++spriteIndex;
        }
    }

    /**
     * Redraws one rectangle of the compact box (x, y, w, h in pixels relative to minX, minY) into
     * the cached shadow image: background first, then every block overlapping it. Board x maps to
     * image rows counted from the bottom and board y to columns; mirrored mode instead counts
     * columns from the right and rows from the top.
     */
    public final void paintRegion(int x, int y, int w, int h) {
        if (shadowImage == null) return;
        Graphics graphics = shadowImage.getGraphics();
        switch (this.backgroundType) {
            case 0: {
                graphics.setColor(this.backgroundColor);
                if (GameplayScreen2.mirrored) {
                    // Mirrored: the column start is shadowWidth - y - h, and the row start is x.
                    graphics.fillRect(shadowWidth - y - h, x, h, w);
                    break;
                }
                // For x 10, w 20, y 5, h 8 and a 41-pixel-high image, the rectangle sits at column
                // 5, row 41 - 10 - 20 = 11, and is 8 wide and 20 high.
                graphics.fillRect(y, shadowHeight - x - w, h, w);
                break;
            }
            case 1: {
                int drawX;
                int drawY;
                if (GameplayScreen2.mirrored) {
                    // The tiled layer is shifted so the box corner lines up with the image origin,
                    // painted under a clip of the region, then put back at 0, 0 for paint.
                    this.backgroundLayer.setPosition(-(240 - minY - shadowWidth), -minX);
                    drawX = shadowWidth - y - h;
                    drawY = x;
                } else {
                    this.backgroundLayer.setPosition(-minY, -(320 - minX - shadowHeight));
                    drawX = y;
                    drawY = shadowHeight - x - w;
                }
                graphics.setClip(drawX, drawY, h, w);
                this.backgroundLayer.paint(graphics);
                this.backgroundLayer.setPosition(0, 0);
                break;
            }
            case 2: {
                int transform = 0;
                int sx = minY + y;
                int sy = 320 - (minX + x + w);
                int drawX = y;
                int drawY = shadowHeight - x - w;
                if (GameplayScreen2.mirrored) {
                    transform = 3;
                    drawX = shadowWidth - y - h;
                    drawY = x;
                }
                // Source coordinates are clamped to at least 0 and to stay one pixel inside the
                // image's far edges for the region size.
                int posX = Math.max(0, sx);
                int posY = Math.max(0, sy);
                int srcX = Math.min(this.backgroundImage.getWidth() - h - 1, posX);
                int srcY = Math.min(this.backgroundImage.getHeight() - w - 1, posY);
                try {
                    graphics.drawRegion(this.backgroundImage, srcX, srcY, h, w, transform, drawX, drawY, 0);
                    break;
                }
                catch (IllegalArgumentException iae) {
                    // A region that is still rejected by drawRegion is skipped and left unpainted.
                    break;
                }
            }
            default:
                break;
        }
        // Walks the blocks from last to first and repaints only those whose offset box overlaps
        // the region, using frame height along x and frame width along y.
        int index = this.layerLists[2].size() - 1;
        while (index >= 0) {
            Block block;
            if ((block = (Block) this.layerLists[2].elementAt(index)).shadowX + block.sprite.frameHeight > x && block.shadowX < x + w && block.shadowY + block.sprite.frameWidth > y && block.shadowY < y + h) {
                block.drawn = false;
                block.paint(graphics);
            }
            --index;
        }
    }

    /**
     * Paints the frame in this order: background, divider, blocks, cached compact image, blockers,
     * the draw-order layers, paddle, overlay sprites, status text, and after game over the fade
     * grid and end message.
     */
    public final void paint(Graphics defaultGraphics) {
        int index;
        switch (this.backgroundType) {
            case 0: {
                defaultGraphics.setColor(this.backgroundColor);
                defaultGraphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 1: {
                this.backgroundLayer.paint(defaultGraphics);
                break;
            }
            case 2: {
                if (GameplayScreen2.mirrored) {
                    // Mirrored image backgrounds use transform 3, which is Sprite.TRANS_ROT180 in
                    // MIDP.
                    defaultGraphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundWidth, this.backgroundHeight, 3, 0, 0, 0);
                    break;
                }
                defaultGraphics.drawImage(this.backgroundImage, 0, 0, 0);
            }
        }
        if (this.dividerX != -1) {
            defaultGraphics.setColor(this.dividerColor);
            if (GameplayScreen2.mirrored) {
                // In mirrored mode the divider x is measured from the right edge of the 240-pixel
                // screen.
                defaultGraphics.drawLine(240 - this.dividerX, 0, 240 - this.dividerX, 319);
            } else {
                defaultGraphics.drawLine(this.dividerX, 0, this.dividerX, 319);
            }
        }
        // Blocks in layer 2 are painted before the cached image and the blockers, so both appear
        // above them.
        if (this.layerLists[2] != null) {
            index = 0;
            while (index < this.layerLists[2].size()) {
                ((Block) this.layerLists[2].elementAt(index)).paint(defaultGraphics);
                ++index;
            }
        }
        // The cached image goes at screen x minY and y 320 - minX - shadowHeight, or when mirrored
        // at x 240 - minY - shadowWidth and y minX. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (compactLayout && shadowImage != null) {
            if (GameplayScreen2.mirrored) {
                defaultGraphics.drawImage(shadowImage, 240 - minY - shadowWidth, minX, 20);
            } else {
                defaultGraphics.drawImage(shadowImage, minY, 320 - minX - shadowHeight, 20);
            }
        }
        index = 0;
        while (index < 5) {
            if (this.blockers[index].hitPoints > 0) {
                this.blockers[index].paint(defaultGraphics);
            }
            ++index;
        }
        index = 0;
        while (index < this.drawOrder.length) {
            byte drawType;
            // With the compact layout on, this loop skips layer 2.
            if ((drawType = this.drawOrder[index]) != 2 || !compactLayout) {
                int elementCount = this.layerLists[drawType].size();
                int drawIndex = 0;
                while (drawIndex < elementCount) {
                    ((Drawable) this.layerLists[drawType].elementAt(drawIndex)).paint(defaultGraphics);
                    ++drawIndex;
                }
            }
            ++index;
        }
        this.paddle.paint(defaultGraphics);
        index = 0;
        while (index < this.sprites.size()) {
            ((SpriteAnimation) this.sprites.elementAt(index)).paint(defaultGraphics);
            ++index;
        }
        // The status text stays hidden while the gameplay screen's timer is above zero.
        if (this.statusText != null && GameplayScreen2.instance.timer <= 0) {
            TextRenderer.getInstance().setFont(this.fontInGame);
            int drawY = this.messageY;
            int textHeight = TextRenderer.getInstance().getTextHeight(1);
            // Compared by reference, so only the exact press-down hint buffer triggers the extra
            // gravity line. That line is drawn one text line plus a pixel lower, while the hint
            // moves up half a line.
            if (this.statusText == LocalizedStrings.pressDownHints[GameSettings.version]) {
                drawY -= textHeight >> 1;
                // Centred on x 160 from the width reported for the gravity hint's length.
                short centeredX = (short) (160 - (TextRenderer.getInstance().getTextWidth(LocalizedStrings.gravityHints[GameSettings.version].length()) >> 1));
                TextRenderer.getInstance().drawTextAligned(defaultGraphics, centeredX, drawY + textHeight + 1, LocalizedStrings.gravityHints[GameSettings.version], GameplayScreen2.mirrored ? (byte) 0 : 1);
            }
            TextRenderer.getInstance().drawTextAligned(defaultGraphics, this.messageX, drawY, this.statusText, GameplayScreen2.mirrored ? (byte) 0 : 1);
        }
        if (this.gameOver) {
            if (this.fadePixels != null) {
                // Alpha grows as fadeTimer falls. The remaining time minus a fixed offset is
                // divided by fadeDuration, subtracted from ONE, scaled to 255, and then clamped to
                // 0..255.
                int alphaLevel = (FixedPoint.ONE - ((this.fadeTimer - (85 << FixedPoint.SHIFT << FixedPoint.SHIFT) / FixedPoint.DECIMAL_SCALE) << FixedPoint.SHIFT) / fadeDuration) * (255 << FixedPoint.SHIFT) >> FixedPoint.SHIFT >> FixedPoint.SHIFT;
                if (alphaLevel > 255) {
                    alphaLevel = 255;
                } else if (alphaLevel < 0) {
                    alphaLevel = 0;
                }
                int index2 = 0;
                // All 1600 entries get the same colour, with the new alpha in the top byte, before
                // the grid is drawn.
                while (index2 < 1600) {
                    this.fadePixels[index2] = alphaLevel << 24 | (isGameOverScreen ? 5406200 : 5406200);
                    ++index2;
                }
                GameHelper.drawTileGrid(defaultGraphics, this.fadePixels);
            }
            TextRenderer.getInstance().setFont(this.fontNormal);
            // The end message is centred on 160, 120 in the normal font.
            TextRenderer.getInstance().drawTextAligned(defaultGraphics, 160 - (TextRenderer.getInstance().getTextWidth(this.endMessage.length()) >> 1), 120 - (TextRenderer.getInstance().getTextHeight(1) >> 1), this.endMessage, GameplayScreen2.mirrored ? (byte) 0 : 1);
        }
    }

    /**
     * Takes a bonus from the pool and drops it at x, y unless a rule refuses: empty pool, three
     * already spawned, a capped type with ten bonuses in list 4, the per-type ball and paddle
     * limits, the once-only type 39 and its random refusal, or the same type already spawned.
     * Returns whether a bonus was dropped.
     */
    private boolean spawnBonus(byte type, int x, int y) {
        if (this.freeBonuses.size() <= 0 || this.objectLists[5].size() >= 3) {
            return false;
        }
        if (Bonus.isCapped(type) && this.objectLists[4].size() >= 10) {
            return false;
        }
        // Type 31 is refused when more than four regular balls exist.
        if (type == 31 && this.objectLists[0].size() - this.ballsInPlay > 4) {
            return false;
        }
        // Type 34 is refused at three in-play balls, or when the regular and in-play counts are
        // equal, for example 2 balls with 1 in play.
        if (type == 34 && (this.ballsInPlay >= 3 || this.objectLists[0].size() - this.ballsInPlay == this.ballsInPlay)) {
            return false;
        }
        if (type == 37 && !this.paddle.isHeld()) {
            return false;
        }
        // Type 39 spawns at most once per board. The difficulty sets a refusal band: a random
        // value 0..99 below 50, 33 or 20 refuses, so at difficulty 1 it spawns for 67 of 100
        // values. The flag is set only when it passes.
        if (type == 39) {
            if (this.rareBonusSpawned) {
                return false;
            }
            int threshold;
            switch (SettingsMenu.settings.getDifficulty()) {
                case 0: {
                    threshold = 50;
                    break;
                }
                case 1: {
                    threshold = 33;
                    break;
                }
                case 2: {
                    threshold = 20;
                    break;
                }
                default: {
                    threshold = 100;
                }
            }
            if (Math.abs(RandomUtil.random.nextInt()) % 100 < threshold) {
                return false;
            }
            this.rareBonusSpawned = true;
        }
        int existing = 0;
        while (existing < this.objectLists[5].size()) {
            if (((Bonus) this.objectLists[5].elementAt(existing)).type == type) {
                return false;
            }
            ++existing;
        }
        int index = this.freeBonuses.size() - 1;
        Bonus bonus = (Bonus) this.freeBonuses.elementAt(index);
        this.freeBonuses.removeElementAt(index);
        bonus.activate(type, x, y);
        this.objectLists[5].addElement(bonus);
        return true;
    }

    /**
     * Tries up to three random types from the mask, adjusts paired types by paddle state, and
     * stops at the first that spawnBonus accepts. An empty mask returns false at once.
     */
    public final boolean trySpawnBonus(int x, int y) {
        if (this.bonusMask == 0L) {
            return false;
        }
        int attempt = 0;
        while (attempt < 3) {
            // pick a random set bit of the bonus mask
            byte remaining = (byte) (Math.abs(RandomUtil.random.nextInt()) % this.bonusCount + 1);
            byte type = 0;
            long bit = 1L;
            // Advances to the remaining-th set bit, decrementing only on set bits. With mask
            // 0b10110 and remaining 2, it skips bit 0, counts bit 1, and stops on bit 2, giving
            // type 2.
            while ((this.bonusMask & bit) == 0L || --remaining != 0) {
                bit <<= 1;
                ++type;
            }
            // Types 21 and 22 swap by paddle tier: 21 becomes 22 at tier 0 or below, and 22
            // becomes 21 at tier 2 or above. Types 36 and 37 swap by whether the paddle is held.
            if (type == 21 && this.paddle.tier <= 0) {
                type = 22;
            } else if (type == 22 && this.paddle.tier >= 2) {
                type = 21;
            }
            if (type == 36 && this.paddle.isHeld()) {
                type = 37;
            } else if (type == 37 && !this.paddle.isHeld()) {
                type = 36;
            }
            if (this.spawnBonus(type, x, y)) {
                return true;
            }
            ++attempt;
        }
        return false;
    }

    /**
     * Bonuses added here join list 4. removeBonus only queues them, and removeQueued returns them
     * to the pool once they are really removed.
     */
    public final void addBonus(Bonus bonus) {
        this.objectLists[4].addElement(bonus);
    }

    public final void removeBonus(Bonus bonus) {
        this.powerupsToRemove.addElement(bonus);
    }

    public final void removeBall(Ball ball) {
        this.queueBallRemoval(ball);
    }

    /**
     * Queues a spawned bonus for removal. When allowSpawnExtra is set and getVibrationLevel is not
     * zero, it also tries a new bonus at the old one's x and board y 2.
     */
    public final void dropBonus(Bonus bonus, boolean allowSpawnExtra) {
        this.queueBonusRemoval(bonus);
        if (allowSpawnExtra && SettingsMenu.settings.getVibrationLevel() != 0) {
            this.trySpawnBonus(bonus.getX(), 2 << FixedPoint.SHIFT);
        }
    }

    /**
     * Shows a status text for the given time, centred on x 160. If the reported width for the
     * text's length is 80, messageX becomes 120.
     */
    public final void showMessage(StringBuffer status, int messageDuration) {
        this.messageTimer = messageDuration;
        this.statusText = status;
        this.messageX = (short) (160 - (TextRenderer.getInstance().getTextWidth(this.statusText.length()) >> 1));
    }

    /**
     * Clearing persistent lets removeQueued return the bonus to the pool, where restorable is
     * cleared again.
     */
    public final void restoreBonus(Bonus bonus) {
        bonus.persistent = false;
        bonus.restorable = true;
        this.queueBonusRemoval(bonus);
    }

    private void queueBonusRemoval(Bonus bonus) {
        this.bonusesToRemove.addElement(bonus);
    }

    /**
     * Blocks that belong to a unit group leave the counters alone; the group's own removal
     * decrements them once for the whole group.
     */
    public final void queueBlockRemoval(Block block) {
        this.blocksToRemove.addElement(block);
        if (block.group == null) {
            --this.blocksLeft;
            --this.blockHitPointsLeft;
        }
    }

    public final void queueBarrierRemoval(Barrier barrier) {
        this.barriersToRemove.addElement(barrier);
        --this.blocksLeft;
        --this.blockHitPointsLeft;
    }

    public final void queueUnitGroupRemoval(UnitGroup unitGroup) {
        this.unitGroupsToRemove.addElement(unitGroup);
        --this.blocksLeft;
        --this.blockHitPointsLeft;
    }

    /**
     * Only blocksLeft changes here, since a map's share of blockHitPointsLeft is its tile count.
     */
    public final void queueTileMapRemoval(DestructibleTileMap tileMap) {
        this.tileMapsToRemove.addElement(tileMap);
        --this.blocksLeft;
    }

    public final void queueLaserRemoval(Laser laser) {
        this.lasersToRemove.addElement(laser);
        --this.blocksLeft;
        --this.blockHitPointsLeft;
    }

    /**
     * Drops references and the board's resource pool, then requests garbage collection. Shared
     * animations come from the common pool, which is not removed here, so they are reset instead.
     * shadowImage is static and is cleared too.
     */
    public final void release() {
        this.paddle = null;
        this.freeBalls = null;
        this.freeBonuses = null;
        this.freeBullets = null;
        this.ballsToRemove = null;
        this.bonusesToRemove = null;
        this.powerupsToRemove = null;
        this.blocksToRemove = null;
        this.barriersToRemove = null;
        this.unitGroupsToRemove = null;
        this.tileMapsToRemove = null;
        this.bulletsToRemove = null;
        this.lasersToRemove = null;
        this.blockers = null;
        this.objectLists = null;
        this.activeListIndices = null;
        this.layerLists = null;
        this.drawOrder = null;
        this.fadePixels = null;
        this.backgroundLayer = null;
        this.backgroundImage = null;
        this.endMessage = null;
        this.statusText = null;
        this.fontNormal = null;
        this.fontInGame = null;
        if (resourcesPoolId != -1) {
            ResourceManager.getInstance().removeResourcesPool(resourcesPoolId);
        }
        byte spriteCount = (byte) this.sprites.size();
        int index = 0;
        while (index < spriteCount) {
            SpriteAnimation animation;
            if ((animation = (SpriteAnimation) this.sprites.elementAt(index)).shared) {
                animation.reset();
            }
            ++index;
        }
        this.sprites = null;
        shadowImage = null;
        System.gc();
    }

    /**
     * Takes the current key bits. Aim left wins over aim right, and no aim key stops the paddle.
     * Gravity stays on only while its key is held and the meter is above zero, and fire is checked
     * on its own.
     */
    public final void onKeyState(int keyBits) {
        if (this.gameOver) return;
        if ((keyBits & GameplayScreen2.aimLeftKey) != 0) {
            this.paddle.aimLeft();
        } else if ((keyBits & GameplayScreen2.aimRightKey) != 0) {
            this.paddle.aimRight();
        } else {
            this.paddle.stopMoving();
        }
        GameplayScreen2.gravityOn = (keyBits & GameplayScreen2.gravityKey) != 0 && GameplayScreen2.gravityMeter > FixedPoint.ZERO;
        if ((keyBits & GameCanvas.FIRE_PRESSED) != 0) {
            this.paddle.fire();
        }
    }

    public final void onKeyAction(int keyCode) {
        // Key code 48 is Canvas.KEY_NUM0 in MIDP.
        if (keyCode == 48) {
            this.paddle.dropPendingTarget();
        }
    }

    public final void onKeyRelease(int keyCode) {
        if (this.gameOver) return;
        // Key code 53 is Canvas.KEY_NUM5; either listed code releases the grab, and nothing
        // happens after game over.
        if (keyCode == -5 || keyCode == 53) {
            this.paddle.releaseGrab();
        }
    }

    /**
     * Arms all five blockers by setting their hit points from Bonus.randomType(), which makes
     * update, paint and collide include them again.
     */
    public final void resetBlockers() {
        int index = 0;
        while (index < 5) {
            this.blockers[index].hitPoints = Bonus.randomType();
            ++index;
        }
    }

    /**
     * Resolves contacts after ticking, in this order: balls against the paddle, spawned bonuses,
     * each unhooked ball against blockers, blocks, maps, barriers, lasers and later balls, then
     * each bullet, then laser pairs, and barrier pairs when enabled. A null list counts as empty.
     */
    private void collide(int elapsed) {
        int ballCount = this.objectLists[0] == null ? 0 : this.objectLists[0].size();
        int index = 0;
        while (index < ballCount) {
            Ball ball;
            // Paddle contact is tested only once the ball reaches the same line placeBall uses for
            // the hooked ball.
            if ((ball = (Ball) this.objectLists[0].elementAt(index)).position.yCoord + ball.radius >= this.paddle.position.yCoord + Ship.BODY_SIZE - this.paddle.launchHeight) {
                this.paddle.collideWith(ball);
            }
            ++index;
        }
        int fallingBonusCount = this.objectLists[5] == null ? 0 : this.objectLists[5].size();
        index = 0;
        while (index < fallingBonusCount) {
            ((Bonus) this.objectLists[5].elementAt(index)).update(this.paddle, this.objectLists[0]);
            ++index;
        }
        // Recounted because the bonus updates receive the live ball list.
        ballCount = this.objectLists[0] == null ? 0 : this.objectLists[0].size();
        index = 0;
        while (index < ballCount) {
            Ball ball;
            // Hooked balls skip every test below.
            if (!(ball = (Ball) this.objectLists[0].elementAt(index)).attachedToHook) {
                int k = 0;
                while (k < this.blockers.length) {
                    if (ball.position.yCoord + ball.radius >= this.blockers[k].posY && this.blockers[k].hitPoints > 0) {
                        this.blockers[k].collideWithActor(ball);
                    }
                    ++k;
                }
                int blockCount = this.objectLists[2] == null ? 0 : this.objectLists[2].size();
                k = 0;
                while (k < blockCount) {
                    Block block;
                    // Blocks must have hit points. When a block has a hit shape, the ball's box,
                    // grown by its radius, must also overlap it; blocks without a shape are always
                    // tested.
                    if ((block = (Block) this.objectLists[2].elementAt(k)).hitPoints > 0 && (block.hitShape == null || ball.position.xCoord + ball.radius >= block.hitShape.minCorner.xCoord && ball.position.xCoord - ball.radius <= block.hitShape.maxCorner.xCoord && ball.position.yCoord + ball.radius >= block.hitShape.minCorner.yCoord && ball.position.yCoord - ball.radius <= block.hitShape.maxCorner.yCoord)) {
                        block.collideWithActor(ball);
                    }
                    ++k;
                }
                int mapCount = this.layerLists[0] == null ? 0 : this.layerLists[0].size();
                k = 0;
                while (k < mapCount) {
                    ((DestructibleTileMap) this.layerLists[0].elementAt(k)).collideMoving(ball);
                    ++k;
                }
                int barrierCount = this.objectLists[6] == null ? 0 : this.objectLists[6].size();
                k = 0;
                while (k < barrierCount) {
                    // bounds is compared with a squared distance, so it acts as a squared reach
                    // around the barrier's position.
                    if (((Barrier) this.objectLists[6].elementAt(k)).bounds >= MathUtil.distanceSquared(ball.position, ((Barrier) this.objectLists[6].elementAt(k)).position)) {
                        ((Barrier) this.objectLists[6].elementAt(k)).collideWithBall(ball);
                    }
                    ++k;
                }
                int laserCount = this.objectLists[7] == null ? 0 : this.objectLists[7].size();
                k = 0;
                while (k < laserCount) {
                    ((Laser) this.objectLists[7].elementAt(k)).collideWithBall(ball, ball.speed);
                    ++k;
                }
                // Each ball pair is tried once, with the later ball as the argument.
                k = index + 1;
                while (k < ballCount) {
                    ball.tryLink((Ball) this.objectLists[0].elementAt(k));
                    ++k;
                }
            }
            ++index;
        }
        int bulletCount = this.objectLists[1] == null ? 0 : this.objectLists[1].size();
        index = 0;
        while (index < bulletCount) {
            Bullet bullet = (Bullet) this.objectLists[1].elementAt(index);
            int blockCount = this.objectLists[2] == null ? 0 : this.objectLists[2].size();
            int k = 0;
            while (k < blockCount) {
                Block block;
                if ((block = (Block) this.objectLists[2].elementAt(k)).hitPoints > 0) {
                    block.collideWithProjectile(bullet);
                }
                ++k;
            }
            int barrierCount = this.objectLists[6] == null ? 0 : this.objectLists[6].size();
            k = 0;
            while (k < barrierCount) {
                Barrier barrier;
                // Bullets test only barriers that still have hit points and are within reach.
                if ((barrier = (Barrier) this.objectLists[6].elementAt(k)).hitPoints > 0 && ((Barrier) this.objectLists[6].elementAt(k)).bounds >= MathUtil.distanceSquared(bullet.position, ((Barrier) this.objectLists[6].elementAt(k)).position)) {
                    barrier.collideWithShot(bullet);
                }
                ++k;
            }
            int mapCount = this.layerLists[0] == null ? 0 : this.layerLists[0].size();
            k = 0;
            while (k < mapCount) {
                ((DestructibleTileMap) this.layerLists[0].elementAt(k)).collideProjectile(bullet);
                ++k;
            }
            // Every ball is offered each bullet through tryCollect.
            int ballTotal = this.objectLists[0] == null ? 0 : this.objectLists[0].size();
            k = 0;
            while (k < ballTotal) {
                ((Ball) this.objectLists[0].elementAt(k)).tryCollect(bullet);
                ++k;
            }
            int laserCount = this.objectLists[7] == null ? 0 : this.objectLists[7].size();
            k = 0;
            while (k < laserCount) {
                ((Laser) this.objectLists[7].elementAt(k)).collideWithShot(bullet);
                ++k;
            }
            ++index;
        }
        // Each laser pair is tested once, with a zero extra argument.
        int laserCount = this.objectLists[7] == null ? 0 : this.objectLists[7].size();
        index = 0;
        while (index < laserCount) {
            Laser laser = (Laser) this.objectLists[7].elementAt(index);
            int other = index + 1;
            while (other < laserCount) {
                laser.collideWithLaser((Laser) this.objectLists[7].elementAt(other), (short) 0);
                ++other;
            }
            ++index;
        }
        // Barrier pairs are tested only when pairInteractions is set, each pair once, with the
        // frame time.
        if (!this.pairInteractions) return;
        int barrierCount = this.objectLists[6] == null ? 0 : this.objectLists[6].size();
        index = 0;
        while (index < barrierCount) {
            int other = index + 1;
            while (other < barrierCount) {
                ((Barrier) this.objectLists[6].elementAt(index)).collideWith((Barrier) this.objectLists[6].elementAt(other), elapsed);
                ++other;
            }
            ++index;
        }
    }

    /**
     * Clears inPlay immediately so ballsInPlay stays equal to the number of flagged balls; the
     * list entry itself is removed later by removeQueued.
     */
    private void queueBallRemoval(Ball ball) {
        if (ball.inPlay) {
            ball.setInPlay(false);
            --this.ballsInPlay;
        }
        this.ballsToRemove.addElement(ball);
    }

    /**
     * Applies every removal queue once per frame and empties it. Pooled kinds return to their pool
     * only when removeElement found them, so an object queued twice is pooled once.
     */
    private void removeQueued() {
        int count = this.ballsToRemove.size();
        int index = 0;
        while (index < count) {
            Object object = this.ballsToRemove.elementAt(index);
            if (this.objectLists[0].removeElement(object)) {
                this.freeBalls.addElement(object);
            }
            ++index;
        }
        this.ballsToRemove.removeAllElements();
        if (this.bonusesToRemove != null) {
            count = this.bonusesToRemove.size();
            index = 0;
            while (index < count) {
                Object bonus = this.bonusesToRemove.elementAt(index);
                // Persistent bonuses leave list 5 but are kept out of the pool.
                if (this.objectLists[5].removeElement(bonus) && !((Bonus) bonus).persistent) {
                    ((Bonus) bonus).restorable = false;
                    this.freeBonuses.addElement(bonus);
                }
                ++index;
            }
            this.bonusesToRemove.removeAllElements();
        }
        if (this.powerupsToRemove != null) {
            count = this.powerupsToRemove.size();
            index = 0;
            while (index < count) {
                Object bonus = this.powerupsToRemove.elementAt(index);
                if (this.objectLists[4].removeElement(bonus)) {
                    this.freeBonuses.addElement(bonus);
                }
                ++index;
            }
            this.powerupsToRemove.removeAllElements();
        }
        // Blocks, barriers, groups, maps and lasers are simply removed; they have no pool.
        if (this.blocksToRemove != null) {
            count = this.blocksToRemove.size();
            index = 0;
            while (index < count) {
                this.objectLists[2].removeElement(this.blocksToRemove.elementAt(index));
                ++index;
            }
            this.blocksToRemove.removeAllElements();
        }
        if (this.barriersToRemove != null) {
            count = this.barriersToRemove.size();
            index = 0;
            while (index < count) {
                this.objectLists[6].removeElement(this.barriersToRemove.elementAt(index));
                ++index;
            }
            this.barriersToRemove.removeAllElements();
        }
        if (this.unitGroupsToRemove != null) {
            count = this.unitGroupsToRemove.size();
            index = 0;
            while (index < count) {
                this.objectLists[3].removeElement(this.unitGroupsToRemove.elementAt(index));
                ++index;
            }
            this.unitGroupsToRemove.removeAllElements();
        }
        if (this.tileMapsToRemove != null) {
            count = this.tileMapsToRemove.size();
            index = 0;
            while (index < count) {
                this.layerLists[0].removeElement(this.tileMapsToRemove.elementAt(index));
                ++index;
            }
            this.tileMapsToRemove.removeAllElements();
        }
        if (this.lasersToRemove != null) {
            count = this.lasersToRemove.size();
            index = 0;
            while (index < count) {
                this.objectLists[7].removeElement(this.lasersToRemove.elementAt(index));
                ++index;
            }
            this.lasersToRemove.removeAllElements();
        }
        if (this.bulletsToRemove != null) {
            count = this.bulletsToRemove.size();
            index = 0;
            while (index < count) {
                Object b = this.bulletsToRemove.elementAt(index);
                // Recycled bullets get id -1, the value serialize treats as impossible for a
                // ball's pending projectile.
                if (this.objectLists[1].removeElement(b)) {
                    this.freeBullets.addElement(b);
                    ((Bullet) b).bulletId = -1;
                }
                ++index;
            }
            this.bulletsToRemove.removeAllElements();
        }
    }

    /**
     * Drops the shot silently when the pool is empty. Otherwise it initialises the last pooled
     * bullet, gives it an id, and appends it to list 1.
     */
    public final void spawnBullet(byte type, int x, int y, int velX, int velY, int angle, short damage, short range, int speed, Ball shooter) {
        int freeCount;
        if ((freeCount = this.freeBullets.size()) <= 0) return;
        Bullet bullet = (Bullet) this.freeBullets.elementAt(freeCount - 1);
        this.freeBullets.removeElementAt(freeCount - 1);
        bullet.initialize(type, x, y, velX, velY, angle, damage, range, speed, shooter);
        bullet.assignId();
        this.objectLists[1].addElement(bullet);
    }

    public final void queueBulletRemoval(Bullet bullet) {
        this.bulletsToRemove.addElement(bullet);
    }

    /**
     * True as soon as any ball centre lies inside the feeler set.
     */
    public final boolean overlapsBall(FeelerSet feelerSet) {
        int ballCount = this.objectLists[0].size();
        int index = 0;
        while (index < ballCount) {
            if (FeelerSet.containsPoint(((Ball) this.objectLists[0].elementAt(index)).position, feelerSet)) {
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * Measures to each ball's centre and adds its radius to the limit. With distance 10 and radius
     * 4, a centre 12 away counts as near.
     */
    public final boolean isBallNear(Vector2 center, int distance) {
        int ballCount = this.objectLists[0].size();
        int index = 0;
        while (index < ballCount) {
            MovingBody body = (Ball) this.objectLists[0].elementAt(index);
            int limit = distance + body.radius;
            if (MathUtil.distance(center, body.position) < limit) {
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * Returns the live ball list itself, so changes made through it affect the board.
     */
    public final Vector getBalls() {
        return this.objectLists[0];
    }

    /**
     * Sets every ball's velocity to zero; both end-of-level paths call this.
     */
    private void resetBallTargets() {
        int index = 0;
        while (index < this.objectLists[0].size()) {
            ((MovingBody) this.objectLists[0].elementAt(index)).velocity.setXY(FixedPoint.ZERO, FixedPoint.ZERO);
            ++index;
        }
    }

    public final void reset() {
        this.placeBall();
    }

    /**
     * Resets the paddle and adds two regular balls: one hooked to the paddle, and one attached
     * passively at its body edge. A failed first spawn is treated as impossible and throws.
     */
    private void placeBall() {
        this.paddle.reset();
        // The first ball starts one DELTA left of the paddle centre on the launch line, aimed
        // straight up at launch speed.
        int index = this.spawnBall((byte) 0, (byte) 0, (byte) 1, this.paddle.position.xCoord - FixedPoint.DELTA, this.paddle.position.yCoord + Ship.BODY_SIZE - this.paddle.launchHeight, FixedPoint.ZERO, -FixedPoint.ONE, Ball.getLaunchSpeed());
        if (index == -1) {
            throw new RuntimeException("Impossible!");
        }
        Ball ball = (Ball) this.objectLists[0].elementAt(index);
        // Raised by its radius, so it sits on the launch line instead of straddling it.
        ball.position.yCoord -= ball.radius;
        ball.attachToHook(this.paddle);
        index = this.spawnBall((byte) 0, (byte) 0, (byte) 1, this.paddle.position.xCoord, this.paddle.position.yCoord - Ship.BODY_SIZE, FixedPoint.ZERO, -FixedPoint.ONE, Ball.getLaunchSpeed());
        ((Ball) this.objectLists[0].elementAt(index)).attachPassive(this.paddle);
    }

    /**
     * Ends the level when blocksLeft reaches zero. It stops the paddle and balls, sets the
     * completed message and starts the fade; update calls onLevelComplete once the fade runs out.
     */
    private boolean checkWin() {
        if (this.blocksLeft <= 0) {
            GameplayScreen2.endRound(SettingsMenu.settings.getSoundMode() != 0);
            this.paddle.halt();
            this.resetBallTargets();
            this.endMessage = LocalizedStrings.levelCompletedMessages[GameSettings.version];
            this.gameOver = true;
            this.fadePixels = new int[1600];
            GameHelper.fillIntArray(this.fadePixels, isGameOverScreen ? 5406200 : 5406200);
            // Starts one DELTA above the full duration. update fires the end action on the single
            // step that takes the timer to zero or below.
            this.fadeTimer = fadeDuration + FixedPoint.DELTA;
            GameplayScreen2.started = false;
            return true;
        }
        return false;
    }

    /**
     * With no regular balls left, a life is lost. At zero lives the game-over fade starts,
     * otherwise placeBall restarts play. With exactly one regular ball left, the paddle drops any
     * pending target.
     */
    private void checkLoss() {
        int ballCount;
        if ((ballCount = this.objectLists[0].size()) - this.ballsInPlay == 0) {
            --GameplayScreen2.lives;
            GameplayScreen2.endRound(SettingsMenu.settings.getSoundMode() != 0);
            // A zero-time paddle tick after the round ends.
            this.paddle.tick(0);
            if (GameplayScreen2.lives <= 0) {
                this.resetBallTargets();
                this.endMessage = new StringBuffer("game over");
                this.gameOver = true;
                this.isGameOverScreen = true;
                this.fadePixels = new int[1600];
                GameHelper.fillIntArray(this.fadePixels, isGameOverScreen ? 5406200 : 5406200);
                this.fadeTimer = fadeDuration + FixedPoint.DELTA;
                GameplayScreen2.started = false;
            } else {
                this.placeBall();
            }
        } else if (ballCount - this.ballsInPlay == 1) {
            this.paddle.dropPendingTarget();
        }
    }

    /**
     * Spawns an overlay item at x, y from the named animation. The animation comes from the common
     * pool when shared and from the board pool otherwise, and a null or empty name returns null.
     * Each animation joins sprites once, however many items it spawns.
     */
    public final ItemRecord addSprite(String spriteName, int x, int y, boolean shared) {
        if (spriteName == null || spriteName.equals("")) {
            return null;
        }
        SpriteAnimation animation = (SpriteAnimation) ResourceManager.getInstance().getResource(spriteName, shared ? BreakQuestMIDlet.commonResourcesPoolId : resourcesPoolId);
        ItemRecord item = animation.spawn(x, y);
        if (!this.sprites.contains(animation)) {
            this.sprites.addElement(animation);
        }
        return item;
    }

    /**
     * Forwards the percentage to the gameplay screen instance.
     */
    public static void showTargetHealth(byte percent) {
        GameplayScreen2.instance.showTargetHealth(percent);
    }

    /**
     * Finds the ball by identity in list 0 and returns -1 for null or absent; serialize stores
     * partners this way.
     */
    public final int indexOfBall(Ball target) {
        if (target == null) {
            return -1;
        }
        int ballCount = this.objectLists[0].size();
        int index = 0;
        while (index < ballCount) {
            if (target == (Ball) this.objectLists[0].elementAt(index)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Linear search by id; returns null when there is no bullet list or no match.
     */
    private Bullet findBullet(int bulletId) {
        if (this.objectLists[1] == null) {
            return null;
        }
        int bulletCount = this.objectLists[1].size();
        int index = 0;
        while (index < bulletCount) {
            Bullet bullet;
            if ((bullet = (Bullet) this.objectLists[1].elementAt(index)).bulletId == bulletId) {
                return bullet;
            }
            ++index;
        }
        return null;
    }

    /**
     * Asks each animation in turn for a record with the id; returns null when none has it or the
     * board is released.
     */
    public final ItemRecord findSprite(int spriteId) {
        if (this.sprites == null) {
            return null;
        }
        byte spriteCount = (byte) this.sprites.size();
        int index = 0;
        while (index < spriteCount) {
            ItemRecord record;
            if ((record = ((SpriteAnimation) this.sprites.elementAt(index)).findById(spriteId)) != null) {
                return record;
            }
            ++index;
        }
        return null;
    }

    /**
     * Writes the running state in a fixed order that deserialize reads back field by field:
     * counters and texts, paddle, balls and bullets, ball links, bonuses, statistics, blockers,
     * sprites, then the static objects. Null texts are written as empty strings.
     */
    public final void serialize(DataOutputStream stream) throws IOException {
        stream.writeByte(this.ballsInPlay);
        stream.writeByte(this.blocksLeft);
        stream.writeShort(this.blockHitPointsLeft);
        stream.writeBoolean(this.gameOver);
        stream.writeUTF(this.endMessage != null ? this.endMessage.toString() : "");
        stream.writeUTF(this.statusText != null ? this.statusText.toString() : "");
        stream.writeInt(this.fadeTimer);
        stream.writeInt(this.messageTimer);
        stream.writeShort(this.messageX);
        stream.writeBoolean(this.rareBonusSpawned);
        this.paddle.writeState(stream);
        // Balls and bullets write their full state so they can be rebuilt from the pools.
        // Bullet.nextId follows, so new ids continue after a reload.
        GameHelper.writeSaveables(stream, this.objectLists[0]);
        GameHelper.writeSaveables(stream, this.objectLists[1]);
        stream.writeInt(Bullet.nextId);
        // Links are written after all balls. The partner is stored as a list index (-1 for none)
        // and the pending projectile as a bullet id (-1 for none).
        byte ballCount = (byte) this.objectLists[0].size();
        stream.writeByte(ballCount);
        int index = 0;
        while (index < ballCount) {
            Ball ball = (Ball) this.objectLists[0].elementAt(index);
            stream.writeByte(this.indexOfBall(ball.partner));
            if (ball.pendingProjectile == null) {
                stream.writeInt(-1);
            } else {
                stream.writeInt(ball.pendingProjectile.bulletId);
                // A pending projectile with id -1 would be a recycled bullet and could not be
                // found again on load, so saving stops here.
                if (ball.pendingProjectile.bulletId == -1) {
                    throw new RuntimeException("At Board.serialize(): Impossible!");
                }
            }
            ++index;
        }
        GameHelper.writeSaveables(stream, this.objectLists[5]);
        GameHelper.writeSaveables(stream, this.objectLists[4]);
        GameHelper.writeByteArray(stream, statCounters);
        stream.writeByte(this.blockers.length);
        index = 0;
        while (index < this.blockers.length) {
            stream.writeShort(this.blockers[index].hitPoints);
            ++index;
        }
        // Names and shared flags come before the animation states, so deserialize can fetch each
        // animation before reading into it.
        byte spriteCount = (byte) this.sprites.size();
        stream.writeByte(spriteCount);
        index = 0;
        while (index < spriteCount) {
            SpriteAnimation animation = (SpriteAnimation) this.sprites.elementAt(index);
            stream.writeUTF(animation.name);
            stream.writeBoolean(animation.shared);
            ++index;
        }
        GameHelper.writeSaveables(stream, this.sprites);
        stream.writeInt(ItemRecord.nextSerialId);
        // Static objects are written as id lists plus states, in the order blocks, groups, maps,
        // lasers, barriers.
        writeList(stream, this.objectLists[2]);
        writeList(stream, this.objectLists[3]);
        writeList(stream, this.layerLists[0]);
        writeList(stream, this.objectLists[7]);
        writeList(stream, this.objectLists[6]);
    }

    /**
     * Reads exactly what serialize wrote, in the same order, onto a board built by loadBoard.
     * Pooled lists are appended to from their pools, and static lists are filtered by the saved
     * ids.
     */
    public final void deserialize(DataInputStream stream) throws IOException {
        this.ballsInPlay = stream.readByte();
        this.blocksLeft = stream.readByte();
        this.blockHitPointsLeft = stream.readShort();
        this.gameOver = stream.readBoolean();
        String text;
        // An empty string leaves the text null, matching how serialize wrote a null text.
        if (!(text = stream.readUTF()).equals("")) {
            this.endMessage = new StringBuffer(text);
        }
        if (!(text = stream.readUTF()).equals("")) {
            this.statusText = new StringBuffer(text);
        }
        this.fadeTimer = stream.readInt();
        this.messageTimer = stream.readInt();
        this.messageX = stream.readShort();
        this.rareBonusSpawned = stream.readBoolean();
        this.paddle.readState(stream);
        // Bullets are restored before the ball links, so pending projectiles can be found by id.
        readListInto(stream, this.objectLists[0], this.freeBalls);
        readListInto(stream, this.objectLists[1], this.freeBullets);
        Bullet.nextId = stream.readInt();
        byte ballCount = stream.readByte();
        int index = 0;
        while (index < ballCount) {
            Ball ball = (Ball) this.objectLists[0].elementAt(index);
            byte partnerIndex;
            // Partner indices refer to the ball list rebuilt just above.
            if ((partnerIndex = stream.readByte()) != -1) {
                ball.partner = (Ball) this.objectLists[0].elementAt(partnerIndex);
            }
            int bulletId;
            if ((bulletId = stream.readInt()) != -1) {
                ball.pendingProjectile = this.findBullet(bulletId);
            }
            ++index;
        }
        // Both bonus lists draw from the single bonus pool.
        readListInto(stream, this.objectLists[5], this.freeBonuses);
        readListInto(stream, this.objectLists[4], this.freeBonuses);
        GameHelper.readByteArray(stream, statCounters);
        byte blockerCount = stream.readByte();
        index = 0;
        while (index < blockerCount) {
            this.blockers[index].hitPoints = stream.readShort();
            ++index;
        }
        // Each animation is fetched from the common or board pool according to its saved flag, and
        // appended before the states are read into it.
        byte spriteCount = stream.readByte();
        index = 0;
        while (index < spriteCount) {
            String spriteName = stream.readUTF();
            boolean shared = stream.readBoolean();
            SpriteAnimation animation = (SpriteAnimation) ResourceManager.getInstance().getResource(spriteName, shared ? BreakQuestMIDlet.commonResourcesPoolId : resourcesPoolId);
            this.sprites.addElement(animation);
            ++index;
        }
        GameHelper.readSaveables(stream, this.sprites);
        ItemRecord.nextSerialId = stream.readInt();
        // Same order as serialize: blocks, groups, maps, lasers, barriers.
        readList(stream, this.objectLists[2]);
        readList(stream, this.objectLists[3]);
        readList(stream, this.layerLists[0]);
        readList(stream, this.objectLists[7]);
        readList(stream, this.objectLists[6]);
    }

    /**
     * Writes -1 for a null list. Otherwise it writes the count, every element's save id, the count
     * again, and every element's state, with each count in one signed byte.
     */
    private static void writeList(DataOutputStream stream, Vector list) throws IOException {
        if (list == null) {
            stream.writeByte(-1);
        } else {
            byte count = (byte) list.size();
            stream.writeByte(count);
            int index = 0;
            while (index < count) {
                stream.writeByte(((Streamable) list.elementAt(index)).getSaveId());
                ++index;
            }
            count = (byte) list.size();
            stream.writeByte(count);
            index = 0;
            while (index < count) {
                ((Streamable) list.elementAt(index)).writeState(stream);
                ++index;
            }
        }
    }

    /**
     * Leaves the list untouched when it was saved as -1. Otherwise it keeps only elements whose
     * save ids were written, then reads states into the survivors.
     */
    private static void readList(DataInputStream stream, Vector vector) throws IOException {
        byte idCount;
        if ((idCount = stream.readByte()) != -1) {
            byte[] ids = new byte[idCount];
            int index = 0;
            while (index < idCount) {
                ids[index] = stream.readByte();
                ++index;
            }
            // drop elements whose ids were not saved
            index = (byte) vector.size() - 1;
            while (index >= 0) {
                if (!GameHelper.containsByte(ids, ((Streamable) vector.elementAt(index)).getSaveId())) {
                    vector.removeElementAt(index);
                }
                --index;
            }
            // States arrive in the order of the saved list, so they match the survivors only while
            // the list keeps its load order.
            byte stateCount = stream.readByte();
            index = 0;
            while (index < stateCount) {
                ((Streamable) vector.elementAt(index)).readState(stream);
                ++index;
            }
        }
    }

    /**
     * For each saved entry, takes the last pooled object, reads its state and appends it to the
     * target, so the saved order becomes the list order.
     */
    private static void readListInto(DataInputStream stream, Vector target, Vector pool) throws IOException {
        byte count = stream.readByte();
        int index = 0;
        while (index < count) {
            byte last = (byte) (pool.size() - 1);
            Streamable item = (Streamable) pool.elementAt(last);
            pool.removeElementAt(last);
            item.readState(stream);
            target.addElement(item);
            ++index;
        }
    }
}
