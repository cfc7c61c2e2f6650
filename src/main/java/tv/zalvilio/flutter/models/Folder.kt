/*
 * Wraps a storage folder path and description, and turns folders into streams of file maps.
 * discovery builds one Folder per entry that Storage reports. refresh either scans every
 * discovered folder or a given list of paths, merging each folder's getFiles results into one
 * Observable.
 */
package tv.zalvilio.flutter.models

import android.content.Context
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import tv.zalvilio.flutter.utile.storage.Storage

class Folder(path: String = "", desc: String = "") {
    private var mPath = path
    private var mDesc = desc
    private var mIgnore = false;

    companion object {
        fun discovery(context: Context): Observable<Folder> {
            return Storage(context).getStorages()
                    .subscribeOn(Schedulers.io())
                    .map { data -> Folder(data.get("path")?:"", data.get("desc")?:"") }
        }
        fun refresh(context: Context, paths: List<String>): Observable<Map<String, String>> {
            // An empty list means every discovered storage folder is scanned.
            if (paths.isEmpty() == true) {
                return discovery(context)
                        .subscribeOn(Schedulers.io())
                        .flatMap { folder -> folder.getFiles(context) }
            }else {
                return Observable.fromArray(*paths.toTypedArray())
                        .map {
                            // Paths get a trailing slash before lookup, so "/sdcard/Movies"
                            // becomes "/sdcard/Movies/" while "/sdcard/Movies/" is kept as is.
                            val path = if (it.last() != '/') "${it}/" else it
                            return@map Folder(path, "")
                        }
                        .flatMap { folder -> folder.getFiles(context) }
            }
        }
    }

    fun getFiles(context: Context): Observable<Map<String, String>> {
        return Storage(context)
                .getFilms(mPath)
    }

    fun toJson(): JsonObject {
        val json = JsonObject()
        json.addProperty("path", mPath)
        json.addProperty("desc", mDesc)
        return json
    }

    fun getPath(): String {
        return mPath
    }
}
