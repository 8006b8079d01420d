/*
 * Request codes used for permission and activity results, with distinct values in one 2001xx
 * range.
 */
package com.obrovan.app

object ActivityRequests {

    const val REQUEST_CODE_FOR_CALENDAR_ACCESS = 200100
    const val REQUEST_CODE_FOR_AUDIO_RECORD = 200101
    const val REQUEST_CODE_FOR_PACKAGE_INSTALL = 200102
    const val REQUEST_CODE_FOR_WEB_FILE_CHOOSER = 200103

}
