/*
 * Declares a per-step callback that receives the elapsed time value.
 */
package unnamed;

public interface Ticker
{
    void tick( int elapsed );
}
