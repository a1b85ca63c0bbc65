package coldfusion.image;

import coldfusion.image.core.ImageExceptions;
import coldfusion.util.RB;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CaptchaMaker {
	
	static final int MAX_LINES = 51;
	static final int MAX_SHAPES = 16;
	static final int MAX_POLYGON_SIDE = 7;
	static final int MAX_STROKE_SIZE = 4;
	
	static final int MAX_TEXT_COLOR_RANGE = 50;
	static final int MIN_COLOR_RANGE = 80;
	static final int MIN_TEXT_ALPHA_RANGE = 180;
		
	static final float MIN_SIDE_PROPORTION = 0.10f;
	static final float MAX_SIDE_PROPORTION = 0.75f;
	
	String text;
	int width;  // width and height of the image
	int height;
	int fontSize;
	
	BufferedImage bImg;
	
	long		seed = new GregorianCalendar().getTimeInMillis();
	Random 		randomizer = new Random(seed);		// random number generator
	
	private Font[]		userFonts = null; // the list of fonts to be used - given by user or system fonts
	private static Font[]		availableSystemFonts = null; // the list of available system fonts - cached
	private static Map	systemFontMap = null;	// cached map of system fonts
	
	float top;
	int left;
	PrintWriter prn;
	
	public CaptchaMaker(int width, int height, String text, int fontSize, String fontList) {
		this.width = width;
		this.height = height;
		this.text = text;
		this.fontSize = fontSize;
		
		if (text == null || text.trim().length() == 0)
			throw new ImageExceptions.InvalidCaptchaArgumentException(RB.getString(this, "EmptyCaptchaTextException"));

		if (width <=0 || height <=0 || fontSize <=0)
			throw new ImageExceptions.InvalidCaptchaArgumentException(RB.getString(this, "InvalidCaptchaDimension"));

		// Check for unreadable captchas
		
		if (width < 1.5 * text.length() * fontSize * 0.72)
			throw new ImageExceptions.InvalidCaptchaArgumentException(RB.getString(this, "CaptchaWidthException") +
					Math.round(1.5 * text.length() * fontSize * 0.72));

		
		// Needs room for about two glyph heights; size 20 gives 28.8, reported as 29.
		if (height < 2 * fontSize * 0.72)
			throw new ImageExceptions.InvalidCaptchaArgumentException(RB.getString(this, "CaptchaHeightException")+
					Math.round(2 * fontSize * 0.72));

		// ARGB so the alpha of random background, noise and text colours is kept in the image
		// rather than flattened.
		bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		
		// Init font list
		if (availableSystemFonts == null || systemFontMap == null) {
			// create the list of available system fonts to be used in case the user supplies no fonts or a wrong font
			synchronized (CaptchaMaker.class) {
				// Checked again under the class lock so the system fonts are listed and mapped
				// only once for all instances; the map is built from the array, so the array is
				// set first.
				if (availableSystemFonts == null && systemFontMap == null) {
					GraphicsEnvironment	graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
					availableSystemFonts = graphicsEnv.getAllFonts();
					systemFontMap = getMap();
				}
			}
		}
		
		// get the list of fonts from the user given list - if any
		this.userFonts = getUserFonts(fontList);
		
		// get the left padding of the text - max 1/2n of the padding, n is the number of padding chars in text
		this.left = (int) (0.01f * width)  + (int) ( randomizer.nextFloat() * width / (2.0f * text.length()) );
	}
	
	/**
	 * 
	 * Creates a CAPTCHA with the parameters specified by the constructor, for a given difficulty level
	 * 
	 * @param difficulty 0 = LIGHT, 1 = MEDIUM, 2 = VERY COOL
	 */
	public BufferedImage createCaptcha(int difficulty) {
	
		Graphics2D g = bImg.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		
		drawBackground(g);

		if (difficulty > 0) {
			// draw a bunch of lines
			int numLines = randomizer.nextInt(MAX_LINES * difficulty / 2);
			for (int i = 0; i < numLines; i++)
				drawQCurve(g);
		}
		
		if (difficulty > 1) {
			// At most 6 polygons, so MAX_SHAPES is not the bound here.
			int numShapes = randomizer.nextInt(7);
			for (int i = 0; i < numShapes; i++)
				drawShape(g);
		}
		
		// draw the CAPTCHA
		drawText(g);
		g.dispose();
		return bImg;
	}
	
	public Point getRandomPoint() {
		Point borderPt = null;
		
		// choose a random edge of the image
		int randomEdge = randomizer.nextInt(4);
		
		// find the point on the edge
		switch (randomEdge) {
			case 0 : borderPt = new Point(0, randomizer.nextInt(height)); break;	// left edge
			case 1 : borderPt = new Point( randomizer.nextInt(width), 0 ); break;	// top edge
			// Points on the right and bottom edges use width and height themselves, one pixel past
			// the last pixel, so gradients can end exactly on the border.
			case 2 : borderPt = new Point(width, randomizer.nextInt(height)); break;	// right edge
			case 3 : borderPt = new Point( randomizer.nextInt(width), height ); break;	// bottom edge			
		}
		return borderPt;
	}
	
	public void drawBackground(Graphics2D g) {		
		Color	startColor = getRandomColor(), endColor = getRandomColor();
		Paint gradientPaint = null;	// the paint for the background
		
		// Randomly make the background as a gradient paint or a solid paint
		boolean useGradientPaint = randomizer.nextBoolean();
		if (useGradientPaint) {			
			// randomly choose an edge
			gradientPaint = new GradientPaint(getRandomPoint(), startColor, getRandomPoint(), endColor.brighter(), true);
			g.setPaint(gradientPaint);
		} else {			
			g.setColor(startColor);
		}
		
		// fill the rectangle all over
		Rectangle background = new Rectangle(width, height);
		g.fill(background);
	}
	
	public void drawShape(Graphics2D g) {		
		// Draw a polygon with random vertices on the image
		
		// how many sides ?
		int numEdges = 3 + randomizer.nextInt(MAX_POLYGON_SIDE);
		
		// and a random stroke and color
		g.setColor(getRandomColor());
		g.setStroke( getRandomStroke() );
		
		// randomly draw a polygon of random size at random location
		Polygon p = new Polygon();
		for (int i = 0; i < numEdges; i++)
			p.addPoint(randomizer.nextInt(width+1), randomizer.nextInt(height+1));
		
		if (randomizer.nextBoolean())
			g.drawPolygon(p);
		else
			g.fillPolygon(p);
	}
	
	/**
	 * Draws a random quadratic curve on the image
	 */
	public void drawQCurve(Graphics2D g) {		
		Point point1 	= new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));
		Point point2 	= new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));
		Point point3 	= new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));
		
		// choose a stroke of random size
		g.setStroke( getRandomStroke() );
		g.setColor( getRandomColor() );
		
		QuadCurve2D qcurve = new QuadCurve2D.Double(point1.getX(), point1.getY(), point2.getX(), point2.getY(), point3.getX(), point3.getY());
		
		// draw it on the image
		g.draw(qcurve);
	}

	/**
	 * Returns a solid stroke of random width
	 */
	public Stroke getRandomStroke() {
		// Widths 1 to 4 pixels; the + 1 keeps a zero-width stroke out.
		return new BasicStroke(randomizer.nextInt(MAX_STROKE_SIZE) + 1);
	}
		
	
	/**
	 * Gets a random rotation transformation for text
	 */
	public AffineTransform getRotateTransform() {
		// Difference of two uniform values, so the angle lies in (-1, 1) radians and clusters near
		// zero.
		double angle = -1.0 * randomizer.nextDouble() + randomizer.nextDouble();

		AffineTransform transformation = new AffineTransform();
		// only rotate with a probability of 0.5
		if (randomizer.nextBoolean())
			transformation.rotate(angle, 0, 0);
		return transformation;
	}
	
	
	public Color getRandomColor() {
		int	r, g, b, alpha;
		
		// Red 80 to 255 while green and blue stay 0 to 175, so noise colours lean red and stay
		// apart from the near-black text.
		r = MIN_COLOR_RANGE + randomizer.nextInt(256 - MIN_COLOR_RANGE);
		g = randomizer.nextInt(256 - MIN_COLOR_RANGE);
		b = randomizer.nextInt(256 - MIN_COLOR_RANGE);
		alpha = randomizer.nextInt(256);
		
		return new Color(r, g, b, alpha);
	}
	
	
	public Color getRandomTextColor() {
		int	r, g, b, alpha;
		
		// Each channel 0 to 49 and alpha 180 to 255, keeping glyphs dark and mostly opaque above
		// the noise.
		r = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		g = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		b = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		alpha = MIN_TEXT_ALPHA_RANGE + randomizer.nextInt(256 - MIN_TEXT_ALPHA_RANGE);
		
		return new Color(r, g, b, alpha);
	}
	
	
	public Font getTextFont() {
		AffineTransform 	at	= getRotateTransform();
		
		// the actual font to be used is one of the font chosen by the user
		int fontNumber = randomizer.nextInt(userFonts.length);
		
		// The size is applied before the rotation; the rotated font is derived from the sized one.
		Font	f = userFonts[fontNumber].deriveFont((float) fontSize);
		f = f.deriveFont(at);
		return f;
	}
	
	
	public void drawText(Graphics2D g) {
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// draw from left to right
		double prevLetterEnd = 0;		
		
		for (int i = 0; i < text.length(); i++) {
			char 		c = text.charAt(i);			
			// prepare the font to draw the text
			
			Font font = getTextFont();			
			
			// careful: check if font can display that character
			// if not, choose another font repeatedly, until we hit a font that works !
			// A character that none of the fonts can display is drawn in the font first chosen.
			boolean displayable = font.canDisplay(c);
			for (int j = 0; !displayable && j < userFonts.length; j++)
				displayable = userFonts[j].canDisplay(c);
			while (displayable && font.canDisplay(c) == false) {
				font = getTextFont();
			}
					
			g.setFont( font );
			
			FontRenderContext frc = g.getFontRenderContext();
			GlyphVector gv = font.createGlyphVector(frc, String.valueOf(c));
			// Pixel bounds relative to the glyph origin; minX and maxY let the glyph's box, not
			// its baseline, be placed.
			Rectangle2D rect = gv.getGlyphPixelBounds(0, null, 0f, 0f);
			double originX = rect.getMinX();
			double originY = rect.getMaxY();
			
			double glyphWidth = rect.getWidth();
			double glyphHeight = rect.getHeight();
			
			//Horizontal slack available per remaining character
			int remainingWidth = (int)(Math.floor(((width - glyphWidth) - prevLetterEnd) / (text.length() - i)));
			
			//Randomly choose to skip a fuzzy-random number of pixels
			//if we still have space, otherwise we just skip everything as there is no space left at all
			int x = 0;
			// With no slack the value is zero or negative, so the glyph is pulled left and may
			// overlap the previous one; nextInt would throw on it.
			if(remainingWidth <= 0) {
				x = remainingWidth;
			} else {
				x = randomizer.nextInt(remainingWidth);	// number of pixels to skip to the left ?
			}
			
			double thisX = prevLetterEnd + x - originX;
			
			// A glyph taller than the image gets a non-positive offset and is shifted up instead.
			int remainingHeight = (int)(Math.floor(height - glyphHeight));
			
			int y = 0;
			if(remainingHeight <= 0) {
				y = remainingHeight;
			} else {
				y = randomizer.nextInt(remainingHeight);	// alternatively, skip down/up
			}
			
			// Places the glyph's bottom at glyphHeight + y, so its top lands at y.
			double thisY = glyphHeight + y  - originY;
			
			// move to the glyph's position
			g.translate((int) thisX, (int) thisY);
			
			// simplest : choose a random color
			g.setColor( getRandomTextColor() );
			
			Shape glyph = gv.getGlyphOutline(0);
			g.fill(glyph);
			// Undoes the exact integer translation so every glyph is positioned from the same
			// origin.
			g.translate(-1 * (int) thisX, -1 * (int) thisY);
			
			// Uses the glyph's pixel width, so the next glyph starts after this one's box.
			prevLetterEnd = thisX + glyphWidth;
		}
	}
	
	private Font[] getUserFonts(String fontList) {
		// check if the user supplied a font
		if (fontList == null) {
			return availableSystemFonts;
		}
		
		if (fontList.trim().length() == 0)
			return availableSystemFonts;

		// convert to uppercase to enable case insensitive comparisons
		fontList = fontList.toUpperCase();
		// support more than one font
		Set fonts = new HashSet();
		// Names are trimmed, so a space after a comma doesn't make that entry miss the map.
		String[] fontNames = fontList.split(",");
				
		for (int i = 0; i < fontNames.length; i++) {				
			Font f = (Font) systemFontMap.get(fontNames[i].trim());
			if (f != null)
				fonts.add(f);
		}
				
		// if no user fonts could be resolved or determined...
		if (fonts.size() == 0)
			return availableSystemFonts;				
		
		// Duplicate or aliased names resolve to the same Font and are counted once by the set.
		return (Font[]) fonts.toArray(new Font[0]);
	}
	
	private Map getMap() {
		Map map = new HashMap();
		
		for (int i = 0; i < availableSystemFonts.length; i++) {
			Font availableFont = availableSystemFonts[i];
			
			// Family and face names share one map; a later font with the same key replaces the
			// earlier one.
			map.put(availableFont.getFamily().toUpperCase(), availableFont);
			map.put(availableFont.getName().toUpperCase(), availableFont);
		}

		return map;
	}
}
