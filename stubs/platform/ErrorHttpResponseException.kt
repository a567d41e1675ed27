// Stand-in for the IDE platform's error for an HTTP answer that is not a success.
package com.intellij.remoteDev.downloader.exceptions

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) :
  Exception("HTTP $responseCode: $presentableMessage")
