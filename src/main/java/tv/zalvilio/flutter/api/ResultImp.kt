/*
 * Immutable data classes nested in one holder model a search response: a result wraps a list of
 * items, and each item nests image sizes, cast and director entries and a rating.
 */
package tv.zalvilio.flutter.api

class ResultImp {
    //id 转换
    data class DataDoubanId(
        val doubanId:String
    )
    /**
     * The hits sit in subjects, which may be empty.
     */
    data class DoubanSearch(
        val subjects :List<DoubanSearchItem>
    )
    //从搜索api，抽取核心数据
    data class DoubanSearchItem(
        val  title:String,
        val  original_title:String,
        val  id:String,
        val  subtype:String,
        val  reviews_count: Int,
        val  comments_count:Int,
        val  ratings_count:Int,
        val  year:String,
        val  countries:List<String>,
        val  genres:List<String>,
        val  images:Images,
        val  casts:List<Casts>,
        val  summary:String,
        val  directors:List<Casts>,
        val  rating:Rating,
        val  aka:List<String>
    )
    /**
     * Directors reuse this type, so cast and directors share one name, id and avatar shape.
     */
    data class Casts(
        val name: String,
        val id: String,
        val avatars: Images
    )
    /**
     * Serves both item posters and cast avatars.
     */
    data class Images(
        val small: String,
        val large: String,
        val medium: String
    )
    /**
     * Scores are Float, but stars is a String.
     */
    data class Rating(
        val max: Float,
        val average: Float,
        val stars: String,
        val min: Float
    )
}
