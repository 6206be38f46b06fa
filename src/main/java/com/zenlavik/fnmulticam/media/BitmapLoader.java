/*
 * Decodes images and video frames into bitmaps and writes them out as size-limited thumbnails.
 * Each save method creates the parent folder and opens the output file. It then calls an extract
 * or create method for a bitmap that fits the requested box, compresses that bitmap into the file
 * and recycles it. The returned ImageSize keeps the source width, height and, for video, the
 * duration, but its bitmap field is cleared. The extract methods read a video through a platform
 * or FFmpeg metadata retriever, while createImageThumbnail subsamples a still image and applies
 * its EXIF rotation through scaleAndRotate.
 */
package com.zenlavik.fnmulticam.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class BitmapLoader {

    /**
     * Result holder: width and height are the source dimensions before scaling, bitmap holds the
     * scaled image until a save method compresses, recycles and clears it, and file is set to the
     * output only once a bitmap was written.
     */
    public static class ImageSize {
        public Bitmap bitmap;
        public File file;
        public int width;
        public int height;
        public int duration;
        public ImageSize() {
            // -1 marks a duration that was never read, so image thumbnails and videos without a
            // parsable duration keep it.
            duration = -1;
        }
    }

    public static Bitmap loadResourceBitmap(Context context, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Every decode in this class asks for 32-bit ARGB; inPurgeable and inInputShareable are
        // deprecated hints that newer platform versions ignore.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, options);
    }

    /**
     * Scales the bitmap to exactly width x height, which may change its aspect ratio, then rotates
     * it by rotation degrees; since the rotation comes after the scale, a 90 or 270 rotation
     * yields an image height x width in size.
     */
    private static Bitmap scaleAndRotate(Bitmap bitmap, int width, int height, int rotation, boolean bFilter) {
        final Matrix matrix = new Matrix();
        final int nW = bitmap.getWidth();
        final int nH = bitmap.getHeight();
        matrix.setScale(((float) width) / nW, ((float) height) / nH);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, nW, nH, matrix, bFilter);
    }

    public static Bitmap decodeFile(String imagePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public static Bitmap decodeBytes(byte[] data, int offset, int length) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    /**
     * Despite the name, the frame comes from extractVideoFrame, which uses the platform
     * MediaMetadataRetriever. Returns null when no frame could be taken or an IOException occurs.
     */
    public static ImageSize saveVideoThumbnailFfmpeg(File output, String srcFile, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        ImageSize result = null;
        try {
            File folder = output.getParentFile();
            // getParentFile is used directly, so output must have a parent path.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Opening with append false truncates any earlier thumbnail before the frame is
            // extracted, so the file exists even if extraction then fails.
            fos = new FileOutputStream(output, false);
            ImageSize image = BitmapLoader.extractVideoFrame(srcFile, maxWidth, maxHeight);
            if (image != null) {
                if (image.bitmap != null) {
                    image.file = output;
                    image.bitmap.compress(format, quality, fos);
                    // The bitmap is recycled as soon as it is written; callers get back only
                    // dimensions, duration and file.
                    image.bitmap.recycle();
                    image.bitmap = null;
                }
                fos.flush();
                fos.close();
                result = image;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes a frame through FFmpeg and only when duration is above 10000; for shorter durations no
     * frame is taken, the truncated file is closed and null is returned. An IOException also
     * yields null.
     */
    public static ImageSize saveVideoThumbnail(File output, String srcFile, long duration, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        ImageSize image = null;
        try {
            File folder = output.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            fos = new FileOutputStream(output, false);
            if (duration > 10000) {
                image = BitmapLoader.extractFfmpegFrame(srcFile, maxWidth, maxHeight);
            }
            if(image!=null) {
                if (image.bitmap != null) {
                    image.file = output;
                    image.bitmap.compress(format, quality, fos);
                    image.bitmap.recycle();
                    image.bitmap = null;
                }
            }
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            image = null;
        }
        return image;
    }

    public static ImageSize extractVideoFrame(String srcFile, int reqWidth, int reqHeight) throws IOException {
        ImageSize imageSize = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(srcFile);
            ImageSize frame = new ImageSize();
            try {
                // The retriever reports duration in milliseconds as a string; dividing by 1000
                // stores whole seconds, so "12345" becomes 12. A missing or non-numeric value
                // leaves -1.
                String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (timeString != null) {
                    frame.duration = (int) (Long.parseLong(timeString) / 1000);
                }
            } catch (NumberFormatException err) {
            }

            // getFrameAtTime with no argument lets the retriever pick a representative frame; a
            // null frame makes the method return null even if the duration was read.
            Bitmap original = retriever.getFrameAtTime();
            if (original != null) {
                frame.width = original.getWidth();
                frame.height = original.getHeight();
                int newWidth, newHeight;
                // Picks the axis needing the larger shrink so the result fits inside reqWidth x
                // reqHeight with the aspect ratio kept. A 1920x1080 frame with a 320x240 box gives
                // ratios 6 and 4.5, so the else branch sets width 320 and height 1080*320/1920 =
                // 180. Frames smaller than the box are scaled up the same way.
                if ((float) frame.width / reqWidth < (float) frame.height / reqHeight) {
                    newWidth = original.getWidth() * reqHeight / original.getHeight();
                    newHeight = reqHeight;
                } else {
                    newWidth = reqWidth;
                    newHeight = original.getHeight() * reqWidth / original.getWidth();
                }
                frame.bitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
                // createScaledBitmap can return the source itself when the size already matches,
                // and recycling it then would destroy the result.
                if (original != frame.bitmap) {
                    original.recycle();
                }
                imageSize = frame;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable source, is printed and yields null; the finally
            // block releases the retriever on every path.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception err) {
            }
        }
        return imageSize;
    }

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Unreadable files, absent tags, and
	 * normal or mirrored orientations all give 0.
	 */
	public static int getExifRotation(String filename) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filename);
		} catch (IOException e) {
		}

		// First check if an orientation exists in Exif
		// for the media.
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				// Found a valid orientation flag in Exif,
				// convert it to degrees.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				}
			}
		}
		return 0;
	}

    /**
     * Same flow as the video save methods but fed by createImageThumbnail; returns null when the
     * file cannot be decoded or written.
     */
    public static ImageSize saveImageThumbnail(File output, String srcFile, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        ImageSize result = null;
        try {
            File folder = output.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            fos = new FileOutputStream(output, false);
            ImageSize image = BitmapLoader.createImageThumbnail(srcFile, maxWidth, maxHeight);
            if (image != null) {
                if (image.bitmap != null) {
                    image.file = output;
                    image.bitmap.compress(format, quality, fos);
                    image.bitmap.recycle();
                    image.bitmap = null;
                }
                fos.flush();
                fos.close();
                result = image;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same steps as extractVideoFrame but with the FFmpeg retriever; here only a RuntimeException
     * from release is ignored.
     */
    public static ImageSize extractFfmpegFrame(String srcFile, int reqWidth, int reqHeight) {
        ImageSize imageSize = null;
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(srcFile);
            ImageSize frame = new ImageSize();
            try {
                String timeString = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                if (timeString != null) {
                    frame.duration = (int) (Long.parseLong(timeString) / 1000);
                }
            } catch (NumberFormatException err) {
            }

            Bitmap original = retriever.getFrameAtTime();
            if (original != null) {
                frame.width = original.getWidth();
                frame.height = original.getHeight();
                int newWidth, newHeight;
                if ((float) frame.width / reqWidth < (float) frame.height / reqHeight) {
                    newWidth = original.getWidth() * reqHeight / original.getHeight();
                    newHeight = reqHeight;
                } else {
                    newWidth = reqWidth;
                    newHeight = original.getHeight() * reqWidth / original.getWidth();
                }
                frame.bitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
                if (original != frame.bitmap) {
                    original.recycle();
                }
                imageSize = frame;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException err) {
            }
        }
        return imageSize;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, reads only the size; the second
     * decodes a subsampled bitmap that scaleAndRotate then brings to the exact target size.
     */
    public static ImageSize createImageThumbnail(String path, int maxWidth, int maxHeight) {
	    ImageSize result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A non-positive size means the file could not be decoded as an image, and the method
        // returns null without a second decode.
        if (options.outWidth > 0 && options.outHeight > 0) {
            result = new ImageSize();
            result.width = options.outWidth;
            result.height = options.outHeight;
            int newWidth, newHeight;
            // Same fit-inside rule as the video frames. A 4000x3000 photo with a 400x400 box gives
            // ratios 10 and 7.5, hence 400x300 and inSampleSize 10. The decoder rounds that down
            // to the power of two 8 and decodes 500x375 before the final scale.
            if ((float) options.outWidth / maxWidth < (float) options.outHeight/ maxHeight) {
                newWidth = options.outWidth * maxHeight / options.outHeight;
                newHeight = maxHeight;
                float f =  (float) options.outHeight / newHeight;
                // For sources smaller than the box f is below 1, so the sample size is clamped to
                // 1; the full image is decoded and then scaled up.
                options.inSampleSize = (f < 1.f) ? 1 : (int) f;

            } else {
                newWidth = maxWidth;
                newHeight = options.outHeight * maxWidth / options.outWidth;
                float f =  (float) options.outWidth / newWidth;
                options.inSampleSize = (f < 1.f) ? 1 : (int) f;
            }
            options.inJustDecodeBounds = false;
            Bitmap original = BitmapFactory.decodeFile(path, options);
            if (original != null) {
                // Rotation is applied after scaling, so a 90 or 270 degree photo gives a bitmap of
                // newHeight x newWidth, while result.width and height keep the unrotated source
                // size.
                int rotation = getExifRotation(path);
                result.bitmap = scaleAndRotate(original, newWidth, newHeight, rotation, true);
                if (original != result.bitmap) {
                    original.recycle();
                }
            }
        }
        return result;
    }

}
