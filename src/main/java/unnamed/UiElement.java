/*
 * Positions and draws one control of a panel. layout() turns a parent position plus the element's
 * own offset into an absolute position and a text draw position, using alignFlags for where the
 * element sits and anchor bits for where its text sits inside it. paint() then uses the type
 * value: types 2, 3 and 4 draw a decoration and one text, type 5 draws only its decoration, and
 * types 1 and 6 draw the decoration and wrapped text through a scroll window. frame picks both the
 * decoration frame and which of three fonts is used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A single element of a control panel: text, image or list item.
 */
public final class UiElement {
    /**
     * Visual state: 0 selects normalImage as the font, 1 selects selectedImage, and 2 selects
     * pressedImage; it is also the decoration frame drawn.
     */
    public int frame;
    public int frameB;
    public int width;
    public int height;
    /**
     * Divides the text length when measuring one line's width, and is the line count passed to
     * text height and to the scroll clamp.
     */
    public int columns = 1;
    /**
     * First line of the scroll window for types 1 and 6; paint() clamps it so that textOffset +
     * textSpan fits in columns.
     */
    public int textOffset = 0;
    public int textSpan = 0;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    public int type;
    public int anchor;
    public int margin;
    public int alignFlags;
    private boolean wrapText;

    public StringBuffer text;
    public SpriteSheet decoration;
    public SpriteSheet normalImage;
    public SpriteSheet selectedImage;
    public SpriteSheet pressedImage;
    public int alpha = 0;
    //absolute position on screen.
    public int absX;
    public int absY;
    /** draw text position offsets */
    public int drawX;
    public int drawY;

    /**
     * Must run before paint, since paint draws at absX/absY and drawX/drawY.
     */
    public void layout(int x, int y, TextRenderer renderer) {
        absX = x + offsetX;
        absY = y + offsetY;

        drawX = x + offsetX;
        drawY = y + offsetY;

        // Invisible elements and non-text types take this branch. Only types 1 and 6 get aligned
        // here, without the horizontal anchor; other types keep just their absolute position.
        if(!visible || (type != 4 &&
            type != 2 && type != 3)) {
            if(type != 1 && type != 6) {
                return;
            }
            //horizontal alignment of the element
            if((alignFlags & 0x01) != 0) {
                // Horizontal bits in alignFlags: 0x01 centers on x, 0x04 starts at x, and 0x08
                // ends at x, each adjusted by margin.
                drawX -= (width >> 1) + margin;
            } else if((alignFlags & 0x04) != 0) {
                drawX += margin;
            } else if((alignFlags & 0x08) != 0) {
                drawX -= width;
                drawX += margin;
            }
    
            //vertical alignment of the element and its text
            if((alignFlags & 0x02) != 0) {
                // Vertical anchor bits: 0x08 is top, 0x10 is middle and 0x20 is bottom of the text
                // within the element's height.
                if((anchor & 0x08) != 0) {
                    drawY -= (height >> 1) - margin;
                } else if((anchor & 0x10) != 0) {
                    drawY -= renderer.getTextHeight(columns) >> 1;
                } else if((anchor & 0x20) != 0) {
                    drawY += (height >> 1) - (renderer.getTextHeight(columns) >> 1);
                }
            } else if((alignFlags & 0x10) != 0) {
                if((anchor & 0x08) != 0) {
                    drawY += margin;
                } else if((anchor & 0x10) != 0) {
                    drawY += (height - renderer.getTextHeight(columns)) >> 1;
                } else if((anchor & 0x20) != 0) {
                    drawY += height - renderer.getTextHeight(columns);
                    drawY -= margin;
                }
            } else if((alignFlags & 0x20) != 0) {
                if((anchor & 0x08) != 0) {
                    drawY -= height - margin;
                } else if((anchor & 0x10) != 0) {
                    drawY -= (height + renderer.getTextHeight(columns)) >> 1;
                } else if((anchor & 0x20) != 0) {
                    drawY -= renderer.getTextHeight(columns);
                    drawY -= margin;
                }
            }
    
            return;
        }

        //layout text according to anchor and alignment
        if(text == null) {
            return;
        }

        //horizontal alignment of the element and its text
        if((alignFlags & 0x01) != 0) {
            if((anchor & 0x01) != 0) {
                drawX -= (width >> 1) + margin;
            } else if((anchor & 0x02) != 0) {
                drawX -= renderer.getTextWidth(text.length() / columns) >> 1;
            } else if((anchor & 0x04) != 0) {
                drawX += (width >> 1) - renderer.getTextWidth(text.length() / columns);
                drawX -= margin;
            }
        } else if((alignFlags & 0x04) != 0) {
            if((anchor & 0x01) != 0) {
                drawX += margin;
            } else if((anchor & 0x02) != 0) {
                // For example, with left alignment, centered anchor, width 100 and one line whose
                // width is 40, drawX moves right by (100 - 40) >> 1 = 30.
                drawX += (width - renderer.getTextWidth(text.length() / columns)) >>
                1;
            } else if((anchor & 0x04) != 0) {
                drawX += width - renderer.getTextWidth(text.length() / columns);
                drawX -= margin;
            }
        } else if((alignFlags & 0x08) != 0) {
            if((anchor & 0x01) != 0) {
                drawX -= width - margin;
            } else if((anchor & 0x02) != 0) {
                drawX -= (width >> 1) + (renderer.getTextWidth( text.length() / columns) >> 1);
            } else if((anchor & 0x04) != 0) {
                drawX -= renderer.getTextWidth(text.length() / columns);
            }
        }

        //vertical alignment of the element and its text
        if((alignFlags & 0x02) != 0) {
            if((anchor & 0x08) != 0) {
                drawY -= (height >> 1) - margin;
            } else if((anchor & 0x10) != 0) {
                drawY -= renderer.getTextHeight(columns) >> 1;
            } else if((anchor & 0x20) != 0) {
                drawY += (height >> 1) - (renderer.getTextHeight(columns) >> 1);
            }
        } else if((alignFlags & 0x10) != 0) {
            if((anchor & 0x08) != 0) {
                drawY += margin;
            } else if((anchor & 0x10) != 0) {
                drawY += (height - renderer.getTextHeight(columns)) >> 1;
            } else if((anchor & 0x20) != 0) {
                drawY += height - renderer.getTextHeight(columns);
                drawY -= margin;
            }
        } else if((alignFlags & 0x20) != 0) {
            if((anchor & 0x08) != 0) {
                drawY -= height - margin;
            } else if((anchor & 0x10) != 0) {
                drawY -= (height + renderer.getTextHeight(columns)) >> 1;
            } else if((anchor & 0x20) != 0) {
                drawY -= renderer.getTextHeight(columns);
                drawY -= margin;
            }
        }
    }

