/*
 * Exposes the ImageService operations over the Image class. Most methods cast their Object
 * argument to Image and forward to the Image method of the same name, so any argument that is not
 * an Image fails with ClassCastException before any work is done. The methods with logic of their
 * own build an Image from loosely typed input (newImage, convertImage, readBase64, isImageFile),
 * choose a format list by operating system, or wrap a single color into a list. The class has no
 * fields, so its methods share no state and need no call order beyond whatever each Image object
 * keeps.
 */
package coldfusion.image;

import coldfusion.osgi.services.ImageService;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.SystemInfo;

import jakarta.servlet.jsp.PageContext;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

public class ImageServiceImpl implements ImageService
{
    /**
     * Gives the same result as getExifMetadata further down: both forward to Image.getExifMetadata
     * with the page context.
     */
    public Struct ImageGetExifMetadata(Object image, NeoPageContext pageContext)
    {
        return ((Image) image).getExifMetadata(pageContext);
    }
    public String getReadableFormats()
    {
        String formats;
        // On macOS the list comes from the OSX-specific reader method; on any other system it
        // comes from the general one, and the String is returned exactly as ImageReader builds it.
        if(SystemInfo.isMac())
            formats = ImageReader.getReadableFormatsForOSX();
        else
            formats = ImageReader.getReadableFormats();
        return formats;
    }
    
    public String getWriteableFormats()
    {
        String formats;
        // Same macOS split as getReadableFormats, but for the formats ImageWriter can produce.
        if(SystemInfo.isMac())
            formats = ImageWriter.getWritableFormatsForOSX();
        else
            formats = ImageWriter.getWritableFormats();
        return formats;
    }

    public boolean isImage(Object value)
    {

        // Only tests the runtime type, so null, byte arrays and file paths all give false even
        // when they could be loaded as images.
        return (value instanceof Image);
    }

    public boolean isImageFile(String value, NeoPageContext pageContext)
    {
        // Decides by building a complete Image from the string, so the whole source is read just
        // to answer the question, and the built Image is then thrown away.
        boolean isImage = false;
        try
        {
            new Image(value, pageContext);
            // Reached only when the constructor returns normally; any exception, such as a missing
            // file or an unsupported format, leaves the result false.
            isImage = true;
        }
        catch(Exception e)
        {
            // not readable as an image
        }
        return isImage;
    }

    
    public Struct info(Object image)
    {
        return ((Image) image).info();
    }

    
    public BufferedImage getBufferedImage(Object image)
    {
        return ((Image) image).getCurrentImage();
    }
    
    public byte[] getImageBytes(Object image)
    {
        // Passes null as the only argument, so the bytes come out in whatever form
        // Image.getImageBytes produces for null.
        return ((Image) image).getImageBytes(null);
    }
    
    public Object newImage()
    {
        // Creates an empty Image; readBase64 uses this form and fills it afterwards.
        return new Image();
    }
    
    public Object newImage(Object source, NeoPageContext pageContext)
    {
        Image newImage = null;
        // Null is rejected before the type checks, because every instanceof test below would fail
        // for null and end in the same exception without this line.
        if(source == null)
            throw new CFPage.InvalidInputTypeException();
        // Dispatches on the runtime type in this order: Image is copied with the flag true, a byte
        // array is decoded, a String is read as a source through the page context, and a
        // BufferedImage is wrapped.
        if(source instanceof Image)
            newImage = new Image((Image)source, true);
        else if(source instanceof byte[])
            newImage = new Image((byte[])source);
        else if(source instanceof String)
            newImage = new Image((String)source, pageContext);
        else if(source instanceof BufferedImage)
            newImage = new Image((BufferedImage)source);
        else
        {
            Object bImg;
            // A JavaProxy is unwrapped one level: a proxy holding a BufferedImage becomes an Image
            // of it, while a proxy holding a String throws, because the unwrapped String is not
            // read as a path.
            if(source instanceof JavaProxy)
            {
                bImg = ((JavaProxy)source).getObject();
                if(bImg instanceof BufferedImage)
                    newImage = new Image((BufferedImage)bImg);
                else
                    throw new CFPage.InvalidInputTypeException();
            }
            else
                throw new CFPage.InvalidInputTypeException();
        }
        // Never null here, because every branch that does not assign newImage throws.
        return newImage;
    }
    
