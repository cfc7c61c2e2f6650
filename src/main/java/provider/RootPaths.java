package provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** The roots of the manifest's file provider for an authority, read from its paths XML. */
public final class RootPaths {
    public final String authority;
    public final HashMap<String, File> roots = new HashMap<>();

    private RootPaths(String authority) {
        this.authority = authority;
    }

    public static RootPaths from(Context context, String authority) {
        RootPaths rootPaths = new RootPaths(authority);
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            if (parser == null) {
                throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            }
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File target;
                switch (parser.getName()) {
                    case "files-path":
                        target = context.getFilesDir();
                        break;
                    case "cache-path":
                        target = context.getCacheDir();
                        break;
                    case "external-path":
                        target = Environment.getExternalStorageDirectory();
                        break;
                    case "external-files-path":
                        target = context.getExternalFilesDir(null);
                        break;
                    default:
                        target = null;
                }
                String path = parser.getAttributeValue(null, "path");
                if (target != null) {
                    rootPaths.roots.put(parser.getAttributeValue(null, "name"),
                            new File(target, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return rootPaths;
    }

    /** Whether path is rootPath itself or lies under it. */
    public static boolean isInRoot(String path, String rootPath) {
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }
}
