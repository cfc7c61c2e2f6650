/*
 * Routes storage queries to the SMB classes or to local volumes, choosing by whether the path
 * begins with "smb". getStorages emits SMB shares first, then mounted volumes, because concat
 * subscribes to the second source only after the first completes. getFilms drops entries whose
 * path ends in the word sample, one more character and three or four letters, such as
 * Movie.Sample.mkv. getSubtitle finds subtitle candidates beside a video and caches .srt files as
 * UTF-8 copies.
 */
package tv.zalvilio.flutter.utile.storage

import android.content.Context
import com.hierynomus.smbj.share.DiskShare
import io.reactivex.Observable
import io.sentry.Sentry
import java.io.File
import java.nio.charset.Charset
import jcifs.CIFSContext
import jcifs.smb.SmbFile
import org.mozilla.universalchardet.UniversalDetector
import tv.zalvilio.flutter.utile.Subtitle

class Storage(private val mContext: Context) {
  fun getStorages(): Observable<Map<String, String>> {
    return Observable.concat(
      Smb().getShares(),
      Volume(mContext).getVolumes()
    )
  }

  fun getFilms(rootPath: String): Observable<Map<String, String>> {
    return if (Regex("^smb").containsMatchIn(rootPath)) {
      Smb().getFilms(rootPath, null)
    } else {
      Volume(mContext).getFilms(rootPath)
    }.filter {
      !Regex("""\bsample.([a-zA-Z]{3,4})$""", RegexOption.IGNORE_CASE).containsMatchIn(
        it["path"] ?: ""
      )
    }
  }

  companion object {
    fun isSmb(path: String): Boolean {
      return Regex("^smb").containsMatchIn(path)
    }

    /**
     * A CIFSContext sends the check to Smb and a DiskShare sends it to Smb2. Any other ctx,
     * including null, tries Smb, then Smb2, and returns defaultExist only when both throw. Local
     * paths use File.exists.
     */
    fun exist(path: String, ctx: Any?, defaultExist: Boolean = true): Boolean {
      return if (isSmb(path)) {
        when (ctx) {
          is CIFSContext -> {
            Smb().exist(path, ctx)
          }
          is DiskShare -> {
            Smb2().exist(path, ctx)
          }
          else -> {
            try {
              Smb().exist(path, null)
            } catch (e: Throwable) {
              try {
                Smb2().exist(path, null)
              } catch (e: Throwable) {
                defaultExist
              }
            }
          }
        }
      } else {
        val file = File(path)
        file.exists()
      }
    }

    fun getSubtitle(context: Context, fileId: String, fullPath: String): Observable<String> {
      // For "/a/b/Movie.en.mkv", fileName is "Movie.en.mkv", path is "/a/b/" with its trailing
      // slash, and name is "Movie.en". A file name with no dot makes substring throw here, before
      // any Observable exists.
      val fileName = fullPath.split("/").last()
      val path = fullPath.substring(0, fullPath.lastIndexOf("/") + 1)
      val name = fileName.substring(0, fileName.lastIndexOf("."))
      return if (isSmb(fullPath)) {
        Smb().getSubtitle(path, name)
      } else {
        Volume(context).getSubtitle(path, name)
      }.map { subPath ->
        if (!Regex(".srt$", RegexOption.IGNORE_CASE).containsMatchIn(subPath)) {
          return@map subPath
        }
        try {
          val dir = Subtitle.getDirectory(fileId, context)
          val fileName = Subtitle.convertFileName(subPath.split("/").last())
          val file = File(dir.path + "/" + fileName)
          // A copy already cached under the converted name is reused without reading the source
          // again.
          if (file.exists()) {
            return@map file.absolutePath
          }
          var fileData = if (isSmb(subPath)) {
            SmbFile(Smb.getPathWithoutAuth(subPath), Smb.getSambaContext(fullPath)).inputStream.use { it.readBytes() }
          } else {
            File(subPath).inputStream().use { it.readBytes() }
          }
          // Created only once the source is read, so a failed read leaves no empty copy behind.
          file.createNewFile()
          // If no charset is detected, Charset.forName(null) throws, and the raw bytes are written
          // unchanged.
          try {
            val detector = UniversalDetector(null)
            detector.handleData(fileData, 0, fileData.size)
            detector.dataEnd()
            val encoding: String? = detector.detectedCharset
            fileData = String(fileData, Charset.forName(encoding)).toByteArray(
              Charsets.UTF_8
            )
          } catch (e: Throwable) {
          }
          file.writeBytes(fileData)
          return@map file.absolutePath
        } catch (e: Throwable) {
          Sentry.captureException(e)
          return@map subPath
        }
      }
    }
  }
}
