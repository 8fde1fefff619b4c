/*
 * Static Android helpers used across the UI layer: network and display queries, soft-keyboard
 * control, timestamps and title casing, MIME and manifest lookups, file URIs and reflective calls.
 * The longest path is the image download. It enqueues a request with the system DownloadManager,
 * then polls that request from a new background thread, reporting percentages and then completion
 * to an OnFileDownloadProgressListener. Several helpers cast the given Context to Activity, so
 * they need an Activity rather than an application context. No state is kept between calls.
 * startVoiceVideoCall goes through invokeMethod, so the call module is reached by class name at
 * run time.
 */
package com.norrerex.uisdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnFileDownloadProgressListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalFunctionsUtil {

    /**
     * Returns true only when a ConnectivityManager exists and reports an active network that is
     * connected or connecting; a missing service or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static String getCurrentTimeStamp() {
        Date date = Calendar.getInstance().getTime();
        // The pattern yields the date and time with milliseconds and a numeric offset. The zone is
        // forced to UTC on the next line, so the offset is always +0000, and the return step turns
        // it into Z, giving a result that ends like ".123Z".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date).replace("+0000", "Z");
    }

    /**
     * Upper-cases the first letter of each run of ASCII letters and lower-cases the rest, leaving
     * other characters in place; null or empty input comes back unchanged. Example: "hELLO
     * wORLD-abc1def" becomes "Hello World-Abc1Def", since the hyphen and the digit both end a run.
     */
    public static String capitalizeTitle(String toBeCapitalized) {
        String capitalizedString = toBeCapitalized;
        if (capitalizedString != null && !capitalizedString.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(capitalizedString);
            while (m.find()) {
                // appendReplacement copies the text between matches into buf ahead of each
                // rewritten word, and appendTail adds whatever follows the last match.
                m.appendReplacement(buf, m.group(1).toUpperCase() + m.group(2).toLowerCase());
            }
            capitalizedString = m.appendTail(buf).toString();
        }
        return capitalizedString;
    }

    /**
     * Casts to Activity, so any other context throws ClassCastException; reads the default
     * display's width in pixels through the window's WindowManager.
     */
    public static int getDisplayMetricsWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Same lookup as the width helper, with the same Activity requirement, returning the height in
     * pixels.
     */
    public static int getDisplayMetricsHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Hides the keyboard only when the Activity has a focused view, because the window token is
     * taken from that view; with nothing focused it does nothing.
     */
    public static void hideKeyboard(Context context) {
        View focusedView = ((Activity) context).getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) (context)
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Like hideKeyboard but takes the token from the given view, for dialogs whose views are not
     * the Activity's current focus; a null view does nothing.
     */
    public static void hideKeyboardInDialog(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) (context)
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Toggles the soft input without a window token: a shown keyboard is hidden, and a hidden one
     * may be shown implicitly.
     */
    public static void hideKeyboardInDialog(Context context) {
        InputMethodManager imm = (InputMethodManager) (context)
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Toggles with SHOW_FORCED on the focused view's window, so calling it while the keyboard is
     * already up hides it; with nothing focused nothing happens.
     */
    public static void showKeyboard(Context context) {
        View focusedView = ((Activity) context).getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) (context)
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Same forced toggle as showKeyboard, using the given view's token; a null view does nothing.
     */
    public static void showKeyboardInDialog(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) (context)
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    public static int getStatusBarHeight(Resources resources) {
        // Computes rather than reads the status bar height: a fixed 24 dp times the screen
        // density, truncated, so density 2.75 gives 66 px.
        return (int) (24 * resources.getDisplayMetrics().density);
    }

    /**
     * Creates a new Typeface from the app's assets on every call; the asset must exist at that
     * path or createFromAsset throws.
     */
    public static Typeface getFontIconTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fontIcons/fontawesome-webfont.ttf");
    }

    /**
     * Above API 19 the URI comes from FileProvider with authority "<package>.provider", which
     * needs a matching provider declared in the manifest. The package name comes from the
     * Norrerex context, not the argument. Older versions get a plain file URI.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT > 19) {
            uri = FileProvider.getUriForFile(context, Norrerex.getInstance().getContext()
                    .getPackageName() + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Saves a message's image attachment to <external storage>/<app label>/<saved-images
     * string>/<message id>.jpg through DownloadManager. Nothing is started when the download
     * service is missing. Listener callbacks run on the polling thread, not the UI thread.
     */
    public static void downloadImageFromDownloadManager(Context context, final int itemPosition, Message message, final OnFileDownloadProgressListener listener) {
        String appName;
        // Makes sure the utils singleton is initialized
        NorrerexUtils.getInstance();
        String saveFolderpath = Environment.getExternalStorageDirectory().toString();
        // The app label becomes the folder name, with Images used when the label is null.
        if (context.getApplicationInfo().loadLabel(context.getPackageManager()) != null)
            appName = (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
        else
            appName = "Images";
        String dirPath = saveFolderpath + "/" + appName + "/" + context.getString(R.string.pm_saved_images);
        File imagesDir = new File(dirPath);
        // The parent is created before the images folder because mkdir makes only one level and
        // does not create missing parents.
        if (!imagesDir.exists()) {
            File dir = new File(saveFolderpath + "/" + appName);
            dir.mkdir();
            imagesDir.mkdir();
        }
        DownloadManager.Request request;
        request = new DownloadManager.Request(Uri.parse(message.getAttachmentImageUrl()));
        // The title is the text after the last slash, e.g. ".../media/photo.png" gives
        // "photo.png"; a URL without any slash gives the whole string, as lastIndexOf returns -1
        // and the substring starts at 0.
        request.setTitle(message.getAttachmentImageUrl().substring(message.getAttachmentImageUrl().lastIndexOf("/") + 1));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        // This path is relative to the public external storage root and matches dirPath, so the
        // file lands in the folder prepared above.
        request.setDestinationInExternalPublicDir("/" + appName + "/" + context.getString(R.string.pm_saved_images),
                message.getId() + ".jpg");

        // Stays 1 when the message's size is not a decimal integer string, which keeps the divisor
        // in the progress formula nonzero.
        int totalFileSize = 1;
        try {
            totalFileSize = Integer.parseInt(message.getFileSize());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            // enqueue returns the id that every poll in the thread filters on.
            final long downloadId = manager.enqueue(request);
            // Copied into a final local so the anonymous Runnable can capture it.
            final int finalTotalFileSize = totalFileSize;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isDownloading = true;
                    // Each pass re-queries the download's row; pending, running and paused states
                    // keep the loop going, and only success, failure or a missing row ends it.
                    while (isDownloading) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = manager.query(query);
                        // A download cancelled from its notification has no row any more.
                        if (!c.moveToFirst()) {
                            c.close();
                            break;
                        }
                        int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long downloadedSize = c.getLong(sizeIndex);
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // A failed download ends the polling too; the listener then finds no saved file.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            isDownloading = false;
                        }
                        // In long, as a file over 21 MB overflows an int; a size reported as 0 shows 0.
                        int progress = finalTotalFileSize > 0 ? (int) (downloadedSize * 100 / finalTotalFileSize) : 0;
                        if (listener != null)
                            listener.onProgressUpdate(itemPosition, progress);
                        c.close();
                    }
                    // Called exactly once, after the loop ends, whether by success, failure or
                    // removal of the row.
                    if (listener != null)
                        listener.onComplete(itemPosition);
                }
            }).start();
        }
    }

    /**
     * Converts bytes to megabytes as a float, e.g. 3,145,728 bytes gives 3.0; File.length returns
     * 0 for a missing file, so that case gives 0.
     */
    public static float getFileSize(String filepath) {
        File file = new File(filepath);
        return (file.length() / (1024 * 1024f));
    }

    public static String getMaxFileSizeError(Context context, int size) {
        // String.format fills the size into the pm_file_size_limit resource, which is expected to
        // hold one integer placeholder.
        return String.format(context.getResources().getString(R.string.pm_file_size_limit), size);
    }

    public static String getMimeType(String filePath) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(filePath).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null || mimeType.isEmpty()) {
            // The fallbacks are tested in this order, so a path containing both ".jpg" and "mp4"
            // is reported as image/jpeg.
            if (filePath.toLowerCase().contains(".jpg")) {
                mimeType = "image/jpeg";
            } else if (filePath.toLowerCase().contains("mp4")) {
                mimeType = "video/mp4";
            } else if (filePath.toLowerCase().contains("mp3")) {
                mimeType = "audio/mpeg";
            } else {
                mimeType = "image/*";
            }
        }
        return mimeType;
    }

    /**
     * Reads a string from this app's manifest meta-data. It returns null when there is no
     * meta-data bundle, the key is missing, the value is not a string, or the package lookup
     * fails.
     */
    public static String getMetaDataValue(Context context, String metaKey) {
        String metaData = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
                metaData = bundle.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * Reads an int from manifest meta-data; Bundle.getInt returns 0 for a missing key, so 0 is
     * mapped to null, which means a stored 0 also reads as null.
     */
    public static Integer getMetaDataValueForResources(Context context, String metaKey) {
        Integer metaData;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                metaData = bundle.getInt(metaKey);
                if (metaData == 0)
                    metaData = null;
            } else
                metaData = null;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * Returns the icon resource id from this app's ApplicationInfo, or 0 when the package lookup
     * fails.
     */
    public static int getLauncherIcon(Context context) {
        int icon = 0;
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            icon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return icon;
    }

    /**
     * Matches the service's class name against each running service the ActivityManager lists; on
     * newer Android versions getRunningServices lists only the caller's own services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
    public static Object invokeMethod(String className, String methodName, Bundle bundle) {
        Object invoke = null;
        if (className == null)
            return invoke;
        try {
            Class<?> targetClass = Class.forName(className);
            Object instance = targetClass.newInstance();
            Method method = targetClass.getDeclaredMethod(methodName, Bundle.class);
            invoke = method.invoke(instance, bundle);

        } catch (final ClassNotFoundException | IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            Logcat.d("Class Loader ", "Exception: " + e.getMessage());
        } catch (NoSuchMethodException |
                NullPointerException e) {
            Logcat.d("Class Loader", "NoSuchMethodException " + e.getMessage());
        } catch (InvocationTargetException e) {
            Logcat.d("Class Loader", "InvocationTargetException " + e.getMessage());
        }
        return invoke;
    }

    /**
     * Does nothing when calls are disabled in NorrerexUI or either argument is null. The target
     * is reached only by name, so this compiles without that class. The bundle keys are what
     * initiateCall receives.
     */
    public static void startVoiceVideoCall(String callType, User user) {
        if (!NorrerexUI.getInstance().isVideoVoiceCallEnabled())
            return;

        try {
            if (callType != null && user != null) {
                Bundle bundle = new Bundle();
                bundle.putString("call_type", callType);
                bundle.putParcelable("user_model", user);
                GlobalFunctionsUtil.invokeMethod("com.norrerex.callsdk.utils.CallUtils",
                        "initiateCall", bundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
