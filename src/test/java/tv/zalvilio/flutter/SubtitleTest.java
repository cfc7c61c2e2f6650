package tv.zalvilio.flutter;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import subtitlesite.SubtitleSite;
import tv.zalvilio.flutter.utile.Archive;
import tv.zalvilio.flutter.utile.Subtitle;
import tv.zalvilio.flutter.utile.storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    static final String TEXT = "1\n00:00:01,000 --> 00:00:04,000\n我们今天晚上一起去看电影吧，好不好？\n\n"
            + "2\n00:00:05,000 --> 00:00:08,000\n这个城市的夜晚总是很安静，没有人知道他去了哪里。\n";
    static final Subtitle.Companion S = Subtitle.Companion;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data);
    }

    static Set<String> names(List<URI> uris) {
        Set<String> names = new HashSet<>();
        for (URI uri : uris) names.add(new File(uri).getName());
        return names;
    }

    @Test
    public void zimukuFetchesTheThreeMostDownloadedThenReusesSavedFiles() throws Exception {
        File show = tmp.newFolder("site", "Show");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {"Show.E02.srt", "Show.E03.srt", "../Show.E02.ass", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        write(new File(show, "Show.E02.zip"), zip.toByteArray());
        try (SevenZOutputFile out = new SevenZOutputFile(new File(show, "Show.E02.7z"))) {
            out.putArchiveEntry(out.createArchiveEntry(show, "Show.E02.ass"));
            out.write("7z".getBytes());
            out.closeArchiveEntry();
        }
        write(new File(show, "Show.S01E02.srt"), TEXT.getBytes(Charset.forName("GBK")));
        write(new File(show, "Show.E02.HD.ass"), "fourth".getBytes());
        write(new File(show, "Show.E05.srt"), "other episode".getBytes());
        write(new File(show, "Show.E02.old.srt"), "no count".getBytes());
        // "3.0万" must rank above 9000
        write(new File(show, SubtitleSite.COUNTS), ("Show.E02.zip=30000\nShow.E02.7z=9000\nShow.S01E02.srt=800\n"
                + "Show.E02.HD.ass=700\nShow.E05.srt=50000\nShow.E02.old.srt=-\n").getBytes());
        File dir = tmp.newFolder("out", "sub");
        SubtitleSite site = new SubtitleSite(new File(tmp.getRoot(), "site"));
        S.setZIMUKU_URL(site.url);
        Set<String> first;
        try {
            first = names(S.zimuku("Show", "2", dir).toList().blockingGet());
        } finally {
            site.stop();
        }
        Set<String> expected = new HashSet<>(List.of(S.convertFileName("Show.E02.srt"),
                S.convertFileName("../Show.E02.ass"), S.convertFileName("Show.E02.ass"),
                S.convertFileName("Show.S01E02.srt")));
        assertEquals(expected, first);
        assertEquals(expected, new HashSet<>(List.of(dir.list())));
        // "../Show.E02.ass" is saved under its hashed name inside; nothing lands beside the directory.
        assertArrayEquals(new String[] {"sub"}, dir.getParentFile().list());
        assertEquals(TEXT, Files.readString(new File(dir, S.convertFileName("Show.S01E02.srt")).toPath()));
        // The site is stopped: the saved files come back without a request.
        assertEquals(expected, names(S.zimuku("Show", "2", dir).toList().blockingGet()));
    }

    @Test
    public void getSubtitleCopiesLocalAndSmbAsUtf8AndClearSubtitleRemovesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File videos = tmp.newFolder("videos"), share = new File(System.getenv("SMB_ROOT"), "public/s" + System.nanoTime());
        assertTrue(share.mkdirs());
        write(new File(videos, "Movie.srt"), TEXT.getBytes(Charset.forName("GBK")));
        write(new File(videos, "Movie.ass"), "ass".getBytes());
        write(new File(videos, "Other.srt"), "other".getBytes());
        write(new File(share, "Film.srt"), TEXT.getBytes(Charset.forName("GBK")));
        Set<String> got = new HashSet<>(Storage.Companion.getSubtitle(context, "7", videos + "/Movie.mkv").toList().blockingGet());
        got.addAll(Storage.Companion.getSubtitle(context, "7", "smb://127.0.0.1/public/" + share.getName() + "/Film.mkv")
                .toList().blockingGet());
        File dir = S.getDirectory("7", context, false);
        File local = new File(dir, S.convertFileName("Movie.srt")), smb = new File(dir, S.convertFileName("Film.srt"));
        assertEquals(Set.of(local.getPath(), smb.getPath(), videos + "/Movie.ass"), got);
        assertEquals(TEXT, Files.readString(local.toPath()));
        assertEquals(TEXT, Files.readString(smb.toPath()));
        // A source that cannot be read yet leaves no empty copy behind: once readable, it is copied.
        File locked = new File(share, "Locked.srt");
        write(locked, "x".getBytes());
        assertTrue(locked.setReadable(false, false));
        String lockedVideo = "smb://127.0.0.1/public/" + share.getName() + "/Locked.mkv";
        Storage.Companion.getSubtitle(context, "7", lockedVideo).toList().blockingGet();
        assertTrue(locked.setReadable(true, false));
        File copy = new File(dir, S.convertFileName("Locked.srt"));
        assertEquals(List.of(copy.getPath()), Storage.Companion.getSubtitle(context, "7", lockedVideo).toList().blockingGet());
        assertEquals("x", Files.readString(copy.toPath()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFlutterEngine().getDartExecutor().call("tv.zalvilio.flutter/talk", "clearSubtitle", Map.of("id", "7"));
        assertFalse(dir.exists());
    }

    @Test
    public void rules() throws Exception {
        assertTrue(Archive.Companion.isValid("Subs.ZIP"));
        assertTrue(Archive.Companion.isValid("a.rar") && Archive.Companion.isValid("a.7z"));
        assertFalse(Archive.Companion.isValid("a.zip.txt") || Archive.Companion.isValid("a.tar"));
        // A damaged rar yields nothing instead of failing.
        assertEquals(List.of(), Archive.Companion.uncompress("a.rar", null,
                new ByteArrayInputStream("Rar!".getBytes()), tmp.getRoot()));

        assertEquals(Integer.valueOf(5), S.getEP("Show.S01E05.mkv"));
        assertEquals(Integer.valueOf(12), S.getEP("Show EP12 end"));
        assertNull(S.getEP("show.s01e05.mkv"));
        assertNull(S.getEP("Show.E123.mkv"));

        assertTrue(S.isValidFile("a.SRT", false) && S.isValidFile("a.ass", true) && S.isValidFile("a.idx", true));
        assertTrue(S.isValidFile("a.sub", false));
        assertFalse(S.isValidFile("a.sub", true));
        assertFalse(S.isValidFile("a.txt", false));

        assertEquals("BCF99641DBE648095D7C1138C0B42294.srt", S.convertFileName("a.b.srt"));
        assertNotEquals(S.convertFileName("a.c.srt"), S.convertFileName("a.b.srt"));
    }
}
