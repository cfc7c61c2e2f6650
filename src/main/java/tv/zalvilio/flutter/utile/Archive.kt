/*
 * Extracts files from ZIP, RAR and 7z archives held in memory into a directory, and returns the
 * URIs of the extracted files. uncompress builds a Filter that maps each entry name to a target in
 * the directory, then picks unzip, unrar or un7z by the archive's file name. Each extractor skips
 * directories and names that Subtitle.isValidFile rejects. It then asks the filter for a target,
 * writes new files and collects their URIs. A Filter answer of File means write here, URI means
 * already present and null means skip.
 */
package tv.zalvilio.flutter.utile

import android.util.Log
import com.github.junrar.exception.RarException
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.NoSuchAlgorithmException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.utils.IOUtils
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel
import kotlin.text.Regex
import kotlin.text.RegexOption

class Archive {
    companion object{
        fun isValid(filename: String): Boolean {
            // Matches the whole name without regard to case, so "Show.ZIP" passes but
            // "show.zip.txt" does not.
            return Regex(".*(\\.zip|\\.rar|\\.7z)", RegexOption.IGNORE_CASE)
                    .matches(filename);
        }

        fun uncompress(filename: String, ep: String?, inputStream: ByteArrayInputStream, directory: File): List<URI>{
            return try {
                val filter = object : Filter{
                    @Throws(IOException::class, NoSuchAlgorithmException::class)
                    override fun getFile(directory: File, filename: String): Any? {
                        Log.d("archive", "getFile ${filename}")
                        ep?.let {
                            // Skip files whose episode number differs from the requested one
                            val episode = Subtitle.getEP(filename)
                            // Entries where getEP finds no episode still pass; a non-numeric ep
                            // makes toInt throw, and that ends the whole extraction.
                            if (episode != null && it.toInt() != episode) return null
                        }
                        val target = File(directory.path+"/"+Subtitle.convertFileName(filename))
                        // The canonical base gets a trailing separator so that a sibling such as
                        // "/data/subs2" cannot pass a prefix check against "/data/subs".
                        val basePath = directory.canonicalPath.let {
                            if (it.endsWith(File.separator)) it else it + File.separator
                        }
                        // A converted name that resolves outside the directory, for example one
                        // containing "../", is refused by returning null.
                        if (!target.canonicalPath.startsWith(basePath)) return null
                        return target
                                .apply {
                                    // An existing target is returned as a URI so the extractors
                                    // record it without rewriting; otherwise an empty file is
                                    // created and the File is returned to be filled.
                                    if (exists()) return toURI()
                                    createNewFile()
                                }
                    }
                }
                when {
                    // The file name's extension is checked in order zip, then rar, then 7z; any
                    // other name yields an empty list.
                    Regex(".*(.zip)", RegexOption.IGNORE_CASE).matches(filename) -> unzip(inputStream, directory, filter)
                    Regex(".*(.rar)", RegexOption.IGNORE_CASE).matches(filename) -> unrar(inputStream, directory, filter)
                    Regex(".*(.7z)", RegexOption.IGNORE_CASE).matches(filename) -> un7z(inputStream, directory, filter)
                    else -> listOf()
                }
            }catch (e: Throwable){
                // Any Throwable from the extractors, including one from the filter, discards the
                // whole list, though files already written stay on disk.
                listOf()
            }
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun un7z(inputStream: ByteArrayInputStream, directory: File, filter: Filter): List<URI> {
            val list = mutableListOf<URI>()
            // SevenZFile needs random access, so the whole stream is copied into a byte array and
            // wrapped as an in-memory seekable channel; this 8192-byte buffer is reused for every
            // entry.
            val buf = ByteArray(8192)
            // Open the 7-Zip file
            val sevenZFile = SevenZFile(SeekableInMemoryByteChannel(
                    IOUtils.toByteArray(inputStream)
            ))
            var entry = sevenZFile.nextEntry
            while (entry != null) {
                // A skipped entry must still advance nextEntry before continue, or the loop would
                // repeat the same entry forever.
                if(entry.isDirectory || !Subtitle.isValidFile(entry.name)){
                    entry = sevenZFile.nextEntry
                    continue
                }
                filter.getFile(directory, entry.name)?.let {
                    try {
                        when (it) {
                            is File -> {
                                val outputStream = FileOutputStream(it)
                                SentryFileOutputStream.Factory.create(outputStream, it).use { stream ->
                                    while (true) {
                                        // read returns only bytes of the current entry and returns
                                        // -1 at its end, which ends the copy.
                                        val read = sevenZFile.read(buf)
                                        if (read <= 0) {
                                            break
                                        }
                                        stream.write(buf, 0, read)
                                    }
                                }
                                list.add(it.toURI())
                            }
                            is URI -> list.add(it)
                            else -> {}
                        }
                    }catch (e: Exception){
                        // On a write failure the partly written file is deleted and its URI is not
                        // added; the loop moves on to the next entry.
                        if (it is File){
                            it.delete()
                        }
                    }
                }
                entry = sevenZFile.nextEntry
            }
            // Close the 7-Zip file
            sevenZFile.close()
            return list
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun unzip(inputStream: ByteArrayInputStream, directory: File, filter: Filter): List<URI> {
            var returnList = mutableListOf<URI>()

            val zip = ZipArchiveInputStream(inputStream)
            var entry: ZipArchiveEntry? = null
            val buf = ByteArray(8192)
            do {
                entry = zip.nextZipEntry
                if(entry == null) break
                // In this do-while, continue jumps to the condition, which holds because entry is
                // non-null here, so the next entry is fetched.
                if(entry.isDirectory || !Subtitle.isValidFile(entry.name)) continue
                filter.getFile(directory, entry.name)?.let {
                    try {
                        when (it) {
                            is File -> {
                                val outputStream = FileOutputStream(it)
                                SentryFileOutputStream.Factory.create(outputStream, it)
                                        .use { stream ->
                                            while (true) {
                                                // zip.read is bounded by the current entry, so the
                                                // copy stops at that entry's end, not the archive's.
                                                val read = zip.read(buf)
                                                if (read <= 0) {
                                                    break
                                                }
                                                stream.write(buf, 0, read)
                                            }
                                        }
                                returnList.add(it.toURI())
                            }
                            is URI -> returnList.add(it)
                            else -> {}
                        }
                    }catch (e: Exception){
                        if (it is File){
                            it.delete()
                        }
                    }
                }
            } while (entry != null)
            zip.close()

            return returnList
        }

        @Throws(RarException::class, IOException::class, NoSuchAlgorithmException::class)
        fun unrar(inputStream: ByteArrayInputStream, directory: File, filter: Filter): List<URI>{
            val list = mutableListOf<URI>()

            val rar = com.github.junrar.Archive(inputStream)
            // fileHeaders lists the entries, and extractFile writes one header's data into the
            // given stream.
            rar.fileHeaders.forEach { header ->
                if(header.isDirectory || !Subtitle.isValidFile(header.fileNameString)) return@forEach
                filter.getFile(directory, header.fileNameString)?.let {
                    try {
                        when (it){
                            is File -> {
                                val fileOutputStream = FileOutputStream(it)
                                SentryFileOutputStream.Factory.create(
                                    fileOutputStream,
                                    it
                                ).use { stream ->
                                    rar.extractFile(
                                        header,
                                        stream
                                    )
                                }
                                list.add(it.toURI())
                            }
                            is URI -> list.add(it)
                            else -> {}
                        }
                    }catch (e: Exception){
                        if (it is File){
                            it.delete()
                        }
                    }
                }
            }
            rar.close()

            return list
        }
    }
    /**
     * An implementation returns a File to be written, a URI for an entry already present, or null
     * to skip it; the extractors ignore any other type.
     */
    public interface Filter{
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun getFile(directory: File, filename: String): Any?
    }
}
