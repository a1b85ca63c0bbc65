/*
 * Holds one image as a BufferedImage, together with where it was read from (a File, URL or byte
 * array), its format name, and the drawing state used by later draw calls. Reading goes through
 * ImageReader and then keepAsRGB. Geometry and filter methods build a new BufferedImage and assign
 * it to currentImage. Invert, overlay, paste, copyArea and the draw methods change the current
 * pixels in place. Every draw call gets a fresh Graphics2D from graphics(), which applies the
 * stored colour, stroke, composite, XOR colour, axis transform and the shared rendering hints.
 * Metadata is parsed again from the source on each request, and writing is handed to ImageWriter
 * with srcFormat.
 */
package coldfusion.image;

import coldfusion.image.core.ImageExceptions;
import coldfusion.runtime.Struct;
import coldfusion.util.IOUtils;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.wddx.Base64Encoder;

import jakarta.servlet.jsp.PageContext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.GenericImageMetadata;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;

/**
 * The image everything works on: the current BufferedImage, the source it came from and its
 * format, and the state that later drawing uses.
 */
public class Image {

	/**
	 * Interpolation name that scale() and interpolation() both recognise; it picks bicubic and
	 * turns on the step-by-step halving. scale() also uses it when no interpolation is given.
	 */
	public static final String HIGHESTQUALITY = "highestQuality";

	/**
	 * Parallel to COLORS by index: parseColor finds a name at index i and returns COLORS[i], so
	 * both arrays must keep the same order and length.
	 */
	private static final String[] COLOR_NAMES = { "black", "white", "red", "green", "blue", "yellow", "cyan", "magenta", "gray", "lightgray", "darkgray", "orange", "pink" };
	private static final Color[] COLORS = { Color.black, Color.white, Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.magenta, Color.gray, Color.lightGray, Color.darkGray, Color.orange, Color.pink };

	// Set by grayscale(); ImageWriter reads it and clears it after a write.
	public Boolean isGrayScaleDone = null;

	/**
	 * The default constructor leaves this null, and getWidth, getHeight and every pixel method
	 * read it directly, so an image must be read or set first.
	 */
	private BufferedImage currentImage;
	// A File, a URL or a byte array
	private Object source;
	/**
	 * The lower-cased file extension of the source name, or the format name of the first ImageIO
	 * reader that recognises the content. It is null for canvases and wrapped BufferedImages, in
	 * which case getImageBytes falls back to png.
	 */
	private String srcFormat;

	/**
	 * Colour for shapes and text; like the fields below, it is only read by graphics(), so changes
	 * affect later draw calls and never pixels already drawn.
	 */
	private Color color = Color.black;
	/**
	 * Colour that clearRect fills with.
	 */
	private Color background = Color.black;
	/**
	 * Replaced as a whole by setDrawingTranparency; overlay and paste set their own composite and
	 * ignore this one.
	 */
	private Composite composite = AlphaComposite.SrcOver;
	/**
	 * When not null, graphics() switches every later draw call to XOR mode with this colour.
	 */
	private Color xorColor = null;
	private Stroke stroke = new BasicStroke();
	/**
	 * Accumulates translateAxis, rotateAxis and shearAxis in place; it applies only to draw calls,
	 * not to geometry methods.
	 */
	private AffineTransform axis = new AffineTransform();
	/**
	 * Shared by every Graphics2D made through canvas() and by the ConvolveOp in convolve(), so a
	 * hint set here affects scaling, transforms, filters and drawing alike.
	 */
	private RenderingHints hints = new RenderingHints(null);

	public Image() {
	}

	/**
	 * A relative path is resolved against the page when pageContext is given.
	 */
	public Image(String source, PageContext pageContext) {
		read(source, pageContext);
	}

	/**
	 * The bytes become the source, so metadata and getInputStreamFromSource read them back later.
	 */
	public Image(byte[] data) {
		read(data);
	}

	/**
	 * Kept as given: no CMYK conversion, no source and no format, so metadata lookups return empty
	 * results.
	 */
	public Image(BufferedImage image) {
		currentImage = image;
	}

	public Image(Image img) {
		this(img, true);
	}

	/**
	 * A copy of the image and its state; with deep set, its pixels are its own.
	 */
	public Image(Image img, boolean deep) {
		// A shallow copy shares the BufferedImage, so in-place drawing on either Image shows in
		// both until one of them replaces currentImage.
		currentImage = deep ? copy(img.currentImage) : img.currentImage;
		source = img.source;
		srcFormat = img.srcFormat;
		isGrayScaleDone = img.isGrayScaleDone;
		color = img.color;
		background = img.background;
		composite = img.composite;
		xorColor = img.xorColor;
		stroke = img.stroke;
		// The axis and hints objects are changed in place by their setters, so each copy gets its
		// own. Colour, stroke and composite setters replace the field instead, so sharing those
		// objects cannot carry changes across.
		axis = new AffineTransform(img.axis);
		hints = (RenderingHints)img.hints.clone();
	}

	/**
	 * No background, so the canvas keeps the zeroed pixels of a new BufferedImage: black for rgb
	 * and grayscale, fully transparent for argb.
	 */
	public Image(String resource, int width, int height, String type) {
		this(resource, width, height, type, null);
	}

	/**
	 * With an empty resource, a new canvas of type rgb, argb or grayscale filled with the
	 * background colour; else the image read from the resource.
	 */
	public Image(String resource, int width, int height, String type, String background) {
		// A non-blank resource wins and width, height, type and background are ignored. The path
		// is read with no page context, so it is not resolved against a page.
		if (resource != null && resource.trim().length() > 0) {
			read(resource, null);
			return;
		}
		if (width <= 0)
			throw new ImageExceptions.InvalidArgumentException("width", String.valueOf(width));
		if (height <= 0)
			throw new ImageExceptions.InvalidArgumentException("height", String.valueOf(height));
		// Type is trimmed and lower-cased, and blank means rgb; for example " ARGB " selects
		// TYPE_INT_ARGB.
		String t = type == null || type.trim().length() == 0 ? "rgb" : type.trim().toLowerCase();
		int imageType;
		if (t.equals("rgb"))
			imageType = BufferedImage.TYPE_INT_RGB;
		else if (t.equals("argb"))
			imageType = BufferedImage.TYPE_INT_ARGB;
		else if (t.equals("grayscale"))
			imageType = BufferedImage.TYPE_BYTE_GRAY;
		else
			throw new ImageExceptions.InvalidArgumentException("type", type);
		currentImage = new BufferedImage(width, height, imageType);
		// Without a background colour the canvas keeps its zeroed pixels.
		if (background != null && background.trim().length() > 0) {
			Graphics2D g = currentImage.createGraphics();
			g.setColor(parseColor(background));
			g.fillRect(0, 0, width, height);
			g.dispose();
		}
	}

