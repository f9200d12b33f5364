/*
 * An I/O failure carrying an HTTP status, with the fixed message PRODUCT_MEDIA_DOWNLOAD_FAILED.
 */
package com.bribetec.kiosk

import java.io.IOException

class ReviewHttpException(val status: Int): IOException("PRODUCT_MEDIA_DOWNLOAD_FAILED")
