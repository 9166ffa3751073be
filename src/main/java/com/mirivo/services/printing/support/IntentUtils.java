package com.mirivo.services.printing.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a SEND or SEND_MULTIPLE intent carries: its texts (EXTRA_TEXT) and its streams
 * (EXTRA_STREAM) as local file paths.
 */
public class IntentUtils {
    private static final String TAG = "IntentUtils";

    private IntentUtils() {
    }

    /**
     * EXTRA_TEXT as one text or as a list of texts. Null and empty texts are left out.
     */
    public static List<String> extractTextsFromIntent(Context context, Intent intent) {
        List<String> texts = new ArrayList<>();
        Bundle extras = intent.getExtras();
        Object extra = extras == null ? null : extras.get(Intent.EXTRA_TEXT);
        if (extra instanceof List) {
            for (Object text : (List<?>) extra) {
                if (text != null && !TextUtils.isEmpty(text.toString())) {
                    texts.add(text.toString());
                }
            }
        } else if (extra != null && !TextUtils.isEmpty(extra.toString())) {
            texts.add(extra.toString());
        }
        return texts;
    }

    public static boolean isThereTextsInIntent(Context context, Intent intent) {
        return !extractTextsFromIntent(context, intent).isEmpty();
    }

    /**
     * The local path of the (first) EXTRA_STREAM, or null when there is none or it cannot be read.
     */
    public static String extractFileFromIntent(Context context, Intent intent) {
        List<String> files = extractFilesFromIntent(context, intent);
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * Local paths of EXTRA_STREAM, one Uri or a list of them. A file:// Uri gives its path; a
     * content:// Uri is copied into the cache dir (the external one when mounted). Streams that
     * cannot be read are left out.
     */
    public static List<String> extractFilesFromIntent(Context context, Intent intent) {
        List<String> files = new ArrayList<>();
        Bundle extras = intent.getExtras();
        Object extra = extras == null ? null : extras.get(Intent.EXTRA_STREAM);
        List<Uri> uris = new ArrayList<>();
        if (extra instanceof Uri) {
            uris.add((Uri) extra);
        } else if (extra instanceof List) {
            for (Object uri : (List<?>) extra) {
                if (uri instanceof Uri) {
                    uris.add((Uri) uri);
                }
            }
        }
        for (Uri uri : uris) {
            if (!"content".equals(uri.getScheme())) {
                files.add(uri.getPath());
                continue;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                File dir = externalMemoryAvailable() ? context.getExternalCacheDir() : null;
                if (dir == null) {
                    dir = context.getCacheDir();
                }
                File file = File.createTempFile("shared_", null, dir);
                FileUtils.copyInputStreamToFile(in, file);
                files.add(file.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "Cannot read " + uri, e);
            }
        }
        return files;
    }

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
