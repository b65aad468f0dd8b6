/*
 * Runs a pool of short-lived sprite animations that share one sheet: spawn places a record at a
 * position, update advances each record's frame from accumulated time, and paint draws each active
 * record's current frame. Finished or removed records go back to a free list, and spawn reuses
 * them, so the pool only allocates when that list is empty. Active records and their count can be
 * written to a data stream and read back.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation implements Streamable
{
	public int width;
    public int height;
    public String name;
    public boolean shared;
    public boolean looping;
    public short poolSize;
    private short frameDelay;
    /**
     * Number of active records; spawn, update, remove and reset change it together with
     * activeItems.
     */
    private short activeCount;
    private int offsetX;
    private int offsetY;
    private Vector activeItems;
    private Vector freeItems;
    private SpriteSheet sprite;
    
    public SpriteAnimation( String name, String sheet, short poolId,
            short frameDelay, short poolSize, boolean looping, boolean shared )
    {
        BreakQuestMIDlet.debugString = "SimpleAnimation Constructor";
        // The sheet is looked up by name in the given resource pool, and the constructor throws if
        // it is missing.
        this.sprite = (SpriteSheet) ResourceManager.getInstance().getResource(sheet, poolId);
        BreakQuestMIDlet.debugString = "SimpleAnimation 1";
        this.name = name;
        this.shared = shared;
        BreakQuestMIDlet.debugString = "SimpleAnimation 2";
        this.poolSize = poolSize;
        if (this.sprite == null)
        {
        	BreakQuestMIDlet.debugString = "SimpleAnimation 3";
            throw new RuntimeException(
                "Sprite for SimpleAnimation object can't be null!");
        }
        BreakQuestMIDlet.debugString = "SimpleAnimation 4";
        this.width = this.sprite.frameWidth;
        this.height = this.sprite.frameHeight;
        this.frameDelay = frameDelay;
        this.looping = looping;
        this.activeItems = new Vector(poolSize);
        // Both offsets are minus half a frame size in fixed point, so a 16-pixel height gives
        // offsetX = -(8 << FIXED_SHIFT); offsetX comes from height and offsetY from width.
        this.offsetX = -(this.height << FixedPoint.FIXED_SHIFT >> 1);
        this.offsetY = -(this.width << FixedPoint.FIXED_SHIFT >> 1);
        BreakQuestMIDlet.debugString = "SimpleAnimation 5";
        // Pre-allocates poolSize free records so early spawns reuse them instead of allocating.
        this.fillPool(poolSize);
        BreakQuestMIDlet.debugString = "SimpleAnimation 6";
    }
    
    /**
     * The returned record can later be passed to remove or found again through its serial id.
     */
    public final ItemRecord spawn( int x, int y )
    {
        final ItemRecord record;
        (record = this.obtainItem()).valueA = x;
        record.valueB = y;
        this.activeItems.addElement(record);
        ++this.activeCount;
        return record;
    }
    
    public final void update( int elapsed )
    {
        // Each record's extra holds time not yet turned into frames, and flags holds its frame
        // index. With frameDelay 100, extra 30 and elapsed 250, extra becomes 280, the frame
        // advances by 2 and extra keeps 80.
        for (int i = 0; i < this.activeCount; ++i)
        {
            final ItemRecord record = (ItemRecord) this.activeItems.elementAt( i );
            record.extra += elapsed;
            record.flags += record.extra / this.frameDelay;
            // At or past the last frame, a non-looping record is retired to the free list, and i
            // steps back so the element shifted into slot i is not skipped. A looping record
            // restarts at frame 0 and drops the leftover time.
            if ( record.flags >= this.sprite.frameCount )
            {
                if ( !this.looping )
                {
                    this.activeItems.removeElementAt( i );
                    --this.activeCount;
                    --i;
                    record.serialId = -1;
                    this.freeItems.addElement( record );
                    continue;
                }
                record.flags = 0;
                record.extra = 0;
            }
            else
            
            {
                record.extra %= this.frameDelay;
            }
        }
    }
    
    public final void paint( Graphics graphics )
    {
        for ( int i = 0; i < this.activeCount; ++i )
        {
            final ItemRecord itemRecord = (ItemRecord) this.activeItems.elementAt( i );
            GameHelper.drawSpriteAt( graphics, this.sprite, itemRecord.valueA
                    + this.offsetX, itemRecord.valueB + this.offsetY,
                    itemRecord.flags );
        }
    }
    
    /**
     * Rebuilds a fresh free list of poolSize records, so records handed out earlier are no longer
     * tracked by either list.
     */
    public final void reset()
    {
        this.activeItems.removeAllElements();
        this.freeItems.removeAllElements();
        this.activeCount = 0;
        this.fillPool( this.poolSize );
    }
    
    private void fillPool( short size )
    {
        this.freeItems = new Vector(size);
        for ( int i = 0; i < this.poolSize; ++i )
        {
            this.freeItems.addElement( new ItemRecord(this) );
        }
    }
    
    /**
     * Takes from the end of the free list so the removal shifts nothing, then gives the record a
     * new serial id and rewinds its frame and timer. An empty list causes a new allocation, which
     * grows the pool beyond poolSize.
     */
    private ItemRecord obtainItem()
    {
        final int size;
        if ( ( size = this.freeItems.size() ) > 0 )
        {
            final ItemRecord record;
            ( record = (ItemRecord) this.freeItems.elementAt( size - 1 ) )
                    .assignSerialId();
            record.flags = 0;
            record.extra = 0;
            this.freeItems.removeElementAt( size - 1 );
            return record;
        }
        final ItemRecord record;
        (record = new ItemRecord(this)).assignSerialId();
        return record;
    }
    
    /**
     * Only a record that is currently active is recycled; any other argument does nothing.
     */
    public final void remove( ItemRecord record )
    {
        if ( this.activeItems.removeElement( record ) )
        {
            record.serialId = -1;
            this.freeItems.addElement( record );
            --this.activeCount;
        }
    }
    
    /**
     * Linear search of the active records by serial id that returns null when none matches;
     * retired records carry serialId -1.
     */
    public final ItemRecord findById( int id )
    {
        if ( this.activeItems == null )
        {
            return null;
        }
        final byte count = (byte) this.activeItems.size();
        for ( int i = 0; i < count; ++i )
        {
            final ItemRecord record;
            if ( ( record = (ItemRecord) this.activeItems.elementAt( i ) ).serialId == id )
            {
                return record;
            }
        }
        return null;
    }
    
    public final void writeState( DataOutputStream dataOutputStream )
            throws IOException
    {
        dataOutputStream.writeShort( this.activeCount );
        GameHelper.writeSaveables( dataOutputStream, this.activeItems );
    }
    
    /**
     * Sets activeCount from the stream, then reads each record into a pooled item and appends it;
     * activeItems is not cleared first.
     */
    public final void readState( DataInputStream dataInputStream )
            throws IOException
    {
        this.activeCount = dataInputStream.readShort();
        final byte count = dataInputStream.readByte();
        for ( int i = 0; i < count; ++i )
        {
            final ItemRecord record;
            ( record = this.obtainItem() ).readState( dataInputStream );
            this.activeItems.addElement( record );
        }
    }

	public final byte getSaveId() 
	{
		return -1;
	}
}
