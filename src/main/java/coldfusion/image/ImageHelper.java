/*
 * Builds a CAPTCHA image by filling in default dimensions when width or height is zero, mapping
 * the difficulty name to a level, and having CaptchaMaker draw it.
 */
package coldfusion.image;

import coldfusion.image.core.ImageExceptions;

public class ImageHelper {
	public static Image createCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
				
		// default text dimensions - more times 0.7 for garbling
		if(0 == width) 
			width = (int) Math.round(1.5 * text.length() * fontSize * 0.72 + 1);
		
		// With fontSize 20, height becomes round(28.8 + 1) = 30, which clears CaptchaMaker's
		// minimum of 28.8.
		if(0 == height)
			height = (int) Math.round(2 * fontSize * 0.72 + 1);
		
		// create ... and that's it !
		CaptchaMaker cm = new CaptchaMaker(width, height, text, fontSize, fonts);
		return new Image( cm.createCaptcha(findDifficulty(difficulty)) );		
	}
	
	
	/**
	 * Matching ignores case; any other name throws.
	 */
	private static int findDifficulty(String difficulty) {
		if(difficulty.equalsIgnoreCase("low")) {
			return 0;
		} else if(difficulty.equalsIgnoreCase("medium")) {
			return 1;
		} else if(difficulty.equalsIgnoreCase("high")) {
			return 2;
		} else {
			throw new ImageExceptions.UnsupportedCaptchaDifficultyException();	
		}
	}
}
