/*
 * Covers small rules in plain helpers: when rectangles overlap, how text splits into trimmed
 * lines, how a dialog table maps entries to values and names, where the bitmap font draws for each
 * anchor, and how numbers are zero-padded. Only the font test starts a game, and it hides the game
 * before drawing.
 */
package NorriTor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Overlap, text splitting, the dialog tables, the bitmap font's anchors and digit padding. */
public class TextRulesTest
{
	private static Rect rect( int x, int y, int w, int h )
	{
		Rect r = new Rect();
		r.posX = x;
		r.posY = y;
		r.width = w;
		r.height = h;
		return r;
	}

	@Test
	public void rectanglesThatOnlyTouchDoNotOverlap()
	{
		Rect box = rect( 0, 0, 10, 10 );
		// Edges that only touch, in either direction, do not count as overlap.
		assertFalse( box.overlaps( rect( 10, 0, 10, 10 ) ) );
		assertFalse( rect( 10, 0, 10, 10 ).overlaps( box ) );
		assertFalse( box.overlaps( rect( 0, 10, 10, 10 ) ) );
		assertTrue( box.overlaps( rect( 9, 9, 10, 10 ) ) );
		// A zero-width box lies inside the other but still does not overlap it.
		assertFalse( box.overlaps( rect( 2, 2, 0, 5 ) ) );
	}

	@Test
	public void textLinesSplitAndTrimAndTablesParseValueNamePairs()
	{
		// The separator is a backslash followed by n, not a newline.
		TextLines lines = new TextLines( " one \\n two\\nthree ", "\\n" );
		assertEquals( 3, lines.getCount() );
		assertEquals( "one", lines.next() );
		assertEquals( "two", lines.next() );
		assertEquals( "three", lines.getLine( 2 ) );
		assertNull( lines.getLine( 3 ) );
		assertFalse( new TextLines( null, "\\n" ).hasNext() );
		assertEquals( 1, new TextLines( "single", "<p>" ).getCount() );
		// With a real newline as separator, the blank line and the empty text after the last
		// newline are dropped, which leaves 2 lines.
		TextLines blank = new TextLines( "Heading\n\nfirst  word\n", "\n" );
		assertEquals( 2, blank.getCount() );
		assertEquals( "first  word", blank.getLine( 1 ) );
		// The double space yields no empty piece, so only two words remain.
		assertEquals( 2, new TextLines( blank.getLine( 1 ), " " ).getCount() );

		KeyValueTable table = new KeyValueTable( "/dialogs/prestart_0.txt" );
		assertEquals( 99, table.getValue( 0 ) );
		assertEquals( 2, table.getValue( 1 ) );
		assertEquals( "Nitro Item - Meat", table.getName( 1 ) );
		assertNull( table.getName( table.size() ) );
		// Out of range, a name comes back as null and a value as -1.
		assertEquals( -1, table.getValue( table.size() ) );
	}

	/** Draws "A" (advance 8) with the anchor on a white image and returns its left and top edge. */
	private static int[] glyphCorner( BitmapFont font, int anchor )
	{
		Image image = Image.createImage( 100, 100 );
		Graphics g = image.getGraphics();
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, 100, 100 );
		font.drawText( g, "A", 50, 50, anchor );
		int[] pixels = new int[ 100 * 100 ];
		image.getRGB( pixels, 0, 100, 0, 0, 100, 100 );
		// The scan goes row by row, so it returns the leftmost dark pixel of the topmost dark row.
		for( int y=0; y<100; y++ )
			for( int x=0; x<100; x++ )
				if( ( pixels[ y * 100 + x ] & 0xffffff )!=0xffffff ) return new int[] { x, y };
		return null;
	}

	@Test
	public void bitmapFontAnchorsMoveThePen() throws Exception
	{
		Game.start( true ).hide();
		BitmapFont font = new BitmapFont( 1 );
		font.setStyle( 1 );
		assertArrayEquals( new int[] { 47, 50 }, glyphCorner( font, Graphics.LEFT|Graphics.TOP ) );
		// Against LEFT|TOP, HCENTER moves 4 left, half the advance of 8, and RIGHT moves 8.
		// VCENTER moves 6 up and BOTTOM 12, which gives a line height of 12.
		assertArrayEquals( new int[] { 43, 44 }, glyphCorner( font, Graphics.HCENTER|Graphics.VCENTER ) );
		assertArrayEquals( new int[] { 39, 38 }, glyphCorner( font, Graphics.RIGHT|Graphics.BOTTOM ) );
		assertArrayEquals( new int[] { 47, 38 }, glyphCorner( font, Graphics.LEFT|Graphics.BOTTOM ) );
		// Two A's 8 wide leave 7 for the space.
		assertEquals( 23, font.textWidth( "A A" ) );
	}

	@Test
	public void formatDigitsPadsToAtLeastTheCount()
	{
		assertEquals( "0004210", RacerCanvas.formatDigits( 4210, 7 ) );
		assertEquals( "0", RacerCanvas.formatDigits( 0, 1 ) );
		// A number longer than the count keeps all its digits.
		assertEquals( "123456", RacerCanvas.formatDigits( 123456, 3 ) );
	}
}
