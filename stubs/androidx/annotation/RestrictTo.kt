// Stand-in for androidx.annotation (RestrictTo): marks API meant for the library group only.
package androidx.annotation

@Retention(AnnotationRetention.BINARY)
annotation class RestrictTo(vararg val value: Scope) {
    enum class Scope { LIBRARY_GROUP }
}
