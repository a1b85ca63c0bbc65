/*
 * Groups the unchecked exceptions the image code throws, each a static nested subclass of one
 * base, ImageException. Most subclasses build a fixed English message from no arguments or from at
 * most two, and only the base and ImageWritingException keep a cause. Catching ImageException
 * catches every one of them, and as RuntimeExceptions none needs a throws clause.
 */
package coldfusion.image.core;

public class ImageExceptions {

	public static class ImageException extends RuntimeException {
		/**
		 * A fixed version, so serialized instances keep matching this class when other members
		 * change; each subclass repeats it.
		 */
		private static final long serialVersionUID = 1L;

		public ImageException(String message) {
			super(message);
		}

		/**
		 * Keeps the underlying failure as the cause; of the subclasses, only ImageWritingException
		 * uses this constructor.
		 */
		public ImageException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class ImageReadingException extends ImageException {
		private static final long serialVersionUID = 1L;

		public ImageReadingException(String message) {
			// The detail is appended after a fixed prefix, so passing null yields a message ending
			// in null.
			super("An error occurred while reading the image: " + message);
		}
	}

	public static class ImageWritingException extends ImageException {
		private static final long serialVersionUID = 1L;

		/**
		 * Takes the cause first and the message second, the reverse of the base constructor's
		 * order.
		 */
		public ImageWritingException(Throwable cause, String message) {
			super("An error occurred while writing the image: " + message, cause);
		}
	}

	public static class InvalidCaptchaArgumentException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidCaptchaArgumentException(String message) {
			super(message);
		}
	}

	public static class ImageActionException extends ImageException {
		private static final long serialVersionUID = 1L;

		public ImageActionException(String action, String message) {
			// For example, action "resize" and message "bad width" give "The resize action failed:
			// bad width".
			super("The " + action + " action failed: " + message);
		}
	}

	public static class InvalidNumberException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidNumberException(String name) {
			// The name is embedded as given: a name of quality gives "The value of quality is not
			// a valid number."
			super("The value of " + name + " is not a valid number.");
		}
	}

	public static class UnsupportedImageActionException extends ImageException {
		private static final long serialVersionUID = 1L;

		public UnsupportedImageActionException(String action) {
			super("The image action " + action + " is not supported.");
		}
	}

	public static class UnsupportedImageFormatException extends ImageException {
		private static final long serialVersionUID = 1L;

		public UnsupportedImageFormatException(String format) {
			super("The image format " + format + " is not supported.");
		}
	}

	public static class InvalidArgumentException extends ImageException {
		private static final long serialVersionUID = 1L;

		/**
		 * The value becomes text through string concatenation, so a null value prints as null and
		 * an array prints its type and hash, not its elements.
		 */
		public InvalidArgumentException(String name, Object value) {
			super("The value " + value + " of the argument " + name + " is invalid.");
		}
	}

	public static class FileOverwriteException extends ImageException {
		private static final long serialVersionUID = 1L;

		public FileOverwriteException() {
			super("The destination file exists and overwrite is false.");
		}
	}

	public static class InvalidDestinationException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidDestinationException() {
			super("The destination is empty or invalid.");
		}
	}

	public static class InvalidImageSourceException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidImageSourceException() {
			super("The image source must be a file, a URL or a byte array.");
		}
	}

	public static class InvalidInputException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidInputException() {
			super("The image source is missing or of an unsupported type.");
		}
	}

	public static class InvalidNameException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidNameException() {
			super("The name is empty or invalid.");
		}
	}

	public static class InvalidSourceException extends ImageException {
		private static final long serialVersionUID = 1L;

		public InvalidSourceException() {
			super("The source is empty or invalid.");
		}
	}

	public static class NegativeThicknessException extends ImageException {
		private static final long serialVersionUID = 1L;

		public NegativeThicknessException() {
			super("The thickness must not be negative.");
		}
	}

	public static class NoImageFormatException extends ImageException {
		private static final long serialVersionUID = 1L;

		public NoImageFormatException() {
			super("The image format could not be determined.");
		}
	}

	public static class NoSuitableReaderFoundException extends ImageException {
		private static final long serialVersionUID = 1L;

		public NoSuitableReaderFoundException() {
			super("No image reader can read this image.");
		}
	}

	public static class UnableToCreateCFImageException extends ImageException {
		private static final long serialVersionUID = 1L;

		public UnableToCreateCFImageException() {
			super("Unable to create an image from the source.");
		}
	}

	public static class UnableToCreateImageException extends ImageException {
		private static final long serialVersionUID = 1L;

		public UnableToCreateImageException() {
			super("Unable to create an image: the data is not an image of a readable format.");
		}
	}

	public static class UnsupportedCaptchaDifficultyException extends ImageException {
		private static final long serialVersionUID = 1L;

		public UnsupportedCaptchaDifficultyException() {
			super("The captcha difficulty must be low, medium or high.");
		}
	}
}
