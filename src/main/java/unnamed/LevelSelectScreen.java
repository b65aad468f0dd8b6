/*
 * Shows a 5 by 6 grid of the 30 levels, moves a cursor over it and starts the chosen level when it
 * is unlocked. Two TiledLayers are stacked: a level layer whose tiles come from a vertical strip
 * of 30 images, and cellLayer, which draws a dither tile over each locked level. The value of
 * SettingsMenu.settings.getOrientation() decides which level layer is built. Orientation 0 uses
 * the strip as it is, while orientation 1 uses a mirrored copy filled in reverse order. enter
 * rebuilds the layout from current progress and sets the cursor. handleKeyStates moves the cursor
 * with a 200 ms repeat delay, and keyPressed and update start a level or go back.
 */
package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Level select grid of 5x6 levels
 */
public final class LevelSelectScreen extends Widget
{
    /**
     * Shared cell size: the strip's width and one thirtieth of its height, set again by each
     * constructor call.
     */
    private static byte cellWidth;
    private static byte cellHeight;

    /**
     * Milliseconds left before the next cursor move is accepted. It restarts at 200 after each
     * move and counts down in update, so input is also ignored for the first 200 ms.
     */
    private int inputCooldown = 200;

    private TiledLayer standardLayer;

    private TiledLayer alternateLayer;
    private TiledLayer cellLayer;
    private int originX;
    private int originY;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Set by soft key -7, which makes update switch to MainMenu. A direction press while it is set
     * is consumed without moving and clears it.
     */
    private boolean backRequested;
    /**
     * Orientation the current layout was built for, 0 or 1.
     */
    private short theme;

    private SpriteSheet titleFont;
    private SpriteSheet highlightFont;

    /**
     * Zero-based level under the cursor, kept within 0 to 29.
     */
    private static int selectedLevel;

    public LevelSelectScreen(String name, AppStateCanvas canvas, byte transitionFlags, int fadeColor)
    {
        super(name, canvas, transitionFlags, fadeColor);

        // Cell size from the level image
        Image levels = (Image) ResourceManager.getInstance().getResource("LEVELMENU_LEVELS",
                BreakQuestMIDlet.menusResourcesPoolId);
        cellWidth = (byte) levels.getWidth();
        // The level image is a vertical strip of 30 tiles; for example, a 40 by 600 strip gives 40
        // by 20 cells.
        cellHeight = (byte) (levels.getHeight() / 30);

        // In a TiledLayer, tile 0 is empty and tile 1 is the first tile of DITHER_GRID, so this
        // layer only draws over cells set to 1.
        cellLayer = new TiledLayer(5,
                                   6,
                                   (Image) ResourceManager.getInstance().getResource("DITHER_GRID",
                                           BreakQuestMIDlet.menusResourcesPoolId),
                                   cellWidth,
                                   cellHeight);

        cursorWidth = cellWidth;
        cursorHeight = cellHeight;

        if (SettingsMenu.settings.getOrientation() == 0)
        {
            theme = 0;
            layoutStandard(levels);
        }
        else
        {
            theme = 1;
            layoutAlternate(levels);
        }

        cellLayer.setPosition(originX, originY);

        titleFont = (SpriteSheet) ResourceManager.getInstance().getResource("FONT_NORMAL",
                    BreakQuestMIDlet.menusResourcesPoolId);
        highlightFont = (SpriteSheet) ResourceManager.getInstance().getResource("FONT_HIGHLIGHTED_2",
                        BreakQuestMIDlet.menusResourcesPoolId);
    }

    private void layoutStandard(Image img)
    {
        if (standardLayer == null)
        {
            standardLayer = new TiledLayer(5, 6, img, cellWidth, cellHeight);
        }

        fillStandardCells(standardLayer);

        // Centres the grid on (120, 160), the middle of a 240 by 320 area, shifted 3 pixels right
        // and 1 up; the alternate layout shifts 3 pixels left instead.
        originX = 120 - standardLayer.getWidth() / 2 + 3;
        originY = 160 - standardLayer.getHeight() / 2 - 1;

        standardLayer.setPosition(originX, originY);

        // Only one level layer is kept at a time. The other is dropped and System.gc is called so
        // its image can be freed.
        alternateLayer = null;

        cellLayer.setPosition(originX, originY);

        System.gc();
    }

