/*
 * Holds a 2D vector with fixed-point coordinates scaled by FixedPoint.FIXED_SHIFT. Instance
 * methods change this vector in place, while the static helpers write into a result the caller
 * supplies, so only copy creates a new object. Length comes in three forms, one through
 * MathUtil.sqrt and two built from shifts and factors, each with a matching normalize.
 */
package unnamed;

public final class Vector2
{
    public int xCoord;
    public int yCoord;
    
    public Vector2()
    {
        this.xCoord = FixedPoint.FIXED_ZERO;
        this.yCoord = FixedPoint.FIXED_ZERO;
    }
    
    public Vector2( int x, int y )
    {
        this.xCoord = x;
        this.yCoord = y;
    }
    
    /**
     * Used only by copy to build a new vector with the same coordinates.
     */
    private Vector2( Vector2 other ) //! Створення дубліката Вектра
    {
        this( other.xCoord, other.yCoord );
    }
    
    public final void set( Vector2 other ) //! Заміна даних
    {
        this.xCoord = other.xCoord;
        this.yCoord = other.yCoord;
    }
    
    public final void setXY( int x, final int y )
    {
        this.xCoord = x;
        this.yCoord = y;
    }
    
    public final void set( int x, int y )
    {
        setXY( x, y );
    }
    
    public final void copyTo( Vector2 target ) //! Зберігаєм у вхідний Вектор
    {
        target.xCoord = this.xCoord;
        target.yCoord = this.yCoord;
    }
    
    public final Vector2 copy()
    {
        return new Vector2( this );
    }
    
    /**
     * Each square is shifted down by FIXED_SHIFT before summing so the sum stays in fixed point; a
     * raw product overflows int once a component's magnitude exceeds 46340.
     */
    private int length()
    {
        return MathUtil.sqrt( ( this.xCoord * this.xCoord >> FixedPoint.FIXED_SHIFT )
                + ( this.yCoord * this.yCoord >> FixedPoint.FIXED_SHIFT ) );
    }
    
    /**
     * Fast approximation of vector length.
     * 
     * @return vector length
     */
    public final int approxLength()
    {
        final int absX = ( this.xCoord < 0 ) ? ( -this.xCoord ) : this.xCoord;
        final int absY = ( this.yCoord < 0 ) ? ( -this.yCoord ) : this.yCoord;
        // Computes about 0.961 of the larger magnitude plus 0.398 of the smaller, using only
        // shifts. For (100, 100): 100 - 3 - 0 + 37 + 2 = 136, against an exact 141.
        if ( absX < absY )
        {
            final int scaled = absX + ( absX >> 1 );
            return absY - ( absY >> 5 ) - ( absY >> 7 ) + ( scaled >> 2 ) + ( scaled >> 6 );
        }
        final int scaled = absY + ( absY >> 1 );
        return absX - ( absX >> 5 ) - ( absX >> 7 ) + ( scaled >> 2 ) + ( scaled >> 6 );
    }
    
    public final int fastLength()
    {
        final int absX = ( this.xCoord < 0 ) ? ( -this.xCoord )
                : this.xCoord;
        final int absY = ( this.yCoord < 0 ) ? ( -this.yCoord )
                : this.yCoord;
        // Weights the larger magnitude by APPROX_MAX_FACTOR and the smaller by APPROX_MIN_FACTOR,
        // and rescales each product by FIXED_SHIFT.
        if ( absX < absY )
        {
            return ( MathUtil.APPROX_MIN_FACTOR * absX >> FixedPoint.FIXED_SHIFT )
                    + ( MathUtil.APPROX_MAX_FACTOR * absY >> FixedPoint.FIXED_SHIFT );
        }
        return ( MathUtil.APPROX_MAX_FACTOR * absX >> FixedPoint.FIXED_SHIFT )
                + ( MathUtil.APPROX_MIN_FACTOR * absY >> FixedPoint.FIXED_SHIFT );
    }
    
