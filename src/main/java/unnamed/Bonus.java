/*
 * A capsule is placed by activate and falls each tick until update finds it inside the paddle's
 * catch box, or until it passes the screen edge and goes to restoreBonus. A catch runs apply for
 * its type. Types 0 to 4 then stay on the board's list as running effects: tick counts their timer
 * down, and revert undoes the effect. The persistent and restorable flags choose which phase tick
 * and update act on, and they are saved with the type, position and timer.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Power-up capsule: falls from where it was dropped; caught by the paddle
 * it applies the effect of its type (0..40, LocalizedStrings.powerupNames).
 * The capped types are timed: they run in the board's list of running
 * effects and are reverted when their time is up.
 */
public final class Bonus implements Ticker, Drawable, Streamable {

    /** Falling speed, px per second. */
    private static final int FALL_SPEED = 60 << FixedPoint.FIXED_SHIFT;

    /** How long a timed effect runs, in seconds. */
    private static final int EFFECT_TIME = 10 << FixedPoint.FIXED_SHIFT;

    /**
     * Shared by all capsules: the first constructor loads it from the common pool, and later ones
     * reuse it.
     */
    private static SpriteSheet icons;

    public byte type;

    public boolean persistent;

    public boolean restorable;

    private final Vector2 position = new Vector2();

    /**
     * Time left of a running effect. It is set to EFFECT_TIME on a catch and reduced in the same
     * units that tick receives.
     */
    private int timer;

    private final Board board;

    public Bonus(Board board) {
        this.board = board;
        if (icons == null) {
            icons = (SpriteSheet) ResourceManager.getInstance().getResource("POWERUPS", BreakQuestMIDlet.commonResourcesPoolId);
        }
    }

    /** Hit points of the blockers, by difficulty. */
    public static short randomType() {
        // Returns 3 minus the difficulty setting, so a difficulty of 1 gives 2.
        return (short) (3 - SettingsMenu.settings.getDifficulty());
    }

    /** A random type for the quake to drop. */
    public static byte randomRareType() {
        // Reduces a random int modulo 41 to pick among the effect types that apply handles.
        return (byte) (Math.abs(RandomUtil.random.nextInt()) % 41);
    }

    /** True for the timed effects. */
    public static boolean isCapped(byte type) {
        return type >= 0 && type <= 4;
    }

    public final int getX() {
        return position.xCoord;
    }

    public final void activate(byte type, int x, int y) {
        this.type = type;
        position.setXY(x, y);
        // Clearing both flags returns the capsule to its falling phase. The timer is left alone
        // and is only set again on a catch.
        persistent = false;
        restorable = false;
    }

    public final void tick(int elapsed) {
        // A running effect does not move. It only counts down, and at zero it is undone and taken
        // off the board's list.
        if (persistent) {
            timer -= elapsed;
            if (timer <= 0) {
                revert();
                persistent = false;
                board.removeBonus(this);
            }
        } else if (!restorable) {
            // Speed times elapsed is shifted back to fixed point, so half a second of elapsed adds
            // 30 px.
            position.yCoord += FALL_SPEED * elapsed >> FixedPoint.FIXED_SHIFT;
            // As in paint, frameWidth is the icon's extent along y. Once the icon's top half is
            // past Board.screenWidth, the capsule is passed to restoreBonus.
            if (position.yCoord - (icons.frameWidth << FixedPoint.FIXED_SHIFT >> 1) > Board.screenWidth) {
                board.restoreBonus(this);
            }
        }
    }

    /** Catch test against the paddle; a caught capsule applies its effect. */
    public final void update(Ship paddle, Vector balls) {
        // A capsule that is running an effect or has restorable set cannot be caught.
        if (persistent || restorable) {
            return;
        }
        int half = icons.frameWidth << FixedPoint.FIXED_SHIFT >> 1;
        // The band runs from launchHeight short of paddle y plus BODY_SIZE up to that value. The
        // capsule is inside when its half-size overlaps the band and its x lies within half the
        // arc width plus half the icon of the paddle's x.
        int top = paddle.position.yCoord + Ship.BODY_SIZE - paddle.launchHeight;
        if (position.yCoord + half < top || position.yCoord - half > paddle.position.yCoord + Ship.BODY_SIZE
                || Math.abs(position.xCoord - paddle.position.xCoord) > (paddle.arcWidth >> 1) + half) {
            return;
        }
        apply(paddle, balls);
        if (SettingsMenu.settings.getPowerupMessages() != 0) {
            board.showMessage(LocalizedStrings.powerupNames[GameSettings.version][type], 2 << FixedPoint.FIXED_SHIFT);
        }
        // Timed types are registered as running effects before dropBonus; the others go only
        // through dropBonus.
        if (isCapped(type)) {
            persistent = true;
            timer = EFFECT_TIME;
            board.addBonus(this);
        }
        board.dropBonus(this, false);
    }

