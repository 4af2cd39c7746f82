/*
 * Stands in for the app runtime's mark of a method that script code may call.
 */
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