    public void paint(Graphics g, TextRenderer renderer) {
        // Each visible type has its own branch; invisible elements and unknown types draw nothing.
        if(visible && (type == 4 || type == 2 ||
                    type == 3)) {
            //draw the background image
            if(decoration != null) {
                decoration.drawFrameSafe(g, absX, absY, frame, alpha,
                    alignFlags);
            }
    
            // Returning here skips the font restore at the end, which is harmless because no font
            // has been changed yet.
            if(text == null) {
                return;
            }
    
            //pick the font for the current frame
            switch(frame) {
                case 0:
                    renderer.setFont(normalImage);
                    break;
    
                case 1:
                    renderer.setFont(selectedImage);
                    break;
    
                case 2:
                    renderer.setFont(pressedImage);
                    break;
            }
            //paint text
            renderer.drawText(g, drawX, drawY,
                text);
        } else if(visible && type == 5) {
            if(decoration != null) {
                decoration.drawFrameSafe(g, absX, absY, frame, alpha,
                    alignFlags);
            }
            return;
        } else if(visible && (type == 6 || type == 1)) {
            //draw the background image
            if(decoration != null) {
                decoration.drawFrameSafe(g, absX, absY, frame, alpha,
                    alignFlags);
            }
            
            if(text == null) {
                return;
            }
    
            //pick the font for the current frame
            switch(frame) {
                case 0:
                    renderer.setFont(normalImage);
                    break;
    
                case 1:
                    renderer.setFont(selectedImage);
                    break;
    
                case 2:
                    renderer.setFont(pressedImage);
                    break;
            }
            
            //paint text, keeping the offset inside the text
            wrapText = (anchor & 0x02) != 0;
            // The window is clamped to the text. For example, with 10 columns, a span of 4 and an
            // offset of 8, the offset becomes 6; a negative offset draws from 0 and is then stored
            // as 0.
            if(textOffset + textSpan <= columns && textOffset >= 0) {
                renderer.drawWrapped(g, drawX, drawY, width, height, textOffset, text, wrapText);
            } else if(textOffset + textSpan > columns) {
                textOffset = columns - textSpan;
                renderer.drawWrapped(g, drawX, drawY, width, height, textOffset, text, wrapText);
            } else if(textOffset < 0) {
                renderer.drawWrapped(g, drawX, drawY, width, height, 0, text, wrapText);
                textOffset = 0;
            }
        } else {
            return;
        }
        //restore old font
        renderer.setFont(normalImage);
    }
}
