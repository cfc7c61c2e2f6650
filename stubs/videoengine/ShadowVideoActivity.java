// Stand-in for the native video engine behind VideoActivity's native methods (a renderer, not
// rebuilt here): it counts the frames it is given and lists a disc's playlists.
package videoengine;

import java.io.File;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.zalvilio.flutter.VideoActivity;

@Implements(VideoActivity.class)
public class ShadowVideoActivity extends ShadowNativeActivity {
    public static volatile long frames;

    @Implementation
    protected static void _doFrame(long frameTimeNanos) {
        frames++;
    }

    /** The .mpls files of the disc's BDMV/PLAYLIST folder; path is the disc, its BDMV folder or a file in it. */
    @Implementation
    protected static String[] _showPlaySelection(String path) {
        File file = new File(path);
        File bdmv = file.isFile() ? file.getParentFile() : new File(file, "BDMV").isDirectory() ? new File(file, "BDMV") : file;
        String[] names = new File(bdmv, "PLAYLIST").list((dir, name) -> name.toLowerCase().endsWith(".mpls"));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }
}
