package com.ralrerix.app.car

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

/** Distance and duration texts for the notification, in the app's language. */
object Fmt {

    /**
     * Rounds a distance to steps that grow with it: 10 m below 100 m, 50 m below 1 km, 100 m
     * below 10 km, whole kilometres above.
     */
    fun roundMeters(m: Double): Double {
        val step = when {
            m < 100.0 -> 10.0
            m < 1000.0 -> 50.0
            m < 10000.0 -> 100.0
            else -> 1000.0
        }
        return (m / step).roundToLong() * step
    }

    /** "350 m", "2.5 km" (with the language's decimal sign), "12 km". */
    fun distance(metres: Double, lang: String): String {
        val r = roundMeters(metres)
        if (r < 1000.0) return "${r.toLong()} m"
        val nf = NumberFormat.getNumberInstance(Locale.forLanguageTag(lang))
        nf.maximumFractionDigits = if (r < 10000.0) 1 else 0
        return nf.format(r / 1000.0) + " km"
    }

    /** "25 min", "1 h 5 min", "2 h". */
    fun duration(seconds: Double, lang: String): String {
        val min = (seconds / 60.0).roundToLong()
        if (min < 60) return "$min min"
        return if (min % 60 == 0L) "${min / 60} h" else "${min / 60} h ${min % 60} min"
    }
}
