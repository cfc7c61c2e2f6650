/*
 * Lists mounted storage volumes, walks a local directory tree for video files, and finds subtitle
 * files next to a video. Each is an Observable that emits synchronously and then completes. Volume
 * lookup reaches StorageManager methods through reflection. From Android R on, it reads paths from
 * StorageVolume.directory instead. Film scanning emits from inside a listFiles filter and
 * recursively flatMaps emitted directories into further scans. Errors during listing are
 * swallowed, so an unreadable directory yields nothing.
 */
package tv.zalvilio.flutter.utile.storage

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageVolume
import android.util.Log
import io.reactivex.Observable
import io.sentry.Sentry
import java.io.File
import java.io.FileFilter
import java.lang.reflect.Method
import tv.zalvilio.flutter.utile.Subtitle

class Volume(private val mContext: Context) : Base() {
  fun getVolumes(): Observable<Map<String, String>> {
    return Observable.create<Map<String, String>> { subscriber ->
      try {
        val storageManager = mContext.getSystemService(Context.STORAGE_SERVICE);
        val volumes: Array<StorageVolume> = storageManager.javaClass.getMethod("getVolumeList")
          .invoke(storageManager) as Array<StorageVolume>;
        val getVolumeState = storageManager.javaClass.getMethod("getVolumeState", String::class.java)
        val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
        val getDescription = storageVolumeClazz.getMethod("getDescription", Context::class.java)
        var getPath: Method? = null
        // getPath is looked up only below Android R. From R on, the path comes from
        // StorageVolume.directory, which may be null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          getPath = storageVolumeClazz.getMethod("getPath")
        }


        if (volumes is Array<*>) {
          for (volume in volumes) {
            val path =
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) getPath?.invoke(volume) as String
              else volume.directory?.absolutePath
            val state = getVolumeState.invoke(storageManager, path)
            if (state == Environment.MEDIA_MOUNTED) {
              val desc = getDescription.invoke(volume, mContext) as String;
              subscriber.onNext(
                mapOf(
                  "desc" to desc,
                  "path" to path!!
                )
              );
            }
          }
        }
      } catch (e: TypeCastException) {
      } catch (e: Throwable) {
        Sentry.captureException(e)
      }
      subscriber.onComplete();
      Log.d("volume", "search done.")
    }
  }

  fun getFilms(rootPath: String): Observable<Map<String, String>> {
    return Observable.create<Map<String, String>> { subscriber ->
      try {
        // The listFiles result is discarded, because entries are emitted from inside the filter
        // callback.
        File(rootPath).listFiles(
          FileFilter { file ->
            if (file.isDirectory) {
              // Directories whose name starts with a dot are skipped and not descended into.
              if (Regex("^\\.", RegexOption.IGNORE_CASE).containsMatchIn(file.name)) {
                return@FileFilter false
              }
              subscriber.onNext(
                mapOf(
                  "path" to file.absolutePath,
                  "directory" to "true"
                )
              )
              return@FileFilter true
            }
            // index.bdmv is kept only inside a directory whose path ends in bdmv, such as
            // /disc/BDMV/index.bdmv. It skips the extension and size checks.
            if (Regex("^(index.bdmv)$", RegexOption.IGNORE_CASE).containsMatchIn(file.name)) {
              if (Regex("bdmv$", RegexOption.IGNORE_CASE).containsMatchIn(file.parent) == false) {
                return@FileFilter false
              }
              subscriber.onNext(
                mapOf(
                  "path" to file.absolutePath,
                  "time" to file.lastModified().toString()
                )
              )
              return@FileFilter true
            }
            if (mRegxpName.find(file.name) == null) {
              return@FileFilter false
            }
            // Videos of 128 MiB (134,217,728 bytes) or less are dropped.
            if (file.length() <= mLimitSize) {
              return@FileFilter false
            }
            subscriber.onNext(
              mapOf(
                "path" to file.absolutePath,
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
        // Each directory entry is replaced by a recursive scan of that directory, so only file
        // entries reach subscribers.
        if (it["directory"] == "true") {
          getFilms(it["path"]!!)
        } else {
          Observable.just(it)
        }
      }
  }

  fun getSubtitle(path: String, name: String): Observable<String> {
    return Observable.create<String> { subscriber ->
      try {
        File(path).listFiles(
          FileFilter { file ->
            val index = file.name.indexOf(name)
            if (index == -1) {
              return@FileFilter false
            }
            if (Subtitle.isValidFile(file.name, true) == false) {
              return@FileFilter false
            }
            subscriber.onNext(file.absolutePath)
            return@FileFilter true
          }
        )
      } catch (e: Throwable) {
      }
      subscriber.onComplete()
    }
  }
}
