package com.cleversolutions.ads

import android.location.Location

/**
 * What the app knows of its user, passed to networks that take it.
 */
class TargetingOptions {
    /** Age in years; 0 unknown. */
    var age = 0

    /** 1 male, 2 female, 0 unknown. */
    var gender = 0

    private var location: Location? = null

    fun getLocation(): Location? = location

    fun setLocation(value: Location?) {
        location = value
    }
}
