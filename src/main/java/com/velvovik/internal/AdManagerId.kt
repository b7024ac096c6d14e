/*
 * Wraps a manager id string, from which AdsUtils builds the settings key.
 */
package com.velvovik.internal

class AdManagerId(val managerId: String)
