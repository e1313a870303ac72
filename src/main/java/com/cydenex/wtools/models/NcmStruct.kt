/*
 * Carries one parsed record: format, JSON metadata, identification, an optional image with its
 * MIME type, and payload bytes.
 */
package com.cydenex.wtools.models

import org.json.JSONObject

data class NcmStruct (val format: String,
                      val metaData: JSONObject,
                      val identification: String,
                      val imageMime: String?,
                      val imageData: ByteArray?,
                      val data: ByteArray)