    private void layoutAlternate(Image img)
    {
        if (alternateLayer == null)
        {
            Image bg = (Image) ResourceManager.getInstance().getResource("MAINMENU_BG_TILE",
                       BreakQuestMIDlet.menusResourcesPoolId);

            // Builds a new image the same size as the strip, redrawing each tile over a piece of
            // the background.
            Image bmp = Image.createImage(img.getWidth(), img.getHeight());
            Graphics g = bmp.getGraphics();

            // Draw each cell over the background tile, mirrored
            for (int i = 0; i < 30; i++)
            {
                // Copies a cell-sized region starting at (3, 3) of the background tile beneath
                // tile i.
                g.drawRegion(bg,
                             3, 3, cellWidth, cellHeight,
                             0, 0, i * cellHeight, 0);

                // Transform 2 is Sprite.TRANS_MIRROR, so each level tile is mirrored horizontally
                // in its own slot.
                g.drawRegion(img,
                             0, i * cellHeight, cellWidth, cellHeight,
                             2, 0, i * cellHeight, 0);
            }

            alternateLayer = new TiledLayer(5, 6, (Image) bmp, cellWidth, cellHeight);
        }

        fillAlternateCells(alternateLayer);

        originX = 120 - alternateLayer.getWidth() / 2 - 3;
        originY = 160 - alternateLayer.getHeight() / 2 - 1;

        alternateLayer.setPosition(originX, originY);
        cellLayer.setPosition(originX, originY);
        standardLayer = null;

        System.gc();
    }

    /**
     * Numbers the levels column by column from the left, bottom row first: index 0 goes to (0, 5),
     * index 5 to (0, 0) and index 6 to (1, 5). Tiles are 1-based, hence currentLevel + 1. A level
     * is unlocked when its index is at most completedLevels, so completedLevels 3 leaves indexes 0
     * to 3 clear and dithers the rest.
     */
    private void fillStandardCells(TiledLayer lyr)
    {
        byte difficulty = SettingsMenu.settings.completedLevels;
        int currentLevel = 0;

        for (int x = 0; x < 5; x++)
        {
            for (int y = 5; y >= 0; y--)
            {
                lyr.setCell(x, y, currentLevel + 1);
                if (currentLevel <= difficulty)
                {
                    cellLayer.setCell(x, y, 0);
                }
                else
                {
                    cellLayer.setCell(x, y, 1);
                }

                currentLevel++;
            }
        }

        backRequested = false;
    }

    /**
     * Fills the grid rotated by 180 degrees relative to fillStandardCells: index 0 goes to (4, 0),
     * index 5 to (4, 5) and index 6 to (3, 0).
     */
    private void fillAlternateCells(TiledLayer lyr)
    {
        byte difficulty = SettingsMenu.settings.completedLevels;
        int currentLevel = 0;

        for (int x = 4; x >= 0; x--)
        {
            for (int y = 0; y < 6; y++)
            {
                lyr.setCell(x, y, currentLevel + 1);
                if (currentLevel <= difficulty)
                {
                    cellLayer.setCell(x, y, 0);
                }
                else
                {
                    cellLayer.setCell(x, y, 1);
                }

                currentLevel++;
            }
        }

        backRequested = false;
    }

    public final boolean enter(Object obj)
    {
        backRequested = false;

        Image img = (Image) ResourceManager.getInstance().getResource("LEVELMENU_LEVELS", BreakQuestMIDlet.menusResourcesPoolId);

        // Rebuilding on every entry picks up an orientation change and any newly unlocked levels.
        if (theme == 0 && SettingsMenu.settings.getOrientation() == 1)
        {
            theme = 1;
        }
        else if (theme == 1 && SettingsMenu.settings.getOrientation() == 0)
        {
            theme = 0;
        }

        if (theme == 0)
        {
            layoutStandard(img);
        }
        else
        {
            layoutAlternate(img);
        }
        canvas.getKeyStates();
        try
        {
            Thread.sleep(200);
        }
        catch (Exception exception1)
        {
        }

        // lastLevel is 1-based, so one is subtracted, and setSelectedLevel clamps the result; for
        // example, 0 gives index 0 rather than -1.
        setSelectedLevel((short)SettingsMenu.settings.lastLevel - 1);

        return true;
    }

    /**
     * Reads the key states once and applies at most one direction, checked in the order up, down,
     * left, right. Up and down step one level within a column, and left and right step a whole
     * column of 6 levels.
     */
    public final void handleKeyStates()
    {
        int keyStates = canvas.getKeyStates();
        int movement = 0;
        // Up
        if ((keyStates & GameCanvas.UP_PRESSED) != 0)
        {
            if (inputCooldown <= 0)
            {
                if (!backRequested)
                {
                    movement += 1;
                }

                backRequested = false;
                inputCooldown = 200;
            }
        }
        // Down
        else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
        {
            if (inputCooldown <= 0)
            {
                if (!backRequested)
                {
                    movement -= 1;
                }

                backRequested = false;
                inputCooldown = 200;
            }
        }
        // Left
        else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
        {
            if (inputCooldown <= 0)
            {
                // Each column holds 6 levels
                if (!backRequested)
                {
                    movement -= 6;
                }

                backRequested = false;
                inputCooldown = 200;
            }
        }
        // Right
        else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
        {
            if (inputCooldown <= 0)
            {
                if (!backRequested)
                {
                    movement += 6;
                }

                backRequested = false;
                inputCooldown = 200;
            }
        }

        if (movement != 0)
        {
            // Add pos
            selectedLevel = SettingsMenu.settings.getOrientation() == 0 ? selectedLevel + movement : selectedLevel - movement;

            // Wrap around
            if (selectedLevel < 0)
            {
                selectedLevel = 30 + selectedLevel;
            }
            if (selectedLevel >= 30)
            {
                selectedLevel -= 30;
            }
        }
    }

