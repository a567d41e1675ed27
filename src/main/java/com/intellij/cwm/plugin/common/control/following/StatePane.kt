package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** The state of following that the editor area shows. */
enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }

/** A pane on the editor area that tells the state, with a button where the state can be stopped or resumed. */
abstract class StatePane(private val textKey: String, buttonKey: String?) {
  private val label = JLabel(CodeWithMeCommonBundle.message(textKey, ""))

  val view: JComponent = JPanel().apply {
    border = BorderFactory.createLineBorder(Color.GRAY)
    add(label)
    buttonKey?.let { add(JButton(CodeWithMeCommonBundle.message(it)).apply { addActionListener { onClick() } }) }
  }

  protected open fun onClick() {}

  protected fun setSubject(subject: String?) {
    label.text = CodeWithMeCommonBundle.message(textKey, subject ?: "")
  }
}

abstract class UserStatePane(textKey: String, buttonKey: String) : StatePane(textKey, buttonKey) {
  var user: RdUserModel? = null
    set(value) {
      field = value
      setSubject(value?.name)
    }
}

class FollowingPane(private val onStop: () -> Unit) : UserStatePane("pane.following", "pane.stop") {
  override fun onClick() = onStop()
}

class FullSyncPane(private val onStop: () -> Unit) : StatePane("pane.full.sync", "pane.stop") {
  override fun onClick() = onStop()
}

class FollowedByPane : StatePane("pane.followed.by", null) {
  fun setFollowers(followers: List<RdUserModel>) = setSubject(followers.joinToString { it.name })
}

/** A pane whose button resumes following the user that was followed. */
abstract class StoppedPane(textKey: String, private val onResume: (RdUserModel) -> Unit) : UserStatePane(textKey, "pane.resume") {
  override fun onClick() {
    user?.let(onResume)
  }
}

class FollowingStoppedPane(onResume: (RdUserModel) -> Unit) : StoppedPane("pane.following.stopped", onResume)

class FullSyncStoppedPane(onResume: (RdUserModel) -> Unit) : StoppedPane("pane.full.sync.stopped", onResume)
