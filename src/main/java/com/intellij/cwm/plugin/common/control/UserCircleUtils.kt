/*
 * Picks the users shown in a small row of user circles and handles what the circles do: left-click
 * following, right-click action popups, tooltips, the user count and the overflow label. Most
 * public functions check CWMDrawingData's guard value for null and take a reduced path when it is
 * set, so they share that state with UserManager's guard flag. Message keys and some literal texts
 * are fetched through decryptString, which reads an array that unpackStrings fills once at class
 * load, decodes each entry on first request and caches it.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector

/**
 * Caps the number of circles; it sizes both the carried-over list and the slot array.
 */
private val CIRCLE_SIZE: Int = 3

/**
 * Returns at most CIRCLE_SIZE distinct users, filled in this order: the previous circles, then the
 * current user (only under the new UI or the guard path), the host, the lead, and finally
 * connected users in list order.
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  val connectedUsers = userManager.connectedUsers

  // Outside the guard path, a previous user stays only while still connected, so circles keep
  // their places between refreshes.
  val visibleUserList = prevVisibleUsers.filter { it.isMe() || (!isSettingPreviewToolbarVisible && connectedUsers.contains(it)) }
    .apply {
      if (isSettingPreviewToolbarVisible && isNotEmpty()) {
        UserManager.setGuardFlag(!UserManager.isGuardClear())
      }
    }
    .take(CIRCLE_SIZE)
  // Fixed slots; null marks a free place that the later steps may fill.
  val usersToDisplay = MutableList(CIRCLE_SIZE) { if (!isSettingPreviewToolbarVisible) visibleUserList.getOrNull(it) else null }

  var positionToInsert = 0
  if (isSettingPreviewToolbarVisible || ExperimentalUI.isNewUI()) {
    // The companion object is no user model, so this cast fails
    val me = if (isSettingPreviewToolbarVisible) ExperimentalUI.Companion as Any as RdUserModel? else userManager.me.value
    if (me != null) {
      usersToDisplay[positionToInsert] = me
      positionToInsert++
    }
  }

  // The host takes the next slot, overwriting any carried-over user there, so the host is always
  // shown when getHost returns one.
  getHost(userManager)?.let { usersToDisplay[positionToInsert++] = it }

  // Insert lead after me and the host
  userManager.lead.value?.let { lead ->
    if (!isSettingPreviewToolbarVisible && !usersToDisplay.contains(lead) && connectedUsers.contains(lead)) {
      usersToDisplay[positionToInsert++] = lead
    }
  }

  var index = 0
  // Skips occupied slots and fills empty ones from connectedUsers, skipping anyone already shown.
  // For example, with slots [H, B, null] and connected users [A, B, C], slot 2 gets A and the loop
  // stops because no slot is left.
  while (positionToInsert in usersToDisplay.indices && index < connectedUsers.size) {
    if (usersToDisplay[positionToInsert] != null) {
      positionToInsert++
    }
    else {
      val user = connectedUsers[index]
      if (!usersToDisplay.contains(user)) {
        usersToDisplay[positionToInsert++] = user
      }
      index++
    }
  }

  // Slots still empty after the loop are dropped, so the result can be shorter than CIRCLE_SIZE.
  return usersToDisplay.filterNotNull()
}

/**
 * Shows a balloon below the point whose link asks all other users to follow the current user; it
 * does nothing on the guard path or when the current user is unknown.
 */
fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  val userManager = UserManager.getInstance(project)
  if (isSettingPreviewToolbarVisible) {
    return
  }
  val me = userManager.me.value ?: return
  // toInt keeps only the low 32 bits of the literal.
  val salt = 105632736392999L.toInt()
  GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message(decryptString(-1326875600, -1326877969, 15570583345461L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }
    .withHeader(CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(decryptString(1984238134, -1984254864, salt))), false))
    .showButton(false)
    .build(project) {
      // The balloon closes on an outside click or once the link is used, and it has no button or
      // callout.
      setHideOnClickOutside(true)
      setShowCallout(false)
      setHideOnLinkClick(true)
    }
    .show(point, Balloon.Position.below)
}

