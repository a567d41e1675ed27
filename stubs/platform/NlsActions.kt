// Stand-in for the IDE platform's text annotations.
package com.intellij.openapi.util

class NlsActions {
  annotation class ActionText
}
