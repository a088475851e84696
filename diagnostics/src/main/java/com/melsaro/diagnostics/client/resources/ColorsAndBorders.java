/*
 * Holds the diagnostics client's shared look as static constants: colors, borders, fonts, strokes
 * and chart styles, all built once when the class loads. Java runs static initializers top to
 * bottom, so any value derived from another must stay below the constants it reads. That covers
 * the transparent chart background, the compound box border, the dashed strokes and the three
 * chart style arrays. The chart style arrays take their colors from the palettes by index, and a
 * static check stops class loading if the two series palettes differ in length.
 */
package com.melsaro.diagnostics.client.resources;

import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Declared abstract and holding only static members, so callers read it through the class name
 * rather than through an instance.
 */
public abstract class ColorsAndBorders {

	public static final Color ENTERED_BORDER_COLOR = new Color(40, 40, 100);

	public static final Color ENTERED_BG_COLOR = new Color(0xB5BED6);

	public static final Color TOGGLED_BG_COLOR = new Color(0x8292b9);

	public static final Color TOOLBAR_BG_COLOR = new Color(0xD4D9E2);

	public static final Color ANALYSIS_BOX_BG = new Color(0xE1EFFF);

	public static final Color HYPERLINK_COLOR = new Color(40, 40, 100);

	public static final Color BACKGROUND_COLOR= new Color( 238, 242, 245 );

	public static final Color CHART_BG_COLOR= new Color( 206, 208, 218 );

	/**
	 * Keeps the RGB of CHART_BG_COLOR with alpha 100 of 255, giving (206, 208, 218, 100), about 39
	 * percent opaque; CHART_BG_COLOR must stay declared above this line, since a forward reference
	 * here does not compile.
	 */
	public static final Color TRANSPARENT_BG_COLOR= getAsTransparent(CHART_BG_COLOR, 100 ) ;

	/**
	 * Translucent red, with alpha 100 letting the chart beneath show through.
	 */
	public static final Color TRANSPARENT_SPLITTER = new Color( 200, 0, 0, 100 );

	public static final Color MERCURY_CRIMSON = new Color( 0x8e001d );

	public static final Color LIGHT_GRAY = new Color( 0xd8d7d3 );

	public static final Color WHITE_WASH = new Color( 255, 255, 255, 100 );

	public static final Color BLUE_WASH = new Color( 216, 214, 242, 100 );

	public static final Color TABLE_ROW_BG = new Color( 0xf3f3f3 );

	public static final Color TABLE_ALTROW_BG = new Color( 0xe6e6e6 );

	/**
	 * One pixel line in the same navy as ENTERED_BORDER_COLOR.
	 */
	public static final Border LINE_BORDER = BorderFactory.createLineBorder(ENTERED_BORDER_COLOR, 1);

	/**
	 * Reserves the same one pixel insets as LINE_BORDER but paints nothing, so swapping the two
	 * borders leaves a component's size unchanged.
	 */
	public static final Border NO_LINE_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