    /**
     * Start the selected level if it is unlocked
     */
    public final void keyPressed(int keyCode)
    {
        // Key codes -5, 53 and -6 start the level only when its index is at most completedLevels.
        // The 1-based level number is passed inside the argument array.
        if ((keyCode == -5 || keyCode == 53 || keyCode == -6) && selectedLevel <= SettingsMenu.settings.completedLevels)
        {
            this.canvas.changeState("LoadingLevel", new Object[]
            {
                new Byte((byte)0),
                new Short((short)(selectedLevel + 1)),
                new Boolean(true),
                null
            });
        }

        if (keyCode == -7)
        {
            backRequested = true;
        }
        if (keyCode == '*')
        {
            BreakQuestMIDlet.toggleMusic();
        }
    }

    public final void update(int dt)
    {
        // The countdown is clamped at zero, so a long gap cannot push it below zero.
        inputCooldown -= dt;

        if (inputCooldown < 0)
        {
            inputCooldown = 0;
        }
        if (backRequested)
        {
            // Back to main menu
            this.canvas.switchState("MainMenu");
        }
    }

    public final void paint(Graphics g)
    {
        BreakQuestMIDlet.renderMenuBackground(g);

        // Draw Headline
        TextRenderer.getInstance().setFont(titleFont);

        // Centres the title on x = 160, shifted 20 pixels one way or the other depending on
        // orientation. The width is measured from the string's character count.
        TextRenderer.getInstance().drawTextAligned(g, 160 - (TextRenderer.getInstance().getTextWidth((LocalizedStrings.chooseLevelTitles[GameSettings.version]).length()) >> 1) + (SettingsMenu.settings.getOrientation() == 0 ? 20 : -20),
                //Height
                16,
                LocalizedStrings.chooseLevelTitles[GameSettings.version],
                SettingsMenu.settings.getOrientation() == 0 ? (byte) 1 : (byte) 0);

        // Draw back
        TextRenderer.getInstance().setFont(highlightFont);

        TextRenderer.getInstance().drawTextAligned(g,
                //Width
                SettingsMenu.settings.getOrientation() == 0 ? 5
                : 320 - TextRenderer.getInstance().getTextWidth((LocalizedStrings.backButtons[GameSettings.version]).length()) - 5,
                //Height
                SettingsMenu.settings.getOrientation() == 0 ? 240 - TextRenderer.getInstance().getTextHeight(1) - 3 : 3,
                LocalizedStrings.backButtons[GameSettings.version],
                SettingsMenu.settings.getOrientation() == 0 ? (byte) 1 : (byte) 0);

        // Draw select
        if (selectedLevel <= SettingsMenu.settings.completedLevels)
        {
            TextRenderer.getInstance().drawTextAligned(g,
                    //Width
                    SettingsMenu.settings.getOrientation() == 0 ? 5
                    : 320 - TextRenderer.getInstance().getTextWidth((LocalizedStrings.selectButtons[GameSettings.version]).length()) - 5,
                    //Height
                    SettingsMenu.settings.getOrientation() == 0 ? 3 : 240 - TextRenderer.getInstance().getTextHeight(1) - 3,
                    LocalizedStrings.selectButtons[GameSettings.version],
                    SettingsMenu.settings.getOrientation() == 0 ? (byte) 1 : (byte) 0);
        }

        // Draw level states
        (SettingsMenu.settings.getOrientation() == 1 ? alternateLayer : standardLayer).paint(g);

        // Draw locked cells
        cellLayer.paint(g);

        // Cursor cell
        int posX = selectedLevel / 6;
        int posY = selectedLevel - posX * 6;

        // For orientation 1, both values are reversed to match fillAlternateCells, so 13 becomes
        // column 2, position 4.
        if (SettingsMenu.settings.getOrientation() == 1)
        {
            posX = 5 - posX - 1;
            posY = 6 - posY - 1;
        }

        posX = originX + posX * cellWidth;
        // Positions count up from the bottom row, so they are turned into rows from the top.
        // Standard position 1 lands in row 4, which is where fillStandardCells placed index 13.
        posY = originY + (6 - posY - 1) * cellHeight;

        // Two nested rectangles draw a two-pixel frame around the selected cell.
        g.setColor(16039168);
        g.drawRect(posX, posY, cursorWidth - 1, cursorHeight - 1);
        g.drawRect(posX - 1, posY - 1, cursorWidth + 1, cursorHeight + 1);
    }

    public final void setPaused(boolean paused)
    {
        super.setPaused(paused);
        BreakQuestMIDlet.togglePause(paused);
    }

    /**
     * Clamps rather than wraps: 30 or more becomes 29, and any negative value becomes 0.
     */
    public static void setSelectedLevel(int value)
    {
        selectedLevel = value;

        if (selectedLevel >= 30)
        {
            selectedLevel = 29;
        }
        else if (selectedLevel < 0)
        {
            selectedLevel = 0;
        }
    }
}
