package tv.zalvilio.flutter.utile.storage

import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare

/**
 * Samba storage through smbj, which speaks SMB2 and SMB3 only. Paths are the same
 * "smb://[[domain;]user[:password]@]host[:port]/share/..." URLs that Smb takes.
 */
class Smb2 {
  /**
   * False only when the server answers that neither a file nor a folder is at path. Without a
   * share, or with one that is not path's (callers may group paths by host), the share of path is
   * connected for this call and logged off after it.
   */
  fun exist(path: String, share: DiskShare?): Boolean {
    val match = mPathRegex.find(path) ?: throw IllegalArgumentException("not a share path: $path")
    if (share == null || !share.smbPath.shareName.equals(match.groupValues[4], ignoreCase = true)) {
      val own = getSession(path)
      return try {
        exist(path, own)
      } finally {
        own.treeConnect.session.close()
      }
    }
    // The path inside the share, with the backslashes SMB2 takes.
    val name = match.groupValues[5].trim('/').replace('/', '\\')
    return share.fileExists(name) || share.folderExists(name)
  }

  companion object {
    // smb://, user info, host, port, share, path inside the share
    private val mPathRegex =
      Regex("^smb://(?:([^/]*)@)?([^/:]+)(?::(\\d+))?/([^/]+)/?(.*)$", RegexOption.IGNORE_CASE)

    // Keeps one connection per server and port; each getSession logs on anew over it.
    private val mClient = SMBClient()

    /**
     * The share of path, on a session logged on with the path's "[domain;]user[:password]", or else
     * as the guest ("Guest", no password), which servers take for their guest account. (smbj fails
     * to set up an anonymous session against SMB3 servers.)
     */
    fun getSession(path: String): DiskShare {
      val match = mPathRegex.find(path) ?: throw IllegalArgumentException("not a share path: $path")
      val (userInfo, host, port, shareName) = match.destructured
      val auth = if (userInfo.isEmpty()) {
        AuthenticationContext.guest()
      } else {
        val domainUser = userInfo.substringBefore(":")
        val password = if (userInfo.contains(":")) userInfo.substringAfter(":") else ""
        val domain = if (domainUser.contains(";")) domainUser.substringBefore(";") else null
        AuthenticationContext(domainUser.substringAfter(";"), password.toCharArray(), domain)
      }
      val connection = mClient.connect(host, if (port.isEmpty()) SMBClient.DEFAULT_PORT else port.toInt())
      return connection.authenticate(auth).connectShare(shareName) as DiskShare
    }
  }
}
