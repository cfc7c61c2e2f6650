/*
 * Groups the files of one film and resolves its Douban metadata through the remote service, with
 * each lookup passed through the RxCache providers. fetchInfoByName searches by the first file's
 * title and keeps an id, caching it under the filename. fetchInfo fetches details for that id,
 * doing the name lookup first when the id is empty, and stores them in mItem. toJson merges those
 * details with the file list.
 */
package tv.zalvilio.flutter.models

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Observable
import io.rx_cache2.DynamicKey
import tv.zalvilio.flutter.api.Imp
import tv.zalvilio.flutter.api.ResultImp.DataDoubanId
import tv.zalvilio.flutter.api.ResultImp.DoubanSearch
import tv.zalvilio.flutter.api.ResultImp.DoubanSearchItem
import tv.zalvilio.flutter.utile.Cache

class Film {
  private val mFiles: MutableList<File>
  var doubanId: String
  var mItem: DoubanSearchItem? = null

  constructor() {
    this.doubanId = ""
    this.mFiles = mutableListOf()
  }

  constructor(id: String) {
    this.doubanId = id
    this.mFiles = mutableListOf()
  }

  constructor(files: List<String>) {
    this.mFiles = mutableListOf()
    this.doubanId = ""
    for (file in files) {
      this.mFiles.add(File(file))
    }
  }

  // 一个电影可能有多个文件，但是至少第一个文件承载电影的标题信息
  constructor(file: File) {
    this.mFiles = mutableListOf()
    this.doubanId = ""
    this.mFiles.add(file)
  }

  /**
   * first() throws when there are no files, as after the no-arg or id constructors.
   */
  val filename: String
    get() = this.mFiles.first().name

  val showName: String
    get() = this.mItem?.title ?: this.mFiles.first().name

  // 类型问题
  val eps: MutableList<File>
    get() = this.mFiles

  val files: List<String>
    get() = mFiles.map { it.path!! }

  fun fetchInfoByName(): Observable<Film> {
    val service = Imp.initZalvilio()
      .create(Imp.ZalvilioService::class.java)
    val f = service
      .search(name = this.filename)
      .flatMap {
        // The body is read into a string once so it can be parsed as two different types.
        val stringRsp: String = it.string()
        val rsp: DoubanSearch = Gson().fromJson(stringRsp, DoubanSearch::class.java)
        // 远端解析版
        if (rsp.subjects === null) {
          val id: String = Gson().fromJson(stringRsp, DataDoubanId::class.java).doubanId
          Observable.just(id)

        } else {
          if (rsp.subjects.isEmpty()) {
            // No match emits nothing, so doubanId is left unchanged.
            return@flatMap Observable.empty()
          }
          // 上传本地分析结果
          service
            .uploadSearchResult(
              filename = this.filename,
              ids = rsp.subjects.map { subject -> subject.id }
            )
            .execute()
          Observable.just(rsp.subjects.first().id)
        }
      }
    // The id is cached under the filename; map sets doubanId as a side effect and emits this Film.
    return Cache.mCacheProviders!!
      .searchId(DynamicKey(this.filename), f)
      .map {
        this.doubanId = it
        this
      }
  }

  fun fetchInfo(): Observable<DoubanSearchItem> {
    if (this.doubanId.isEmpty()) {
      // Once the name lookup sets doubanId, the nested fetchInfo takes the id branch below.
      return this.fetchInfoByName().flatMap {
        it.fetchInfo()
      }
    }
    val f = Imp.initZalvilio()
      .create(Imp.ZalvilioService::class.java)
      .fetchInfo(id = this.doubanId)
      .flatMap {
        val rspString = it.string()
        val rsp = Gson().fromJson(rspString, DoubanSearchItem::class.java)
        Log.d("fetchinfo", this.doubanId)

        this.doubanId.let { _ ->
          Observable.just(rsp)
        }
      }
    return Cache.mCacheProviders!!
      .fetchInfo(DynamicKey(this.doubanId), f)
      .filter {
        this.mItem = it
        return@filter true
      }
  }

  fun addFile(file: File) {
    // Files are treated as duplicates by equal path, so adding the same path twice does nothing.
    val index = this.mFiles.indexOfFirst {
      it.path == file.path
    }
    // 有文件了
    if (index != -1) return
    this.mFiles.add(file)
  }

  fun toJson(): JsonObject {

    val filenames = JsonArray()

    this.files.forEach { file ->
      filenames.add(file)
    }
    val meta = if (this.mItem != null) {
      // mItem's fields are copied into a JsonObject, so the "filename" and "files" properties
      // added below replace any fields of the same name.
      JsonParser().parse(Gson().toJson(this.mItem)).asJsonObject
    } else {
      JsonObject()
    }
    meta.addProperty("filename", this.filename)
    meta.add("files", filenames)

    return meta

  }

}