    private void apply(Ship paddle, Vector balls) {
        // Types 12 to 18 pass the type itself on as the paddle state. Types 28 to 30, 32 and 33,
        // like any type without its own case, fall to the per-ball default branch.
        switch (type) {
            case 0: paddle.setAutoMove(true); break;
            case 1: setBallStates(balls, (byte) 2); break;
            case 2: paddle.setEngineFast(); break;
            case 3: paddle.setEngineSlow(); break;
            case 4: paddle.setDragging(true); break;
            case 5: paddle.bumperOn = false; break;
            case 6: paddle.locked = true; break;
            case 7: GameplayScreen2.instance.addBonus((byte) 1); break;
            case 8: GameplayScreen2.instance.addBonus((byte) 2); break;
            case 9: GameplayScreen2.instance.addBonus((byte) -1); break;
            case 10: GameplayScreen2.instance.addBonus((byte) -2); break;
            case 11: GameplayScreen2.instance.addBonus((byte) -4); break;
            case 12: case 13: case 14: case 15: case 16: case 17: case 18:
                paddle.requestState(type); break;
            case 19: paddle.lowerBumper(); break;
            case 20: paddle.raiseBumper(); break;
            case 21: paddle.shrinkBumper(); break;
            case 22: paddle.expandBumper(); break;
            case 23: paddle.decreaseCurvature(); break;
            case 24: paddle.increaseCurvature(); break;
            case 25: paddle.setMinCurvature(); break;
            case 26: paddle.setMaxCurvature(); break;
            case 27: paddle.setFlat(true); break;
            case 31: {
                // The count is read once, so only balls present before cloning are visited. Each
                // ball not in play gets a clone with its x velocity reversed.
                int count = balls.size();
                for (int i = 0; i < count; i++) {
                    Ball ball = (Ball) balls.elementAt(i);
                    if (!ball.inPlay) {
                        board.cloneBall(ball, -ball.velocity.xCoord, ball.velocity.yCoord);
                    }
                }
                break;
            }
            case 34: board.splitBall(); break;
            case 35: board.resetBlockers(); break;
            case 36: paddle.setState((byte) 36); break;
            case 37: paddle.clearState(); break;
            case 38: paddle.jitterPosition(); break;
            case 39: GameplayScreen2.lives++; break;
            case 40: GameplayScreen2.changeMirror(!GameplayScreen2.mirrored); break;
            default: {
                for (int i = 0; i < balls.size(); i++) {
                    Ball ball = (Ball) balls.elementAt(i);
                    switch (type) {
                        case 28: ball.setTier((byte) 0); break;
                        case 29: ball.setTier((byte) 4); break;
                        case 30: ball.setState((byte) 1); break;
                        case 32: ball.setSpeedIndex((byte) 0); break;
                        case 33: ball.setSpeedIndex((byte) 2); break;
                    }
                }
            }
        }
    }

    // Ends a timed effect.
    private void revert() {
        Ship paddle = board.paddle;
        // Undoes what apply did for types 0 to 4; both engine speed changes return to normal.
        switch (type) {
            case 0: paddle.setAutoMove(false); break;
            case 1: setBallStates(board.getBalls(), (byte) 0); break;
            case 2: case 3: paddle.setEngineNormal(); break;
            case 4: paddle.setDragging(false); break;
        }
    }

    private static void setBallStates(Vector balls, byte state) {
        for (int i = 0; i < balls.size(); i++) {
            ((Ball) balls.elementAt(i)).setState(state);
        }
    }

    public final void paint(Graphics g) {
        // The frame index is the type itself. The offsets centre the icon, taking its height along
        // x and its width along y.
        GameHelper.drawSpriteAt(g, icons, position.xCoord - (icons.frameHeight << FixedPoint.FIXED_SHIFT >> 1),
                position.yCoord - (icons.frameWidth << FixedPoint.FIXED_SHIFT >> 1), type);
    }

    public final void writeState(DataOutputStream out) throws IOException {
        // readState reads these fields in the same order; the board reference is not saved.
        out.writeByte(type);
        GameHelper.writeVector2(out, position);
        out.writeInt(timer);
        out.writeBoolean(persistent);
        out.writeBoolean(restorable);
    }

    public final void readState(DataInputStream in) throws IOException {
        type = in.readByte();
        GameHelper.readVector2(in, position);
        timer = in.readInt();
        persistent = in.readBoolean();
        restorable = in.readBoolean();
    }

    public final byte getSaveId() {
        return type;
    }
}
