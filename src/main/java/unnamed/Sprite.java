package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of the shared tiles image, drawn by clipping the whole sheet to the frame's size.
 */
public class Sprite {
    
    /**
     * Must be set before any draw; it supplies the tile offsets and tilesImage.
     */
    public static CavemanCanvas game;
    
    /** Position of the frame in the tiles image */
    public short imageX, imageY;
    
    /** Frame size in pixels */
    public byte width, height;
    
    
    /**
    * @param   column  column of the frame in the tiles image
    * @param   row     row of the frame in the tiles image
    * @param   width   width in pixels 
    * @param   height  height in pixels
    * @param   offsetX X position offset in the tiles image 
    * @param   offsetY Y position offset in the tiles image
    */
    public Sprite(int column, int row, byte width, byte height, int offsetX, int offsetY) {
        this.width = width;
        this.height = height;
        
        // Determine the location in the tiles image
        this.imageX = (short) (offsetX + column * width);
        this.imageY = (short) (offsetY + row * height);
    }
    
    
    public void draw(Graphics g, int x, int y) {
        int cx, cy, cw, ch;
        
        // Centre on the tile offset
        x += game.tileOffsetX - width / 2;
        y += game.tileOffsetY - height / 2;
        
        // Clipping
        cx = g.getClipX();
        cy = g.getClipY();
        cw = g.getClipWidth();
        ch = g.getClipHeight();
        
        // Set the clipping
        g.setClip(x, y, Math.min(x + width, cx + cw) - x, Math.min(y + height, cy + ch) - y);
        
        // Render the appropriate part of the tile image
        g.drawImage(game.tilesImage, x - imageX, y - imageY,
            Graphics.TOP | Graphics.LEFT);
            
        // Resume the clipping
        g.setClip(cx, cy, cw, ch);
    }
    
}