	private void read(String path, PageContext pageContext) {
		if (path == null || path.trim().length() == 0)
			throw new ImageExceptions.InvalidSourceException();
		// The lower-cased copy is used only to test the scheme; the original path is kept for the
		// URL and the file name.
		String lower = path.toLowerCase();
		String name = path;
		if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:")) {
			try {
				URL url = new URL(path);
				source = url;
				name = url.getPath();
			}
			catch (MalformedURLException e) {
				throw new ImageExceptions.ImageReadingException(e.getMessage());
			}
		}
		else {
			if (pageContext != null)
				name = Utils.getFileFullPath(path, pageContext, true);
			// Source is set before the format is worked out, because formatOfSource opens a stream
			// on source.
			source = VFSFileFactory.getFileObject(name);
		}
		// Cuts the name after the last '/' or '\', whichever comes later; "C:\img/photo.JPG"
		// becomes "photo.JPG". With neither separator both indexes are -1 and the whole name is
		// kept.
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// An extension wins over content, so "photo.JPG" gives "jpg" even if the bytes hold
		// another format; a name without a dot falls back to sniffing the content.
		srcFormat = name.lastIndexOf('.') < 0 ? formatOfSource() : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		keepAsRGB(ImageReader.readImage(source, srcFormat));
	}

	private void read(byte[] data) {
		// Source must be set first, since formatOfSource reads from it.
		source = data;
		srcFormat = formatOfSource();
		// When no reader recognises the bytes, the format is null and ImageReader gets the bytes
		// without a format.
		keepAsRGB(srcFormat == null ? ImageReader.readImage(data) : ImageReader.readImage(data, srcFormat));
	}

	/**
	 * Keeps the image read, converted to RGB when it is CMYK.
	 */
	private void keepAsRGB(BufferedImage image) {
		// Assigned first because convertCMYKToRGB inspects currentImage; a non-CMYK image stays as
		// read.
		currentImage = image;
		BufferedImage rgb = convertCMYKToRGB();
		if (rgb != null)
			currentImage = rgb;
	}

	/**
	 * The format of the first reader that recognises the source's content, or null.
	 */
	private String formatOfSource() {
		// Opens a new stream on the source each time, so the stream used for reading the image is
		// untouched. Any exception yields null, and both streams are closed in reverse order of
		// opening.
		InputStream in = null;
		ImageInputStream iis = null;
		try {
			in = getInputStreamFromSource(null);
			iis = ImageIO.createImageInputStream(in);
			Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(iis);
			// Only the first matching reader counts; its format name is lower-cased, so "JPEG"
			// becomes "jpeg".
			return readers.hasNext() ? readers.next().getFormatName().toLowerCase() : null;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			IOUtils.closeSilently(iis);
			IOUtils.closeSilently(in);
		}
	}

	/**
	 * A fresh stream on the source the image was read from, or null when it has none.
	 */
	public InputStream getInputStreamFromSource(PageContext pageContext) throws IOException {
		// Each call opens a new stream that the caller must close. An image with no source (a
		// canvas or a wrapped BufferedImage) gets null, and readMetadata checks for that.
		if (source instanceof byte[])
			return new ByteArrayInputStream((byte[])source);
		if (source instanceof File)
			return VFSFileFactory.getInputStream((File)source);
		if (source instanceof URL)
			return ((URL)source).openStream();
		return null;
	}

	/**
	 * getSubimage and getRaster share pixel data with their parent, so this copies the data into a
	 * new raster with the same colour model and premultiplied flag; image properties are not
	 * carried over.
	 */
	private static BufferedImage copy(BufferedImage image) {
		ColorModel cm = image.getColorModel();
		WritableRaster raster = image.getRaster().createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		return new BufferedImage(cm, image.copyData(raster), cm.isAlphaPremultiplied(), null);
	}

	/**
	 * "#RRGGBB", "RRGGBB", "R,G,B" or one of the common colour names.
	 */
	public static Color parseColor(String value) {
		// Null is treated as an empty string, which passes none of the tests below and ends in the
		// exception.
		String c = value == null ? "" : value.trim().toLowerCase();
		try {
			// "#FF8000" lower-cases to "#ff8000", whose last six characters "ff8000" parse to
			// 0xFF8000; "ff8000" without '#' gives the same colour.
			if (c.matches("#?[0-9a-f]{6}"))
				return new Color(Integer.parseInt(c.substring(c.length() - 6), 16));
			String[] rgb = c.split(",");
			// "255, 128, 0" splits into three parts that are trimmed and parsed. A part above 255
			// makes the Color constructor throw IllegalArgumentException, and a non-number throws
			// NumberFormatException, a subclass; both are caught and the value goes on to the name
			// lookup.
			if (rgb.length == 3)
				return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
		}
		catch (IllegalArgumentException e) {
			// not a colour; reported below
		}
		// Names are matched after lower-casing, so "LightGray" finds "lightgray".
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			if (COLOR_NAMES[i].equals(c))
				return COLORS[i];
		}
		throw new ImageExceptions.InvalidArgumentException("color", value);
	}

	/**
	 * The live image, not a copy; drawing into it changes this Image.
	 */
	public BufferedImage getCurrentImage() {
		return currentImage;
	}

	/**
	 * The new image is used as given: no CMYK conversion, and source and srcFormat keep their old
	 * values.
	 */
	public void setCurrentImage(BufferedImage image) {
		currentImage = image;
	}

	public int getWidth() {
		return currentImage.getWidth();
	}

	public int getHeight() {
		return currentImage.getHeight();
	}

	public String getSrcFormat() {
		return srcFormat;
	}

	public void setRenderingHint(RenderingHints.Key key, Object value) {
		// Stored in the shared hints, so it applies to every later scale, transform, filter and
		// draw call.
		hints.put(key, value);
	}

	/**
	 * An RGB copy when the current image is CMYK, else null.
	 */
	public BufferedImage convertCMYKToRGB() {
		// Only a colour model whose colour space is CMYK is converted; everything else, including
		// a null image, returns null.
		if (currentImage == null || currentImage.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_CMYK)
			return null;
		BufferedImage rgb = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		// A ColorConvertOp built with no hints converts from the source's colour space to the
		// target's; currentImage itself is not changed.
		return new ColorConvertOp(null).filter(currentImage, rgb);
	}

	public Struct info() {
		Struct info = new Struct();
		info.put("width", Integer.valueOf(getWidth()));
		info.put("height", Integer.valueOf(getHeight()));
		// Byte-array sources and images with no source report an empty string.
		info.put("source", source instanceof File ? ((File)source).getPath() : source instanceof URL ? source.toString() : "");
		ColorModel cm = currentImage.getColorModel();
		int space = cm.getColorSpace().getType();
		int transparency = cm.getTransparency();
		Struct model = new Struct();
		// The Java class name of the colour model, such as "DirectColorModel" or
		// "IndexColorModel".
		model.put("colormodel_type", cm.getClass().getSimpleName());
		model.put("colorspace", space == ColorSpace.TYPE_RGB ? "RGB" : space == ColorSpace.TYPE_GRAY ? "Gray" : space == ColorSpace.TYPE_CMYK ? "CMYK" : "Other");
		model.put("pixel_size", Integer.valueOf(cm.getPixelSize()));
		model.put("num_components", Integer.valueOf(cm.getNumComponents()));
		model.put("alpha_channel_support", Boolean.valueOf(cm.hasAlpha()));
		model.put("transparency", transparency == ColorModel.OPAQUE ? "OPAQUE" : transparency == ColorModel.BITMASK ? "BITMASK" : "TRANSLUCENT");
		info.put("colormodel", model);
		return info;
	}

	private static File destination(String destination, PageContext pageContext, boolean overwrite) {
		// Resolved against the page only when a page context is given. An existing file without
		// overwrite throws here, before anything is encoded or written.
		File file = VFSFileFactory.getFileObject(pageContext == null ? destination : Utils.getFileFullPath(destination, pageContext, true));
		if (file.exists() && !overwrite)
			throw new ImageExceptions.FileOverwriteException();
		return file;
	}

	/**
	 * Writes in the format of the destination's extension.
	 */
	public void write(String destination, float quality, boolean overwrite, PageContext pageContext, boolean progressive) {
		if (destination == null || destination.trim().length() == 0)
			throw new ImageExceptions.InvalidDestinationException();
		String path = destination(destination, pageContext, overwrite).getPath();
		// The format is the text after the last dot of the resolved path, lower-cased:
		// ".../thumb.PNG" gives "png". A path with no dot gives index -1 + 1 = 0, so the whole
		// path becomes the format.
		String format = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		ImageWriter.writeImage(this, format, path, quality, srcFormat, progressive);
	}

	/**
	 * The image encoded in the format, or in the source's format when null, or PNG when there is
	 * none.
	 */
	public byte[] getImageBytes(String format) {
		// A null format means the source's format, or png for images that have none.
		if (format == null)
			format = srcFormat == null ? "png" : srcFormat;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A fixed quality of 0.75 and no progressive encoding.
			ImageWriter.writeImagetoStream(format.toLowerCase(), this, 0.75f, out, false);
		}
		catch (IOException e) {
			throw new ImageExceptions.ImageWritingException(e, e.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * Plain Base64 text or a data URI.
	 */
	public void readBase64(String text) {
		if (text == null)
			throw new ImageExceptions.InvalidSourceException();
		String data = text.trim();
		// A data URI is cut after its first comma, so "data:image/png;base64,iVBOR..." leaves
		// "iVBOR...".
		if (data.startsWith("data:"))
			data = data.substring(data.indexOf(',') + 1);
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
			// Decoded bytes then replace the source, so later metadata calls read the decoded
			// data.
			read(Base64.getMimeDecoder().decode(data));
		}
		catch (IllegalArgumentException e) {
			throw new ImageExceptions.ImageReadingException("invalid Base64 text: " + e.getMessage());
		}
	}

	public void writeBase64(String destination, String format, boolean createHtml, boolean overwrite) {
		// Checked before encoding, so a refused overwrite leaves the file untouched. The
		// destination is not resolved against a page.
		File file = destination(destination, null, overwrite);
		if (format == null || format.trim().length() == 0)
			format = "png";
		String text = Base64Encoder.encode(getImageBytes(format));
		if (createHtml)
			text = "data:" + MimeTypeUtils.guessMimeType("." + format.toLowerCase()) + ";base64," + text;
		OutputStream out = null;
		try {
			out = VFSFileFactory.getOutputStream(file);
			// Base64 and the data-URI prefix are plain ASCII, so each character is written as one
			// byte.
			out.write(text.getBytes("US-ASCII"));
		}
		catch (IOException e) {
			throw new ImageExceptions.ImageWritingException(e, e.getMessage());
		}
		finally {
			IOUtils.closeSilently(out);
		}
	}

	/**
	 * Re-reads the source on each call. No source or any parse failure gives null, so the callers
	 * below return an empty Struct.
	 */
	private ImageMetadata readMetadata() {
		InputStream in = null;
		try {
			in = getInputStreamFromSource(null);
			return in == null ? null : Imaging.getMetadata(in, null);
		}
		catch (Exception e) {
			return null;
		}
		finally {
			IOUtils.closeSilently(in);
		}
	}

	/**
	 * EXIF tag name to value; empty when the source has no EXIF.
	 */
	public Struct getExifMetadata(PageContext pageContext) {
		Struct result = new Struct();
		ImageMetadata metadata = readMetadata();
		// A JPEG's EXIF sits in its TIFF-structured APP1 block, and a TIFF's own metadata is used
		// directly. getExif() on a JPEG without EXIF gives null, which leaves the result empty.
		TiffImageMetadata exif = metadata instanceof JpegImageMetadata ? ((JpegImageMetadata)metadata).getExif() : metadata instanceof TiffImageMetadata ? (TiffImageMetadata)metadata : null;
		if (exif != null) {
			for (TiffField field : exif.getAllFields()) {
				try {
					Object value = field.getValue();
					// String values are trimmed; any other value type, or a value that fails to
					// decode, is stored as the library's text description.
					result.put(field.getTagName(), value instanceof String ? ((String)value).trim() : field.getValueDescription());
				}
				catch (Exception e) {
					result.put(field.getTagName(), field.getValueDescription());
				}
			}
		}
		return result;
	}

	public String getExifTag(String tagName, PageContext pageContext) {
		// Parses the whole EXIF block again on every call; a missing tag gives "".
		Object value = getExifMetadata(pageContext).get(tagName);
		return value == null ? "" : value.toString();
	}

	/**
	 * IPTC record name to value, from a JPEG's Photoshop block.
	 */
	public Struct getIptcMetadata(PageContext pageContext) {
		Struct result = new Struct();
		ImageMetadata metadata = readMetadata();
		// Only JPEGs with a Photoshop block have IPTC items here; any other source gives an empty
		// Struct.
		if (metadata instanceof JpegImageMetadata && ((JpegImageMetadata)metadata).getPhotoshop() != null)
			addItems(result, ((JpegImageMetadata)metadata).getPhotoshop().getItems());
		return result;
	}

	public String getIptcTag(String tagName, PageContext pageContext) {
		Object value = getIptcMetadata(pageContext).get(tagName);
		return value == null ? "" : value.toString();
	}

	public Struct getImageMetadata(PageContext pageContext) {
		Struct result = new Struct();
		ImageMetadata metadata = readMetadata();
		if (metadata != null)
			addItems(result, metadata.getItems());
		return result;
	}

	/**
	 * Flattens nested metadata directories into one Struct, keyed by each item's keyword. Items
	 * that are neither keyword/text pairs nor directories are skipped.
	 */
	private static void addItems(Struct result, List items) {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof GenericImageMetadata.GenericImageMetadataItem)
				result.put(((GenericImageMetadata.GenericImageMetadataItem)item).getKeyword(), ((GenericImageMetadata.GenericImageMetadataItem)item).getText());
			else if (item instanceof ImageMetadata)
				addItems(result, ((ImageMetadata)item).getItems());
		}
	}

	// Geometry

	/**
	 * A blank image of the current one's type, or RGB/ARGB for types that can't be made anew.
	 */
	private BufferedImage blank(int width, int height) {
		int type = currentImage.getType();
		// BufferedImage(width, height, type) rejects TYPE_CUSTOM and gives binary or indexed types
		// a default palette rather than this image's. These types therefore fall back to ARGB when
		// the colour model has alpha, else to RGB.
		if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_INDEXED)
			type = currentImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		return new BufferedImage(width, height, type);
	}

	private Graphics2D canvas(BufferedImage image) {
		// Hints are added first, so a caller that then sets KEY_INTERPOLATION overrides any value
		// for that key in the shared map.
		Graphics2D g = image.createGraphics();
		g.addRenderingHints(hints);
		return g;
	}

	private static Object interpolation(String name) {
		// Matching ignores case, and null means bilinear here; scale() passes highestQuality for
		// null instead, so its default is bicubic.
		if (name == null || name.equalsIgnoreCase("bilinear") || name.equalsIgnoreCase("mediumQuality") || name.equalsIgnoreCase("mediumPerformance"))
			return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		if (name.equalsIgnoreCase("bicubic") || name.equalsIgnoreCase(HIGHESTQUALITY) || name.equalsIgnoreCase("highQuality"))
			return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
		if (name.equalsIgnoreCase("nearest") || name.equalsIgnoreCase("highestPerformance") || name.equalsIgnoreCase("highPerformance"))
			return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		throw new ImageExceptions.InvalidArgumentException("interpolation", name);
	}

	/**
	 * Pixels, or a percentage of the current size; -1 when empty.
	 */
	private static int size(String name, String value, int current) {
		// -1 means the caller should derive this side from the other one.
		if (value == null || value.trim().length() == 0)
			return -1;
		String v = value.trim();
		try {
			// "50%" of 640 is 640 * 50 / 100 = 320; "120.6" rounds to 121. Math.round turns NaN
			// into 0.
			long px = Math.round(v.endsWith("%") ? current * Double.parseDouble(v.substring(0, v.length() - 1)) / 100 : Double.parseDouble(v));
			// Zero, negative, overflowing and NaN sizes all fail here; "0.4" rounds to 0 and is
			// rejected too.
			if (px > 0 && px <= Integer.MAX_VALUE)
				return (int)px;
		}
		catch (NumberFormatException e) {
			// reported below
		}
		throw new ImageExceptions.InvalidArgumentException(name, value);
	}

	public void resize(String width, String height, String interpolation) {
		resize(width, height, interpolation, 1);
	}

	public void resize(String width, String height, String interpolation, double blurFactor) {
		int w = size("width", width, getWidth());
		int h = size("height", height, getHeight());
		// Both sides blank is reported against width.
		if (w < 0 && h < 0)
			throw new ImageExceptions.InvalidArgumentException("width", width);
		if (w < 0)
			w = (int)Math.max(1, Math.round((double)getWidth() * h / getHeight()));
		if (h < 0)
			h = (int)Math.max(1, Math.round((double)getHeight() * w / getWidth()));
		scale(w, h, interpolation, blurFactor);
	}

	public void scaleToFit(String fitWidth, String fitHeight, String interpolation) {
		scaleToFit(fitWidth, fitHeight, interpolation, 1);
	}

	public void scaleToFit(String fitWidth, String fitHeight, String interpolation, double blurFactor) {
		int w = size("width", fitWidth, getWidth());
		int h = size("height", fitHeight, getHeight());
		if (w < 0 && h < 0)
			throw new ImageExceptions.InvalidArgumentException("width", fitWidth);
		// A blank side counts as Double.MAX_VALUE so only the given side limits the ratio. For
		// 800x600 fitted to 400x400 the ratios are 0.5 and 0.667, so 0.5 gives 400x300. A larger
		// box scales the image up.
		double ratio = Math.min(w < 0 ? Double.MAX_VALUE : (double)w / getWidth(), h < 0 ? Double.MAX_VALUE : (double)h / getHeight());
		scale((int)Math.max(1, Math.round(getWidth() * ratio)), (int)Math.max(1, Math.round(getHeight() * ratio)), interpolation, blurFactor);
	}

	/**
	 * Scales with the interpolation's hint; highestQuality halves the size step by step first.
	 * A blur factor above 1 then blurs the result.
	 */
	private void scale(int width, int height, String interpolation, double blurFactor) {
		// The range check comes first, so a bad blur factor fails before any pixels change.
		if (blurFactor < 0 || blurFactor > 10)
			throw new ImageExceptions.InvalidArgumentException("blurFactor", String.valueOf(blurFactor));
		Object hint = interpolation(interpolation == null ? HIGHESTQUALITY : interpolation);
		// Halving is used only when highestQuality was asked for or nothing was given.
		boolean steps = interpolation == null || interpolation.equalsIgnoreCase(HIGHESTQUALITY);
		// Each pass halves a side while its half is still larger than the target, else jumps
		// straight to the target. For 1000x800 to 300x200: pass one gives 500x400; pass two gives
		// 300x200, since 250 and 200 are not larger. Enlarging, or scaling without steps, takes
		// one pass. Every pass either halves or reaches the target, so the loop ends.
		do {
			int w = steps && getWidth() / 2 > width ? getWidth() / 2 : width;
			int h = steps && getHeight() / 2 > height ? getHeight() / 2 : height;
			// Each pass draws from the previous pass's result, so blank() takes the type of that
			// intermediate image.
			BufferedImage target = blank(w, h);
			Graphics2D g = canvas(target);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g.drawImage(currentImage, 0, 0, w, h, null);
			g.dispose();
			currentImage = target;
		} while (getWidth() != width || getHeight() != height);
		// The box kernel side is the factor rounded up: 2.3 gives 3x3, and any factor in (1, 2]
		// gives 2x2. Factors of 1 or less skip the blur.
		if (blurFactor > 1)
			convolve(boxKernel((int)Math.ceil(blurFactor)));
	}

	/**
	 * Draws the current image through the transform onto a canvas that holds the whole result.
	 */
	private void transform(AffineTransform at, Object interpolation) {
		// The bounds of the transformed image rectangle may start at negative coordinates;
		// rotating 100x50 by 90 degrees about the origin gives x from -50 to 0.
		Rectangle2D bounds = at.createTransformedShape(new Rectangle(getWidth(), getHeight())).getBounds2D();
		AffineTransform t = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
		// Gives translate(-minX, -minY) after at, so the result's top-left lands at (0, 0) and
		// nothing is clipped; in the example above everything shifts right by 50.
		t.concatenate(at);
		// The canvas is the rounded size of the bounds, at least 1x1. Corners the image does not
		// cover keep the zeroed pixels of a new image.
		BufferedImage target = blank((int)Math.max(1, Math.round(bounds.getWidth())), (int)Math.max(1, Math.round(bounds.getHeight())));
		Graphics2D g = canvas(target);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.drawImage(currentImage, t, null);
		g.dispose();
		currentImage = target;
	}

	/**
	 * Turns the image clockwise by angle degrees about (x, y).
	 */
	public void rotate(float x, float y, float angle, String interpolation) {
		// In Java2D y grows downwards, so a positive angle turns the picture clockwise on screen.
		transform(AffineTransform.getRotateInstance(Math.toRadians(angle), x, y), interpolation(interpolation));
	}

	public void flip(String transpose) {
		// Null becomes "", which matches nothing and throws; other values are trimmed and
		// lower-cased.
		String t = transpose == null ? "" : transpose.trim().toLowerCase();
		int w = getWidth(), h = getHeight();
		AffineTransform at;
		// Matrices are given as (m00, m10, m01, m11, m02, m12). "vertical" maps (x, y) to (x, h -
		// y), and "horizontal" maps it to (w - x, y).
		if (t.equals("vertical"))
			at = new AffineTransform(1, 0, 0, -1, 0, h);
		else if (t.equals("horizontal"))
			at = new AffineTransform(-1, 0, 0, 1, w, 0);
		else if (t.equals("diagonal"))
			at = new AffineTransform(0, 1, 1, 0, 0, 0);
		else if (t.equals("antidiagonal"))
			at = new AffineTransform(0, -1, -1, 0, h, w);
		else if (t.equals("90"))
			at = new AffineTransform(0, 1, -1, 0, h, 0);
		else if (t.equals("180"))
			at = new AffineTransform(-1, 0, 0, -1, w, h);
		else if (t.equals("270"))
			at = new AffineTransform(0, -1, 1, 0, 0, w);
		else
			throw new ImageExceptions.InvalidArgumentException("transpose", transpose);
		// These matrices only move whole pixels, so nearest neighbour keeps the pixel values
		// exact.
		transform(at, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	public void shear(float factor, String direction, String interpolation) {
		// A horizontal shear maps (x, y) to (x + factor * y, y), so the canvas widens by about
		// |factor| * height.
		if ("horizontal".equalsIgnoreCase(direction))
			transform(AffineTransform.getShearInstance(factor, 0), interpolation(interpolation));
		else if ("vertical".equalsIgnoreCase(direction))
			transform(AffineTransform.getShearInstance(0, factor), interpolation(interpolation));
		else
			throw new ImageExceptions.InvalidArgumentException("direction", direction);
	}

	/**
	 * Moves the content by (x, y) on a canvas of the same size.
	 */
	public void translate(int x, int y, String interpolation) {
		// The canvas keeps its size. Content moved past an edge is lost, and the area it leaves
		// stays zeroed.
		BufferedImage target = blank(getWidth(), getHeight());
		Graphics2D g = canvas(target);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation(interpolation));
		g.drawImage(currentImage, x, y, null);
		g.dispose();
		currentImage = target;
	}

	/**
	 * Keeps the area; an area running past the edge is cut at the edge.
	 */
	public void crop(float x, float y, float width, float height) {
		// Casting truncates toward zero, so 10.9 becomes 10 and -0.5 becomes 0, which passes the
		// check.
		int ix = (int)x, iy = (int)y, w = (int)width, h = (int)height;
		if (ix < 0 || ix >= getWidth())
			throw new ImageExceptions.InvalidArgumentException("x", String.valueOf(x));
		if (iy < 0 || iy >= getHeight())
			throw new ImageExceptions.InvalidArgumentException("y", String.valueOf(y));
		if (w <= 0)
			throw new ImageExceptions.InvalidArgumentException("width", String.valueOf(width));
		if (h <= 0)
			throw new ImageExceptions.InvalidArgumentException("height", String.valueOf(height));
		// Size is cut at the edge: on a 100-wide image, x 80 with width 50 keeps 20 columns.
		// copy() detaches the result from the old image's raster.
		currentImage = copy(currentImage.getSubimage(ix, iy, Math.min(w, getWidth() - ix), Math.min(h, getHeight() - iy)));
	}

	// Pixels and compositing

	private static Kernel boxKernel(int size) {
		// size * size equal weights summing to 1, so flat areas keep their brightness; size 3
		// gives nine weights of 1/9.
		float[] data = new float[size * size];
		Arrays.fill(data, 1f / data.length);
		return new Kernel(size, size, data);
	}

	private void convolve(Kernel kernel) {
		// EDGE_NO_OP copies the border pixels that the kernel cannot fully cover unchanged. A null
		// destination makes the op create a compatible image, and the shared hints go to the op.
		currentImage = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, hints).filter(currentImage, null);
	}

	public void blur(int radius) {
		// The value is the side of the square kernel, from 3 to 10 pixels.
		if (radius < 3 || radius > 10)
			throw new ImageExceptions.InvalidArgumentException("radius", String.valueOf(radius));
		convolve(boxKernel(radius));
	}

	/**
	 * Mixes the image with its 3x3 box blur: (1 + gain) * image - gain * blur.
	 */
	public void sharpen(float gain) {
		if (gain < -1 || gain > 2)
			throw new ImageExceptions.InvalidArgumentException("gain", String.valueOf(gain));
		// Zero would be the identity kernel, so no pass is made.
		if (gain == 0)
			return;
		float[] data = new float[9];
		// The weights sum to 1. Gain 1 gives a centre of 1 + 1 - 1/9 = 17/9 and -1/9 elsewhere.
		// Gain -1 makes every weight 1/9, a plain 3x3 box blur, so negative gains soften the
		// image.
		Arrays.fill(data, -gain / 9);
		data[4] = 1 + gain - gain / 9;
		convolve(new Kernel(3, 3, data));
	}

	public void grayscale() {
		// Drawing into a TYPE_BYTE_GRAY image lets Java2D convert the colours; any alpha is lost.
		BufferedImage gray = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.drawImage(currentImage, 0, 0, null);
		g.dispose();
		currentImage = gray;
		// Marks the image for ImageWriter, as the field's comment describes.
		isGrayScaleDone = Boolean.TRUE;
	}

	public void invert() {
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++)
				currentImage.setRGB(x, y, currentImage.getRGB(x, y) ^ 0x00FFFFFF);
		}
	}

	/**
	 * A new image with alpha, drawn from this one.
	 */
	private Image withAlpha() {
		// A shallow copy shares state and source; its image is then replaced by a new ARGB one, so
		// the methods below never touch this image's pixels.
		Image result = new Image(this, false);
		result.currentImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.currentImage.createGraphics();
		g.drawImage(currentImage, 0, 0, null);
		g.dispose();
		return result;
	}

	public Image makeTranslucent(double percent) {
		// Checked before any copy is made.
		if (percent < 0 || percent > 100)
			throw new ImageExceptions.InvalidArgumentException("percent", String.valueOf(percent));
		Image result = withAlpha();
		BufferedImage image = result.currentImage;
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				int argb = image.getRGB(x, y);
				// Scales the existing alpha, so already transparent pixels stay so. 25 percent on
				// an opaque pixel gives round(255 * 75 / 100) = round(191.25) = 191.
				int alpha = (int)Math.round((argb >>> 24) * (100 - percent) / 100);
				image.setRGB(x, y, (alpha << 24) | (argb & 0x00FFFFFF));
			}
		}
		return result;
	}

	public Image makeColorTransparent(List colors) {
		// Every colour is parsed before the copy is made, so one bad colour throws without other
		// work. Alpha is masked off so only red, green and blue are compared.
		int[] rgbs = new int[colors.size()];
		for (int i = 0; i < rgbs.length; i++)
			rgbs[i] = parseColor(String.valueOf(colors.get(i))).getRGB() & 0x00FFFFFF;
		Image result = withAlpha();
		BufferedImage image = result.currentImage;
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				int rgb = image.getRGB(x, y) & 0x00FFFFFF;
				for (int i = 0; i < rgbs.length; i++) {
					// A match writes the same RGB bits with alpha 0, making the pixel fully
					// transparent. Duplicate colours only repeat the same write, and an empty list
					// returns an opaque copy.
					if (rgb == rgbs[i])
						image.setRGB(x, y, rgb);
				}
			}
		}
		return result;
	}

	/**
	 * Draws top over this image at (0, 0) with the AlphaComposite rule of that name.
	 */
	public void overlay(Image top, String rule, String alpha) {
		int r;
		float a;
		try {
			// The rule name is upper-cased and read by reflection as a static int field of
			// AlphaComposite, so "src_over" gives SRC_OVER and "dst_in" gives DST_IN. Any lookup
			// failure is reported as a bad rule.
			r = rule == null || rule.trim().length() == 0 ? AlphaComposite.SRC_OVER : AlphaComposite.class.getField(rule.trim().toUpperCase()).getInt(null);
		}
		catch (Exception e) {
			throw new ImageExceptions.InvalidArgumentException("rule", rule);
		}
		try {
			a = alpha == null || alpha.trim().length() == 0 ? 1f : Float.parseFloat(alpha.trim());
		}
		catch (NumberFormatException e) {
			throw new ImageExceptions.InvalidArgumentException("alpha", alpha);
		}
		// Written as a negated range test so that "NaN", which parses, also fails: NaN is neither
		// >= 0 nor <= 1.
		if (!(a >= 0 && a <= 1))
			throw new ImageExceptions.InvalidArgumentException("alpha", alpha);
		// Draws into this image in place. Parts of top that fall outside are clipped, and top's
		// own pixels are not changed.
		Graphics2D g = canvas(currentImage);
		g.setComposite(AlphaComposite.getInstance(r, a));
		g.drawImage(top.currentImage, 0, 0, null);
		g.dispose();
	}

	public void paste(Image other, int x, int y) {
		// A fresh Graphics2D has the default SrcOver composite, so the stored colour, composite,
		// XOR mode and axis are not applied; only the shared hints are.
		Graphics2D g = canvas(currentImage);
		g.drawImage(other.currentImage, x, y, null);
		g.dispose();
	}

	public Image copyArea(int x, int y, int width, int height) {
		// Unlike crop, the area must lie wholly inside the image; for example x 80 with width 50
		// on a 100-wide image throws.
		if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > getWidth() || y + height > getHeight())
			throw new ImageExceptions.InvalidArgumentException("area", x + "," + y + "," + width + "," + height);
		return new Image(copy(currentImage.getSubimage(x, y, width, height)));
	}

	/**
	 * Also copies the area within this image, moved by (dx, dy).
	 */
	public Image copyArea(int x, int y, int width, int height, int dx, int dy) {
		// The area is copied out before the move, so the returned image holds the pixels as they
		// were before copyArea shifts them by (dx, dy).
		Image area = copyArea(x, y, width, height);
		Graphics2D g = currentImage.createGraphics();
		// Uses a plain Graphics2D, so no hints, axis or drawing state apply to the move.
		g.copyArea(x, y, width, height, dx, dy);
		g.dispose();
		return area;
	}

	/**
	 * The canvas grows by thickness on every side: constant, zero, copy, reflect or wrap.
	 */
	public void addBorder(int thickness, String color, String borderType) {
		// Zero thickness gives a same-sized copy.
		if (thickness < 0)
			throw new ImageExceptions.NegativeThicknessException();
		String type = borderType == null ? "" : borderType.trim().toLowerCase();
		int w = getWidth(), h = getHeight();
		// Created before the type is checked, but currentImage is only replaced at the end, so an
		// unknown type leaves the image unchanged.
		BufferedImage target = blank(w + 2 * thickness, h + 2 * thickness);
		if (type.equals("constant") || type.equals("zero")) {
			Graphics2D g = target.createGraphics();
			// "zero" is always black; "constant" uses the given colour, or black when none is
			// given.
			g.setColor(type.equals("zero") || color == null || color.trim().length() == 0 ? Color.black : parseColor(color));
			g.fillRect(0, 0, target.getWidth(), target.getHeight());
			g.drawImage(currentImage, thickness, thickness, null);
			g.dispose();
		}
		else if (type.equals("copy") || type.equals("reflect") || type.equals("wrap")) {
			// Every target pixel is read through edge(). Inside the image, edge() maps each
			// coordinate to itself for all three types, so the middle is a plain copy.
			for (int y = 0; y < target.getHeight(); y++) {
				for (int x = 0; x < target.getWidth(); x++)
					target.setRGB(x, y, currentImage.getRGB(edge(type, x - thickness, w), edge(type, y - thickness, h)));
			}
		}
		else
			throw new ImageExceptions.InvalidArgumentException("borderType", borderType);
		currentImage = target;
	}

	/**
	 * The source coordinate for a coordinate i of a border outside 0..n-1.
	 */
	private static int edge(String type, int i, int n) {
		// Clamps to the nearest edge: with n = 5, i = -3 gives 0 and i = 7 gives 4.
		if (type.equals("copy"))
			return Math.max(0, Math.min(n - 1, i));
		if (type.equals("wrap"))
			return Math.floorMod(i, n);
		// Mirror with the edge pixel repeated, over a period of 2n. With n = 5, i = -1 gives m = 9
		// and 10 - 1 - 9 = 0; i = -2 gives 1; i = 5 gives m = 5 and 4. Because of the period this
		// also works for borders wider than the image.
		int m = Math.floorMod(i, 2 * n);
		return m < n ? m : 2 * n - 1 - m;
	}

	// Drawing state

	public void setColor(String color) {
		this.color = parseColor(color);
	}

	public void setBackground(String color) {
		background = parseColor(color);
	}

	public void setDrawingTranparency(double percent) {
		if (percent < 0 || percent > 100)
			throw new ImageExceptions.InvalidArgumentException("transparency", String.valueOf(percent));
		// 30 percent transparency gives alpha 0.7 in a SrcOver composite.
		composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(1 - percent / 100));
	}

	public void setXorMode(String color) {
		// Every later draw call paints in XOR mode with this colour.
		xorColor = parseColor(color);
	}

	public void setAntiAliasing(String value) {
		if ("on".equalsIgnoreCase(value))
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		else if ("off".equalsIgnoreCase(value))
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		else
			throw new ImageExceptions.InvalidArgumentException("antialiasing", value);
	}

	private static float number(String name, Object value) {
		try {
			// Numbers are converted directly and anything else is parsed from its trimmed text, so
			// 3 and " 2.5 " both work.
			return value instanceof Number ? ((Number)value).floatValue() : Float.parseFloat(value.toString().trim());
		}
		catch (NumberFormatException e) {
			throw new ImageExceptions.InvalidArgumentException(name, value);
		}
	}

	/**
	 * Picks the constant whose name stands at the same place as the value in names.
	 */
	private static int choice(String name, Object value, String[] names, int[] constants, int missing) {
		// A missing setting gives the default passed in; otherwise the trimmed text is matched
		// ignoring case, so "ROUND" picks the constant paired with "round".
		if (value == null)
			return missing;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(value.toString().trim()))
				return constants[i];
		}
		throw new ImageExceptions.InvalidArgumentException(name, value);
	}

	public void setDrawingStroke(Struct settings) {
		// Settings that are not given take the values of a default BasicStroke (width 1, square
		// caps, mitre joins, mitre limit 10), not the previous stroke's values.
		BasicStroke d = new BasicStroke();
		Object width = settings.get("width"), limit = settings.get("miterLimit"), dashes = settings.get("dashArray"), phase = settings.get("dash_phase");
		int cap = choice("endcaps", settings.get("endcaps"), new String[] { "butt", "round", "square" }, new int[] { BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE }, d.getEndCap());
		int join = choice("lineJoins", settings.get("lineJoins"), new String[] { "bevel", "miter", "round" }, new int[] { BasicStroke.JOIN_BEVEL, BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND }, d.getLineJoin());
		float[] dash = null;
		if (dashes != null) {
			// A List is turned into an array; any other array is read by reflection whatever its
			// element type. [5, 3] means 5 pixels drawn and 3 skipped, repeating.
			Object array = dashes instanceof List ? ((List)dashes).toArray() : dashes;
			if (!array.getClass().isArray())
				throw new ImageExceptions.InvalidArgumentException("dashArray", dashes);
			dash = new float[Array.getLength(array)];
			for (int i = 0; i < dash.length; i++)
				dash[i] = number("dashArray", Array.get(array, i));
		}
		try {
			// BasicStroke rejects invalid values, such as a negative width, with
			// IllegalArgumentException, which is reported here as a bad stroke.
			stroke = new BasicStroke(width == null ? d.getLineWidth() : number("width", width), cap, join, limit == null ? d.getMiterLimit() : number("miterLimit", limit), dash, phase == null ? d.getDashPhase() : number("dash_phase", phase));
		}
		catch (IllegalArgumentException e) {
			throw new ImageExceptions.InvalidArgumentException("stroke", e.getMessage());
		}
	}

	public void translateAxis(int x, int y) {
		// Axis calls compose with what is there. translateAxis(10, 0) followed by rotateAxis(90)
		// turns later drawing about the image point (10, 0).
		axis.translate(x, y);
	}

	public void rotateAxis(double angle) {
		// Degrees; with y growing downwards a positive angle turns later drawing clockwise on
		// screen.
		axis.rotate(Math.toRadians(angle));
	}

	public void rotateAxis(int x, int y, double angle) {
		// The pivot (x, y) is given in the current axis coordinates, after the earlier axis calls.
		axis.rotate(Math.toRadians(angle), x, y);
	}

	public void shearAxis(double shearX, double shearY) {
		axis.shear(shearX, shearY);
	}

	// Drawing

	/**
	 * A Graphics2D on the current image set up with the drawing state and the rendering hints.
	 */
	private Graphics2D graphics() {
		// Each draw call gets a fresh Graphics2D that is disposed afterwards, so state set
		// directly on one never leaks into the next. XOR mode is set last, after the paint colour.
		Graphics2D g = canvas(currentImage);
		g.transform(axis);
		g.setColor(color);
		g.setBackground(background);
		g.setStroke(stroke);
		g.setComposite(composite);
		if (xorColor != null)
			g.setXORMode(xorColor);
		return g;
	}

	/**
	 * Outlines use the stored stroke; fills ignore it.
	 */
	private void draw(Shape shape, boolean fill) {
		Graphics2D g = graphics();
		if (fill)
			g.fill(shape);
		else
			g.draw(shape);
		g.dispose();
	}

	public void clearRect(int x, int y, int width, int height) {
		Graphics2D g = graphics();
		// Fills the rectangle, under the axis transform, with the background colour from
		// setBackground.
		g.clearRect(x, y, width, height);
		g.dispose();
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Double(x1, y1, x2, y2), false);
	}

	public void drawLines(int[] xPoints, int[] yPoints, boolean isPolygon, boolean fill) {
		if (xPoints.length != yPoints.length)
			throw new ImageExceptions.InvalidArgumentException("yPoints", "of " + yPoints.length + " points for " + xPoints.length + " x points");
		// A polygon is closed and can be filled; the open polyline below is always drawn as an
		// outline, whatever fill says.
		if (isPolygon) {
			draw(new Polygon(xPoints, yPoints, xPoints.length), fill);
			return;
		}
		Path2D.Double line = new Path2D.Double();
		for (int i = 0; i < xPoints.length; i++) {
			if (i == 0)
				line.moveTo(xPoints[i], yPoints[i]);
			else
				line.lineTo(xPoints[i], yPoints[i]);
		}
		draw(line, false);
	}

	public void drawRect(int x, int y, int width, int height, boolean fill) {
		draw(new Rectangle(x, y, width, height), fill);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean fill) {
		draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight), fill);
	}

	public void draw3DRect(int x, int y, int width, int height, boolean raised, boolean fill) {
		Graphics2D g = graphics();
		if (fill)
			g.fill3DRect(x, y, width, height, raised);
		else
			g.draw3DRect(x, y, width, height, raised);
		g.dispose();
	}

	public void drawOval(int x, int y, int width, int height, boolean fill) {
		draw(new Ellipse2D.Double(x, y, width, height), fill);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill) {
		// Angles are in degrees, counter-clockwise from three o'clock. A filled arc closes through
		// the centre as a pie slice, and an outline stays open.
		draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, fill ? Arc2D.PIE : Arc2D.OPEN), fill);
	}

	public void drawPoint(int x, int y) {
		// A 1x1 filled rectangle, so the axis transform and composite apply to it like any other
		// shape.
		draw(new Rectangle(x, y, 1, 1), true);
	}

	public void drawCubicCurve(double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {
		draw(new CubicCurve2D.Double(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2), false);
	}

	public void drawQuadraticCurve(double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
		draw(new QuadCurve2D.Double(x1, y1, ctrlx, ctrly, x2, y2), false);
	}

	private static boolean flag(String name, Object value) {
		// A missing value is false; "yes" and "no" are accepted along with "true" and "false",
		// ignoring case.
		String v = value == null ? "false" : value.toString().trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no"))
			return false;
		throw new ImageExceptions.InvalidArgumentException(name, value);
	}

	/**
	 * Draws the text with its baseline starting at (x, y); returns its width and height in pixels.
	 */
	public Struct drawString(String text, int x, int y, Struct settings) {
		if (text == null || text.length() == 0)
			throw new ImageExceptions.InvalidArgumentException("text", "\"\"");
		if (settings == null)
			settings = new Struct();
		Object family = settings.get("font"), size = settings.get("size");
		int style = choice("style", settings.get("style"), new String[] { "plain", "bold", "italic", "bolditalic" }, new int[] { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC }, Font.PLAIN);
		Map attributes = new HashMap();
		if (flag("underline", settings.get("underline")))
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		if (flag("strikethrough", settings.get("strikethrough")))
			attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		// The font is built at size 10 and then resized, so "24" gives 24 points; with no family
		// the logical Dialog font is used. Underline and strikethrough are applied as text
		// attributes.
		Font font = new Font(family == null ? Font.DIALOG : family.toString(), style, 10).deriveFont(size == null ? 10f : number("size", size)).deriveFont(attributes);
		Graphics2D g = graphics();
		g.setFont(font);
		g.drawString(text, x, y);
		// Metrics come from the font set on this Graphics2D and are read before dispose. The width
		// is the text's advance, and the height is one line: ascent, descent and leading.
		FontMetrics metrics = g.getFontMetrics();
		Struct result = new Struct();
		result.put("width", Integer.valueOf(metrics.stringWidth(text)));
		result.put("height", Integer.valueOf(metrics.getHeight()));
		g.dispose();
		return result;
	}
}
