/*
 * Converts an Android bitmap or an image file into print-ready raster data for a dot printer. Both
 * load paths scale the image to a target width, copy it into a bottom-up 24 bpp BGR buffer with
 * rows padded to 4 bytes, and then build imageData. imageData is either 1 bpp rows (luma threshold
 * or ordered dither) or 8-bit gray, depending on the floatGray flag. The getters then regroup the
 * 1 bpp rows into vertical 8-dot column bytes: a packed form, a padded form, or 24-dot strips.
 * header must hold the loaded width and height before any getter runs.
 */
package printer.escpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import errors.SnmpException;

import java.util.ArrayList;
import java.util.List;


public final class MonoBitmap {	// 1 bit per pixel mono bitmap
	/**
	 * Filled by loadBitmap or loadFile. It holds top-down 1 bpp rows, each padded to a multiple of
	 * 4 bytes, or one gray byte per pixel with no padding when floatGray is set; every getter
	 * below reads it as the 1 bpp layout.
	 */
	public byte[] imageData		= null;
	public BitmapSize header	= new BitmapSize();
	/**
	 * Caches for getPackedBits and getPaddedBits; each is built on its first call and returned as
	 * is on later calls.
	 */
	public byte[] packedBits	= null;
	public byte[] paddedBits	= null;
	public boolean useLuma		= false;
	public boolean floatGray	= false;
	/**
	 * Bytes per output row of imageData, set by thresholdPixels or toGrayscale; it is 0 when the
	 * bit depth was rejected.
	 */
	public int  stride = 0;
	public  int	 width;
	public  int  height;

/**
 * width and height are copied from header after loading, so they give the scaled size, not the
 * size of the source.
 */
public MonoBitmap(Bitmap bitmap, int maxWidth, boolean useLuma, boolean floatGray) throws SnmpException {
	this.useLuma = useLuma;
	this.floatGray = floatGray;
	loadBitmap(bitmap, maxWidth);
	width = header.width;
	height = header.height;
}

public MonoBitmap(String path, int maxWidth, boolean useLuma, boolean floatGray) throws SnmpException {
	this.useLuma = useLuma;
	this.floatGray = floatGray;
	loadFile(path, maxWidth);
	width = header.width;
	height = header.height;
}

public final void loadBitmap(Bitmap b, int maxWidth) throws SnmpException {		// load data from bitmap
	Bitmap bmp = null;
	int  scanLineLen;
	byte[] rawImageBuffer;
	try {
		try {
			int newWidth = b.getWidth(), newHeight = b.getHeight();
			if (maxWidth > 0) {
				// Keeps the aspect ratio with integer division: a 300x100 source with maxWidth 384
				// gives 100*384/300 = 128 rows. A very flat image could round to 0 rows, so it is
				// clamped to 1.
				newHeight = (newHeight * maxWidth) / newWidth;
				newWidth  = maxWidth;
				if (newHeight == 0){
					newHeight = 1;
				}
			}
			int w = b.getWidth(), h = b.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale((float) newWidth / w, (float) newHeight / h);
			try{
				// The OutOfMemoryError is retried once after System.gc(); a second failure reaches
				// the outer OutOfMemoryError catch and becomes error 114/206.
				bmp = Bitmap.createBitmap(b, 0, 0, w, h,matrix, true);
			}catch(OutOfMemoryError msg){
				System.gc();
				bmp = Bitmap.createBitmap(b, 0, 0, w, h,matrix, true);
			}
			
			if(bmp == null){
				throw new SnmpException(114, 207, "createBitmap errort.");
			}
			
			w = bmp.getWidth();
			h = bmp.getHeight();
			header.width  = w;
			header.height = h;
			header.flags  = 24;	// only support 24 bpp
			// Division binds before the shift, so a row is ((w*24+31)/32)*4 bytes. For w = 10 that
			// is 271/32 = 8, times 4 = 32 bytes: 30 bytes of pixels and 2 bytes of padding.
			scanLineLen = (w * header.flags + 31) / 32 << 2;	// doubleword aligned
			rawImageBuffer = new byte[scanLineLen * h];
			int[] pixArray = new int[w * h];
			
			bmp.getPixels(pixArray, 0, w, 0, 0, w, h);
			
			for (int yLoop=0; yLoop < h; yLoop++ ) {
				for (int xLoop=0; xLoop < w; xLoop++) {
					int rgb = (int)pixArray[yLoop * w + xLoop];
					// Only fully transparent pixels (alpha 0) turn white; partly transparent
					// pixels keep their RGB as is.
					if ( (rgb & 0xff000000)==0 ) rgb = 0xffffff;	// transparent pixel is white
					
					// Stores rows bottom-up in B, G, R byte order, so source row 0 lands in the
					// last scan line; thresholdPixels and toGrayscale flip the rows back.
					rawImageBuffer[(h-yLoop-1)*scanLineLen + xLoop*3 + 2] = (byte)(rgb>>16);
					rawImageBuffer[(h-yLoop-1)*scanLineLen + xLoop*3 + 1] = (byte)(rgb>>8);
					rawImageBuffer[(h-yLoop-1)*scanLineLen + xLoop*3] = (byte)(rgb);
				}
			}
		}catch (SnmpException e) {	// re-throw current exception
	        throw e;
	    }catch(OutOfMemoryError msg){	// allocate memory failed!!
			throw new SnmpException(114, 206, "Bitmap size is too big.");
		}catch (Exception ex) {	// other exception
	        throw new SnmpException(106);
	    }
	}catch (Throwable t) {
		// createBitmap can hand back the source bitmap itself, so the bitmap is recycled only when
		// it differs from the caller's b.
		if (bmp != null && !bmp.equals(b) ) {
			bmp.recycle();
		}
		throw t;
	}
	
	if ( !bmp.equals(b) ) {	// Bitmap allocate new memory
		bmp.recycle();
	}
	
	try {
		if( floatGray == false) {	// monochrome
			// thresholdPixels gives 1 bit per pixel; toGrayscale gives 1 byte per pixel, and it
			// returns null for depths other than 24 or 32.
			this.imageData = thresholdPixels(rawImageBuffer, scanLineLen);
		} else {	// gray scale
			this.imageData = toGrayscale(rawImageBuffer, scanLineLen);
		}
    }catch(OutOfMemoryError msg){
		throw new SnmpException(106);
	}catch (Exception ex) {
        throw new SnmpException(106);
    }
	
}//End of loadBitmap

public final void loadFile(String path, int maxWidth) throws SnmpException {	// load data from image file
	Bitmap decoded = null;
	Bitmap bmp = null;
	int  scanLineLen;
	byte[] rawImageBuffer;
	try {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds, decodeFile only fills outWidth and outHeight. These are -1
			// when the file cannot be decoded, which the next check reports as an unsupported
			// format.
			options.inJustDecodeBounds = true;	// read the image size only
			BitmapFactory.decodeFile(path, options);
			int newWidth = options.outWidth, newHeight = options.outHeight;
			if (newWidth < 0 || newHeight < 0) {
				throw new SnmpException(114, 207, "unsupported format.");
			}
			if (maxWidth > 0) {
				// An image whose width reads as 0 makes this division throw ArithmeticException,
				// which the generic catch turns into error 106.
				newHeight = (newHeight * maxWidth) / newWidth;
				newWidth  = maxWidth;
				if (newHeight == 0){
					newHeight = 1;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			decoded = BitmapFactory.decodeFile(path, options);
			if (decoded == null) {
				throw new SnmpException(114, 207, "unsupported format.");
			}
			
			int w = decoded.getWidth(), h = decoded.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale((float) newWidth / w, (float) newHeight / h);
			try{
				bmp = Bitmap.createBitmap(decoded, 0, 0, w, h,matrix, true);
			}catch(OutOfMemoryError msg){
				System.gc();
				bmp = Bitmap.createBitmap(decoded, 0, 0, w, h,matrix, true);
			}
			
			if(bmp == null){
				throw new SnmpException(114, 207, "createBitmap errort.");
			}
			
			w = bmp.getWidth();
			h = bmp.getHeight();
			header.width  = w;
			header.height = h;
			header.flags  = 24;	// only support 24 bpp
			scanLineLen = (w * header.flags + 31) / 32 << 2;	// doubleword aligned
			rawImageBuffer = new byte[scanLineLen * h];
			int[] pixArray = new int[w * h];
			
			bmp.getPixels(pixArray, 0, w, 0, 0, w, h);
			
			for (int yLoop=0; yLoop < h; yLoop++ ) {
				for (int xLoop=0; xLoop < w; xLoop++) {
					int rgb = (int)pixArray[yLoop * w + xLoop];
					if ( (rgb & 0xff000000)==0 ) rgb = 0xffffff;	// transparent pixel is white
					
					rawImageBuffer[(h-yLoop-1)*scanLineLen + xLoop*3 + 2] = (byte)(rgb>>16);
					rawImageBuffer[(h-yLoop-1)*scanLineLen + xLoop*3 + 1] = (byte)(rgb>>8);
					rawImageBuffer[(h-yLoop-1)*scanLineLen + xLoop*3] = (byte)(rgb);
				}
			}
		}catch (SnmpException e) {	// re-throw current exception
	        throw e;
	    }catch(OutOfMemoryError msg){	// allocate memory failed!!
			throw new SnmpException(114, 206, "Bitmap size is too big.");
		}catch (Exception ex) {	// other exception
	        throw new SnmpException(106);
	    }
	}catch (Throwable t) {
		// On any failure both the decoded bitmap and the scaled bitmap are released before the
		// exception is passed on.
		if (decoded != null) {
			decoded.recycle();
		}
		if (bmp != null) {
			bmp.recycle();
		}
		throw t;
	}
	
	decoded.recycle();
	bmp.recycle();
	
	try {
		if( floatGray == false) {	// monochrome
			this.imageData = thresholdPixels(rawImageBuffer, scanLineLen);
		} else {	// gray scale
			this.imageData = toGrayscale(rawImageBuffer, scanLineLen);
		}
    }catch(OutOfMemoryError msg){
		throw new SnmpException(106);
	}catch (Exception ex) {
        throw new SnmpException(106);
    }
	
}//End of loadFile

// Converts an array of (interleaved) color bitmap data to
// an array of 1-bit monochrome bitmap data (rows padded to 4 bytes).
// Conversion errors end the conversion and return the data made so far.
public final byte[] thresholdPixels(byte[] inputImage, int rgbScanLineLen) {
	// Luma mode accepts only 24 bpp; any other depth gives an empty array and stride 0.
	if (this.useLuma) {	// luma threshold, 24 bpp only
		
		int stridl = header.width * header.flags / 8;	// Calc number of bytes per image row
		// The output row is 1 bit per pixel, rounded up to 4 bytes: width 10 gives (10+31)/32 = 1,
		// shifted left 2 = 4 bytes.
		int outputScanLineLen = (header.width + 31) / 32 << 2;
		int skip = (rgbScanLineLen - stridl);
		byte[] output_data;
		if (header.flags != 24) {
			stride = 0;
			output_data = new byte[] {};
		} else {
			int noBytesPerPixel = header.flags / 8;
			stride = outputScanLineLen;
			int total_length = outputScanLineLen * header.height;
			output_data = new byte[total_length];

			try {
				int s = 0;	// luma of the last pixel read
				
				for( int rows = 1; rows <= header.height; rows++ ) {

					// Input row rows-1 is the bottom image row, so it is written to output row
					// height-rows; this turns the bottom-up buffer back into top-down order.
					int new_image_pos = (header.height - rows) * outputScanLineLen; 
					int k = (rows-1) * rgbScanLineLen;
					int outputByte = 0;
					long multiple_of_skip = 0;

					for( int cols = 0; cols < header.width; cols += 8 ) {
						int pos = outputByte + new_image_pos;
						output_data[pos] = 0;
						
						for( int bitShiftCount = 7; bitShiftCount >= 0 && k < rows * rgbScanLineLen; bitShiftCount-- ) {
							// multiple_of_skip counts the pixel bytes consumed in this row. Once
							// only padding is left, k jumps past it, and this iteration still
							// writes one bit using the previous pixel's luma in s. For width 10,
							// after 10 pixels (30 bytes) 30+2 >= 32, so an 11th bit repeats pixel
							// 10 and the row ends.
							if( skip != 0 && skip + multiple_of_skip >= rgbScanLineLen ) {	// skip the scan line padding
								k = k + skip;
							} else {
								int a = inputImage[k+2] & 0xff;
								int b = inputImage[k+1] & 0xff;
								// The weights are B 114, G 589 and R 299, which sum to 1002, so s
								// runs from 0 to 255510.
								s = (inputImage[k] & 0xff) * 114 + (b * 589 + a * 299);
								k = k + 3;
							}
							
							// The threshold of 128000 sits at about half of that range, and a set
							// bit means a dark dot. Gray 127 gives 127254, so bit 1; gray 128
							// gives 128256, so bit 0.
							int bit_value = s < 128000 ? 1 : 0;	// Luma threshold
							
							byte bitRep = new Integer(bit_value << (bitShiftCount)).byteValue();
							output_data[pos] = new Integer(bitRep | output_data[pos]).byteValue();
							multiple_of_skip = multiple_of_skip + noBytesPerPixel;
						}
						outputByte++;
					}
				}

			} catch(Exception e) {
			}       
		} 
		return output_data;

		} else {
			// Ordered-dither mode. It accepts 8, 16, 24 and 32 bpp in principle, but the load
			// methods always set 24.
			int stridl = header.width * header.flags / 8;	// Calc number of bytes per image row

			int outputScanLineLen = (header.width + 31) / 32 << 2;
			int skip = (rgbScanLineLen - stridl);
			byte[] output_data;

			if ( (header.flags != 8) && (header.flags != 16) && (header.flags != 24) && (header.flags != 32)  ) {
				stride = 0;
				return new byte[] {};
			} else {
				// 4 blocks of 4x4 matrices on each row
				int[] matrix1 = {10, 4, 6, 8};
				int[] matrix2 = {12, 0, 2, 14};
				int[] matrix3 = {7, 9, 11, 5};
				int[] matrix4 = {3, 15, 13, 1};
				// final matrix will be
				// {10, 4, 6, 8, 12, 0, 2, 14, 7, 9, 11, 5, 3, 15, 13, 1}
				// this will shuffle the rgb values output based on the row
				int noBytesPerPixel = header.flags / 8;
				stride = outputScanLineLen;
				int total_length = outputScanLineLen * header.height;
				output_data = new byte[total_length];

				try {
					double value = 0.0;	// grey level of the last 24 bpp pixel
					for( int rows = 1; rows <= header.height; rows++ ) {

						int new_image_pos = (header.height - rows) * outputScanLineLen; 
						int k = (rows-1) * rgbScanLineLen;
						int outputByte = 0;
						long multiple_of_skip = 0;
						
						for( int cols = 0; cols < header.width; cols += 8 ) {
							int pos = outputByte + new_image_pos;
							output_data[pos] = 0;
							
							for( int bitShiftCount = 7; bitShiftCount >= 0 && k < rows * rgbScanLineLen; bitShiftCount-- ) {
								byte pixelValue = new Integer(0x00).byteValue();
								// At the row padding, pixelValue becomes 0xff, so depths other
								// than 24 write a white bit there. The 24 bpp path keeps value
								// from the previous pixel.
								if( skip != 0 && multiple_of_skip + skip >= rgbScanLineLen ) {	// filling a new scan line?
									pixelValue = new Integer(0x0ff).byteValue();
									k = k + skip;
								}
								else if(this.header.flags == 8) {	// 8 bpp data is not supported
									int grey = new Integer(inputImage[k]).byteValue() & 0x0ff;
									if( grey >= 0 && grey >= 0) {
										throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
									}
									throw null;
								}
								else if(this.header.flags == 16) {	// 16-bit data
									byte bvHi = inputImage[k];
									k = k + 1;
									byte bvLo = inputImage[k];
									k = k + 1;
									// For 16 and 32 bpp, the source bytes are ORed together into
									// one byte, and that byte is compared with the bias below.
									pixelValue = new Integer(( ( bvHi ) | bvLo ) ).byteValue();
								}
								else if(this.header.flags == 24) {	// gamma corrected grey level
									int r = inputImage[k+2] & 0xff;
									int g = inputImage[k+1] & 0xff;
									int bl = inputImage[k] & 0xff;
									
									// Each channel is raised to the power 2.2 to make it linear,
									// then weighted 0.222015 R, 0.706655 G and 0.07133 B (these
									// sum to about 1). The result is raised to 1/2.2 to give a
									// grey level from 0 to about 255.
									double greyLevel = Math.pow(r, 2.2) * 0.222015;
									greyLevel = Math.pow(g, 2.2) * 0.706655 + greyLevel;
									value = Math.pow(Math.pow(bl, 2.2) * 0.07133 + greyLevel, 0.45454545454545453);
									k = k+3;
								}
								else if(this.header.flags == 32) {	// 32 bpp data
									byte bvAlpha = inputImage[k];
									k = k + 1;
									byte bvRed = inputImage[k];
									k = k + 1;
									byte bvGreen = inputImage[k];
									k = k + 1;
									byte bvBlue = inputImage[k];
									k = k + 1;

									pixelValue = new Integer((bvAlpha | bvRed | bvGreen | bvBlue)).byteValue();
								}

								int bit_value;
								if(this.header.flags != 24){
									// A set bit (dark) is written only when the combined byte is
									// below 232.
									bit_value = (pixelValue & 0xff) < 232 ? 1 : 0;	// check against bias
								} else {	// ordered dither
									int pixelMatrixValue = 0;
									if( (this.header.height-rows) % 4 == 0) {
										// The matrix row is the output row mod 4. The index works
										// out to (cols + 7 - bitShiftCount) % 4, which is the
										// pixel x mod 4 because cols is a multiple of 8.
										pixelMatrixValue = matrix1[(cols-(bitShiftCount-7))%4];
									} else if( ((this.header.height-rows) % 4) == 1) {
										pixelMatrixValue = matrix2[(cols-(bitShiftCount-7))%4];
									} else if( ((this.header.height-rows) % 4) == 2) {
										pixelMatrixValue = matrix3[(cols-(bitShiftCount-7))%4];
									} else if( ((this.header.height-rows) % 4) == 3) {
										pixelMatrixValue = matrix4[(cols-(bitShiftCount-7))%4];
									}

									// This maps the matrix entries 0 to 15 onto the thresholds 8,
									// 24, and so on up to 248. For example, at output row 0 and x
									// 0 the entry is 10, giving 168, so a grey of 128 prints dark;
									// at x 1 the entry is 4, giving 72, so the same grey stays
									// white.
									pixelMatrixValue = (pixelMatrixValue<<4) + 8;
									bit_value = pixelMatrixValue > value ? 1 : 0;
								}
								byte bitRep = new Integer(bit_value << (bitShiftCount)).byteValue();
								output_data[pos] = new Integer(bitRep | output_data[pos]).byteValue();

								multiple_of_skip = multiple_of_skip + noBytesPerPixel;
							}
							outputByte++;
						}
					}     

					return output_data;	

        		} catch(Exception e) {
        			// Any failure inside the loops returns the bits converted up to that point
        			// rather than throwing.
        			return output_data;
        		}
        	} 
		}

}//End of thresholdPixels


// Converts an array of (interleaved) 24 or 32 bpp color bitmap data to
// an array of 8-bit grayscale bitmap data.
public final byte[] toGrayscale(byte[] inputImage, int rgbScanLineLen){
	byte[] output_data;
	int k = 0;
	float value;
	int a,b,c;

	// The weights sum to about 1.0, so the result stays within 0 to 255.
	float greyB = 0.114478F, greyG = 0.586611F, greyR = 0.298912F;
	if(this.header.flags == 24 || this.header.flags == 32) {
		
		int total_length = header.width * header.height;
		output_data = new byte[total_length];

		int noBytesPerPixel = header.flags / 8;
		for( int rows = 1; rows <= header.height; rows++ ) {

			// The output is flipped to top-down like thresholdPixels, but its rows are exactly
			// width bytes with no padding.
			int new_image_pos = (header.height - rows) * header.width; 
			k = (rows-1) * rgbScanLineLen;
			for( int cols = 0; cols < header.width; cols++ ) {

				a = inputImage[k+2] & 0xff;
				b = inputImage[k+1] & 0xff;
				c = inputImage[k] & 0xff;
				
				value = (c*greyB + (b*greyG + a*greyR));

				// The fraction is cut off, and values from 128 to 255 are stored as negative bytes
				// with the same bits.
				output_data[new_image_pos + cols] = (byte)(int)value;

				k = k+noBytesPerPixel;
			}
		}
		stride = header.width;
		return output_data;
	} else {
		// imageData becomes null in this case, and the getters then fail.
		stride = 0;
		return null;
	}
}//End of toGrayscale

public final byte[] getImageData(){
	return this.imageData;
}//End of getImageData

/// <summary>
/// Combines strips into 1-bit packed bitmap data pages (1 pixel=1 bit).
/// </summary>
/// <returns></returns>
public final byte[] getPackedBits() throws SnmpException
{
    // The result is built once; later calls return the cached array even if imageData changes.
    if (packedBits == null)
    {
      try
      {
        // bytesPerRow is the number of byte columns, rounded up to 8 pixels. totalRows is the
        // number of 8-dot bands. The output holds bytesPerRow*8 pixel columns, each with totalRows
        // bytes.
        int bytesPerRow = (this.header.width+7)/8;
        int totalRows = (this.header.height+7)/8;
        int lengthPaddedMonoBitRow = (header.width + 31) / 32 << 2;
        
        byte[] finalPackedData = new byte[bytesPerRow * totalRows << 3];

        int totalBytes = 0;
        String myString  = "";
        // Despite the names, rows walks the byte columns, bytes picks pixel x = rows*8+bytes, and
        // cols walks the 8-row bands. The output is therefore column-major: each pixel column
        // gives totalRows bytes from top to bottom.
        for (int rows = 0; rows < bytesPerRow; rows++)
        {
          for (int bytes = 0; bytes < 8; bytes++)
          {
            for (int cols = 0; cols < totalRows; cols++)
            {
              myString = "";
              for (int bits = 0; bits < 8; bits++)
              {
                // This reads the byte at image row cols*8+bits and byte column rows. Positions
                // past the end of imageData are skipped, and this happens when the height is not a
                // multiple of 8.
                int absolutePosition = rows + bits * lengthPaddedMonoBitRow + (cols << 3)*lengthPaddedMonoBitRow; 
                                
                if (imageData.length > absolutePosition)
                {
                  int num = (int)imageData[absolutePosition] & 0xff;
                  String binStr = Integer.toBinaryString(num);
                  binStr = binStr.format("%08d", Integer.valueOf(binStr));

                  int bitMax = 0;
                  // bitMax selects bit 7-bytes, which is where pixel x sits in its source byte
                  // under MSB-first order.
                  if (bytes == 0) bitMax = 0x80; if (bytes == 1) bitMax = 0x40; if (bytes == 2) bitMax = 0x20; if (bytes == 3) bitMax = 0x10;
                  if (bytes == 4) bitMax = 0x08; if (bytes == 5) bitMax = 0x04; if (bytes == 6) bitMax = 0x02; if (bytes == 7) bitMax = 0x01;
                
                  if ((num & bitMax) == bitMax)
                  {
                    myString = myString + "1";
                  }
                  else
                  {
                    myString = myString + "0";
                  }
                }
              }

              // Skipped rows are added as trailing zeros. For width 10 and height 20, band 2 reads
              // rows 16 to 19, and bits for rows 20 to 23 fall past the 80 data bytes, so the low
              // nibble becomes 0.
              for (int k = myString.length(); k < 8; k++)
              {
            	  myString = myString + "0";
              }

              // The first character is the top dot of the band, so the top dot lands in the most
              // significant bit.
              finalPackedData[totalBytes] = (byte) Integer.parseInt(myString, 2);
              totalBytes++;
            }
          }
        }        
        
        this.packedBits = finalPackedData;
      }
      catch (Exception e0)
      {
    	  // This also covers a null imageData, which fails at imageData.length.
    	  e0.printStackTrace();
    	  throw new SnmpException(106);
      }
    }

    return this.packedBits;
}//End of getPackedBits

// <summary>
// Combines strips into 1-bit "padded" data pages.
// </summary>
public final byte[] getPaddedBits() throws SnmpException {
	if (this.paddedBits == null) {
	int  width = header.width;
	int height = header.height;
	// Here the padding applies to the height: each pixel column takes ceil(height/32)*4 bytes. A
	// height of 20 gives 4 bytes, or 32 dots, and dots 20 to 31 stay 0.
	int lengthPaddedMonoBitRow = (height + 31) / 32 << 2;
	int widthByte = (width + 31) / 32;
	try {
		// offsetFactor is the padded 1 bpp row length of imageData, used to step down one image
		// row.
		int offsetFactor = widthByte << 2;
		if( imageData == null ){
			return this.paddedBits;
		}

		int bytesPerRow = (width + 7) / 8;
		int totalRows = bytesPerRow * lengthPaddedMonoBitRow;
		int intervalValue = 0;
		int cortages = 0;
		int i = 0;	// byte column in the source row
		int absolutePosition = 0;
		byte[] imageDataPacked = new byte[totalRows << 3];
		
		// Images wider than 2040 pixels or taller than 1536 pixels make this return null and leave
		// paddedBits unset.
		if( bytesPerRow > 255 || lengthPaddedMonoBitRow > 48 || totalRows > 1536 ){
			return this.paddedBits;
		}
		
		int region = 128;
		
		for( int x = 0; x < width; x++ ){
			int k2 = 0;	// source row
			
			for( int k = 0; k < lengthPaddedMonoBitRow; k++ ){
				intervalValue = 0;
				
				for( int j = 7; j >= 0; j-- ){
					// k2 runs through the source rows k*8 to k*8+7 for output byte k, and the top
					// row goes into bit 7.
					cortages =  (offsetFactor * k2 + i);
					
					if( k2 < height && cortages < imageData.length ){
						if( ( (int)imageData[cortages] & 0xFF & region) !=0 ){
							intervalValue += (1 << j);
						}
					}
					
					k2++;
				}
				
				// The bytes of each pixel column are contiguous, so column x starts at
				// x*lengthPaddedMonoBitRow.
				absolutePosition = (x * lengthPaddedMonoBitRow + k);
				if( absolutePosition < imageDataPacked.length ){
					imageDataPacked[absolutePosition] = (byte) (intervalValue);
				}
			}
			// region is the mask for pixel x within byte column i; after 8 columns it resets to
			// 0x80 and i moves on.
			region /= 2;
			if( region <= 0 ){
				i++;
				region = 128;
			}
		}
		this.paddedBits = imageDataPacked;			
		
	} catch (Exception e) {
		throw new SnmpException(106);	
	}
	}//if paddedBits

return this.paddedBits;
}//end of getPaddedBits

public final List getStrips() throws SnmpException {
	// packs a mono bitmap into 24 dot high strips, 3 bytes per column
	int width = header.width;
	int height = header.height;
	// This is the padded 1 bpp row length of imageData. The method returns ceil(height/24) strips,
	// and in the last strip any rows past height stay 0.
	int lengthPaddedMonoBitRow = (width + 31) / 32 << 2;
	List strips = new ArrayList();

	if( imageData == null ){
		throw new SnmpException(106);
	}

	try {
      int stripHeight = 24;
      // The strip width is capped at 2040 dots. Columns beyond the strip buffer are dropped by the
      // bounds check on posimg.
      int stripWidth = (width <= 2040 ? width : 2040);
      int bytesPerRow = (stripWidth + 7) / 8;
      int columnsPerRow = (stripHeight + 7) / 8;
      int totalRows = bytesPerRow * columnsPerRow;
      int region = 128;

	  for( int y = 0; y < height; y += stripHeight )
      {	  
         // Each strip has bytesPerRow*8 columns of 3 bytes; for width 10 that is 48 bytes, with
         // columns 10 to 15 left as zero.
         byte[] imageDataStripAt = new byte[totalRows << 3];         
         for( int x = 0; x < width; x++ ) 
         {
        	 // The mask restarts at the top bit whenever x enters a new source byte, and it halves
        	 // after each column.
        	 if( x % 8 == 0 ) {
        		 region = 128;
        	 }
        	 
        	 int row = y;
	         for( int j = 0; j < columnsPerRow; j++ )
	         {
	            int bitValues = 0;
	            	            
	            for( int p = 7; p >= 0; p-- )
	            {		            	
		        	// This reads image row y+j*8+(7-p). Rows past the height leave their bits at
		        	// 0.
		        	int k = lengthPaddedMonoBitRow * row + x / 8;
		        	if( row < height && k < imageData.length )
		        	{
		        		if( ( ( int )imageData[k] & 0xFF & region ) !=0 )
		        			bitValues += ( 1 << p );
		        	}
		        	row++;
	            }
	            // Byte j of column x holds dots j*8 to j*8+7 of the strip, with the top dot in the
	            // most significant bit.
	            int posimg = x * columnsPerRow + j;
	            if( posimg < imageDataStripAt.length )
	            	imageDataStripAt[posimg] = ( byte )( bitValues );
	         }
	         region /= 2;
         }
         
         strips.add(imageDataStripAt);   
      }//for y
      return strips;
	}catch (Exception e) {
		throw new SnmpException(106);	
	}
}//end of getStrips

}
