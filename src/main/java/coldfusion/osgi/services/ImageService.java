/*
 * Declares the image operations offered as a service. Images cross the interface as plain Object,
 * so callers compile without the concrete image class. getImageClass, castImage and
 * isImageAssignable are the means to learn or check that class. Methods returning Struct give maps
 * whose keys match in any case.
 */
package coldfusion.osgi.services;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import jakarta.servlet.jsp.PageContext;

import java.awt.image.BufferedImage;

/**
 * The image service that the image bundle registers.
 */
public interface ImageService {

	/**
	 * Same parameters and return type as getExifMetadata.
	 */
	Struct ImageGetExifMetadata(Object image, NeoPageContext pageContext);

	String getReadableFormats();

	String getWriteableFormats();

	boolean isImage(Object value);

	boolean isImageFile(String value, NeoPageContext pageContext);

	Struct info(Object image);

	BufferedImage getBufferedImage(Object image);

	byte[] getImageBytes(Object image);

	Object newImage();

	Object newImage(Object source, NeoPageContext pageContext);

	void write(Object image, String destination, float quality, boolean overwrite, NeoPageContext pageContext, boolean progressive);

	Object readBase64(String base64Value);

	void writeBase64(Object image, String destination, String format, boolean createHtml, boolean overwrite);

	/**
	 * Width and height come before the type name here, while createCaptcha takes height before
	 * width.
	 */
	Object imageNew(String resource, int width, int height, String type);

	Object imageNew(String resource, int width, int height, String type, String background);

	void clearRect(Object image, int x, int y, int width, int height);

	void setDrawingTranparency(Object image, double transparency);

	int getWidth(Object image);

	int getHeight(Object image);

	void setColor(Object image, String color);

	void setXorMode(Object image, String xorColor);

	void setAntiAliasing(Object image, String drawingHint);

	void shearAxis(Object image, double shearX, double shearY);

	/**
	 * Takes a point as well as the angle; the other overload takes only the angle.
	 */
	void rotateAxis(Object image, int x, int y, double angle);

	void rotateAxis(Object image, double angle);

	void translateAxis(Object image, int x, int y);

	void shear(Object image, float factor, String direction, String type);

	Object copyArea(Object image, int x, int y, int width, int height);

	/**
	 * Adds dx and dy to the four-value area of the other copyArea.
	 */
	Object copyArea(Object image, int x, int y, int width, int height, int dx, int dy);

	Object imageRead(String source, NeoPageContext pageContext);

	void overlay(Object image, Object newImage, String overlayDrawingRule, String alpha);

	Object makeColorTransparent(Object img, Object color);

	Struct getExifMetadata(Object image, NeoPageContext pageContext);

	Struct drawString(Object image, String text, int x, int y, Struct settings);

	void paste(Object image, Object newImage, int x, int y);

	void invert(Object image);

	Object makeTranslucent(Object image, double alpha);

	void setBackground(Object image, String color);

	void crop(Object image, float x, float y, float width, float height);

	Struct getImageMetadata(Object image, NeoPageContext pageContext);

	Struct getIptcMetadata(Object image, NeoPageContext pageContext);

	String getExifTag(Object image, String tagName, NeoPageContext pageContext);

	String getIptcTag(Object image, String tagName, NeoPageContext pageContext);

	void drawRect(Object image, int startX, int startY, int width, int height, boolean fill);

	void drawRoundRect(Object image, int startX, int startY, int width, int height, int arcWidth, int arcHeight, boolean fill);

	/**
	 * The x and y coordinates arrive in two parallel arrays, one entry per point.
	 */
	void drawLines(Object image, int[] xPoints, int[] yPoints, boolean isPolygon, boolean fill);

	void addBorder(Object image, int thickness, String color, String borderType);

	void draw3DRect(Object image,int startX, int startY, int width, int height, boolean raised, boolean fill);

	void grayscale(Object image);

	/**
	 * Four control values follow the start point, then the end point comes last.
	 */
	void drawCubicCurve(Object image, double x1, double y1, double ctrl1, double ctrl2, double ctrl3, double ctrl4, double x2, double y2);

	void drawQuadraticCurve(Object image, double x1, double y1, double ctrlx, double ctrly, double x2, double y2);

	void setDrawingStroke(Object image, Struct attributeCollection);

	void drawLine(Object image, int x1, int y1, int x2, int y2);

	void drawPoint(Object image, int x, int y);

	void drawArc(Object image, int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill);

	void drawOval(Object image, int x, int y, int width, int height, boolean fill);

	/**
	 * This rotate takes an angle and an untyped quality; the other rotate adds a centre point and
	 * a String interpolation.
	 */
	void rotate(Object img, float angle, Object quality);

	void blur(Object image, int blurRadius);

	void flip(Object image, String angle);

	/**
	 * Width and height arrive as Strings, not ints; the overload without blurFactor takes the
	 * other arguments unchanged.
	 */
	void resize(Object image, String width, String height, String interMethod, double blurFactor);

	void resize(Object image, String width, String height, String interMethod);

	void scaleToFit(Object image, String width, String height, String interMethod, double blurFactor);

	void scaleToFit(Object image, String width, String height, String interMethod);

	void translate(Object image, int x, int y, String interpolation);

	void sharpen(Object image, float factor);

	/**
	 * Takes height before width, the reverse of imageNew.
	 */
	Object createCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize);

	void rotate(Object image, float x, float y, float angle, String interpolation);

	Object castImage(Object value);

	String getSrcFormat(Object binObj);

	boolean isImageAssignable(Class t);

	/**
	 * The only method here that declares a checked exception, and the only one taking a plain
	 * PageContext rather than a NeoPageContext.
	 */
	Object convertImage(Object image, boolean base64encode, PageContext pageContext) throws Exception;

	/**
	 * Pairs with castImage and isImageAssignable when a caller must test a value against the image
	 * class without naming it.
	 */
	Class<?> getImageClass();
}
