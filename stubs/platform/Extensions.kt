// Stand-in for the IDE platform's extension points, read from the plug-in's META-INF/plugin.xml as the IDE does.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

private val extensions: List<Pair<String, Element>> by lazy {
  val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(ExtensionPointName::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  val blocks = document.getElementsByTagName("extensions")
  (0 until blocks.length).flatMap { i ->
    val block = blocks.item(i) as Element
    val children = block.childNodes
    (0 until children.length).mapNotNull { children.item(it) as? Element }
      .map { "${block.getAttribute("defaultExtensionNs")}.${it.tagName}" to it }
  }
}

internal fun pluginExtensions(name: String): List<Element> = extensions.filter { it.first == name }.map { it.second }

class ExtensionPointName<T : Any>(private val name: String) {
  /**
   * This creates new instances on every read, from this plug-in's plugin.xml only; the platform
   * caches extension instances and merges every plug-in's extensions.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = pluginExtensions(name).map { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as T }
}