    public void write(Object image, String destination, float quality, boolean overwrite, NeoPageContext pageContext, boolean progressive)
    {
        ((Image) image).write(destination, quality, overwrite, pageContext, progressive);
    }

    public Object readBase64(String base64Value)
    {
        // The content comes entirely from the base64 string; any failure in Image.readBase64
        // propagates to the caller unchanged.
        Image image = new Image();
        image.readBase64(base64Value);
        return image;
    }
    
    public void writeBase64(Object image, String destination, String format, boolean createHtml, boolean overwrite)
    {
        ((Image) image).writeBase64(destination, format, createHtml, overwrite);
    }
    
    public Object imageNew(String resource, int width, int height, String type)
    {
        return new Image(resource, width, height, type);
    }

    
    /**
     * Same as the four-argument form, with a background color string also passed to the Image
     * constructor.
     */
    public Object imageNew(String resource, int width, int height, String type, String background)
    {
        return new Image(resource, width, height, type, background);
    }

    public void clearRect(Object image, int x, int y, int width, int height)
    {
        ((Image) image).clearRect(x, y, width, height);
    }
    
    /**
     * The method name keeps the spelling used by both ImageService and Image.
     */
    public void setDrawingTranparency(Object image, double transparency)
    {
        ((Image) image).setDrawingTranparency(transparency);
    }
    
    public int getWidth(Object image)
    {
        return ((Image) image).getWidth();
    }
    
    public int getHeight(Object image)
    {
        return ((Image) image).getHeight();
    }
    
    public void setColor(Object image, String color)
    {
        ((Image) image).setColor(color);
    }
    
    public void setXorMode(Object image, String xorColor)
    {
        ((Image) image).setXorMode(xorColor);
    }
    
    public void setAntiAliasing(Object image, String drawingHint)
    {
        ((Image) image).setAntiAliasing(drawingHint);
    }
    
    public void shearAxis(Object image, double shearX, double shearY)
    {
        ((Image) image).shearAxis(shearX, shearY);
    }
    
    public void rotateAxis(Object image, int x, int y, double angle)
    {
        ((Image) image).rotateAxis(x, y, angle);
    }
    
    public void rotateAxis(Object image, double angle)
    {
        ((Image) image).rotateAxis(angle);
    }
    
    public void translateAxis(Object image, int x, int y)
    {
        ((Image) image).translateAxis(x, y);
    }
    
    public void shear(Object image, float factor, String direction, String type)
    {
        ((Image) image).shear(factor, direction, type);
    }
    
    public Object copyArea(Object image, int x, int y, int width, int height)
    {
        // Returns whatever Image.copyArea returns, without checking that the rectangle lies inside
        // the image.
        return ((Image) image).copyArea(x, y, width, height);
    }
    
    public Object copyArea(Object image, int x, int y, int width, int height, int dx, int dy)
    {
        return ((Image) image).copyArea(x, y, width, height, dx, dy);
    }
    
    public Object imageRead(String source, NeoPageContext pageContext)
    {
        // Builds an Image the same way newImage does for a String, but without newImage's null
        // check.
        return new Image(source, pageContext);
    }
    
    public void overlay(Object image, Object newImage, String overlayDrawingRule, String alpha)
    {
        ((Image) image).overlay(((Image) newImage), overlayDrawingRule, alpha);
    }
    
    public Object makeColorTransparent(Object img, Object color)
    {
        Image image = (Image) img;
        Image newImage = null;
        // A single color string is wrapped into a one-element list so Image only has to handle
        // lists; for example "red" becomes ["red"].
        if(color instanceof String)
            newImage = image.makeColorTransparent(Collections.singletonList((String)color));
        else if(color instanceof List)
            newImage = image.makeColorTransparent((List)color);
        // Null when color is neither a String nor a List (null included), because in that case
        // Image is never called.
        return newImage;
    }
    
