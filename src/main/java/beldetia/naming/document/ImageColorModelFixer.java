package beldetia.naming.document;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts images to RGB only when a four-component (CMYK-like) colour model is not accepted by
 * the caller.
 */
class ImageColorModelFixer {
	
	private static final Logger logger = Logger.getLogger(ImageColorModelFixer.class.getName());
	
	/**
	 * Returns the same instance when the colour model is acceptable, otherwise a new TYPE_INT_RGB
	 * image of the same size.
	 */
	static BufferedImage fixColorModel(BufferedImage img, boolean cmykOK) throws IOException {
		ColorModel colorModel = img.getColorModel();
		if (isColorModelOK(colorModel, cmykOK)) {
			return img;
		}
		else {
			return toRGB(img, colorModel);
		}
	}
	
	private static boolean isColorModelOK(ColorModel cm, boolean cmykOK) {
		if (cmykOK) {
			return true;
		}
		else {
			// Alpha is not counted, so an RGBA image has three components and passes.
			return cm.getNumColorComponents() != 4; // not a CMYK image
		}
	}
	
	private static BufferedImage toRGB(BufferedImage img, ColorModel colorModel) throws IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Converting image color model from " + colorModel + " to RGB");
		}
		// ColorConvertOp may reject some source colour models with IllegalArgumentException, so
		// the catch falls back to conversion through the raw raster and an explicit ICC profile.
		try {
			BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			ColorSpace targetColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			new ColorConvertOp(targetColorSpace, null).filter(img, img2);
			return img2;
		}
		catch (IllegalArgumentException iae) {
			return CMYKToRGB(img);
		}
	}
	
	/**
	 * Converts a CMYK image to RGB using its own ICC profile, if any.
	 */
	private static BufferedImage CMYKToRGB(BufferedImage img) throws IOException {
		ICC_Profile iccProfile = getICCProfile(img);
		// Only the raster and profile are used, so the source raster must have as many bands as
		// the CMYK profile has components.
		return convertCmykToRgb(img.getRaster(), iccProfile);
	}
	
	private static ICC_Profile getICCProfile(BufferedImage img) {
		ColorSpace colorSpace = img.getColorModel().getColorSpace();
		if (colorSpace instanceof ICC_ColorSpace) {
			return ((ICC_ColorSpace) colorSpace).getProfile();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Converts an image from the specified CMYK Raster to an RGB BufferedImage.
	 * 
	 * @param cmykRaster
	 *            an image in CMYK color space.
	 * @param cmykProfile
	 *            the ICC profile for the source image, or null to use a generic CMYK profile.
	 * @return a converted RGB BufferedImage.
	 * @throws IOException
	 *             if a default CMYK ICC profile is required but cannot be loaded.
	 */
	public static BufferedImage convertCmykToRgb(Raster cmykRaster, ICC_Profile cmykProfile) throws IOException {
		if (cmykProfile == null) {
			InputStream defaultCmykProfile = ImageColorModelFixer.class
					.getResourceAsStream("Generic CMYK Profile.icc");

			if (defaultCmykProfile == null) {
				throw new IOException("Could not load generic ICC profile");
			}

			try {
				cmykProfile = ICC_Profile.getInstance(defaultCmykProfile);
			} finally {
				defaultCmykProfile.close();
			}
		}

		// The device class field is rewritten only when the header's rendering intent is
		// perceptual; other profiles are used unchanged.
		if (cmykProfile.getProfileClass() != ICC_Profile.CLASS_DISPLAY) {
			byte[] cmykProfileData = cmykProfile.getData();

			// Rewrite the profile/device class header field to display device
			if (cmykProfileData[ICC_Profile.icHdrRenderingIntent] == ICC_Profile.icPerceptual) {
				intToBigEndian(ICC_Profile.icSigDisplayClass, cmykProfileData, ICC_Profile.icHdrDeviceClass); // 'mntr' - monitor type
				cmykProfile = ICC_Profile.getInstance(cmykProfileData);
			}
		}
		ColorSpace cmykColorSpace = new ICC_ColorSpace(cmykProfile);

		BufferedImage rgbImage = new BufferedImage(cmykRaster.getWidth(),
				cmykRaster.getHeight(),
				BufferedImage.TYPE_INT_RGB);

		WritableRaster rgbRaster = rgbImage.getRaster();
		ColorSpace rgbColorSpace = rgbImage.getColorModel().getColorSpace();
		ColorConvertOp cmykToRgb = new ColorConvertOp(cmykColorSpace, rgbColorSpace, null);

		cmykToRgb.filter(cmykRaster, rgbRaster);

		return rgbImage;
	}
	
	/**
	 * Writes the most significant byte first: 0x01020304 becomes 01 02 03 04 at index..index+3.
	 * Needs index + 3 within the array.
	 */
	static void intToBigEndian(int value, byte[] array, int index) {
		array[index] = (byte) (value >> 24);
		array[index + 1] = (byte) (value >> 16);
		array[index + 2] = (byte) (value >> 8);
		array[index + 3] = (byte) value;
	}

}
