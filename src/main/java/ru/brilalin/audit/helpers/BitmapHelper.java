/*
 * Shrinks and rotates photos stored as files. compressBitmapFile decodes the file through
 * decodeSampledBitmapFromUri. That method picks a power-of-two sample size from the image bounds,
 * decodes in RGB_565 and rotates by the MediaStore orientation that getOrientation reads. The
 * result is re-encoded as JPEG into a temporary file, which then replaces the original. Failures
 * are printed and sent to Crashlytics rather than thrown. A null bitmap leaves the file untouched.
 */
package ru.brilalin.audit.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;

public class BitmapHelper {

    /**
     * quality is the JPEG quality 0 to 100 passed to Bitmap.compress. reqSize bounds the shorter
     * side of the decoded image from below.
     */
    public static void compressBitmapFile(Context context, String filePath, int reqSize, int quality) {
        File file = new File(filePath);
        Uri fileUri = AndroidDeviceUtils.INSTANCE.getUriFromFile(file);

        Bitmap bitmap = decodeSampledBitmapFromUri(context, fileUri, reqSize);
        if (bitmap != null) {
            FileOutputStream out = null;
            File tmpFile = new File(filePath + ".tmp");

            try {
                // The JPEG is written to a temporary file beside the original, which is replaced
                // only after the write succeeds.
                out = new FileOutputStream(tmpFile, false);

                boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                // When compress returns false, the original file stays in place and the finally
                // block deletes the partial temporary file.
                if (!result) {
                    Crashlytics.setString("KEY_CRASHLYTICS_TAKE_PHOTO_TAG", "Compress photo error. User id:" + DataManager.INSTANCE.getUserIdentifier());
                    Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
                    Crashlytics.logException(new Exception("Compress photo error. User id:" + DataManager.INSTANCE.getUserIdentifier()));
                } else {
                    // The stream is closed and nulled before the rename, so the data is flushed
                    // and the finally block does not close it twice.
                    out.close();
                    out = null;
                    if (!tmpFile.renameTo(file)) {
                        throw new IOException("Unable to replace photo file " + filePath);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                // After a successful rename the temporary path no longer exists, so this only
                // removes leftovers from failed writes.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // The bitmap is recycled on every path, since this method is its only user.
                bitmap.recycle();
            }
        }
    }

    @Nullable
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri fileUri, int reqSize) {
        try {
            // decode size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream imageStream = context.getContentResolver().openInputStream(fileUri);
            BitmapFactory.decodeStream(imageStream, null, options);
            if (imageStream != null) {
                imageStream.close();
            }
            //attempt to decode with size
            int scale = 1;
            int w = options.outWidth;
            int h = options.outHeight;

            // The scale doubles while both halves still reach reqSize. For example, 4000x3000 with
            // reqSize 800 passes at 2000x1500 and gives scale 2. It then fails at 1000x750 on the
            // height, so the decode is about 2000x1500. If the bounds pass fails, outWidth is -1
            // and a positive reqSize leaves scale at 1.
            while (true) {
                //if not fit break
                if (w / 2 < reqSize || h / 2 < reqSize) break;
                scale *= 2;
                w /= 2;
                h /= 2;
            }
            // если 20 то присит 16 и т.п.
            // use scale value
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, and it has no alpha.
            options2.inPreferredConfig = Bitmap.Config.RGB_565;  //This to have the same quality image

            InputStream imageStream2 = context.getContentResolver().openInputStream(fileUri);
            Bitmap resultBitmap = BitmapFactory.decodeStream(imageStream2, null, options2);
            if (imageStream2 != null) {
                imageStream2.close();
            }

            //rotate
            int orientation = getOrientation(context, fileUri);

            //rotate if needed
            if (orientation > 0) {
                // Only a positive orientation rotates the image. Both -1 from getOrientation and 0
                // leave the bitmap as decoded.
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                Bitmap rotatedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(),
                                                           resultBitmap.getHeight(), matrix, true);
                // The unrotated copy is freed once the rotated one exists.
                resultBitmap.recycle();
                resultBitmap = rotatedBitmap;
            }

            // return single option with RGB_565 QTY
            return resultBitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            return null;
        }
    }

    /**
     * Queries only the ORIENTATION column and returns the value in the first row. It returns -1
     * when the query gives no cursor, no row or no column.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                                                           new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                                                           null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() == Boolean.TRUE && cursor.getColumnCount() > 0) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }
}
