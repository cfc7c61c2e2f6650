package manager;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import manifest.PermissionInfo;
import permission.Permission;
import util.ManifestInfo;

public final class PermissionManager {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private PermissionManager() {
    }

    /** Whether every permission of the list is granted (below its first version, its older ones). */
    public static boolean checkGranted(Context context, List<Permission> permissions) {
        for (Permission permission : permissions) {
            if (!permission.isGrantedPermission(context, true)) {
                return false;
            }
        }
        return true;
    }

    /** Reads the package name and the uses-permission entries of the AndroidManifest.xml at the asset cookie. */
    public static ManifestInfo parseManifest(Context context, int cookie) throws IOException, XmlPullParserException {
        ManifestInfo info = new ManifestInfo();
        try (XmlResourceParser parser = context.getAssets().openXmlResourceParser(cookie, "AndroidManifest.xml")) {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("manifest".equals(parser.getName())) {
                    info.packageName = parser.getAttributeValue(null, "package");
                } else if ("uses-permission".equals(parser.getName())) {
                    info.permissions.add(new PermissionInfo(parser.getAttributeValue(ANDROID_NAMESPACE, "name")));
                }
            }
        }
        return info;
    }
}