    /**
     * Shifting before dividing keeps the quotient in fixed point. A zero length sets both
     * components to zero instead of dividing by it.
     */
    public final void normalize()
    {
        final int length = this.length();
        if ( length != 0 )
        {
            this.xCoord = ( this.xCoord << FixedPoint.FIXED_SHIFT ) / length;
            this.yCoord = ( this.yCoord << FixedPoint.FIXED_SHIFT ) / length;
            return;
        }
        this.xCoord = 0;
        this.yCoord = 0;
    }
    
    /**
     * Divides by approxLength instead of the square-root length, so there is no MathUtil.sqrt
     * call.
     */
    public final void normalizeApprox()
    {
        final int approxLength = this.approxLength();
        if ( approxLength != 0 )
        {
            this.xCoord = ( this.xCoord << FixedPoint.FIXED_SHIFT ) / approxLength;
            this.yCoord = ( this.yCoord << FixedPoint.FIXED_SHIFT ) / approxLength;
            return;
        }
        this.xCoord = 0;
        this.yCoord = 0;
    }
    
    public final void normalizeFast()
    {
        final int fastLength;
        if ( ( fastLength = this.fastLength() ) != 0 )
        {
            this.xCoord = ( this.xCoord << FixedPoint.FIXED_SHIFT ) / fastLength;
            this.yCoord = ( this.yCoord << FixedPoint.FIXED_SHIFT ) / fastLength;
            return;
        }
        this.xCoord = 0;
        this.yCoord = 0;
    }
    
    public final void add( Vector2 other )
    {
        this.xCoord += other.xCoord;
        this.yCoord += other.yCoord;
    }
    
    public final void subtract( Vector2 other )
    {
        this.xCoord -= other.xCoord;
        this.yCoord -= other.yCoord;
    }
    
    /**
     * factor is fixed point, so a factor of one unit (1 << FIXED_SHIFT) leaves the vector
     * unchanged.
     */
    public final void scale( int factor )
    {
        this.xCoord = this.xCoord * factor >> FixedPoint.FIXED_SHIFT;
        this.yCoord = this.yCoord * factor >> FixedPoint.FIXED_SHIFT;
    }
    
    /**
     * divisor is also fixed point; zero throws ArithmeticException.
     */
    public final void divide( int divisor )
    {
        this.xCoord = ( this.xCoord << FixedPoint.FIXED_SHIFT ) / divisor;
        this.yCoord = ( this.yCoord << FixedPoint.FIXED_SHIFT ) / divisor;
    }
    
    public final void addXY( int x, int y )
    {
        this.xCoord += x;
        this.yCoord += y;
    }
    
    public final void subtractXY( int x, int y )
    {
        this.xCoord -= x;
        this.yCoord -= y;
    }
    
    public final static void sum( Vector2 first, Vector2 second,
            Vector2 result )
    {
        result.xCoord = first.xCoord + second.xCoord;
        result.yCoord = first.yCoord + second.yCoord;
    }
    
    public final static void difference( Vector2 first,
            Vector2 second, Vector2 result )
    {
        result.xCoord = first.xCoord - second.xCoord;
        result.yCoord = first.yCoord - second.yCoord;
    }
    
    /**
     * Follows the rules of divide but writes into result, which may be source itself because each
     * component is read before it is written.
     */
    public final static void divideInto( Vector2 source, int divisor,
            Vector2 result )
    {
        result.xCoord = ( source.xCoord << FixedPoint.FIXED_SHIFT ) / divisor;
        result.yCoord = ( source.yCoord << FixedPoint.FIXED_SHIFT ) / divisor;
    }
    
    /**
     * Each product is rescaled on its own so the result stays in fixed point; large components can
     * still overflow the intermediate products.
     */
    public final static int dot( Vector2 first,
            Vector2 second )
    {
        return ( first.xCoord * second.xCoord >> FixedPoint.FIXED_SHIFT )
                + ( first.yCoord * second.yCoord >> FixedPoint.FIXED_SHIFT );
    }
}