	/**
	 * createCompoundBorder takes the outside border first, so this puts a 5 pixel empty margin
	 * around the 1 pixel LINE_BORDER, which must already be initialized.
	 */
	public static final Border ANALYSIS_BOX_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), LINE_BORDER);

	public static final Font HEADING_FONT = new Font( "SansSerif", Font.BOLD, 12 );

	public static final Font SUB_HEADING_FONT = new Font( "SansSerif", Font.BOLD, 10 );

	public static final Font LABEL_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

	public static final Font BIGGER_FONT = new Font( "SansSerif", Font.PLAIN, 13 );

	public static final Font SMALL_FONT = new Font( "SansSerif", Font.PLAIN, 10 );

	public static final Font TICK_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

	/**
	 * Alpha 0, so anything painted with it is fully invisible.
	 */
	public static final Color TRANSPARENT = new Color( 255, 255, 255, 0 );

	public static final Color RESERVED_MEMORY_BG = new Color(0, 147, 147, 100) ;

    /**
     * Alpha 200 draws used memory more opaque than RESERVED_MEMORY_BG at alpha 100.
     */
    public static final Color USED_MEMORY_BG = new Color( 0, 74, 185, 200 );

	public static final Color THRESHOLD_UPPER_COLOR = new Color( 120, 220, 120 );

	public static final Color THRESHOLD_MID_COLOR = new Color(233, 150, 122);

	public static final Color THRESHOLD_LOWER_COLOR = IlvColor.indianRed;

	public static final Color THRESHOLD_FOREGROUND = Color.white;

	public static final Color THRESHOLD_BACKGROUND = new Color( 80, 96, 114 );

	public static final Color BG_GRADIENT_COLOR = new Color( 172, 188, 204 );

	/**
	 * Dash pattern of 3 units drawn then 1.5 blank, shared by both dashed strokes below and so
	 * initialized before them.
	 */
	private static final float DASH_SIZES[] = new float[] { 3.0f, 1.5f };

	public static final BasicStroke AREA_OUTLINE_STROKE = new BasicStroke( 4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );

	public static final BasicStroke LINE_STROKE = new BasicStroke( 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );

	public static final BasicStroke HEAVY_LINE_STROKE = new BasicStroke( 4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );

	/**
	 * Hairline width of 0.25 using DASH_SIZES from phase 0; the miter limit of 10 has no effect
	 * with a bevel join.
	 */
	public static final BasicStroke DASHED_LINE_STROKE = new BasicStroke( 0.25f,
																	BasicStroke.CAP_BUTT,
																	BasicStroke.JOIN_BEVEL,
																	10.0f,
																	DASH_SIZES,
																	0.0f );

	/**
	 * Same dash pattern as DASHED_LINE_STROKE at width 4; with butt caps the dashes and gaps keep
	 * their lengths of 3 and 1.5 at any width.
	 */
	public static final BasicStroke HEAVY_DASHED_LINE_STROKE = new BasicStroke( 4,
																		  BasicStroke.CAP_BUTT,
																		  BasicStroke.JOIN_BEVEL,
																		  10.0f,
																		  DASH_SIZES,
																		  0.0f );
	/**
	 * Nine saturated series colors; WASHED_SERIES pairs with it index by index.
	 */
	public static final Color[] VIBRANT_SERIES = new Color[]
		{
			new Color( 0xff460a ),
			new Color( 0x9d026e ),
			new Color( 0x168c6a ),
			new Color( 0xae0602 ),
			new Color( 0xae56fc ),
			new Color( 0x33a05e ),
			new Color( 0xb9476b ),
			new Color( 0xffce35 ),
			new Color( 0xf38756 ),
			};

	public static final Color[] WASHED_SERIES = new Color[]
		{
		new Color( 0xffb39a ),
		new Color( 0xd597c3 ),
		new Color( 0xa0cfc2 ),
		new Color( 0xdd9997 ),
		new Color( 0xddb9fc ),
		new Color( 0xabd7bc ),
		new Color( 0xb93f58 ),
		new Color( 0xfbe658 ),
		new Color( 0xfa9f71 ),
		};
	static {
		// Runs after both series arrays exist, because static blocks and field initializers
		// execute in textual order; a thrown exception here surfaces as
		// ExceptionInInitializerError, and later uses of the class then fail with
		// NoClassDefFoundError.
		if ( WASHED_SERIES.length != VIBRANT_SERIES.length ) {
			throw new RuntimeException("Assertion failed");
		}
	}

	/**
	 * Thirty-four colors at indexes 0 to 33; the style arrays below pick from it by index, so
	 * removing or reordering entries changes those styles or throws ArrayIndexOutOfBoundsException
	 * at class load.
	 */
	public static final Color[] MERCURY_STANDARD_COLORS =
	{
		new Color(0x9933ff),
		new Color(0x339966),
		new Color(0xcc3366),
		new Color(0xffcc33),
		new Color(0x000099),
		new Color(0x99cccc),
		new Color(0x996633),
		new Color(0xff9966),
		new Color(0xcccc66),
		new Color(0xffcccc),
		new Color(0x9999ff),
		new Color(0xffff66),
		new Color(0x66cc99),
		new Color(0xff3366),
		new Color(0x999999),
		new Color(0x00cc00),
		new Color(0x999900),
		new Color(0x339999),
		new Color(0x3333ff),
		new Color(0x33cccc),
		new Color(0xffcc99),
		new Color(0x0099ff),
		new Color(0x663300),
		new Color(0xff00cc),
		new Color(0xcc99ff),
		new Color(0xff6600),
		new Color(0x006600),
		new Color(0x990000),
		new Color(0x9966cc),
		new Color(0x666666),
		new Color(0x990066),
		new Color(0x999966),
		new Color(0x336666),
		new Color(0x666699)
	};

	 // Builds one vertical gradient bar style per seed color
	 private static IlvStyle[] generateACBarStyle(Color[] seedColors) {
		 // One style per seed color in the same order; an empty seed array yields an empty result.
		 IlvStyle[] style = new IlvStyle[seedColors.length];
		 for (int n = 0; n < seedColors.length; n++) {
			final Color color = seedColors[n];
			// Seven stops mirrored around white in the middle; darker() scales each channel by 0.7
			// and brighter() divides by 0.7 capped at 255, so a channel of 100 becomes 70 at both
			// ends and 142 beside the white center.
			final Color[] colors = {color.darker(), color, color.brighter(), Color.WHITE, color.brighter(), color, color.darker()};
			// Black is given as the outline, and the stop array is passed to IlvColor.getGradient
			// with a first argument of 1 to make the fill.
			style[n] = new IlvStyle(Color.black, IlvColor.getGradient(1, colors));
		 }
		 return style;
	 }

	 /**
	  * Thirty-four bar styles. Their first 28 colors match AC_AREA_STYLES and AC_LINE_STYLES entry
	  * for entry. After that this array uses indexes 28 to 33, while the other two end with 30, 32
	  * and 33.
	  */
	 public static final IlvStyle[] AC_BAR_STYLES = generateACBarStyle(new Color[]{
		VIBRANT_SERIES[0],
		VIBRANT_SERIES[1],
		VIBRANT_SERIES[2],
		VIBRANT_SERIES[3],
		MERCURY_STANDARD_COLORS[3],
		MERCURY_STANDARD_COLORS[4],
		MERCURY_STANDARD_COLORS[5],
		MERCURY_STANDARD_COLORS[6],
		MERCURY_STANDARD_COLORS[7],
		MERCURY_STANDARD_COLORS[8],
		MERCURY_STANDARD_COLORS[10],
		MERCURY_STANDARD_COLORS[11],
		VIBRANT_SERIES[4],
		MERCURY_STANDARD_COLORS[2],
		MERCURY_STANDARD_COLORS[12],
		MERCURY_STANDARD_COLORS[14],
		MERCURY_STANDARD_COLORS[15],
		MERCURY_STANDARD_COLORS[16],
		MERCURY_STANDARD_COLORS[17],
		MERCURY_STANDARD_COLORS[18],
		MERCURY_STANDARD_COLORS[19],
		MERCURY_STANDARD_COLORS[21],
		MERCURY_STANDARD_COLORS[22],
		MERCURY_STANDARD_COLORS[23],
		MERCURY_STANDARD_COLORS[24],
		MERCURY_STANDARD_COLORS[25],
		MERCURY_STANDARD_COLORS[26],
		MERCURY_STANDARD_COLORS[27],
		MERCURY_STANDARD_COLORS[28],
		MERCURY_STANDARD_COLORS[29],
		MERCURY_STANDARD_COLORS[30],
		MERCURY_STANDARD_COLORS[31],
		MERCURY_STANDARD_COLORS[32],
		MERCURY_STANDARD_COLORS[33]
	 });


	 /**
	  * White with alpha 0; it must be initialized before AC_AREA_STYLES, which uses it as the
	  * first paint of every entry so that paint draws nothing.
	  */
	 private static final Color TRANSPARENT_WHITE = getAsTransparent( Color.white, 0 );

	 /**
	  * Thirty-one area styles, each a fill color paired with the invisible TRANSPARENT_WHITE.
	  */
	 public static final IlvStyle[] AC_AREA_STYLES = new IlvStyle[]
		{
		new IlvStyle(TRANSPARENT_WHITE, VIBRANT_SERIES[0]),
		new IlvStyle(TRANSPARENT_WHITE, VIBRANT_SERIES[1]),
		new IlvStyle(TRANSPARENT_WHITE, VIBRANT_SERIES[2]),
		new IlvStyle(TRANSPARENT_WHITE, VIBRANT_SERIES[3]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[3]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[4]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[5]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[6]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[7]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[8]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[10]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[11]),
		new IlvStyle(TRANSPARENT_WHITE, VIBRANT_SERIES[4]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[2]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[12]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[14]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[15]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[16]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[17]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[18]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[19]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[21]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[22]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[23]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[24]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[25]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[26]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[27]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[30]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[32]),
		new IlvStyle(TRANSPARENT_WHITE, MERCURY_STANDARD_COLORS[33])
		};
	 
	 /**
	  * Same thirty-one colors in the same order as AC_AREA_STYLES, each built with a width
	  * argument of 2.
	  */
	 public static final IlvStyle[] AC_LINE_STYLES = new IlvStyle[]
	 		{
		new IlvStyle(2, VIBRANT_SERIES[0]),
		new IlvStyle(2, VIBRANT_SERIES[1]),
		new IlvStyle(2, VIBRANT_SERIES[2]),
		new IlvStyle(2, VIBRANT_SERIES[3]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[3]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[4]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[5]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[6]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[7]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[8]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[10]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[11]),
		new IlvStyle(2, VIBRANT_SERIES[4]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[2]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[12]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[14]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[15]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[16]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[17]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[18]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[19]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[21]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[22]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[23]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[24]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[25]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[26]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[27]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[30]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[32]),
		new IlvStyle(2, MERCURY_STANDARD_COLORS[33])
	 		};

	/**
	 * Returns a new Color with origColor's red, green and blue and the given alpha, discarding
	 * origColor's own alpha. Values outside 0 to 255 make the Color constructor throw
	 * IllegalArgumentException, and a null origColor throws NullPointerException. Example:
	 * Color.white with 0 gives (255, 255, 255, 0).
	 */
	public static Color getAsTransparent(Color origColor, int opaqueness ) {
		return new Color( origColor.getRed(), origColor.getGreen(), origColor.getBlue(), opaqueness );
	}
}
