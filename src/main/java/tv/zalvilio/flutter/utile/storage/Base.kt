/*
 * Holds the video-file pattern and size floor shared by storage scanners.
 */
package tv.zalvilio.flutter.utile.storage

open class Base {
  protected val mRegxpName = Regex("\\.(mkv|avi|mpg|mpge|mov|mp4|ts|iso)$", RegexOption.IGNORE_CASE)

  protected val mLimitSize = 128 * 1024 * 1024
}
