// Stand-in for the reactive library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Adds [value] unless present, and removes it when [lifetime] terminates. */
fun <T> MutableList<T>.addUnique(lifetime: Lifetime, value: T) {
  if (value in this) return
  add(value)
  lifetime.onTermination { remove(value) }
}
