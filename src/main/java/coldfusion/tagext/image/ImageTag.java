/*
 * Implements a page tag that loads an image from an Image object, a byte array, a base64 string or
 * a path, applies at most one operation (resize, border, rotate, info or convert), and then writes
 * it to a destination file, stores a copy in a named page variable, or prints an img element for
 * the browser. Setters fill the instance fields before doStartTag runs, and doStartTag picks a
 * branch from the trimmed action. The captcha action takes its own path, which renders text into a
 * new image instead of reading a source. Browser output writes a randomly named file under a temp
 * folder that CFFileServlet serves, or, in a Lambda environment, inlines the bytes as a base64
 * data URI.
 */
package coldfusion.tagext.image;

import coldfusion.image.CaptchaMaker;
import coldfusion.image.Image;
import coldfusion.image.core.ImageExceptions;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.tagext.GenericTag;
import coldfusion.util.CFFileServlet;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.wddx.Base64Encoder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.PageContext;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class ImageTag extends GenericTag {

	private static final long serialVersionUID = 1L;

	private Object source = null;
	private String destination = null;
	private String shortDestination = null;
	/**
	 * Defaults to read, which only loads the image; with no other action set, the image is neither
	 * changed nor written to a file.
	 */
	private String action = "read";
	private String name = null;
	private String height = null;
	private String width = null;
	private boolean overwrite = false;
	private String format = null;
	private float angle = 0;
	private String structname = null;
	private int thickness = 1;
	private String color = "#000000";
	private boolean isBase64 = false;

	private int fontSize = 24;
	private String fonts = null;
	private Image img = null;
	private float quality = 0.75f;
	private String text = null;
	/**
	 * Holds 0, 1 or 2, set by setDifficulty from low, medium or high, and passed to
	 * CaptchaMaker.createCaptcha.
	 */
	private int difficulty = 0;
	String interpolation = Image.HIGHESTQUALITY;

	// catch extra unsupported attributes
	private Map extraAttributes = null;

	private static final String TEMP_CAPTCHA_FOLDER = "CFFileServlet/_cf_captcha";
	public static final String TEMP_IMAGE_FOLDER = "CFFileServlet/_cf_image";
    /**
     * These static flags make the first temp-file request for each folder clean out expired files
     * and create the folder; later calls skip that step.
     */
    private static boolean captchaCleanupInitialized = false;
    private static boolean imgCleanupInitialized = false;
    /**
     * The random long from this generator becomes part of each temp file name.
     */
    private static final Random rand = new SecureRandom();
	
	public void setInterpolation(String interpolation) {
		this.interpolation = interpolation;
	}
	
	/**
	 * Matching ignores case; any other word throws UnsupportedCaptchaDifficultyException.
	 */
	public void setDifficulty(String difficulty) {
		if (difficulty.equalsIgnoreCase("low")) {
			this.difficulty = 0;
		} else if (difficulty.equalsIgnoreCase("medium")) {
			this.difficulty = 1;
		} else if (difficulty.equalsIgnoreCase("high")) {
			this.difficulty = 2;
		} else {
			throw new ImageExceptions.UnsupportedCaptchaDifficultyException();
		}
	}

	public void setAngle(double r) {
		angle = (float) r;
	}

	public void setQuality(double q) {
		quality = (float) q;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public void setWidth(String w) {
		width = w;
	}

	public void setHeight(String h) {
		height = h;
	}

	public void setStructname(String name) {
		structname = name;
	}

	public void setOverwrite(boolean b) {
		overwrite = b;
	}
	
	public void setProgressive(boolean b) {
		progressive = b;
	}

	public void setFormat(String f) {
		format = f;
	}

	public void setFontSize(int size) {
		if (size <= 0)
			throw new IllegalArgumentException();
		fontSize = size;
	}

	public void setFonts(String fonts) {
		this.fonts = fonts;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIsBase64(boolean isBase64) {
		this.isBase64 = isBase64;
	}
	
	/**
	 * The captcha exemption reads the action that is current when this runs, so a blank
	 * destination is accepted only if setAction("captcha") ran first. The raw value goes to
	 * shortDestination, and the path resolved against the page goes to destination.
	 */
	public void setDestination(String destination) {
		if (!action.trim().equalsIgnoreCase("captcha") &&
				(destination == null || destination.trim().length() == 0))
			throw new ImageExceptions.InvalidDestinationException();
		shortDestination = destination;
		this.destination = Utils.getFileFullPath(destination, pageContext, true);
	}

	public void setSource(Object source) {
		if (source == null)
			throw new ImageExceptions.InvalidSourceException();
		else
			this.source = source;
	}

	public void setAction(String action) {
		if (action != null) {
			this.action = action;
		} else {
			this.action = "read";
		}
	}

	public void setName(String name) {
		if (name == null || name.trim().length() == 0)
			throw new ImageExceptions.InvalidNameException();
		this.name = name;
	}

	public void setThickness(int thickness) {
		if (thickness < 0)
			throw new ImageExceptions.NegativeThicknessException();
		this.thickness = thickness;
	}

	/**
	 * A null map leaves extraAttributes unset. A null value fails on toString, and a key that is
	 * not a String fails the cast.
	 */
	public void setAttributecollection(Map map) {
        if (map != null) {
            extraAttributes = new Hashtable();
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
            	String key = (String) iter.next();
                extraAttributes.put(key.toLowerCase(), map.get(key).toString());
            }
        }
    }
	
	/**
	 * The captcha action returns early and needs no source. Every other action requires a source,
	 * which is turned into an Image, converted from CMYK when needed, changed according to the
	 * action, written by performWrite, and finally copied into the page variable given by name.
	 */
	public int doStartTag() throws JspException {
		onTagStart();
		String trimmedAction = action.trim();
		if (trimmedAction.equalsIgnoreCase("captcha")) {
			handleCaptchaRequest();
			onTagEnd();
			return SKIP_BODY;
		}
		if (source != null) {
			// Working on a copy leaves the caller's Image object as it was.
			if (source instanceof Image) {
				// make copy of object
				img = new Image((Image)source);
			} else if (source.getClass().isArray()) {
				img = new Image((byte[]) source);
			} else if (source instanceof String) {
				if (isBase64) {
					Image tempImg = new Image();
					tempImg.readBase64((String) source);
					img = tempImg;
				} else {
					img = new Image((String) source, pageContext);
				}
			} else {
				throw new ImageExceptions.InvalidInputException();
			}
			// A null result means the image is kept as read.
			BufferedImage rgbImg = img.convertCMYKToRGB();
			if (rgbImg != null) {
				img.setCurrentImage(rgbImg);
			}
			
			if (img == null) {
				throw new ImageExceptions.UnableToCreateCFImageException();
			}
			
			// Quality rendering hints are set only for actions that change pixels: resize, border,
			// rotate and convert.
			if (!trimmedAction.equalsIgnoreCase("read")
					&& !trimmedAction.equalsIgnoreCase("write")
					&& !trimmedAction.equalsIgnoreCase("info")
					&& !trimmedAction.equalsIgnoreCase("writetobrowser")
					&& img.getCurrentImage() != null) {
				img.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				img.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				img.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				img.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_ENABLE);
				img.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
						RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				img
						.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
								RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				img
						.setRenderingHint(
								RenderingHints.KEY_ALPHA_INTERPOLATION,
								RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				img.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
			}
			if (trimmedAction.equalsIgnoreCase("writetobrowser")) {
				if (format == null || format.trim().length() == 0) {
					format = "PNG";
				}
				writeImageToBrowser(format);
			} else if (trimmedAction.equalsIgnoreCase("resize")) {
				img.resize(width, height, interpolation);
			} else if (trimmedAction.equalsIgnoreCase("border")) {
				img.addBorder(thickness, color, "CONSTANT");
			} else if (trimmedAction.equalsIgnoreCase("rotate")) {
				// The image turns about its centre; for a 200x100 image, that is (100, 50).
				img.rotate(img.getWidth() / 2, img.getHeight() / 2, angle, "bicubic");
			} else if (trimmedAction.equalsIgnoreCase("info")) {
				if (!CFVariableLexer.isValidVariableName(structname)) {
					throw new IllegalArgumentException();
				}
				pageContext.setAttribute(structname, img.info());
			} else if (!trimmedAction.equalsIgnoreCase("read") && !trimmedAction.equalsIgnoreCase("write") &&
				!trimmedAction.equalsIgnoreCase("convert")) {
				throw new ImageExceptions.UnsupportedImageActionException(
						action);
			}
			if(trimmedAction.equalsIgnoreCase("convert")){
				img.convertCMYKToRGB();
			}
			// The write and convert actions, and the changing actions, all reach performWrite
			// here; performWrite does nothing when destination is null.
			if (!action.equalsIgnoreCase("info")
					&& !action.equalsIgnoreCase("writetobrowser") && !action.equalsIgnoreCase("read")) {
				performWrite(action, destination, pageContext);
			}
			// The name is optional; the page variable gets the image after any file write.
			if (name != null) {
				if (!CFVariableLexer.isValidVariableName(name)) {
					throw new IllegalArgumentException();
				}
				// create new CFImage since img may be the same for the next ImageTag run and that
				// will cause using the same image.
				pageContext.setAttribute(name, new Image(img));
			}
		} else {
			throw new ImageExceptions.InvalidInputException();
		}
		onTagEnd();
		return SKIP_BODY;
	}

	/**
	 * The default size grows with the text length and the font size. For the text "ABCD" at size
	 * 24, width is round(1.5*4*24*0.72+1) = round(104.68) = 105, and height is round(2*24*0.72+1)
	 * = round(35.56) = 36. The text must be set when width is absent, or length() fails.
	 */
	private void handleCaptchaRequest() {
		int w;
		int h;
		if (null == width) {
			width = Integer.toString((int) Math.round(1.5 * text.length()
					* fontSize * 0.72 + 1));
		}
		if (null == height) {
			height = Integer.toString((int) Math.round(2 * fontSize * 0.72 + 1));
		}
		try {
			w = Integer.parseInt(width);
		} catch (NumberFormatException e) {
			throw new ImageExceptions.InvalidNumberException("width");
		}
		try {
			h = Integer.parseInt(height);
		} catch (NumberFormatException e) {
			throw new ImageExceptions.InvalidNumberException("height");
		}
		// Width and height are parsed here, so an explicit non-numeric value throws
		// InvalidNumberException that names the attribute.
		CaptchaMaker cm = new CaptchaMaker(w, h, text, fontSize, fonts);
		img = new Image(cm.createCaptcha(difficulty));
		boolean destinationGiven = false;
		boolean nameGiven = false;
		// Any failure from here on, including an invalid name, is wrapped as ImageActionException
		// carrying the action and the cause's text.
		try {
			if (destination != null && destination.trim().length() > 0) {
				destinationGiven = true;
				performWrite(action, destination, pageContext);
			}
			if (name != null) {
				nameGiven = true;
				if (!CFVariableLexer.isValidVariableName(name)) {
					throw new IllegalArgumentException();
				}
				pageContext.setAttribute(name, new Image(img));
			}
			// An img tag is emitted only when neither a destination nor a name was given; it
			// points at a temp file that is queued for removal after the runtime's expiry time.
			if (!destinationGiven && !nameGiven) {
				StringBuffer sb = new StringBuffer("<img src=\"");
				File captchaFile = writeTempCaptchaFile();
				sb.append(getTempImgURI(captchaFile.getName(), TEMP_CAPTCHA_FOLDER));
				CFFileServlet.submitTaskForCleanup(captchaFile, getTempImgExpiryTime());
				sb.append("\"");
				if (extraAttributes != null) {
					Iterator iter = extraAttributes.keySet().iterator();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						if ("src".equalsIgnoreCase(key)) {
							continue;
						}
						String value = extraAttributes.get(key).toString();
						sb.append(" " + key + "=\"" + value + "\"");
					}
				}

				// An empty alt is added unless the caller supplied one.
				if (extraAttributes == null
						|| !extraAttributes.containsKey("alt")) {
					sb.append(" alt=\"\"");
				}
				// Height and width always come from the parsed values, including the computed
				// defaults.
				sb.append(" height=\"" + h + "\" width=\"" + w + "\" />");
				out.println(sb.toString());
			}
		} catch (Exception e) {
			throw new ImageExceptions.ImageActionException(action, e.toString());
		}
	}
		
	/**
	 * Under a security manager, the write runs as a privileged action, and the checked exception
	 * wrapped by PrivilegedActionException is rethrown unchanged.
	 */
	private File writeTempCaptchaFile() throws Exception {
		if(System.getSecurityManager() == null){
			return this._writeTempCaptchaFile();
		} else {
			try{
				return (File)AccessController.doPrivileged(new PrivilegedExceptionAction(){
					public Object run() throws Exception{
						return ImageTag.this._writeTempCaptchaFile();
					}
				});
			}catch(PrivilegedActionException e){
				throw e.getException();			
			}
		}
	}
	
	private File _writeTempCaptchaFile() throws Exception {
        File captchaFile = getCaptchaFile();
        writeTempImageFile(captchaFile);
        return captchaFile;
    }

	/**
	 * Resets fields so a pooled tag instance starts clean. Fields not listed here, such as
	 * quality, difficulty, interpolation, progressive and extraAttributes, keep their values.
	 */
	public void release() {
		source = null;   
		destination = null;
		action = "read";
		name = null;
		height = null;
		width = null;
		overwrite = false;
		angle = 0;
		structname = null;
		thickness = 1;
		img = null;
		color = "black";
		isBase64 = false;
		format = "PNG";
		fontSize = 24;
		fonts = null;
		text = null;
		shortDestination = null;
	}
	
	private void writeImageToBrowser(String format) {
		// serverless: embed the source file, or the image read from another source, inside the img tag as base64;
		// otherwise write a temp file that is served by CFFileServlet
		try {
			if (ServerlessUtil.isLambdaEnv()) {
				// With no page writer, nothing is emitted and no file is read.
				if (out == null) {
					return;
				}
				FileInputStream fileInputStream = null;
				String mimetype;
				byte[] imagebytes;
				// Only a String source that is not base64 names a file. For such a file the
				// original bytes are embedded as they are, so the format attribute affects only
				// the MIME type when no file is involved.
				File imageFile = source instanceof String && !isBase64 ? VFSFileFactory.getFileObject(Utils.getFileFullPath((String)source, pageContext, true)) : null;
				// The MIME type is guessed from the file path or from "." plus the format, so the
				// default PNG gives ".PNG".
				mimetype = MimeTypeUtils.guessMimeType(imageFile != null ? imageFile.getAbsolutePath() : "." + format);
				if (mimetype == null) {
					throw new ImageExceptions.ImageActionException(action,
							"Could not determine the MIME type of the file: " + (imageFile != null ? imageFile.getPath() : format));
				}
				if (imageFile == null) {
					imagebytes = img.getImageBytes(format);
				} else if (imageFile.exists() ) {
					fileInputStream = new FileInputStream(imageFile);
					imagebytes = new byte[(int)imageFile.length()];
					fileInputStream.read(imagebytes);
					fileInputStream.close();
				} else {
					throw new ImageExceptions.ImageActionException(action,
							"Unable to read the file: " + imageFile.getPath());
				}
				String base64Image = Base64Encoder.encode(imagebytes);
				out.print("<img src=\"data:"+ mimetype + ";base64,"+base64Image+"\"");
				if (extraAttributes != null) {
					Iterator iter = extraAttributes.keySet().iterator();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						if ("src".equalsIgnoreCase(key)) {
							continue;
						}
						String value = extraAttributes.get(key).toString();
						out.print(" " + key + "=\"" + value + "\"");
					}
				}
				// Height and width are printed only if the caller set them; they are not measured
				// from the image.
				if (height != null) {
					out.print(" height=\"" + height + "\"");
				}
				if (width != null) {
					out.print(" width=\"" + width + "\"");
				}
				if (extraAttributes == null
						|| !extraAttributes.containsKey("alt")) {
					out.print(" alt=\"\"");
				}
				out.println(" />");
			} else {
				// The temp file is written before the tag is printed, using the current quality,
				// overwrite and progressive settings.
				File imageFile = getTempImageFile(format);
				writeTempImageFile(imageFile);
				if (out != null) {
					out.print("<img src=\""
							+ getTempImgURI(imageFile.getName(),
									TEMP_IMAGE_FOLDER) + "\"");
					if (extraAttributes != null) {
						Iterator iter = extraAttributes.keySet().iterator();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							if ("src".equalsIgnoreCase(key)) {
								continue;
							}
							String value = extraAttributes.get(key).toString();
							out.print(" " + key + "=\"" + value + "\"");
						}
					}
					if (height != null) {
						out.print(" height=\"" + height + "\"");
					}
					if (width != null) {
						out.print(" width=\"" + width + "\"");
					}
					if (extraAttributes == null
							|| !extraAttributes.containsKey("alt")) {
						out.print(" alt=\"\"");
					}
					out.println(" />");
					// Removal is scheduled only when a tag was emitted.
					CFFileServlet.submitTaskForCleanup(imageFile, getTempImgExpiryTime());
				}
			}
		} catch (Exception e) {
			throw new ImageExceptions.ImageActionException(action, e.toString());
		}
	}

	/**
	 * Used to write out the results of the various operation
	 * 
	 * @param action -
	 *            String indicating which action was executed
	 * @param destinationFile -
	 *            file to write the image to
	 * @param pageContext -
	 *            Current page context
	 */

	private void performWrite(String action, String destinationFile,
			PageContext pageContext) throws ImageExceptions.FileOverwriteException {
		if (img != null) {
			// A null destination is a no-op, so actions that do not write may pass it; a blank one
			// throws instead.
			if (destinationFile != null) {
				if (destinationFile.trim().length() == 0) {
					throw new IllegalArgumentException(
							"The name of the destination file is invalid.");
				}
				img.write(destinationFile, quality, overwrite, pageContext, progressive);
			}
		} else {
			throw new ImageExceptions.ImageActionException(action,
					"Internal error: Missing image to write");
		}
	}

	/**
	 * Under a security manager, the temp path lookup and the first-use folder setup run as a
	 * privileged action.
	 */
	private File getTempImageFile(final String format) {
		if(System.getSecurityManager() == null){
			return this._getTempImageFile(format);
		} else {
			return (File)AccessController.doPrivileged(new PrivilegedAction(){
				public Object run(){
					return ImageTag.this._getTempImageFile(format);
				}
			});
		}
	}
	
	/**
	 * The folder is cleaned and created once per class load, and is shared by all tags.
	 */
	private File _getTempImageFile(String format) {
		File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_IMAGE_FOLDER);
		// cleanup the temp cache for image.
		if (!imgCleanupInitialized ) {
			CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
			tempDir.mkdirs(); // create the temp folder only when writeToBrowser is used.
			imgCleanupInitialized = true;
		}
        // get a unique file
        File imgFile = null;
        // New names are drawn until one does not exist; for example, a random value of -42 with
        // format jpg gives _cfimg-42.jpg.
        do {
            // get a random file name for image inside the temp folder
            String imgFileName = "_cfimg"+rand.nextLong()+"."+format;
            imgFile = new File(tempDir,imgFileName);
        } while (imgFile.exists());                            
        return imgFile;
	}

	private File getCaptchaFile() {
		File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_CAPTCHA_FOLDER);
		// cleanup the temp cache for captchas.
		if (!captchaCleanupInitialized) {
			CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
			tempDir.mkdirs();
			captchaCleanupInitialized = true;
		}
		// get a unique file
		File captchaFile = null;
		do {
			// get a random file name for captcha inside the temp folder
			String captchaFileName = "_captcha_img" + rand.nextLong() + ".png";
			captchaFile = new File(tempDir, captchaFileName);
		} while (captchaFile.exists());
		return captchaFile;
	}

	/**
	 * The request context path comes first; for a context of /app and file a.png in
	 * TEMP_IMAGE_FOLDER, the result is /app/CFFileServlet/_cf_image/a.png.
	 */
	private String getTempImgURI(String imgFileName, String tempFolderName) {
		// path for accessing the temp image via servlet i.e. /CFFileServlet/_cf_image/<filename>
		String imgURI = "";
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		if (req.getContextPath() != null) {
			imgURI = req.getContextPath();
		}
		imgURI = imgURI + "/" + tempFolderName + "/" + imgFileName;
		return imgURI;
	}

	/**
	 * The same runtime expiry value drives the startup folder cleanup and the removal scheduled
	 * for each file.
	 */
	private int getTempImgExpiryTime() {
		return ServiceFactory.getRuntimeService().getCFImageExpiryTime();
	}
	
	/**
	 * Goes through performWrite, so a null image raises ImageActionException just as other writes
	 * do.
	 */
	private void writeTempImageFile(final File imageFile) throws Exception {
		if(System.getSecurityManager() == null){
			this.performWrite(action, imageFile.getAbsolutePath(), pageContext);
		} else {
			AccessController.doPrivileged(new PrivilegedExceptionAction() { 
                public Object run() throws Exception { 
                ImageTag.this.performWrite(action, imageFile.getAbsolutePath(), pageContext); 
					return null;
                }
            });
		
		}
	}

	/**
	 * Passed to Image.write as its progressive argument for every file write.
	 */
	private boolean progressive = false;
}