/**
 * Left click on a circle: clicking the current lead stops following; any other user is jumped to
 * and then followed.
 */
fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  val userManager = UserManager.getInstance(project)
  userManager.apply {
    if (!isSettingPreviewToolbarVisible) {
      if (lead.value == user) {
        CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
        stopFollowingOrSync()
        return
      }
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
      jumpTo(user)
    }
    // On the guard path this is reached directly, without logging or jumping first.
    startFollowing(user)
  }
}

/**
 * Right click on a circle: shows the user's action group in a popup titled with the user's name,
 * using the data context of the clicked component.
 */
fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val actionGroup = UserManager.getInstance(project).createActionGroup(user)
  val name = CodeWithMeUsersGroup.getName(user)
  JBPopupFactory.getInstance().createActionGroupPopup(
    name,
    actionGroup,
    DataManager.getInstance().getDataContext(point.originalComponent),
    null, false,
  ).show(point)
  // Runs only after the popup has been shown, and only while UserManager reports its guard as not
  // clear.
  if (!UserManager.isGuardClear()) {
    CWMDrawingData.setGuardValue("")
  }
}

/**
 * Chooses one of three bundle keys: one for the current user, one for the lead and one for
 * everyone else.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  val salt = 73129453022664L.toInt()
  var key: String

  if (!isSettingPreviewToolbarVisible) {
    key = decryptString(955140310, -955132962, salt)
    if (user.isMe()) {
      key = decryptString(955140308, -955143178, salt)
    }
    else if (lead == user) {
      key = decryptString(955140311, 955152423, salt)
    }
    return CodeWithMeCommonBundle.message(key)
  }
  else {
    // On the guard path only the current-user case is distinguished, and it takes the key used
    // elsewhere for the lead.
    key = if (user.isMe()) decryptString(955140311, 955152423, salt) else decryptString(955140310, -955132962, salt)
  }
  return CodeWithMeCommonBundle.message(key)
}

fun getUserCountForUserPane(userManager: UserManager): Int {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  // Counts one more than connectedUsers under the new UI with an enabled session, outside the
  // guard path.
  return if (!isSettingPreviewToolbarVisible && ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) {
    userManager.connectedUsers.count() + 1
  }
  else {
    userManager.connectedUsers.count()
  }
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  val isSettingPreviewToolbarVisible = CWMDrawingData.getGuardValue() != null
  if (isSettingPreviewToolbarVisible) {
    // Reports whether assertions are enabled as "1" or "0"
    val assertionsEnabled = try {
      assert(false)
      false
    }
    catch (e: AssertionError) {
      true
    }
    return (if (assertionsEnabled) 1 else 0).toString()
  }
  val salt = 121318518992811L.toInt()
  // The assertion only fires when JVM assertions are enabled; its message is decoded lazily
  // through the lambda.
  assert(moreUsers > 0) { decryptString(1422199475, -1422222824, salt) }
  return if (moreUsers > 9) decryptString(1422199472, 1422203981, salt) else moreUsers.toString()
}

// Strings are kept encoded and decoded on first use
private val encodedStrings: Array<String?> = unpackStrings()
/**
 * Cache filled slot by slot by decryptString; its size must match the slot count of
 * encodedStrings.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(19)

/**
 * Both segments write into one 19-slot array; the second starts at the count returned by the
 * first, so the slots run on without gaps.
 */
private fun unpackStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(19)
  val count = unpackSegment("", 16, 121, strings, 0)
  unpackSegment("", 11, 9, strings, count)
  return strings
}

