package annotations

/**
 * Marks a field of a model read from the server's JSON.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldAnnotation
