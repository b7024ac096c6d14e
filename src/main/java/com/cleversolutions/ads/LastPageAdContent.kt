package com.cleversolutions.ads

/**
 * The app's own ad, shown when no network fills. [destinationURL] opens on a click.
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    imageURL: String,
    iconURL: String
)
