/*
 * Draws strings with a bitmap font held in one image, where each glyph is an 11-by-12 cell placed
 * by its own width from a shared table. setStyle picks which 12-pixel row of the sheet gives the
 * fill. For styles 4 and up it also picks a row that is stamped one pixel up, down, left and right
 * behind the fill as an outline.
 */
package NorriTor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Advance widths for glyphs 0 to 89, that is characters 33 to 122; sheet column w*11 holds
	 * glyph w.
	 */
	private static byte[]		charWidths	= { 2,5,11,7,11,7,3,4,4,7,8,3,8,2,8,7,6,7,7,7,7,7,7,7,7,2,4,10,7,10,7
																					,10,8,7,7,7,6,6,7,7,4,5,6,6,10,7,8,8,9,7,7,8,7,6,6,8,6
																					,8,4,7,4,8,8,8,6,6,6,6,7,5,6,5,2,5,5,2,8,6,6,6,6,5,7,4,6,6,8,6,6,5};

	private		Image		fontImage;
	
	private		byte		outlineStyle;
	private		int			fillRowY;
	private		int			outlineRowY;
	
	public BitmapFont( int style )
	{
		setStyle( style );
		try
		{
			fontImage = Image.createImage( "/font12new.png" );
		}catch ( Exception expn ){	return; }
	}

	public final void drawText( Graphics graphics, String string, int x, int y, int anchor )
	{
		try
		{
			switch( anchor )
			{
				// The anchor only moves the start point, using the 12-pixel line height;
				// combinations not listed draw from the top-left.
				case Graphics.HCENTER|Graphics.VCENTER	: x -= textWidth( string ) >> 1; y -= 6; break;
				case Graphics.LEFT|Graphics.VCENTER		: y -= 6; break;
				case Graphics.RIGHT|Graphics.VCENTER	: x -= textWidth( string ); y -= 6; break;
				case Graphics.HCENTER|Graphics.TOP		: x -= textWidth( string ) >> 1; break;
				case Graphics.RIGHT|Graphics.TOP		: x -= textWidth( string ); break;
				case Graphics.HCENTER|Graphics.BOTTOM	: x -= textWidth( string ) >> 1; y -= 12; break;
				case Graphics.LEFT|Graphics.BOTTOM		: y -= 12; break;
				case Graphics.RIGHT|Graphics.BOTTOM		: x -= textWidth( string ); y -= 12; break;
			}
			// The pen moves before each glyph, so a cell's right edge lands on the running width:
			// at x=10, a first glyph 8 wide fills 7 to 17.
			x -= 11;
			for( int i=0; i<string.length(); i++ )
			{
				int w	= toGlyphIndex( string.charAt( i ) );
				x += charWidths[ w ];
				int tx = w * 11;

				if( outlineStyle>=4 )
				{
					graphics.setClip( x, y - 1, 11, 12 );
					graphics.drawImage( fontImage, x - tx, (y - 1) - outlineRowY, Graphics.LEFT|Graphics.TOP );
					graphics.setClip( x, y + 1, 11, 12 );
					graphics.drawImage( fontImage, x - tx, (y + 1) - outlineRowY, Graphics.LEFT|Graphics.TOP );
					graphics.setClip( x - 1, y, 11, 12 );
					graphics.drawImage( fontImage, (x - 1) - tx, y - outlineRowY, Graphics.LEFT|Graphics.TOP );
					graphics.setClip( x + 1, y, 11, 12 );
					graphics.drawImage( fontImage, (x + 1) - tx, y - outlineRowY, Graphics.LEFT|Graphics.TOP );
				}
				graphics.setClip( x, y, 11, 12 );
				graphics.drawImage( fontImage, x - tx, y -fillRowY, Graphics.LEFT|Graphics.TOP );

			}
			// Resets to a full 240-by-320 clip, not to the caller's clip.
			graphics.setClip( 0, 0, 240, 320 );
		}catch( Exception expn ) { return; }
	}
	
	/**
	 * Space and every character outside 33 to 122 fall back to glyph 3.
	 */
	private static int toGlyphIndex( char ch) { return( ch> 32 && ch<123 ? ch-33 : 3 ); }
	
	public final void setStyle( int mode )
	{
		outlineStyle = (byte)mode;
		fillRowY = (mode%4) * 12;
		outlineRowY = (mode/4) * 12;
	}

	public final int textWidth( String string ) { int total = 0; for( int i=string.length()-1; i>=0; i-- ) total += charWidths[ toGlyphIndex( string.charAt( i ) ) ]; return( total ); }
}