    public Struct getExifMetadata(Object image, NeoPageContext pageContext)
    {
        return ((Image) image).getExifMetadata(pageContext);
    }
    public Struct drawString(Object image, String text, int x, int y, Struct settings)
    {
        return ((Image) image).drawString(text, x, y, settings);
    }

    public void paste(Object image, Object newImage, int x, int y)
    {
        ((Image) image).paste(((Image) newImage), x, y);
    }
    
    public void invert(Object image)
    {
        ((Image) image).invert();
    }
    
    public Object makeTranslucent(Object image, double alpha)
    {
        // Returns the result of Image.makeTranslucent to the caller instead of returning nothing
        // like most of the drawing methods.
        return ((Image) image).makeTranslucent(alpha);
    }
    
    public void setBackground(Object image, String color)
    {
        ((Image) image).setBackground(color);
    }
    
    public void crop(Object image, float x, float y, float width, float  height)
    {
        ((Image) image).crop(x, y, width, height);
    }
    

    public Struct getImageMetadata(Object image, NeoPageContext pageContext)
    {
        return ((Image) image).getImageMetadata(pageContext);
    }
    public Struct getIptcMetadata(Object image, NeoPageContext pageContext)
    {
        return ((Image) image).getIptcMetadata(pageContext);
    }
    public String getExifTag(Object image, String tagName, NeoPageContext pageContext)
    {
        return ((Image) image).getExifTag(tagName, pageContext);
    }
    
    public String getIptcTag(Object image, String tagName, NeoPageContext pageContext)
    {
        return ((Image) image).getIptcTag(tagName, pageContext);
    }
    
    public void drawRect(Object image, int startX, int startY, int width, int height, boolean fill)
    {
        ((Image) image).drawRect(startX, startY, width, height, fill);
    }
    public void drawRoundRect(Object image, int startX, int startY, int width, int height, int arcWidth, int arcHeight, boolean fill)
    {
        ((Image) image).drawRoundRect(startX, startY, width, height, arcWidth, arcHeight, fill);
    }
    /**
     * The two point arrays are handed over as they are; nothing checks here that they have equal
     * length.
     */
    public void drawLines(Object image, int[] xPoints, int[] yPoints, boolean isPolygon, boolean fill)
    {
        ((Image) image).drawLines(xPoints, yPoints, isPolygon, fill);
    }
    public void addBorder(Object image, int thickness, String color, String borderType)
    {
        ((Image) image).addBorder(thickness, color, borderType);
    }
    public void draw3DRect(Object image,int startX, int startY, int width, int height, boolean raised, boolean fill)
    {
        ((Image) image).draw3DRect(startX, startY, width, height,raised, fill);
    }
    public void grayscale(Object image)
    {
        ((Image) image).grayscale();
    }
    public void drawCubicCurve(Object image, double x1, double y1, double ctrl1, double ctrl2, double ctrl3, double ctrl4, double x2, double y2)
    {
        ((Image) image).drawCubicCurve(x1, y1, ctrl1, ctrl2, ctrl3, ctrl4, x2, y2);
    }
    public void drawQuadraticCurve(Object image, double x1, double y1, double ctrlx, double ctrly, double x2, double y2)
    {
        ((Image) image).drawQuadraticCurve(x1, y1, ctrlx, ctrly, x2, y2);
    }
    public void setDrawingStroke(Object image, Struct attributeCollection)
    {
        ((Image) image).setDrawingStroke(attributeCollection);
    }
    public void drawLine(Object image, int x1, int y1, int x2, int y2)
    {
        ((Image) image).drawLine(x1, y1, x2, y2);
    }
    
