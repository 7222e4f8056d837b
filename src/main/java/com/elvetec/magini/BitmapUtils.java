/*
 * Decodes local image files at reduced size, turns and scales them, and centres them on a white
 * canvas sized by an aspect ratio for upload. The public checkPhoto works out target bounds from
 * the file header when none are given, then hands off to the private checkPhoto, which decodes
 * through decodeFile, rotates and scales with scaleToWidth and scaleToHeight. isBigEnough reads
 * only the header to test the pixel count and an aspect of at most 2:1.
 */
package com.elvetec.magini;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils {
    public static boolean isBigEnough(Context context, String file) {
        boolean result = false;
        try {
            final int minPixels = Constants.MIN_HEIGHT * Constants.MIN_WIDTH;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            int imagePixels = options.outHeight * options.outWidth;
            // Needs at least 540000 pixels (600 x 900) and neither side more than twice the other:
            // 800 x 700 passes, 2000 x 900 fails because 2000 > 1800; an IOException leaves false.
            result = imagePixels >= minPixels && options.outHeight <= options.outWidth * 2 && options.outWidth <= options.outHeight * 2;
        } catch (IOException ignored) {
        }
        return result;
    }

    private static boolean isLandscape(Bitmap in) {
        return in != null && in.getWidth() > in.getHeight();
    }

    /**
     * Decodes at about the bounds width, turns portrait images a quarter turn so they lie
     * landscape, adds the caller's rotation, then scales toward the bounds.
     */
    private static Bitmap checkPhoto(Context context, Rect photoBounds, String file, int rotate) {
        Bitmap in = decodeFile(context, photoBounds.width(), file);

        if (in == null) return null;

        if (!isLandscape(in)) {
            Matrix m = new Matrix();
            m.postRotate(-90);
            in = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), m, true);
        }

        if (rotate != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotate);
            in = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), m, true);
        }

        // Shrinks to the bounds width if wider, shrinks a portrait image to the bounds height, and
        // grows a landscape image to the bounds width or height if short. For bounds 1200 x 800
        // and a 1600 x 900 image: width scaling gives 1200 x 675, then height scaling by 800/675
        // gives about 1422 x 800.
        if (photoBounds.width() > 0) {
            if (in.getWidth() > photoBounds.width()) {
                in = scaleToWidth(photoBounds, in);
            }
            if (!isLandscape(in)) {
                if (in.getHeight() > photoBounds.height())
                    in = scaleToHeight(photoBounds, in);
            }
            if (isLandscape(in)) {
                if (in.getWidth() < photoBounds.width()) {
                    in = scaleToWidth(photoBounds, in);
                }
            }
            if (isLandscape(in)) {
                if (in.getHeight() < photoBounds.height()) {
                    in = scaleToHeight(photoBounds, in);
                }
            }
        }

        return in;
    }

    public static Bitmap checkPhoto(Context context, String file, int rotate, Rect bounds, Rect sizeForRatio) {
        // Width over height of the ratio rectangle; Constants.ratioRect gives 3 / 2 = 1.5.
        float ratio = (float) sizeForRatio.width() / sizeForRatio.height();
        Log.i("MAGINI", String.format("Size [%s,%s] Ratio = %s", sizeForRatio.width(), sizeForRatio.height(), ratio));
        Bitmap out = null, finalImage;
        Bitmap b = null;
        if (!TextUtils.isEmpty(file)) {
            // Bounds with no width are worked out from the image header and the ratio.
            if (bounds.width() <= 0) {
                Rect photoSize = new Rect(0, 0, 0, 0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    FileInputStream fis = new FileInputStream(file);
                    BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                    photoSize = new Rect(0, 0, options.outWidth, options.outHeight);
                } catch (IOException e) {
                    return null;
                }

                // With ratio 1.5: a 3000-wide image gives 1200 x 800; a 1000 x 800 image gives
                // 1000 x 666; a 900 x 1000 image keeps height 1000 and gets width 1500.
                int w = photoSize.width(), h = photoSize.height();
                Rect newbounds = new Rect(0, 0, 0, 0);


                if (w > Constants.MAX_WIDTH) {//Linkerbladzijde groter dan 1200, dan verkleinen
                    newbounds.right = Constants.MAX_WIDTH;
                    newbounds.bottom = (int) (Constants.MAX_WIDTH / ratio);
                } else {//Linkerbladzijde kleiner dan 1200 --> Blijft ongewijzigd
                    if (w > h) {
                        newbounds.right = w;
                        newbounds.bottom = (int) (w / ratio);
                    } else {
                        newbounds.bottom = h;
                        newbounds.right = (int) (h * ratio);
                    }
                }
                bounds = newbounds;
            }
            // b can be null when decoding fails; a white canvas of the bounds size is still
            // returned.
            b = checkPhoto(context, bounds, file, rotate);
        }
        // Empty bounds, as with no file, give null: a bitmap needs a width and a height.
        if (bounds.height() > 0 && bounds.width() > 0) {
            Log.i("MAGINI", String.format("Bounds zijn [%s, %s]", bounds.width(), bounds.height()));

            finalImage = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(finalImage);
            c.drawColor(Color.WHITE);
            // Landscape images are centred both ways and others only horizontally, top-aligned; a
            // negative offset, as for a 1422-wide image on a 1200-wide canvas, crops both edges
            // equally.
            if (b != null) {
                if (b.getWidth() > b.getHeight()) {
                    int paddingH = (bounds.height() - b.getHeight()) / 2;

                    c.drawBitmap(b, (bounds.width() - b.getWidth()) / 2, paddingH, null);
                } else {
                    c.drawBitmap(b, (bounds.width() - b.getWidth()) / 2, 0, null);
                }
            }

            out = finalImage;
        }

        return out;
    }

    public static Bitmap photoForUpload(Context context, String file, int rotate) {
        // Empty bounds make checkPhoto size the result from the file at a 3:2 ratio.
        return checkPhoto(context, file, rotate, new Rect(0, 0, 0, 0), Constants.ratioRect);
    }

    public static Bitmap coverForUpload(Context context, String file, int rotate, Rect sizeForRatio) {
        return checkPhoto(context, file, rotate, new Rect(0, 0, 0, 0), sizeForRatio);
    }

    public static Bitmap scaleToHeight(Rect photoBounds, Bitmap in) {
        int newHeight;
        float scaleFactor;
        newHeight = photoBounds.height();

        // One factor for both axes keeps the aspect ratio; 675 to 800 high is a factor of about
        // 1.185.
        scaleFactor = (float) newHeight / (in.getHeight());

        Matrix m = new Matrix();
        m.postScale(scaleFactor, scaleFactor);
        in = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), m, true);

        return in;
    }

    public static Bitmap scaleToWidth(Rect photoBounds, Bitmap in) {
        int newWidth;
        float scaleFactor;

        newWidth = photoBounds.width();

        // One factor for both axes keeps the aspect ratio, so the height follows the width.
        scaleFactor = (float) newWidth / (in.getWidth());

        Matrix m = new Matrix();
        m.postScale(scaleFactor, scaleFactor);
        in = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), m, true);

        return in;
    }

    /**
     * Reads the file twice: first only the header for its size, then the pixels with a
     * power-of-two sample size; returns null if either read fails.
     */
    public static Bitmap decodeFile(Context context, int IMAGE_MAX_SIZE, String f) {
        Bitmap b = null;

        //Decode image size
        try {
            FileInputStream fis = null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            try {
                fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }

            int scale = 1;
            if (IMAGE_MAX_SIZE > 0) {
                if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                    // Picks the power of two nearest the needed shrink: for a 3000-pixel side and
                    // IMAGE_MAX_SIZE 1200, 1200/3000 = 0.4, log(0.4)/log(0.5) is about 1.32,
                    // rounded to 1, so scale 2 gives 1500, which can stay above the limit.
                    scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
                }
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            try {
                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null, o2);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

}
