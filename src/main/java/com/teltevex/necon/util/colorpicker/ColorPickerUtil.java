package com.teltevex.necon.util.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.teltevex.necon.util.MLog;

import java.util.Locale;

/**
 *
 * A Color Picker utility class for <b>HexColor</b>, <b>RGB</b> and <b>position</b>
 */
public class ColorPickerUtil
{

	/**
	 * Pads a single hex digit to two: "a" becomes "0a". Strings of two or more characters come
	 * back unchanged.
	 */
	public static String beautyHexString(String hexString)
	{
		return (hexString.length() < 2) ? "0".concat(hexString) : hexString;
	}

	/**
	 * Parses as long so an 8-digit value with alpha set does not overflow. The int cast and masks
	 * keep only the low 24 bits, so "ff0800" gives "255008000". Non-hex input throws
	 * NumberFormatException.
	 */
	public static String hexToInt(String hex)
	{
		long val = Long.parseLong(hex, 16);
		int intval = (int) val;
		int red = (intval >> 16) & 0xFF;
		int green = (intval >> 8) & 0xFF;
		int blue = (intval >> 0) & 0xFF;
		return String.format(Locale.US, "%03d%03d%03d", red, green, blue);
	}

	/**
	 *
	 * @param view         must be ImageView
	 * @param xPos         x position in view coordinates
	 * @param yPos         y position in view coordinates
	 * @return the average color of the pixels around the position
	 * @exception NullPointerException
	 */
	public static int findColor(View view, int xPos, int yPos) throws NullPointerException
	{
		ImageView imageView = ((ImageView) view);
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

		// calculate equivalent bitmap coordinates using bounds
		xPos = (int) (xPos * ((double) bitmap.getWidth() / (double) imageView.getWidth()));
		// The scale is the plain ratio of bitmap size to view size. A 600-pixel bitmap in a
		// 300-pixel view maps x = 150 to 300.
		yPos = (int) (yPos * ((double) bitmap.getHeight() / (double) imageView.getHeight()));

		int sampledPixels = 0;
		int redSum = 0;
		int greenSum = 0;
		int blueSum = 0;
		// Samples a 3x3 neighbourhood. Pixels outside the bitmap throw and are skipped, so a
		// corner averages only 4. If none are sampled, the sums stay 0 and the result is opaque
		// black.
		for (int x = xPos - 1; x <= xPos + 1; x++)
		{
			for (int y = yPos - 1; y <= yPos + 1; y++)
			{
				try
				{
					int pointColor = bitmap.getPixel(x, y);
					redSum += Color.red(pointColor);
					greenSum += Color.green(pointColor);
					blueSum += Color.blue(pointColor);
					sampledPixels++;
				}
				catch (Exception e)
				{
					// out of bounds pixel, skip it
				}
			}
		}

		// sample all the pixel around the xPos,Y position and take
		// the avarage to make it go smooth
		if (sampledPixels > 0)
		{
			// Integer division truncates: a red sum of 1000 over 9 samples gives 111.
			redSum /= sampledPixels;
			greenSum /= sampledPixels;
			blueSum /= sampledPixels;
		}

		return Color.rgb(redSum, greenSum, blueSum);
	}

	/**
	 * Returns bitmap coordinates, not view coordinates. A pixel whose whole ARGB value is 0 is
	 * never a candidate. With no candidate, the result is (0,0).
	 */
	public static Point findSpecificColorPosition(View colorSpaceView, int colorValue) throws NullPointerException
	{
		// retrieve the image form the image view
		ImageView imageView = ((ImageView) colorSpaceView);
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// miniMax main loop to get closest location of
		// matching color in the bitmap

		int accuracy = 8;
		int offsetXpos = 0, offsetYpos = 0, currentPixelDelta = 9999999;
		// Width 800 gives stepX 100, so the coarse grid visits x = 100..700. Row and column 0 are
		// never sampled.
		int stepX = Math.max(1, bitmapWidth / accuracy);
		int stepY = Math.max(1, bitmapHeight / accuracy);

		// get source color component values
		int redValue = (colorValue >>> 16) & 0xFF;
		int greenValue = (colorValue >>> 8) & 0xFF;
		int blueValue = (colorValue >>> 0) & 0xFF;
		MLog.d("red="+redValue,"green=" + greenValue,"blue="+blueValue);

		for (int xPos = stepX; xPos < bitmapWidth; xPos += stepX)
		{
			for (int yPos = stepY; yPos < bitmapHeight; yPos += stepY)
			{
				try
				{
					int currentPixelColor = bitmap.getPixel(xPos, yPos);

					// get source color component values
					int redCurrent = (currentPixelColor >>> 16) & 0xFF;
					int greenCurrent = (currentPixelColor >>> 8) & 0xFF;
					int blueCurrent = (currentPixelColor >>> 0) & 0xFF;

					// calculate the 3d
					if (currentPixelColor != 0)
					{
						int redDiff = redValue - redCurrent;
						int greenDiff = greenValue - greenCurrent;
						int blueDiff = blueValue - blueCurrent;
						// The squared distance is at most 3 * 255 * 255 = 195075, below the
						// 9999999 start, so the first candidate always becomes the best. Strict >
						// keeps the earliest of equal matches.
						int dist3d = Math.abs((redDiff * redDiff) + (greenDiff * greenDiff) + (blueDiff * blueDiff));

						// if found shorter distance save it
						if (currentPixelDelta > dist3d)
						{
							currentPixelDelta = dist3d;
							offsetXpos = xPos;
							offsetYpos = yPos;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		// refine the search in the area around the best match found so far
		int lowestX = offsetXpos - (stepX / 2);
		int highestX = offsetXpos + (stepX / 2);
		int lowestY = offsetYpos - (stepY / 2);
		int highestY = offsetYpos + (stepY / 2);

		// mini max sub loop to find the closest pixel position
		int subAccuracy = accuracy + 4;
		// The fine pass scans the window best ± step/2 with step/12. For stepX 100 and best x 100,
		// it scans x = 50..149 in steps of 8. It keeps the coarse best delta, so only a strictly
		// closer pixel moves the result. Pixels off the bitmap are skipped.
		stepX = Math.max(1, stepX / subAccuracy);
		stepY = Math.max(1, stepY / subAccuracy);

		for (int xPos = lowestX; xPos < highestX; xPos += stepX)
		{
			for (int yPos = lowestY; yPos < highestY; yPos += stepY)
			{
				try
				{
					int currentPixelColor = bitmap.getPixel(xPos, yPos);

					// get source color component values
					int redCurrent = (currentPixelColor >>> 16) & 0xFF;
					int greenCurrent = (currentPixelColor >>> 8) & 0xFF;
					int blueCurrent = (currentPixelColor >>> 0) & 0xFF;

					// calculate the 3d
					if (currentPixelColor != 0)
					{
						int redDiff = redValue - redCurrent;
						int greenDiff = greenValue - greenCurrent;
						int blueDiff = blueValue - blueCurrent;
						int dist3d = Math.abs((redDiff * redDiff) + (greenDiff * greenDiff) + (blueDiff * blueDiff));

						// if found shorter distance save it
						if (currentPixelDelta > dist3d)
						{
							currentPixelDelta = dist3d;
							offsetXpos = xPos;
							offsetYpos = yPos;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return new Point(offsetXpos, offsetYpos);
	}
}
