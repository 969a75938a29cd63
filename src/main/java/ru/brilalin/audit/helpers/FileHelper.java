package ru.brilalin.audit.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.brilalin.audit.R;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;

/**
 * File utilities for photo and audio attachments. Files the app creates are kept in the app's
 * external "Pictures" files directory, or in filesDir/Pictures when external storage is not
 * available; the FileProvider paths must cover both, because the files are handed to the camera
 * and the crop screen through AndroidDeviceUtils.getUriFromFile.
 */
public class FileHelper {

    private static final String PICTURES_DIRECTORY = Environment.DIRECTORY_PICTURES;
    private static final String MIME_TYPE_IMAGES = "image/*";

    /**
     * A null path or a missing file is ignored.
     */
    public static boolean deleteFile(@Nullable String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * A file: uri gives its path. The content of a content: uri is copied into a new file in the
     * app's storage and that file's path is returned: callers compress the file in place and
     * share it through the FileProvider, so it must be the app's own file, never the user's
     * gallery original. Null when the uri cannot be read.
     */
    @Nullable
    public static String getRealFilePathFromURI(@Nullable Context context, @Nullable Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }

        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File file = createFile(context, getExtension(context, uri));
            copy(in, file);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Copies src over dst. A failure is printed and leaves dst as far as it got.
     */
    public static void copy(File src, File dst) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            copy(in, dst);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A new empty JPEG file named after the current time, for the camera to write into.
     */
    public static File createImageFile(Context context) throws IOException {
        return createFile(context, ".jpg");
    }

    /**
     * Same as createImageFile, for callers that cannot handle the exception (the crop output):
     * if the file cannot be created, a not yet existing file in the same directory is returned.
     */
    public static File createTempFile(Context context) {
        try {
            return createImageFile(context);
        } catch (IOException e) {
            e.printStackTrace();
            return new File(getStorageDirectory(context), newFileName() + ".jpg");
        }
    }

    /**
     * Starts a chooser between the gallery (any app that returns an image) and the camera, whose
     * result comes to fragment.onActivityResult under requestCode. The camera writes into the
     * returned file; the gallery returns a uri in the result data instead. The file is prepared
     * even without a camera app, because the caller only reads the result while it holds it.
     * Returns null when the file could not be created (the chooser then offers only the gallery).
     */
    @Nullable
    public static File showGetImageChooser(Activity activity, Fragment fragment, int requestCode) {
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.setType(MIME_TYPE_IMAGES);
        getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooserIntent = Intent.createChooser(getImageIntent, activity.getString(R.string.image_selection));

        File photoFile = null;
        try {
            photoFile = createImageFile(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (photoFile != null && takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            Uri photoUri = AndroidDeviceUtils.INSTANCE.getUriFromFile(photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // On API level 21 and below the grant flags only reach the camera through ClipData.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent.setClipData(ClipData.newRawUri("", photoUri));
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        }

        fragment.startActivityForResult(chooserIntent, requestCode);
        return photoFile;
    }

    /**
     * The MIME type for the url's file extension (case-insensitive), or null when the extension is
     * missing or unknown.
     */
    @Nullable
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    private static File createFile(Context context, String suffix) throws IOException {
        return File.createTempFile(newFileName(), suffix, getStorageDirectory(context));
    }

    private static String newFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "IMG_" + timeStamp + "_";
    }

    private static File getStorageDirectory(Context context) {
        File directory = context.getExternalFilesDir(PICTURES_DIRECTORY);
        if (directory == null) {
            directory = new File(context.getFilesDir(), PICTURES_DIRECTORY);
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private static String getExtension(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        return extension != null ? "." + extension : ".jpg";
    }

    private static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst, false);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static void closeQuietly(@Nullable InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
