// Stand-in for the reactive library's properties and lists: values and changes that handlers advise for a lifetime.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

internal class Signal<T> : ISource<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val guarded: (T) -> Unit = { if (lifetime.isAlive) handler(it) }
    handlers.add(guarded)
    lifetime.onTermination { handlers.remove(guarded) }
  }
}

interface IPropertyView<T> : ISource<T> {
  val value: T

  /** Calls [handler] for the current value and each next one, with a lifetime that ends when the value changes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: LifetimeDefinition? = null
    advise(lifetime) {
      current?.terminate()
      current = lifetime.createNested().also { nested -> handler(nested, it) }
    }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
}

class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()

  override var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.isAlive) handler(value)
  }
}

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  data class Event<T>(val added: Boolean, val index: Int, val value: T)
}

class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
  private val items = ArrayList<T>()
  private val changes = Signal<IViewableList.Event<T>>()

  override val size get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changes.fire(IViewableList.Event(true, index, element))
  }

  override fun removeAt(index: Int): T =
    items.removeAt(index).also { changes.fire(IViewableList.Event(false, index, it)) }

  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  /** Reports the present items as added, then each change. */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    items.toList().forEachIndexed { index, item -> if (lifetime.isAlive) handler(IViewableList.Event(true, index, item)) }
    changes.advise(lifetime, handler)
  }
}

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  advise(once) {
    once.terminate()
    handler(it)
  }
}

/** Keeps [target] the image of this list through [map] for as long as [lifetime] lasts. */
fun <T, R> IViewableList<T>.flowInto(lifetime: Lifetime, target: MutableList<R>, map: (T) -> R) {
  advise(lifetime) { if (it.added) target.add(it.index, map(it.value)) else target.removeAt(it.index) }
}

fun <T : Any> IProperty<T?>.setValue(lifetime: Lifetime, value: T) {
  this.value = value
  lifetime.onTermination { if (this.value == value) this.value = null }
}
