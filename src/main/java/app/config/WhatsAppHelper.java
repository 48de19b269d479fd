/*
 * Checks whether WhatsApp already has one of this app's sticker packs, by asking that app's
 * whitelist content provider, and whether a package is installed and enabled.
 */
package app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public class WhatsAppHelper {
    /**
     * Returns true when the given app is missing or disabled, so there is nothing to add to; false
     * when it has no whitelist provider or returns no row; otherwise true only when the result
     * column is 1. The query carries StickerPackActivity.stickerAuthority, so that activity's
     * onCreate must have run.
     */
    public static boolean isWhitelisted(Context context, String identifier, String whatsAppPackage) {
        PackageManager packageManager = context.getPackageManager();
        if (!isPackageEnabled(whatsAppPackage, packageManager)) {
            return true;
        }
        String providerAuthority = whatsAppPackage + ".provider.sticker_whitelist_check";
        if (packageManager.resolveContentProvider(providerAuthority, PackageManager.GET_META_DATA) == null) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme("content").authority(providerAuthority).appendPath("is_whitelisted").appendQueryParameter("authority", StickerPackActivity.stickerAuthority)
                .appendQueryParameter("identifier", identifier).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
            }
            return false;
        }
    }

    /**
     * An uninstalled package throws NameNotFoundException and counts as not enabled.
     */
    public static boolean isPackageEnabled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return applicationInfo.enabled;
            }
            return false;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }
}
