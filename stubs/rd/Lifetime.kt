// Stand-in for the reactive library's lifetimes: actions run, last first, when a lifetime terminates.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  /**
   * This is an unsynchronized list; the reactive library's lifetimes are thread-safe.
   */
  private val actions = ArrayList<() -> Unit>()
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.add(action) else action()
  }

  fun <T> bracket(opening: () -> T, closing: () -> Unit): T = opening().also { onTermination(closing) }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminate = nested::terminate
    onTermination(terminate)
    nested.onTermination { actions.remove(terminate) }
    return nested
  }

  protected fun doTerminate() {
    if (!isAlive) return
    isAlive = false
    actions.toList().asReversed().forEach { it() }
    actions.clear()
  }

  companion object {
    val Eternal = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = doTerminate()
}
