/*
 * Wraps either a local java.io.File or an SMB file, chosen by whether the path starts with "smb",
 * and derives a path, a modification time and a display title. Only the path constructor runs
 * init, so the no-arg constructor leaves path and mtime null.
 */
package tv.zalvilio.flutter.models

import java.util.Calendar
import jcifs.smb.SmbFile
import tv.zalvilio.flutter.utile.storage.Smb

class File {
  var path: String? = null
  private var mFile        // 本地文件
          : java.io.File? = null
  private var mSmbFile     // Samb文件夹
          : SmbFile? = null
  var mtime: Long? = null

  constructor()
  constructor(path: String) {
    if ("^smb".toRegex().containsMatchIn(input = path)) {
      mSmbFile = SmbFile(Smb.getPathWithoutAuth(path), Smb.getSambaContext(path))
    } else {
      this.mFile = java.io.File(path)
    }
    init()
  }

  val filename: String
    get() {
      // With a null path the list is empty and last() throws.
      val name = this.path?.split("/") ?: listOf()
      return name.last()
    }

  /**
   * 提取出 文件名
   */
  val name: String
    get() {
      val path = filename
      val endIndex = path.lastIndexOf(".")
      // The slice keeps the final dot; with no dot, endIndex is -1, the slice is empty and the
      // filename goes straight to parseEP.
      val newPath = path.slice(0..endIndex)
      val dateRegex = "(\\b[\\d]{4}\\b)".toRegex()
      val dateCollection = dateRegex.findAll(newPath).toList()
      if (dateCollection.count() == 0) {
        return parseEP(filename)
      }
      val date = dateCollection.filter {
        it.value.toInt() <= Calendar.getInstance().get(Calendar.YEAR)
      }.firstOrNull()?.value

      // Example: in "Movie.2010.1080p.mkv", "1080" has no word boundary before "p", so 2010 is the
      // only year; the split gives "Movie.", trimmed to "Movie".
      var showName = filename.split(date ?: "").firstOrNull() ?: ""

      if (showName.isEmpty()) {
        showName = this.filename
      }
      return parseEP(showName).trim { it == '.' || it == ' ' }
    }

  private fun init() {
    this.path = this.mFile?.absolutePath ?: this.mSmbFile?.path
    // SMB files use the later of their create and last-modified times.
    this.mtime = this.mFile?.lastModified()
      ?: this.mSmbFile?.createTime()?.coerceAtLeast(this.mSmbFile?.lastModified() ?: 0L)
  }

  // 截掉集数（EP01 / E1）及其后的部分
  private fun parseEP(filename: String): String {
    // Example: "Show.EP03.mkv" becomes "Show.".
    val match = """(EP?[\d]{1,2}\b)""".toRegex(setOf(RegexOption.IGNORE_CASE)).find(filename)
    if (match != null) {
      return filename.split(match.value).first()
    }
    return filename
  }

  val isDirectory: Boolean
    get() {
      if (this.mFile != null) {
        return this.mFile!!.isDirectory
      }
      if (this.mSmbFile != null) {
        return this.mSmbFile!!.isDirectory
      }
      return false
    }
}
