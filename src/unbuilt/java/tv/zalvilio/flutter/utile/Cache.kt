/*
 * Holds one app-wide RxCache provider for Imp.Cache, stored with Gson under filesDir with a 512 MB
 * limit.
 */
package tv.zalvilio.flutter.utile

import android.content.Context
import io.rx_cache2.internal.RxCache
import io.victoralbertos.jolyglot.GsonSpeaker
import tv.zalvilio.flutter.api.Imp

class Cache {
    companion object{
        /**
         * Null until init runs.
         */
        var mCacheProviders: Imp.Cache? = null

        fun init(context: Context){
            mCacheProviders = RxCache.Builder()
                    .setMaxMBPersistenceCache(512)
                    .persistence(context.filesDir, GsonSpeaker())
                    .using(Imp.Cache::class.java);
        }
    }
}
