// Stand-in for the IDE platform's project: creates its services as plugin.xml registers them, or the class itself.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.pluginExtensions

class Project(val name: String) {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(type: Class<T>): T {
    services[type]?.let { return type.cast(it) }
    val registered = pluginExtensions("com.intellij.projectService").firstOrNull {
      it.getAttribute("serviceInterface").ifEmpty { it.getAttribute("serviceImplementation") } == type.name
    }
    val implementation = registered?.let { Class.forName(it.getAttribute("serviceImplementation")) } ?: type
    val constructor = implementation.constructors.first()
    val service = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
    services[type] = service
    return type.cast(service)
  }
}
