/*
 * A streamable record of a serial id, a flag byte, two ints and a short, written and read in that
 * fixed order, so writeState and readState must change together. Each record keeps the
 * SpriteAnimation it was made with: notifyOwner removes it from that owner, and isOwnerEnabled
 * reports the owner's looping flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemRecord implements Streamable
{
  public int serialId = -1;
  public byte flags;
  public int valueA;
  public int valueB;
  public short extra;
  /**
   * One counter shared by every record; it isn't part of the stream.
   */
  public static int nextSerialId = 0;
  private SpriteAnimation owner;

  public ItemRecord( SpriteAnimation owner ) {
    this.owner = owner;
  }

  public final void notifyOwner() {
    owner.remove( this );
  }

  public final boolean isOwnerEnabled() {
    return owner.looping;
  }

  public final void assignSerialId() {
    serialId = nextSerialId++;
  }

  @Override
  public final void writeState( DataOutputStream out ) throws IOException {
    out.writeInt( serialId );
    out.writeByte( flags );
    out.writeInt( valueA );
    out.writeInt( valueB );
    out.writeShort( extra );
  }

  @Override
  public final void readState( DataInputStream in ) throws IOException {
    serialId = in.readInt();
    flags = in.readByte();
    valueA = in.readInt();
    valueB = in.readInt();
    extra = in.readShort();
  }

  public final byte getSaveId() {
    return -1;
  }
}
