/*
 * Displays a floating status pane for the current follow or full-sync state on the root layered
 * pane of a given component. While following or full-syncing, it also draws a frame around that
 * component in the lead user's color. Two reactive properties drive this: `state` picks one of
 * five pre-built panes, and `layeredPane`, set by `start`, hosts a nested view of `state`. Each
 * per-state lifetime adds the pane, feeds it user changes and tracks resizes, and ending that
 * lifetime removes them again. The pane and the frame lines are both positioned from the
 * component's rectangle mapped into the layered pane.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.fill2DRect
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JComponent
import javax.swing.JLayeredPane

internal class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {
  /**
   * Holds the pane chosen for the current state; only the first `state` view in `start` writes it.
   */
  private val statePane = Property<StatePane?>(null)

  private val layeredPane = Property<JLayeredPane?>(null)

  private val followingStoppedPane = FollowingStoppedPane {
    // Resuming is ignored for a user who is no longer in `userManager.users`.
    if (it !in userManager.users) return@FollowingStoppedPane
    userManager.startFollowing(it)
  }

  private val fullSyncStoppedPane = FullSyncStoppedPane {
    if (it !in userManager.users) return@FullSyncStoppedPane
    userManager.startFullSync(it)
  }

  private val followingPane = FollowingPane {
    userManager.stopFollowingOrSync()
  }

  /**
   * The four frame lines are created once and reused; their color is reset from the lead each time
   * they are shown.
   */
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()

  private val fullSyncPane = FullSyncPane { userManager.stopFollowingOrSync() }

  private val followedByPane = FollowedByPane()

  /**
   * Scaled for the screen, and used both as the line width and as the inset in `getBounds`.
   */
  private val borderThickness = JBUI.scale(3)

  private fun createBorderLine(): JComponent {
    return object : JComponent() {
      /**
       * Fills the whole component with its background, so the line's color comes only from
       * `background`.
       */
      override fun paint(g: Graphics) {
        super.paint(g)
        (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
      }
    }
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // Null when the component has no root pane, in which case the layered view below adds nothing.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane) {
      layeredPane.value = UIUtil.getRootPane(component)?.layeredPane
    }

    state.view(lifetime) { stateLifetime, st ->
      statePane.value = when (st) {
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      }
    }

    // Each non-null layered pane gets its own lifetime, so anything added to an earlier root pane
    // is removed when that lifetime ends.
    layeredPane.view(lifetime) { rootLifetime, layeredPane ->
      if (layeredPane == null) return@view
      state.view(rootLifetime) { stateLifetime, st ->
        val pane: StatePane? = when (st) {
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWING -> followingPane
          State.FOLLOWED_BY -> followedByPane
          else -> null
        }
        // States outside the five listed add nothing and register no listener.
        if (pane == null) return@view
        val view = pane.view
        val listener = object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            updateBorderBounds(component, layeredPane)
            updatePaneBounds(component, layeredPane, view)
          }
        }

        // The first block runs when this state starts; the second runs when `stateLifetime` ends,
        // undoing the pane and listener setup.
        stateLifetime.bracket({
          // Layer index within the layered pane; the state pane goes above the border lines.
          var layerIndex = 12
          when (st) {
            State.FULL_SYNC, State.FOLLOWING -> {
              // The frame is added again for each new lead and removed when that lead's lifetime
              // ends; a null lead shows no frame.
              userManager.lead.view(stateLifetime) { leadLifetime, lead ->
                if (lead != null) {
                  top.background = lead.getBackgroundColor()
                  bottom.background = lead.getBackgroundColor()
                  left.background = lead.getBackgroundColor()
                  right.background = lead.getBackgroundColor()

                  layeredPane.add(top, layerIndex as Any)
                  // Trace with a lead present: top and bottom go to layer 12, left to 13, right to
                  // 14, and `layerIndex` ends at 15, so the pane added below sits at 15. With no
                  // lead, the pane goes to layer 12.
                  layeredPane.add(bottom, layerIndex++ as Any)
                  layeredPane.add(left, layerIndex++ as Any)
                  layeredPane.add(right, layerIndex++ as Any)
                  updateBorderBounds(component, layeredPane)

                  leadLifetime.onTermination {
                    layeredPane.remove(top)
                    layeredPane.remove(bottom)
                    layeredPane.remove(left)
                    layeredPane.remove(right)
                  }
                }
              }
            }
            else -> {}
          }

          layeredPane.add(view, layerIndex++ as Any)

          // Each pane kind is refreshed with its data and repositioned, since its preferred size
          // can change with the shown user or followers.
          when (pane) {
            is FollowingPane -> {
              userManager.lead.advise(stateLifetime) {
                pane.user = userManager.lead.value
                updatePaneBounds(component, layeredPane, view)
              }
            }
            is FullSyncPane -> updatePaneBounds(component, layeredPane, view)
            is FollowedByPane -> {
              userManager.followers.advise(stateLifetime) {
                pane.setFollowers(userManager.followers)
                updatePaneBounds(component, layeredPane, view)
              }
            }
            is FollowingStoppedPane -> {
              userForResume.advise(stateLifetime) {
                pane.user = it
                updatePaneBounds(component, layeredPane, view)
              }
            }
            is FullSyncStoppedPane -> {
              userForResume.advise(stateLifetime) {
                pane.user = it
                updatePaneBounds(component, layeredPane, view)
              }
            }
          }

          // The listener is added last and keeps both the frame and the pane aligned when the
          // component is resized.
          component.addComponentListener(listener)
        }, {
          component.removeComponentListener(listener)
          layeredPane.remove(view)
          // Repaint so the removed pane's area is redrawn at once.
          layeredPane.repaint()
        })
      }
    }
  }

  private fun getBounds(component: JComponent, layeredPane: JLayeredPane) =
    RelativeRectangle(component).getRectangleOn(layeredPane).apply {
      // Shrinking by the thickness keeps the right and bottom lines inside the component. A
      // 400x300 component at (10,20) gives 397x297, so the right line spans x 407..410.
      width -= borderThickness
      height -= borderThickness
    }

  private fun updatePaneBounds(component: JComponent, layeredPane: JLayeredPane, pane: JComponent) {
    val bounds = getBounds(component, layeredPane)
    val preferredSize = pane.preferredSize
    // Places the pane's bottom-right corner on the component's bottom-right corner: with the
    // example above, the right edge is 407 + 3 = 410.
    val x = bounds.maxX - preferredSize.width + borderThickness
    val y = bounds.maxY - preferredSize.height + borderThickness
    pane.bounds = Rectangle(x.toInt(), y.toInt(), preferredSize.width, preferredSize.height)
  }

  private fun updateBorderBounds(component: JComponent, layeredPane: JLayeredPane) {
    val bounds = getBounds(component, layeredPane)
    top.setBounds(bounds.x, bounds.y, bounds.width, borderThickness)
    // The bottom and right lines start just past the shrunk bounds, in the strip freed by
    // `getBounds`.
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, borderThickness)
    left.setBounds(bounds.x, bounds.y, borderThickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, borderThickness, bounds.height)
  }

}
