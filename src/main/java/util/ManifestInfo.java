package util;

import java.util.ArrayList;

import manifest.PermissionInfo;

/** What PermissionManager.parseManifest read from a manifest: its package and its uses-permission entries. */
public final class ManifestInfo {

    public String packageName;

    public final ArrayList<PermissionInfo> permissions = new ArrayList<>();
}
