package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.isHost
import com.jetbrains.codeWithMe.model.RdUserModel

/** Names of the session's users as the users' toolbar shows them. */
object CodeWithMeUsersGroup {
  fun getName(user: RdUserModel): String = user.name

  fun getNameWithInfo(user: RdUserModel, additionText: String, html: Boolean): String {
    val text = if (additionText.isEmpty()) getName(user) else "${getName(user)} ($additionText)"
    return if (html) "<html>$text</html>" else text
  }

  /** The host mark, if [user] hosts, followed by [text]. */
  fun getAdditionText(user: RdUserModel, text: String): String =
    listOfNotNull(CodeWithMeCommonBundle.message("users.group.host").takeIf { user.isHost() }, text.ifEmpty { null })
      .joinToString(", ")
}
