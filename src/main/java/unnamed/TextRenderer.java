/*
 * Draws text with a sprite-sheet font whose frames are glyphs, mapping each character to a frame
 * index through a CharMap. Configuration comes first: setResourcePoolId and setCharSets fill
 * static fields that the lazily built singleton reads, and its constructor picks a font resource
 * and builds the character map. All glyphs share one advance width, so a text width is a character
 * count times advanceWidth. drawWrapped lays text out in wrapBuffer with inserted line breaks and
 * then either draws it or, through wrapLines, only counts the lines.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    /**
     * Starts at -1 through the static initializer; getInstance refuses to build the renderer while
     * it is still -1.
     */
    private static short resourcePoolId;
    private static TextRenderer instance;
    private static char[] primaryChars;
    private static char[] extraChars;
    private SpriteSheet font;
    private CharMap charMap;
    /**
     * Horizontal step per glyph, equal to frameWidth plus letterSpacing, just as lineHeight is
     * frameHeight plus lineGap. Nothing in this class assigns letterSpacing or lineGap, so both
     * stay 0.
     */
    private int advanceWidth;
    private int lineGap;
    private int letterSpacing;
    /**
     * Reused by every drawWrapped call to hold the wrapped copy of the text.
     */
    private StringBuffer wrapBuffer;
    public int lineHeight;
    
    private TextRenderer()
    {
        // Takes the first resource whose name starts with FONT_ in any case. The do-while calls
        // nextElement before it tests hasMoreElements, so the pool must hold at least one name or
        // NoSuchElementException is thrown.
        final Enumeration names = ResourceManager.getInstance()
                .getResourceNames( TextRenderer.resourcePoolId );
        Object nextElement = null;
        do
        {
            nextElement = names.nextElement();
            if ( ( (String) nextElement ).regionMatches( true, 0, "FONT_", 0,
                    5 ) )
            {
                setFontByName( (String) nextElement );
            }
        }
        while ( names.hasMoreElements() && this.font == null );
        if ( TextRenderer.extraChars != null )
        {
            // Capacity is doubled because each character goes in twice, once as given and once in
            // upper case.
            this.charMap = new CharMap( (TextRenderer.primaryChars.length
                    + TextRenderer.extraChars.length) * 2 );
        }
        else
        {
            this.charMap = new CharMap( TextRenderer.primaryChars.length * 2 );
        }
        // Glyph frame i belongs to primaryChars[i], and the upper-case form shares that frame, so
        // text draws the same in either case. primaryChars must be set before the first
        // getInstance call.
        for ( int i = 0; i < TextRenderer.primaryChars.length; ++i )
        {
            this.charMap.put( TextRenderer.primaryChars[ i ], i );
            this.charMap.put(
                    Character.toUpperCase( TextRenderer.primaryChars[ i ] ), i );
        }
        if ( TextRenderer.extraChars != null )
        {
            // Extra characters continue the numbering after the primary set: with 40 primary
            // characters, extraChars[0] maps to frame 40.
            int frame = TextRenderer.primaryChars.length;
            for ( int j = 0; j < TextRenderer.extraChars.length; ++j )
            {
                this.charMap.put( TextRenderer.extraChars[ j ], frame );
                this.charMap.put(
                        Character.toUpperCase( TextRenderer.extraChars[ j ] ),
                        frame );
                ++frame;
            }
        }
        // The non-breaking space draws frame 0, the glyph of primaryChars[0].
        this.charMap.put( '\u00a0', 0 );
        this.wrapBuffer = new StringBuffer();
    }
    
    public static void setResourcePoolId( short resourcePoolId )
    {
        TextRenderer.resourcePoolId = resourcePoolId;
    }
    
    /**
     * Throws once the singleton exists, because its constructor has already built the character
     * map from the earlier arrays.
     */
    public static void setCharSets( char[] primaryChars, char[] extraChars )
    {
        if ( TextRenderer.instance != null )
        {
            throw new RuntimeException(
                    "You only can invoke TextRenderer.setResourcesPoolId() before first use of TextRender!" );
        }
        TextRenderer.primaryChars = primaryChars;
        TextRenderer.extraChars = extraChars;
    }
    
    public static synchronized TextRenderer getInstance()
    {
        if ( TextRenderer.resourcePoolId == -1 )
        {
            throw new RuntimeException(
                    "You have to invoke TextRenderer.setResourcesPoolId() before calling TextRenderer for the first time." );
        }
        if ( TextRenderer.instance == null )
        {
            TextRenderer.instance = new TextRenderer();
        }
        return TextRenderer.instance;
    }
    
    /**
     * Holds because every glyph has the same advance: 10 characters at advance 8 are 80 pixels
     * wide.
     */
    public final int getTextWidth( int chars )
    {
        return this.advanceWidth * chars;
    }
    
    public final int getTextHeight( int lines )
    {
        return this.lineHeight * lines;
    }
    
    public static SpriteSheet loadFont( String s )
    {
        return (SpriteSheet) ResourceManager.getInstance()
                .getResource( s, TextRenderer.resourcePoolId );
    }
    
    /**
     * Both font setters recompute advanceWidth and lineHeight from the new sheet's frame size, and
     * a null sheet throws and leaves the current font in place.
     */
    public final void setFont( SpriteSheet f )
    {
        if ( f != null )
        {
            this.font = f;
            this.recalculateMetrics();
            return;
        }
        throw new RuntimeException(
                "TextRenderer couldn't set font to <reference> : " + f );
    }
    
    public final void setFontByName( String s )
    {
        final SpriteSheet sheet;
        if ( (sheet = (SpriteSheet) ResourceManager.getInstance()
                .getResource( s, TextRenderer.resourcePoolId )) == null )
        {
            throw new RuntimeException(
                    "TextRenderer couldn't change font to : " + s );
        }
        this.font = sheet;
        this.recalculateMetrics();
    }
    
    /**
     * Draws one glyph per character from x to the right, with no wrapping and no newline handling.
     */
    public final void drawText( Graphics graphics, int x, int y,
            StringBuffer sb )
    {
        for ( int i = 0; i < sb.length(); ++i )
        {
            this.font.drawFrame( graphics, x, y,
                    this.charMap.get( sb.charAt( i ) ) );
            x += this.advanceWidth;
        }
    }
    
    /**
     * Draws through drawFrameTransformed. In orientation 0 every glyph gets the first coordinate
     * 240 - y - advanceWidth - 1, and x, advancing per glyph, becomes the second. In orientation 1
     * the first coordinate stays y, and the second starts at 320 - x - advanceWidth and drops by
     * advanceWidth per glyph. Any other value draws nothing.
     */
    public final void drawTextAligned( Graphics graphics, int x, int y,
            StringBuffer sb, byte orientation )
    {
        final int length = sb.length();
        switch ( orientation )
        {
            case 0:
            {
                final int drawX = 240 - y - this.advanceWidth - 1;
                for ( int i = 0; i < length; ++i )
                {
                    this.font.drawFrameTransformed( graphics, drawX, x,
                            this.charMap.get( sb.charAt( i ) ), 5 );
                    x += this.advanceWidth;
                }
                break;
            }
            case 1:
            {
                int drawY = 320 - x - this.advanceWidth;
                for ( int j = 0; j < length; ++j )
                {
                    this.font.drawFrameTransformed( graphics, y, drawY,
                            this.charMap.get( sb.charAt( j ) ), 6 );
                    drawY -= this.advanceWidth;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Returns the line count after wrapping to width / advanceWidth columns. It draws only when
     * graphics is non-null and skipLines is not -1; then it passes over skipLines wrapped lines
     * and draws at most height / lineHeight lines. A box narrower than one glyph or shorter than
     * one line throws.
     */
    public final int drawWrapped( Graphics graphics, int x, int y, int width,
            int height, int skipLines, StringBuffer sb, boolean centered )
    {
        final int columns = width / this.advanceWidth;
        int rows = height / this.lineHeight;
        if ( columns == 0 || rows == 0 )
        {
            throw new RuntimeException(
                    "TextRenderer cannot render text : " + sb.toString() );
        }
        int column = 0;
        int index = 0;
        int breakIndex = 0;
        int lineCount = 1;
        final int length = sb.length();
        int wordLength = 0;
        // offset between positions in wrapBuffer and in sb
        int shift = 0;
        this.wrapBuffer.setLength( 0 );
        // A leading space is kept and takes a column, unlike a space that begins a later line.
        if ( length > 0 && sb.charAt( 0 ) == ' ' )
        {
            this.wrapBuffer.append( ' ' );
            ++index;
            ++column;
        }
        for ( ; index < length; ++index )
        {
            final char ch;
            if ( ( ch = sb.charAt( index ) ) == ' ' )
            {
                wordLength = 0;
                breakIndex = index;
                // a space at the start of a line is dropped
                if ( column == 0 && index != 0 )
                {
                    --shift;
                    --column;
                }
                else
                {
                    this.wrapBuffer.append( ' ' );
                }
            }
            else if ( ch == '\n' )
            {
                this.wrapBuffer.append( '\n' );
                wordLength = 0;
                breakIndex = index + 1;
                // Set to -1 so the increment at the end of this iteration starts the next line at
                // column 0.
                column = -1;
                ++lineCount;
                // Removes the spaces just before the newline; each deletion decreases shift
                // because later buffer positions move left by one.
                while ( index + shift - 1 > 0
                        && this.wrapBuffer.charAt( index + shift - 1 ) == ' ' )
                {
                    this.wrapBuffer.deleteCharAt( index + shift - 1 );
                    --shift;
                }
            }
            else
            {
                this.wrapBuffer.append( ch );
                ++wordLength;
            }
            // A line breaks when a character arrives while the line is already full. With 5
            // columns, "ab cd ef" breaks when the second space comes: that space is deleted, a
            // newline follows "ab cd", and "ef" makes the second of 2 lines.
            if ( column >= columns )
            {
                // Deletes the spaces at the last break position so the next line does not begin
                // with them.
                while ( breakIndex + shift > 0
                        && breakIndex + shift < this.wrapBuffer.length()
                        && this.wrapBuffer.charAt( breakIndex + shift ) == ' ' )
                {
                    this.wrapBuffer.deleteCharAt( breakIndex + shift );
                    --shift;
                }
                if ( wordLength >= columns )
                {
                    // the word does not fit into a line: break it inside
                    this.wrapBuffer.insert( index + shift, '\n' );
                    column = wordLength - columns;
                    wordLength -= columns;
                }
                else
                {
                    // Breaks after the last space and carries the partial word, wordLength
                    // characters, onto the new line.
                    this.wrapBuffer.insert( breakIndex + shift + 1, '\n' );
                    column = wordLength;
                }
                // The inserted newline moves later buffer positions right by one relative to sb.
                ++shift;
                breakIndex = index + shift + 1;
                ++lineCount;
            }
            else
            {
                ++column;
            }
        }
        if ( skipLines != -1 && graphics != null )
        {
            final int startX = x;
            int pos = 0;
            final int bufferLength = this.wrapBuffer.length();
            // pos ends just after the skipLines-th newline, or at the end of the buffer if the
            // text has fewer lines.
            while ( skipLines > 0 && pos < bufferLength )
            {
                if ( this.wrapBuffer.charAt( pos++ ) == '\n' )
                {
                    --skipLines;
                }
            }
            if ( centered )
            {
                int lineLength = 0;
                for ( ; pos < bufferLength
                        && this.wrapBuffer.charAt( pos ) != '\n'; ++pos )
                {
                    ++lineLength;
                }
                final int lineStart = pos - lineLength;
                // Centres each line by halving the unused width: width 100, advance 8 and 5 glyphs
                // give an offset of (100 - 40) >> 1 = 30.
                int drawX = x + ( width - this.getTextWidth( lineLength ) >> 1 );
                for ( int i = lineStart; i < bufferLength && rows > 0; ++i )
                {
                    final char ch;
                    if ( ( ch = this.wrapBuffer.charAt( i ) ) == '\n' )
                    {
                        // Measures the next line up to its newline so it is centred before its
                        // glyphs are drawn.
                        int nextLength = 0;
                        for ( int j = i + 1; j < bufferLength
                                && this.wrapBuffer.charAt( j ) != '\n'; ++j )
                        {
                            ++nextLength;
                        }
                        drawX = startX + ( width - this.getTextWidth( nextLength ) >> 1 );
                        y += this.lineHeight;
                        --rows;
                    }
                    else
                    {
                        this.font.drawFrame( graphics, drawX, y,
                                this.charMap.get( ch ) );
                        drawX += this.advanceWidth;
                    }
                }
            }
            else
            {
                for ( int i = pos; i < bufferLength && rows > 0; ++i )
                {
                    final char ch;
                    if ( ( ch = this.wrapBuffer.charAt( i ) ) == '\n' )
                    {
                        // A newline returns to the box's left edge and moves down one line, using
                        // up one of the remaining rows.
                        x = startX;
                        y += this.lineHeight;
                        --rows;
                    }
                    else
                    {
                        this.font.drawFrame( graphics, x, y,
                                this.charMap.get( ch ) );
                        x += this.advanceWidth;
                    }
                }
            }
        }
        return lineCount;
    }
    
    /**
     * Layout only: the null Graphics and skipLines -1 skip drawing, so the result is just the
     * wrapped line count.
     */
    public final int wrapLines( int width, int height, StringBuffer sb, boolean centered )
    {
        return this.drawWrapped( null, 0, 0, width, height, -1, sb, centered );
    }
    
    private void recalculateMetrics()
    {
        this.advanceWidth = this.font.frameWidth + this.letterSpacing;
        this.lineHeight = this.font.frameHeight + this.lineGap;
    }
    
    static
    {
        TextRenderer.resourcePoolId = -1;
    }
}
