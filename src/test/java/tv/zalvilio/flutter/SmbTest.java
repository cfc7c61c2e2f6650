package tv.zalvilio.flutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import com.google.gson.Gson;
import dartapi.DartApiServer;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.*;
import java.util.function.Predicate;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import tv.zalvilio.flutter.utile.storage.*;

/** Local folders and .ci/smbd's shares through the talk channel; the API stand-in gets what is sent. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    static final String ROOT = System.getenv("SMB_ROOT"), USER = "smb://smbuser:smbpass@127.0.0.1/private/";
    static final String TALK = "tv.zalvilio.flutter/talk";
    static DartApiServer api;
    final Application app = RuntimeEnvironment.getApplication();
    final String run = "t" + System.nanoTime(), priv = USER + run + "/", pub = "smb://127.0.0.1/public/" + run + "/";
    DartExecutor dart;

    @BeforeClass
    public static void startApi() throws Exception {
        api = DartApiServer.start(7072);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void start() {
        api.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    static File film(String dir, String name, long mib) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(mib << 20); } // sparse
        return f;
    }

    /** Makes films (videos over 128 MiB, a disc index under BDMV), whose paths it returns, and what is none. */
    static Set<String> films(String dir, String prefix) throws Exception {
        Set<String> found = new TreeSet<>(Set.of(prefix + "Disc/BDMV/index.bdmv"));
        for (int i = 0; i < 30; i++) found.add(prefix + film(dir, i + ".mkv", 129).getName());
        for (String f : new String[] {"Disc/BDMV/index.bdmv", "Disc/index.bdmv", "small.mp4", "a-sample.mkv", ".h/b.mkv"})
            film(dir, f, f.startsWith("D") ? 0 : f.startsWith("s") ? 128 : 200);
        return found;
    }

    Object talk(String method, Object args) throws Exception {
        DartExecutor.Reply reply = dart.call(TALK, method, args);
        for (int i = 0; i < 1500 && !reply.done; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        return reply.value;
    }

    List<DartApiServer.Request> await(Predicate<List<DartApiServer.Request>> done) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<DartApiServer.Request> got = api.await(done, 100);
            if (got != null) return got;
        }
        throw new AssertionError("not sent: " + api.requests());
    }

    /** The films of this run posted by detectFile, once they and the closing empty POST are in (posts overlap). */
    Set<String> detect(List<String> paths, Set<String> films, List<Integer> batches) throws Exception {
        dart.call(TALK, "detectFile", Map.of("paths", paths));
        Set<String> posted = new TreeSet<>();
        await(rs -> {
            batches.clear();
            posted.clear();
            for (DartApiServer.Request r : rs) {
                List<Map<String, String>> batch = r.body.isEmpty() ? List.of() : new Gson().fromJson(r.body, List.class);
                batches.add(batch.size()); // 0: the closing POST
                batch.forEach(f -> posted.add(f.get("path")));
            }
            posted.removeIf(p -> !p.contains(run));
            return batches.contains(0) && posted.size() >= films.size();
        });
        return posted;
    }

    @Test
    public void detectFilePostsFilmsOfFoldersAndSharesInBatches() throws Exception {
        String local = app.getFilesDir() + "/" + run;
        Set<String> films = films(local, local + "/");
        films.addAll(films(ROOT + "/private/" + run, priv));
        List<Integer> batches = new ArrayList<>();
        assertEquals(films, detect(List.of(local, USER + run), films, batches));
        batches.sort(null);
        assertEquals(List.of(0, 12, 50), batches);
    }

    @Test
    public void detectFileWithoutPathsScansEveryDiscoveredStorage() throws Exception {
        for (int i = 0; i < 90 && new Smb().getShares().toList().blockingGet().isEmpty(); i++) Thread.sleep(500); // nmbd's election
        File usb = new File(app.getFilesDir(), run);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb", usb, "USB", Process.myUserHandle(), "mounted").build());
        Set<String> films = films(usb.getPath(), usb + "/");
        films.addAll(films(ROOT + "/public/" + run, "smb://SMBTEST/public/" + run + "/"));
        assertEquals(films, detect(List.of(), films, new ArrayList<>()));
    }

    @Test
    public void fileExistDeletesOnlyMissingFilesOnceAHost() throws Exception {
        String here = film(app.getFilesDir() + "/" + run, "here.mkv", 1).getPath();
        film(ROOT + "/public/" + run, "here.mkv", 1);
        film(ROOT + "/private/" + run, "here.mkv", 1);
        // Hosts are checked in turn: the unreachable one first.
        String[] paths = {"smb://127.0.0.9/public/gone.mkv", here, here + ".gone", pub + "here.mkv", pub + "gone", priv + "here.mkv", priv + "gone"};
        List<Object> files = new ArrayList<>();
        for (String p : paths) files.add(new TreeMap<>(Map.of("id", files.size(), "path", p))); // sorted, as checked
        dart.call(TALK, "fileExist", files);
        Set<Object> deleted = new HashSet<>();
        for (DartApiServer.Request r : await(rs -> rs.size() >= 3)) deleted.add(r.method + " " + r.path + " " + new Gson().fromJson(r.body, Map.class).get("files"));
        assertEquals(Set.of("DELETE /file [{id=2.0, path=" + paths[2] + "}]", "DELETE /file [{id=4.0, path=" + paths[4] + "}]",
                "DELETE /file [{id=6.0, path=" + paths[6] + "}]"), deleted);
    }

    @Test
    public void enumSharePathVerifyAndAddress() throws Exception {
        assertEquals(Set.of(Map.of("desc", "private", "path", USER), Map.of("desc", "public", "path", USER.replace("private", "public"))),
                new HashSet<>((List<?>) talk("enumShare", Map.of("path", USER.replace("/private/", "")))));
        film(ROOT + "/public/" + run, "a", 0);
        film(ROOT + "/private/" + run, "a", 0);
        for (String p : new String[] {app.getFilesDir().getPath(), pub, priv})
            assertEquals(p, true, talk("pathVerify", Map.of("path", p.replaceAll("/$", ""))));
        for (String p : new String[] {app.getFilesDir() + "/no", pub + "no", priv.replace("smbpass", "wrong")})
            assertEquals(p, false, talk("pathVerify", Map.of("path", p.replaceAll("/$", ""))));
        assertEquals("10.72.0.2", talk("address", null));
    }

    @Test
    public void rules() throws Exception {
        assertEquals("smb://host/s/a b.mkv", Smb.Companion.getPathWithoutAuth("smb://dom;u:p@ss@host/s/a b.mkv"));
        long future = (System.currentTimeMillis() / 1000 + 86400) * 1000;
        film(ROOT + "/private/" + run, "new.mkv", 1).setLastModified(future);
        // A CIFSContext goes to Smb only, a DiskShare to Smb2, else Smb, then Smb2, then the default.
        String wrong = priv.replace("smbpass", "wrong") + "new.mkv";
        assertThrows(Exception.class, () -> Storage.Companion.exist(wrong, Smb.Companion.getSambaContext(wrong), true));
        assertFalse(Storage.Companion.exist(priv + "gone", Smb.Companion.getSambaContext(priv), true));
        assertTrue(Storage.Companion.exist(priv + "new.mkv", Smb2.Companion.getSession(priv), false));
        assertFalse(Storage.Companion.exist(priv + "gone", Smb2.Companion.getSession(priv), true));
        assertTrue(Storage.Companion.exist("smb://127.0.0.9/public/x.mkv", "", true));
        assertFalse(Storage.Companion.exist("smb://127.0.0.9/public/x.mkv", null, false));
        // Names are cut at the first year up to now, else at the episode; SMB mtime: the later of creation and change.
        String[] names = {"Movie.Name.2019.1080p.mkv", "Movie.Name", "Blade.2099.2017.mkv", "Blade.2099", "Show.S01E05.720p.mkv", "Show.S01"};
        for (int i = 0; i < 6; i += 2) assertEquals(names[i + 1], new tv.zalvilio.flutter.models.File("/m/" + names[i]).getName());
        tv.zalvilio.flutter.models.File smb = new tv.zalvilio.flutter.models.File(priv + "new.mkv");
        assertEquals("smb://127.0.0.1/private/" + run + "/new.mkv", smb.getPath());
        assertEquals((Long) future, smb.getMtime());
    }
}
