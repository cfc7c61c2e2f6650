package tv.zalvilio.flutter.utile.storage

import io.reactivex.Observable
import io.sentry.Sentry
import java.util.Properties
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileFilter
import tv.zalvilio.flutter.utile.Subtitle

/**
 * Samba storage through jcifs-ng. Paths are "smb://[[domain;]user[:password]@]host/share/...";
 * the paths emitted keep the user and password of the path they came from, so later calls can read
 * them back, and jcifs only ever sees the path without them (getPathWithoutAuth).
 */
class Smb : Base() {
  /**
   * Browses the network: every share of every server of every workgroup the master browser knows.
   */
  fun getShares(): Observable<Map<String, String>> {
    return Observable.create<Map<String, String>> { subscriber ->
      try {
        for (workgroup in SmbFile("smb://", mBrowseContext).listFiles()) {
          for (server in workgroup.listFiles()) {
            // A server the browse list still names may be gone; the others are still listed.
            try {
              for (share in server.listFiles()) {
                if (share.isHidden) {
                  continue
                }
                subscriber.onNext(
                  mapOf(
                    "desc" to server.name.trimEnd('/') + "/" + share.name.trimEnd('/'),
                    "path" to share.path
                  )
                )
              }
            } catch (e: Throwable) {
            }
          }
        }
      } catch (e: Throwable) {
        Sentry.captureException(e)
      }
      subscriber.onComplete()
    }
  }

  /**
   * The shares of the server at path, e.g. "smb://user:password@host/".
   */
  fun getShares(path: String): Observable<Map<String, String>> {
    return Observable.create<Map<String, String>> { subscriber ->
      try {
        val root = if (path.endsWith("/")) path else "$path/"
        for (share in SmbFile(getPathWithoutAuth(root), getSambaContext(root)).listFiles()) {
          // IPC$, C$ and other administrative shares end in "$" and hold no films.
          if (share.isHidden) {
            continue
          }
          subscriber.onNext(
            mapOf(
              "desc" to share.name.trimEnd('/'),
              "path" to root + share.name
            )
          )
        }
      } catch (e: Throwable) {
        Sentry.captureException(e)
      }
      subscriber.onComplete()
    }
  }

  fun getFilms(rootPath: String, ctx: CIFSContext?): Observable<Map<String, String>> {
    val context = ctx ?: getSambaContext(rootPath)
    return Observable.create<Map<String, String>> { subscriber ->
      try {
        // The same rules as Volume.getFilms; the filter emits while listing.
        SmbFile(getPathWithoutAuth(rootPath), context).listFiles(
          SmbFileFilter { file ->
            // Listed directories end in "/" and keep it, so their path takes more names.
            val path = rootPath + file.name
            if (file.isDirectory) {
              if (Regex("^\\.", RegexOption.IGNORE_CASE).containsMatchIn(file.name)) {
                return@SmbFileFilter false
              }
              subscriber.onNext(
                mapOf(
                  "path" to path,
                  "directory" to "true"
                )
              )
              return@SmbFileFilter true
            }
            if (Regex("^(index.bdmv)$", RegexOption.IGNORE_CASE).containsMatchIn(file.name)) {
              if (Regex("bdmv/?$", RegexOption.IGNORE_CASE).containsMatchIn(rootPath) == false) {
                return@SmbFileFilter false
              }
              subscriber.onNext(
                mapOf(
                  "path" to path,
                  "time" to file.lastModified().toString()
                )
              )
              return@SmbFileFilter true
            }
            if (mRegxpName.find(file.name) == null) {
              return@SmbFileFilter false
            }
            if (file.length() <= mLimitSize) {
              return@SmbFileFilter false
            }
            subscriber.onNext(
              mapOf(
                "path" to path,
                "time" to file.lastModified().toString(),
                "size" to file.length().toString()
              )
            )
            true
          }
        )
      } catch (e: Throwable) {
      }
      subscriber.onComplete()
    }
      .flatMap {
        if (it["directory"] == "true") {
          getFilms(it["path"]!!, context)
        } else {
          Observable.just(it)
        }
      }
  }

  /**
   * False only when the server answers that the file is not there. A host that can't be resolved
   * or reached, or a refused logon, throws.
   */
  fun exist(path: String, ctx: CIFSContext?): Boolean {
    val context = ctx ?: getSambaContext(path)
    val file = SmbFile(getPathWithoutAuth(path), context)
    // exists() answers false for an unknown host, so the name is resolved first.
    context.nameServiceClient.getByName(file.server)
    return file.exists()
  }

  fun getSubtitle(path: String, name: String): Observable<String> {
    return Observable.create<String> { subscriber ->
      try {
        SmbFile(getPathWithoutAuth(path), getSambaContext(path)).listFiles(
          SmbFileFilter { file ->
            val index = file.name.indexOf(name)
            if (index == -1) {
              return@SmbFileFilter false
            }
            if (Subtitle.isValidFile(file.name, true) == false) {
              return@SmbFileFilter false
            }
            subscriber.onNext(path + file.name)
            return@SmbFileFilter true
          }
        )
      } catch (e: Throwable) {
      }
      subscriber.onComplete()
    }
  }

  companion object {
    private val mAuthRegex = Regex("^(smb://)([^/]*)@", RegexOption.IGNORE_CASE)

    // Workgroups and their servers are listed by the browse protocol, which only SMB1 carries, so
    // the browse has a context of its own that stops at SMB1. The other settings are jcifs's.
    private val mBrowseContext: CIFSContext by lazy {
      val properties = Properties()
      properties.putAll(System.getProperties())
      properties.setProperty("jcifs.smb.client.maxVersion", "SMB1")
      BaseContext(PropertyConfiguration(properties)).withAnonymousCredentials()
    }

    fun getPathWithoutAuth(path: String): String {
      return mAuthRegex.replace(path, "$1")
    }

    /**
     * A context logged on with the path's "[domain;]user[:password]", or an anonymous one, which
     * shares open to guests accept.
     */
    fun getSambaContext(path: String): CIFSContext {
      val context = SingletonContext.getInstance()
      val userInfo = mAuthRegex.find(path)?.groupValues?.get(2)
        ?: return context.withAnonymousCredentials()
      val domainUser = userInfo.substringBefore(":")
      val password = if (userInfo.contains(":")) userInfo.substringAfter(":") else ""
      val domain = if (domainUser.contains(";")) domainUser.substringBefore(";") else null
      return context.withCredentials(
        NtlmPasswordAuthenticator(domain, domainUser.substringAfter(";"), password)
      )
    }
  }
}