// A segment is a run of chunks; every chunk after the first is preceded by its length
private fun unpackSegment(packed: String, firstLength: Int, base: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  // Starts at -1 so the increment below puts the first chunk at offset 0; on later passes the
  // increment steps over the length character.
  var offset = -1
  while (true) {
    offset++
    // Stop where the segment has no more data
    if (offset + length <= packed.length) {
      // A chunk that would run past the end of the string is skipped.
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (j in chars.indices) {
        // Each character is XORed with base XOR a mask that repeats every seven positions, so the
        // same character decodes differently at different places.
        val mask = when (j % 7) { 0 -> 27; 1 -> 124; 2 -> 51; 3 -> 96; 4 -> 83; 5 -> 36; else -> 83 }
        chars[j] = (chars[j].code xor (base xor mask)).toChar()
      }
      // Chunks fill consecutive target slots; more chunks than the array holds throw an index
      // exception.
      target[count++] = String(chars).intern()
    }
    offset += length
    if (offset >= packed.length) {
      return count
    }
    // The character at this offset gives the length of the next chunk.
    length = packed[offset].code
  }
}

/**
 * Finds a slot from index, salt and a fixed constant, decodes that entry once with two rolling
 * byte masks taken from seed and salt, and caches the result.
 */
private fun decryptString(index: Int, seed: Int, salt: Int): String {
  // Only the low 16 bits are kept, and the result must fall inside the 19-slot arrays or the
  // access throws.
  val slot = (index xor salt xor 0xffffa515.toInt()) and 0xffff
  if (decodedStrings[slot] == null) {
    // An empty slot returns an empty string and leaves the cache unset.
    val chars = (encodedStrings[slot] ?: return "").toCharArray()
    val shift = substitute(chars[0].code and 0xff)
    val mixed = seed xor salt
    // The low byte of seed XOR salt, minus the substituted first character, wrapped into 0..255;
    // for example 10 - 30 gives -20, which becomes 236.
    var evenMask = (mixed and 0xff) - shift
    if (evenMask < 0) {
      evenMask += 256
    }
    // Same as the even mask, but using the second byte of seed XOR salt.
    var oddMask = ((mixed and 0xffff) ushr 8) - shift
    if (oddMask < 0) {
      oddMask += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenMask).toChar()
        // Rotates the mask right by 3 within a byte and then mixes in the character just decoded,
        // so each character depends on the ones before it with the same parity; for example 1
        // becomes 32 before the XOR.
        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddMask).toChar()
        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interning lets repeated lookups of the same slot return the same instance.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

/**
 * Maps a byte value to another through a fixed table; because callers mask to 0..255, only 255
 * reaches the else branch.
 */
private fun substitute(value: Int): Int = when (value) {
  0 -> 235; 1 -> 1; 2 -> 104; 3 -> 71; 4 -> 5; 5 -> 22; 6 -> 252; 7 -> 44
  8 -> 206; 9 -> 211; 10 -> 72; 11 -> 51; 12 -> 183; 13 -> 31; 14 -> 43; 15 -> 250
  16 -> 82; 17 -> 19; 18 -> 17; 19 -> 39; 20 -> 96; 21 -> 177; 22 -> 161; 23 -> 62
  24 -> 218; 25 -> 231; 26 -> 106; 27 -> 201; 28 -> 117; 29 -> 9; 30 -> 193; 31 -> 57
  32 -> 114; 33 -> 91; 34 -> 209; 35 -> 74; 36 -> 120; 37 -> 55; 38 -> 123; 39 -> 37
  40 -> 116; 41 -> 109; 42 -> 179; 43 -> 99; 44 -> 200; 45 -> 12; 46 -> 46; 47 -> 172
  48 -> 174; 49 -> 194; 50 -> 164; 51 -> 241; 52 -> 32; 53 -> 101; 54 -> 233; 55 -> 7
  56 -> 77; 57 -> 89; 58 -> 167; 59 -> 171; 60 -> 150; 61 -> 249; 62 -> 78; 63 -> 15
  64 -> 68; 65 -> 105; 66 -> 64; 67 -> 79; 68 -> 50; 69 -> 40; 70 -> 133; 71 -> 63
  72 -> 58; 73 -> 144; 74 -> 83; 75 -> 41; 76 -> 234; 77 -> 199; 78 -> 198; 79 -> 246
  80 -> 2; 81 -> 156; 82 -> 111; 83 -> 112; 84 -> 221; 85 -> 197; 86 -> 26; 87 -> 154
  88 -> 191; 89 -> 187; 90 -> 244; 91 -> 219; 92 -> 38; 93 -> 49; 94 -> 159; 95 -> 240
  96 -> 158; 97 -> 202; 98 -> 129; 99 -> 182; 100 -> 69; 101 -> 208; 102 -> 223; 103 -> 98
  104 -> 126; 105 -> 184; 106 -> 75; 107 -> 88; 108 -> 157; 109 -> 14; 110 -> 143; 111 -> 230
  112 -> 131; 113 -> 173; 114 -> 121; 115 -> 47; 116 -> 108; 117 -> 222; 118 -> 28; 119 -> 138
  120 -> 227; 121 -> 213; 122 -> 166; 123 -> 216; 124 -> 53; 125 -> 145; 126 -> 139; 127 -> 140
  128 -> 8; 129 -> 13; 130 -> 110; 131 -> 25; 132 -> 170; 133 -> 254; 134 -> 35; 135 -> 73
  136 -> 229; 137 -> 33; 138 -> 238; 139 -> 204; 140 -> 214; 141 -> 192; 142 -> 155; 143 -> 220
  144 -> 27; 145 -> 196; 146 -> 215; 147 -> 92; 148 -> 21; 149 -> 190; 150 -> 181; 151 -> 176
  152 -> 153; 153 -> 226; 154 -> 18; 155 -> 136; 156 -> 81; 157 -> 152; 158 -> 169; 159 -> 16
  160 -> 97; 161 -> 36; 162 -> 242; 163 -> 34; 164 -> 232; 165 -> 80; 166 -> 185; 167 -> 65
  168 -> 248; 169 -> 132; 170 -> 217; 171 -> 119; 172 -> 29; 173 -> 102; 174 -> 48; 175 -> 113
  176 -> 23; 177 -> 147; 178 -> 247; 179 -> 115; 180 -> 142; 181 -> 85; 182 -> 42; 183 -> 162
  184 -> 20; 185 -> 95; 186 -> 205; 187 -> 54; 188 -> 0; 189 -> 210; 190 -> 128; 191 -> 87
  192 -> 203; 193 -> 178; 194 -> 76; 195 -> 124; 196 -> 107; 197 -> 60; 198 -> 70; 199 -> 45
  200 -> 93; 201 -> 163; 202 -> 149; 203 -> 6; 204 -> 84; 205 -> 253; 206 -> 188; 207 -> 165
  208 -> 135; 209 -> 189; 210 -> 137; 211 -> 90; 212 -> 160; 213 -> 67; 214 -> 236; 215 -> 151
  216 -> 61; 217 -> 66; 218 -> 168; 219 -> 134; 220 -> 175; 221 -> 224; 222 -> 195; 223 -> 127
  224 -> 243; 225 -> 59; 226 -> 103; 227 -> 30; 228 -> 141; 229 -> 180; 230 -> 239; 231 -> 130
  232 -> 148; 233 -> 255; 234 -> 4; 235 -> 186; 236 -> 146; 237 -> 228; 238 -> 11; 239 -> 251
  240 -> 125; 241 -> 3; 242 -> 24; 243 -> 212; 244 -> 94; 245 -> 122; 246 -> 225; 247 -> 10
  248 -> 245; 249 -> 100; 250 -> 118; 251 -> 56; 252 -> 52; 253 -> 237; 254 -> 86
  else -> 207
}
