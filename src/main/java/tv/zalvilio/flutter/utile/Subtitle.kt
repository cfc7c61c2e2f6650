/*
 * Finds, downloads and caches subtitle files for a title, and emits each file as a URI through an
 * Observable. zimuku first tries to refresh the site base URL from a DNS TXT record. It then
 * returns cached files if the directory has any; otherwise it scrapes the search, list and
 * download pages, ranks entries by their parsed download count and fetches up to three. Each
 * download is either unpacked through Archive or written by saveFile, which filters by episode,
 * hashes the name and converts .srt text to UTF-8.
 */
package tv.zalvilio.flutter.utile

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.httpGet
import io.reactivex.Observable
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import org.jsoup.Jsoup
import org.minidns.hla.DnssecResolverApi
import org.minidns.record.TXT
import org.mozilla.universalchardet.UniversalDetector

class Subtitle {
  companion object {
    const val TIME_OUT = 60000
    var ZIMUKU_URL = "https://zimuku.la";
    val ua =
      "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36"

    /**
     * The whole name is hashed to 32 uppercase hex characters, and the text after the last dot is
     * kept as the extension, so "a.b.srt" becomes "<hash>.srt"; a name with no dot gets the whole
     * name as its extension.
     */
    fun convertFileName(filename: String): String {
      val bytes = MessageDigest.getInstance("MD5").digest(filename.toByteArray())
      val builder = StringBuilder(bytes.size * 2)
      bytes.forEach {
        builder.append(String.format("%02X", it))
      }
      return "${builder}.${filename.split('.').last()}"
    }

    /**
     * The match is case-insensitive and anchored at the end of the name, and the default
     * (allowLoad false) also accepts .sub, which allowLoad true rejects.
     */
    fun isValidFile(filename: String, allowLoad: Boolean = false): Boolean {
      return if (allowLoad) {
        "(\\.srt|\\.ass|\\.saa|\\.idx)$".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(filename)
      } else {
        "(\\.srt|\\.ass|\\.saa|\\.idx|\\.sub)$".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(filename)
      }
    }

    fun getEP(filename: String): Int? {
      // Matches "E" or "EP" followed by one or two digits at a word boundary, so "Show.EP05.srt"
      // gives 5 and "S01E12.srt" gives 12. The match is case-sensitive, so "ep05" gives null, and
      // "E123" gives null because no boundary follows one or two digits.
      val regex = Regex(pattern = """EP?([\d]{1,2}\b)""")
      val result = regex.find(filename)
      return result?.groupValues?.get(1)?.toInt()
    }

    fun getDirectory(id: String, context: Context, autoCreate: Boolean = true): File {
      // Resolves to <cacheDir>/subtitle/<id>. When autoCreate is true and mkdirs fails, this
      // throws instead of returning a missing directory.
      val file = File("${context.cacheDir}/subtitle/${id}")
      if (autoCreate && !file.exists()) {
        if (!file.mkdirs()) {
          throw Exception("create subtitle directory failed.")
        }
      }
      return file
    }

    fun clear(id: String, context: Context): Boolean {
      return getDirectory(id, context, false).run {
        // A directory that does not exist counts as already cleared.
        if (!exists()) return@run true
        deleteRecursively()
      }
    }

    fun zimuku(searchName: String, ep: String?, directory: File): Observable<URI> {
      return Observable.create {
        // The current site address may be published in a DNS TXT record
        try {
          // A DNSSEC-authenticated TXT answer replaces ZIMUKU_URL for this and every later call.
          // Otherwise, or on any failure, the previous address is kept.
          val response = DnssecResolverApi.INSTANCE.resolve("mirror-lookup.example", TXT::class.java)
          // Only the first answer is used, and its text becomes the base URL exactly as it is.
          if (response.isAuthenticData && response.answers.size > 0) {
            val txt = response.answers.first()
            val url = txt.text
            ZIMUKU_URL = url
          }
        } catch (e: Throwable) {
          Log.d("subtitle", "resolv txt record failed.")
        }
        // On a cache hit, every file the default isValidFile accepts is emitted oldest first, and
        // the stream completes without any page being fetched.
        if (directory.exists()) {
          val subtitleFileList = directory
            .listFiles()
            .filter { item -> isValidFile(item.toString()) }
            .sortedBy { file -> file.lastModified() }
          if (subtitleFileList.isNotEmpty()) {
            subtitleFileList.forEach { file -> it.onNext(file.toURI()) }
            it.onComplete()
            return@create
          }
        }

        val document = Jsoup
          .connect("$ZIMUKU_URL/search?q=${URLEncoder.encode(searchName, "UTF-8")}")
          .userAgent(ua)
          .timeout(TIME_OUT)
          .get()
        // Only the first search result is followed; with no result, the stream completes without
        // emitting anything.
        val href = document.select(".item.prel .title a")
          .firstOrNull()
          ?.attr("href")
        if (href === null) {
          return@create it.onComplete()
        }
        val zimuId = Regex(pattern = """/([\d]+).html""").find(href)
          ?.groupValues?.get(1)
          ?.toInt()
        val docs = Jsoup
          .connect("$ZIMUKU_URL/subs/${zimuId}.html")
          .userAgent(ua)
          .timeout(TIME_OUT)
          .get()
        // A row without a link becomes an empty map and is filtered out. When ep is given, a row
        // whose filename holds a different episode number is dropped, while a row whose filename
        // has no episode number is kept.
        val zimuIds = docs.select("tbody tr")
          .map { row ->
            val (filename, href) = row.select(".first a").firstOrNull()?.let {
              arrayOf(it.text(), it.attr("href"))
            } ?: arrayOf("", "")
            if (href.isNullOrBlank()) {
              return@map mapOf<String, Any>()
            }
            if (ep !== null) {
              val episode = getEP(filename)
              if (episode !== null && episode != ep.toInt()) {
                return@map mapOf<String, Any>()
              }
            }
            val countRaw = row
              .select(".tac")
              .last()
              .text()
              .trim()
            // The first digit run is taken, for example "/detail/12345.html" gives "12345".
            val id = "(([\\d].)?[\\d]+)".toRegex().find(href)?.run {
              groupValues[1]
            }
            // A trailing 万 means the number is in units of ten thousand
            val count =
              "(([\\d].)?[\\d]+)".toRegex().find(countRaw)?.run { groupValues[1] }?.toFloat()
                .run {
                  if (!"(.*)万$".toRegex().matches(countRaw) || this === null) {
                    return@run this
                  }
                  this * 10000
                }
            Log.d("subtitle", "found $filename $count")
            mapOf("id" to id, "count" to count)
          }
          .filterNot { item -> item.isEmpty() }
          .sortedBy { item -> -(item.getValue("count") as Float? ?: 0f) }
        if (zimuIds.isEmpty()) {
          return@create it.onComplete()
        }
        val size = zimuIds.count().coerceAtMost(3)
        zimuIds.subList(0, size).forEach { item ->
          val zimuId = item.getValue("id")?.toString()
          val zimuDoc = Jsoup
            .connect("$ZIMUKU_URL/dld/${zimuId}.html")
            .userAgent(ua)
            .timeout(TIME_OUT)
            .followRedirects(true)
            .get()
          val subLink = zimuDoc.select(".down a").map { a ->
            a.attr("href")
          }.firstOrNull()
          // The download link is relative, so it is joined to the base URL, and the Referer points
          // at the matching detail page.
          val (_, rsp, _) = (ZIMUKU_URL + subLink)
            .httpGet()
            .header("Referer" to "${ZIMUKU_URL}/detail/${zimuId}.html")
            .header("user-agent" to ua)
            .allowRedirects(true)
            .response()
          // The name is the quoted filename inside Content-Disposition; if the pattern does not
          // match, the name is null and the download is skipped.
          val filename = rsp.headers
            .getValue("Content-Disposition")
            .toString()
            .run {
              "\\[?.*filename=\\\"(.*)\\\"\\]?".toRegex()
                .find(this)
                ?.groupValues
                ?.get(1)
            }
          // Archive.uncompress receives the response bytes and its files are emitted, while a
          // plain subtitle name is written by saveFile.
          filename?.let { name ->
            if (Archive.isValid(name)) {
              Archive
                .uncompress(name, ep, rsp.data.inputStream(), directory)
                .forEach { file -> it.onNext(file) }
            }
            if (Companion.isValidFile(name)) {
              saveFile(name, ep, rsp.data, directory)?.also { file -> it.onNext(file) }
            }
          }
        }
        it.onComplete()
      }
    }

    private fun saveFile(filename: String, ep: String?, data: ByteArray, directory: File): URI? {
      return try {
        // Rejects the file only when its name carries an episode number different from ep; a name
        // with no number passes.
        if (ep !== null) {
          getEP(filename)?.apply {
            if (ep.toInt() != this) {
              return null
            }
          }
        }
        val fn = convertFileName(filename)
        val file = File("${directory.path}/${fn}")
        // A file with the same hashed name is reused as it is and never rewritten.
        if (file.exists()) {
          return file.toURI()
        }
        file.createNewFile()
        file.writeBytes(
          if (".srt$".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(fn)) {
            // For .srt files, the charset is detected and the text is re-encoded as UTF-8. If
            // detection gives no charset, Charset.forName throws and the raw bytes are written
            // unchanged.
            try {
              val detector = UniversalDetector(null)
              detector.handleData(data, 0, data.size)
              detector.dataEnd()
              val encoding = Charset.forName(detector.detectedCharset)
              val text = String(data, encoding)
              text.toByteArray(Charsets.UTF_8)
            } catch (e: Throwable) {
              data
            }
          } else {
            data
          }
        )
        return file.toURI()
      } catch (e: Throwable) {
        null
      }
    }
  }
}
