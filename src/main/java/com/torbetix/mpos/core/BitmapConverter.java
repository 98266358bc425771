/*
 * Turns an Android Bitmap into the bytes of a one-bit-per-pixel BMP image. convert sizes the
 * buffers so each row is padded to a multiple of 32 bits. convertPixels thresholds every pixel by
 * luminance into one byte per bit, and packBits folds these into eight pixels per byte. buildBmp
 * then writes the file header, the info header with palette, and the rows bottom-up into an
 * in-memory stream. Buffers and header values live in instance fields shared by these calls, so
 * the steps must run in this order, one conversion at a time per instance.
 */
package com.torbetix.mpos.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;

public class BitmapConverter
{
    private int rowBits;
    private byte[] packedBits;
    private byte[] pixelBits;
    private int width;
    private int height;
    private byte[] rawPixels;
    private ByteArrayOutputStream output = null;

    // Monochrome BMP file and info header fields
    private byte[] signature = {66, 77};
    private int fileSize = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    /**
     * The 14 bytes from writeFileHeader, the 40 from writeInfoHeader and the 8-byte palette add up
     * to 62, so pixel data starts right after the palette.
     */
    private int dataOffset = 62;
    private int infoHeaderSize = 40;
    private int headerWidth = 0;
    private int headerHeight = 0;
    private int planes = 1;
    private int bitCount = 1;
    private int compression = 0;
    private int imageSize = 0;
    private int xPixelsPerMeter = 0;
    private int yPixelsPerMeter = 0;
    private int colorsUsed = 2;
    private int colorsImportant = 2;
    int rowStride = 0;
    private byte[] palette = {0, 0, 0, -1, -1, -1, -1, -1};

    // Packs eight 1-bit pixels into each byte
    private void packBits()
    {
        int byteIndex = 0;

        for (int bitPos = 0; bitPos < pixelBits.length; bitPos += 8)
        {
            byte packed = pixelBits[bitPos];

            for (int bitOff = 1; bitOff < 8; bitOff++)
            {
                // Bits are shifted in most significant first, so pixels 1,0,1,1,0,0,0,0 give 0xB0.
                // Because rowBits is a multiple of 32, pixelBits always splits into whole bytes.
                packed = (byte) ((packed << 1) | pixelBits[bitPos + bitOff]);
            }

            packedBits[byteIndex] = packed;
            byteIndex++;
        }
    }

    private void convertPixels(Bitmap bitmap, int cols, int rows)
    {
        int bitIndex = 0;

        try
        {
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    int pixel = bitmap.getPixel(col, row);
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);
                    // Luma weights: pure red gives about 76, which is below 128 and becomes 0,
                    // while white gives 255 and becomes 1.
                    double gray = (0.299 * red) + (0.587 * green) + (0.114 * blue);

                    if ((int) gray < 128)
                    {
                        pixelBits[bitIndex] = 0;
                    }
                    else
                    {
                        pixelBits[bitIndex] = 1;
                    }

                    bitIndex++;
                }

                // Pad bits are set to 1, like bright pixels, filling each row out to rowBits.
                if (rowBits > cols)
                {
                    for (int pad = cols; pad < rowBits; pad++)
                    {
                        pixelBits[bitIndex] = 1;
                        bitIndex++;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("mPOS Core", "BitmapConverter:: " + ex.toString());
        }
    }

    private byte[] shortToBytes(int value)
    {
        // Little-endian, as BMP headers use, so 0x1234 becomes 34 12.
        return new byte[]{
            (byte) (value & 0xFF),
            (byte) ((value >> 8) & 0xFF)
        };
    }

    private byte[] buildBmp(byte[] data, int imgWidth, int imgHeight)
    {
        byte[] result = null;

        try
        {
            initialize(data, imgWidth, imgHeight);
            writeFileHeader();
            writeInfoHeader();
            writePixelArray();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = true;

            if (output != null)
            {
                // Each writer catches its own exceptions and carries on, so a failing step yields
                // a partial array rather than an exception.
                result = output.toByteArray();
            }
        }
        catch (Exception ex)
        {
            ThrowableExtension.printStackTrace(ex);
        }

        return result;
    }

    private void writeFileHeader()
    {
        try
        {
            if (output != null)
            {
                output.write(signature);
                output.write(intToBytes(fileSize));
                output.write(shortToBytes(reserved1));
                output.write(shortToBytes(reserved2));
                output.write(intToBytes(dataOffset));
            }
        }
        catch (Exception ex)
        {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    private boolean initialize(byte[] data, int imgWidth, int imgHeight)
    {
        rawPixels = data;
        // With width 100 a row takes (100+31)/32*4 = 16 bytes, so a height of 50 gives 16*50+62 =
        // 862 bytes.
        fileSize = (((imgWidth + 31) / 32) * 4 * imgHeight) + dataOffset;
        headerWidth = imgWidth;
        headerHeight = imgHeight;
        rowStride = (((imgWidth * bitCount) + 31) / 32) * 4;

        return true;
    }

    private byte[] intToBytes(int value)
    {
        return new byte[]{
            (byte) (value & 0xFF),
            (byte) ((value >> 8) & 0xFF),
            (byte) ((value >> 16) & 0xFF),
            (byte) ((value >> 24) & 0xFF)
        };
    }

    private void writeInfoHeader()
    {
        try
        {
            if (output != null)
            {
                output.write(intToBytes(infoHeaderSize));
                output.write(intToBytes(headerWidth));
                output.write(intToBytes(headerHeight));
                output.write(shortToBytes(planes));
                output.write(shortToBytes(bitCount));
                output.write(intToBytes(compression));
                output.write(intToBytes(imageSize));
                output.write(intToBytes(xPixelsPerMeter));
                output.write(intToBytes(yPixelsPerMeter));
                output.write(intToBytes(colorsUsed));
                output.write(intToBytes(colorsImportant));
                output.write(palette);
            }
        }
        catch (Exception ex)
        {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    // Rows are written bottom-up as BMP expects
    private void writePixelArray()
    {
        try
        {
            int length;

            for (int row = headerHeight; row > 0; row--)
            {
                // Each pass writes bytes (row-1)*rowStride up to row*rowStride. With height 2 and
                // stride 16, bytes 16..31 go out before 0..15, so the last bitmap row lands first.
                length = ((row - 1) * rowStride) + rowStride;

                for (int idx = ((row - 1) * rowStride); idx < length; idx++)
                {
                    output.write(rawPixels[idx] & 0xff);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("mPOS Core", "BitmapConvertor writePixelArray() : " + ex.toString());
        }
    }

    public byte[] convert(Bitmap bitmap)
    {
        byte[] result;

        if (bitmap != null)
        {
            output = new ByteArrayOutputStream();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Row length in bits is rounded up to a multiple of 32 pixels, so width 100 gives 128
            // bits, matching the 16-byte rowStride computed later.
            rowBits = ((width + 31) / 32) * 4 * 8;
            pixelBits = new byte[rowBits * height];
            packedBits = new byte[(rowBits * height) / 8];
            convertPixels(bitmap, width, height);
            packBits();
            result = buildBmp(this.packedBits, width, height);
            // Clearing output and packedBits lets the next call start a fresh stream; a null
            // bitmap returns null without touching any state.
            output = null;
            packedBits = null;
            width = 0;
            height = 0;
        }
        else
        {
            result = null;
        }

        return result;
    }
}
