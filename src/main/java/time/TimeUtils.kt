package time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time formatting.
 */
object TimeUtils {

    /**
     * The epoch-ms [time] as `yyyy-MM-dd'T'HH:mm:ss` in the device's time zone.
     */
    fun toLocalTime(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(Date(time))
}
