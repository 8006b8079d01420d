package com.obrovan.widget

/**
 * What WebActivity opens: the page URL and an optional toolbar title.
 */
data class StartWebParams(val url: String?, val title: String? = null)
