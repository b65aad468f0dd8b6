/*
 * Manages a set of Blocks as one group in one of two modes: mode 0 waits until every unit shows
 * the same frame and then destroys them all, and mode 1 brings its units back one by one on a
 * timer and runs a set number of switch cycles. The static create methods set the mode first and
 * then call init, which links each unit back to this group. tick() drives the frame check, and
 * tick(int) drives the timed resets and tears the group down through the owning Board's removal
 * queues once all units are dead. Switch sprites and their frames are drawn by paint, and progress
 * is saved and restored by writeState and readState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UnitGroup implements Ticker, Drawable, Streamable  {
    /** Used in static create*() methods */
    private UnitGroup() {
        super();
    }
    
    /** Blocks belonging to this group */
    public Block[] units;
    /**
     * Read only during mode 1 teardown: when true, or when there are no switch sprites, the group
     * itself is queued for removal; otherwise only the board's counters are lowered.
     */
    public boolean restartable = false;
    public byte id = -1;
	
    private Board owner;

	// static switches
    private byte mode; // 0 = indexed, 1 = switch
    
    // indexed switches
    private byte[] frameIndices;
    private SpriteSheet[] sprites;
    private Vector2[] positions;

	// switch-dependent vars
	private boolean ticked; // set by tick(), cleared by tick(int)
	
	private byte spriteIndex;
	/**
	 * progress is measured against interval * units.length; reaching that total means every unit
	 * has been reset.
	 */
	private short interval = 200, progress;
	/**
	 * Units below this index are live; it equals units.length except during a mode 1 reset wave.
	 */
	private int activeIndex;
	private byte remaining = 3;
	
	public static UnitGroup createIndexed(final Block[] units, final byte[] frameIndices, final Board board) {
	    final UnitGroup indexed = new UnitGroup();
	    // mode must be set before init, because init reads it to decide whether units get maximal
	    // hit points.
	    indexed.mode = 0;
	    indexed.init(units, board);
        for (int i = 0; i < units.length; i++) {
            // The frame indices only seed each unit's frame; they are not kept in the group.
            units[i].currentFrame = frameIndices[i];
        }

        return indexed;
	}
	
	public static UnitGroup createSwitched(final Block[] units, final byte sides, final short interval,
	        final Vector2[] positions, final String[] spriteNames, final Board board) {
	    final UnitGroup switched = new UnitGroup();
	    switched.mode = 1;
	    switched.init(units, board);
	    switched.remaining = sides;
	    switched.interval = interval;
	    // progress starts at its full value, so tick(int) starts no reset wave until a switch
	    // cycle sets progress back to 0.
	    switched.progress = (short)(interval * units.length);
	    
	    if (positions != null && spriteNames != null) {
    	    if (positions.length != spriteNames.length) throw new RuntimeException("Lengths of switches' arrays don't match!");
    	    switched.positions = positions;
    	    switched.sprites = new SpriteSheet[spriteNames.length];
    	    switched.frameIndices = new byte[spriteNames.length];
    	    for (int i = 0; i < spriteNames.length; i++) {
                switched.sprites[i] = (SpriteSheet)ResourceManager.getInstance().getResource(spriteNames[i], Board.resourcesPoolId);
    	        switched.frameIndices[i] = 0;
            }
	    }
	    
	    return switched;
    }
	
	private void init(final Block[] units, final Board board) {
	    this.units = units;
	    owner = board;
	    // With activeIndex at units.length, every unit counts for the frame check and the death
	    // count from the start.
	    activeIndex = units.length;
	    
	    for (int i = 0; i < units.length; i++) {
	        units[i].registered = false;
	        units[i].group = this;
        }

        if (mode == 0) { // indexed units are effectively indestructible
            for (int i = 0; i < units.length; i++) {
                units[i].hitPoints = Short.MAX_VALUE;
            }
        }
	}
	
	public final void tick(final int millis) {
        if (units == null) {
            return;
        }

        if (mode == 1 && progress < interval * units.length
                && !units[activeIndex].isInsideWorld()) {
            // Elapsed milliseconds are scaled by FixedPoint.FIXED_1000 and shifted down twice to
            // give the amount added to progress.
            short countdown = (short)((millis * FixedPoint.FIXED_1000 >> FixedPoint.FIXED_SHIFT) >> FixedPoint.FIXED_SHIFT);

            progress += countdown;
            // At most one unit is reset per call; with interval 200 and three units, unit 0 resets
            // once progress reaches 200, unit 1 at 400 and unit 2 at 600, and then progress is
            // pinned to 600.
            if (progress >= interval * (activeIndex + 1)) {
                this.units[activeIndex++].reset();
                if (activeIndex == units.length) {
                    progress = (short)(interval * units.length);
                }
            }
        }

        short dead = 0;
        for (int i = 0; i < activeIndex; i++) {
            if (units[i].hitPoints <= 0) dead++;
        }
        // Only units below activeIndex are counted, so this can match only after every unit has
        // been reset.
        if (dead == units.length) {
            switch (mode) {
                case 0 :
                    owner.queueUnitGroupRemoval(this);
                    for (int i = 0; i < units.length; i++) {
                        owner.queueBlockRemoval(units[i]);
                    }
                    // With units null, later tick(int) calls return at once.
                    units = null;
                    GameplayScreen2.addScore(70);
                    break;
                case 1 :
                    remaining--;
                    if (remaining <= 0) {
                        if (restartable || sprites == null) {
                            owner.queueUnitGroupRemoval(this);
                        } else {
                            owner.blocksLeft--;
                            owner.blockHitPointsLeft--;
                        }
                        for (int i = 0; i < units.length; i++) {
                            owner.queueBlockRemoval(units[i]);
                        }
                        units = null;
                        break;
                    }

                    // Another cycle remains: move the switch graphic on and restart the staggered
                    // reset wave from the first unit.
                    advanceFrame();
                    progress = 0;
                    activeIndex = 0; // back to switch-start position
                    break;
                default :
                    break;
            }

        }
        // Clears the flag that tick() sets.
        ticked = false;
    }
	
	public final void paint(final Graphics g) {
	    if (sprites == null) return;
	    
        for (int i = 0; i < sprites.length; i++) {
            GameHelper.drawSpriteAt(g, sprites[i], positions[i].xCoord, positions[i].yCoord, frameIndices[i]);
        }
    }
	
	public final void tick() {
	    if (!ticked) ticked = true;
		
		switch (mode) {

			case 0 :
				syncUnits();
				break;

			default :
				break;
		}
	}

	// special-case operation methods:
	private void syncUnits() {

		// one-way operation: once all active units show the same
		// frame, all of them are destroyed

		final byte frame = units[0].currentFrame;
		boolean alive = true;
		// Every unit below activeIndex must show the same frame as units[0] before all of them are
		// destroyed.
		for (int i = 1; i < activeIndex; i++) {
			if (units[i].currentFrame != frame) {
				alive = false;
				break;
			}
		}

		if (alive) {
			for (int i = 0; i < activeIndex; i++) {
				units[i].destroy();
			}
		}
	}

	// advances switch to next frame
	private void advanceFrame() {
        if (frameIndices == null || spriteIndex >= frameIndices.length) return;

        // Plays the current sprite's frames to its last one, then moves to the next sprite and
        // advances it once; with two 3-frame sprites the frames go [1,0], [2,0], [2,1], [2,2], and
        // nothing changes after that.
        if (frameIndices[spriteIndex] < sprites[spriteIndex].frameCount - 1) {
            frameIndices[spriteIndex]++;
        } else if (++spriteIndex >= frameIndices.length) {
            return;
        } else if (frameIndices[spriteIndex] < sprites[spriteIndex].frameCount - 1) {
            frameIndices[spriteIndex]++;
        }
    }

    public final void writeState(final DataOutputStream out) throws IOException {
        out.writeByte(remaining);
        out.writeShort(progress);
        // Written as a single byte, so activeIndex round-trips correctly only for values up to
        // 127.
        out.writeByte(activeIndex);

        GameHelper.writeByteArray(out, frameIndices);
        out.writeByte(spriteIndex);

        out.writeBoolean(ticked);
    }

    /**
     * Fields are read in the same order writeState writes them.
     */
    public final void readState(final DataInputStream in) throws IOException {
        remaining = in.readByte();
        progress = in.readShort();
        activeIndex = in.readByte();

        GameHelper.readByteArray(in, frameIndices);
        spriteIndex = in.readByte();

        ticked = in.readBoolean();
    }

    public final byte getSaveId() {
        return id;
    }
}
