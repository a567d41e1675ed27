// Stand-in for the IDE platform's points and rectangles relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, val point: Point)

class RelativeRectangle(private val component: Component) {
  fun getRectangleOn(target: Component): Rectangle = SwingUtilities.convertRectangle(component, Rectangle(component.size), target)
}