    public void drawPoint(Object image, int x, int y)
    {
        ((Image) image).drawPoint(x, y);
    }
    public void drawArc(Object image, int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill)
    {
        ((Image) image).drawArc(x, y, width, height, startAngle, arcAngle, fill);
    }
    public void drawOval(Object image, int x, int y, int width, int height, boolean fill)
    {
        ((Image) image).drawOval(x, y, width, height, fill);
    }
    public void rotate(Object img, float angle, Object quality)
    {
        // The pivot uses integer division before widening to float, so a width of 101 gives a
        // centre of 50, not 50.5.
        Image image = (Image) img;
        // rotate around the image centre
        image.rotate(image.getWidth() / 2, image.getHeight() / 2, angle, (String) quality);
    }
    public void blur(Object image, int blurRadius)
    {
        ((Image) image).blur(blurRadius);
    }
    public void flip(Object image, String angle)
    {
        ((Image) image).flip(angle);
    }
    public void resize(Object image, String width, String height, String interMethod, double blurFactor)
    {
        ((Image) image).resize(width, height, interMethod, blurFactor);
    }
    public void resize(Object image, String width, String height, String interMethod)
    {
        ((Image) image).resize(width, height, interMethod);
    }
    public void scaleToFit(Object image, String width, String height, String interMethod, double blurFactor)
    {
        ((Image) image).scaleToFit(width, height, interMethod, blurFactor);
    }
    public void scaleToFit(Object image, String width, String height, String interMethod)
    {
        ((Image) image).scaleToFit(width, height, interMethod);
    }
    public void translate(Object image, int x, int y, String interpolation)
    {
        ((Image) image).translate(x, y, interpolation);
    }
    public void sharpen(Object image, float factor)
    {
        ((Image) image).sharpen(factor);
    }
    
    public Object createCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize)
    {
        // Height comes before width in both this signature and the ImageHelper call, so the values
        // stay in matching positions.
        return ImageHelper.createCaptcha(height, width, text, difficulty, fonts, fontSize);
    }
    /**
     * Unlike the three-argument rotate, the caller chooses the pivot point here, and the
     * interpolation is already typed as String.
     */
    @Override
    public void rotate(Object image, float x, float y, float angle,
            String interpolation) {
           ((Image)image).rotate(x, y, angle,interpolation);
        
    }
    
    public Object castImage(Object value)
    {
        // The cast only checks the type: the same object comes back, null passes through
        // unchanged, and any other type throws ClassCastException.
        return (Image)value;
    }

    
    public String getSrcFormat(Object binObj)
    {
        return ((Image)binObj).getSrcFormat();
    }

    public boolean isImageAssignable(Class t)
    {
        // Checks whether t can hold an Image, not whether Image can hold t, so Object.class and
        // Image.class give true and an unrelated class gives false.
        return t.isAssignableFrom(Image.class);
    }

    public Object convertImage(Object image, boolean base64encode, PageContext pageContext) throws Exception
    {
        Image img = null;
        // An existing Image is copied with the one-argument constructor rather than the
        // copy-with-flag form newImage uses. A null image fails the instanceof test and then
        // throws NullPointerException at getClass.
        if(image instanceof Image) 
            img  = new Image((Image)image);
        else
        {
            try
            {
                // Any array type enters this branch, and only a byte array survives the cast; for
                // example an int array throws ClassCastException, which is turned into a plain
                // Exception below.
                if(image.getClass().isArray()) 
                    img = new Image((byte[])image);
                else if(image instanceof String)
                {
                    // The flag decides whether the string holds base64 image data or names a
                    // source that the page context resolves.
                    if(base64encode)
                    {
                        Image tempImg = new Image();
                        tempImg.readBase64((String)image);
                        img = tempImg;
                    }
                    else
                        img = new Image((String)image, pageContext);
                }
                else
                {
                    // Any other type fails with an Exception that carries no message.
                    throw new Exception(); 
                }
            }
            catch(ClassCastException cex)
            {
                // Only cast failures are converted here; exceptions thrown by the Image
                // constructors or readBase64 propagate as they are.
                throw new Exception();
            }
        }
        return img;
    }

    public Class<?> getImageClass()
    {
        // Returns the class object itself, so callers can compare types or do reflection without
        // referring to Image directly.
        return Image.class;
    }
}
