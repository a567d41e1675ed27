/*
 * Tracks the users of a shared project session and builds per-user follow actions on top of
 * reactive rd lists and properties. registerUser routes the local user into meProperty and every
 * other user into usersList. Listeners set up in init derive hasGuests and a mirrored list of
 * ConnectableUser wrappers from usersList. Subclasses supply the following, jumping and lookup
 * operations that stopFollowingOrSync and requestOtherToFollow combine. The companion unpacks a
 * string table once and decodes single entries lazily for log and action texts.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

abstract class UserManager(val project: Project) : LifetimedService() {
  /**
   * Backing lists and properties are protected or private; outside code sees them only through the
   * read-only views declared below.
   */
  protected val followersList: ViewableList<RdUserModel> = ViewableList()
  protected val leadProperty: Property<RdUserModel?> = Property(null)
  protected val sessionEnabledProperty = Property(false)

  private val usersList: ViewableList<RdUserModel> = ViewableList()
  private val myConnectableUsersList: ViewableList<ConnectableUser> = ViewableList()
  private val meProperty: Property<RdUserModel?> = Property(null)
  private val hasGuestsProperty = Property(false)

  val users: IViewableList<RdUserModel> = usersList
  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList
  val me: IPropertyView<RdUserModel?> = meProperty
  val followers: IViewableList<RdUserModel> = followersList
  val lead: IPropertyView<RdUserModel?> = leadProperty

  var recentLead: IPropertyView<RdUserModel?> = Property(null)
  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty
  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  open val cwmActionsAllowed: Boolean = true

  init {
    // Recomputed on every list change, so hasGuests is true exactly when some listed user is
    // neither owner nor the local user.
    usersList.advise(serviceLifetime) {
      hasGuestsProperty.value = usersList.any { !it.isOwner() && !it.isMe() }
    }
    // Each user gets a wrapper whose connected flag starts as true; connectedUsers later filters
    // on that flag.
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { user: RdUserModel -> ConnectableUser(user, Property(true)) }
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      // Only the first change to the list triggers the lookup, so the editor mark service is
      // requested once per service and never in headless runs.
      usersList.adviseOnce(serviceLifetime) { CodeWithMeEditorMarkService.getInstance(project) }
    }
  }

  /**
   * The local user is held in meProperty for the span of lifetime and returns early, so it never
   * appears in users, connectableUsers or hasGuests.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    if (user.isMe()) {
      logger.debug {
        decryptString(-1145945010 - -12438, -1145945010 - -13911, 15718434348515L.toInt()) + user.userId.clientIdValue +
          decryptString(-1145945010 - -12437, 1145945010 - 9027, 15718434348515L.toInt()) + user.name
      }
      meProperty.setValue(lifetime, user)
      return
    }

    logger.debug {
      decryptString(-1145945010 - -12436, -1145945010 - 11988, 15718434348515L.toInt()) + user.userId.clientIdValue +
        decryptString(-1145945010 - -12435, 1145945010 - 12407, 15718434348515L.toInt()) + user.name
    }
    // Other users enter usersList tied to lifetime, which also drives the init listeners.
    usersList.addUnique(lifetime, user)
  }

  /**
   * The list is copied with toList before filtering, so each read returns a fresh snapshot.
   */
  val connectedUsers: List<RdUserModel>
    get() = myConnectableUsersList
      .toList()
      .filter { it.connected.value }
      .map(ConnectableUser::user)

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  /**
   * The lead is read before stopFollowing runs. If that lead also follows us (full sync), it is
   * first asked to stop, then our own following ends.
   */
  fun stopFollowingOrSync() {
    val lead = lead.value
    lead?.let {
      if (isFullSyncWith(it)) {
        requestStopFollowing(it)
      }
    }
    stopFollowing()
  }

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)

  /**
   * Our own following is ended first; then every user in users, which never holds the local user,
   * is asked with force set to follow.
   */
  fun requestOtherToFollow() {
    stopFollowing()

    for (user in users) {
      requestFollowing(user, true)
    }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel): Boolean = lead.value == user && followers.contains(user)

  open fun createUserActions(user: RdUserModel): List<AnAction> =
    listOf(
      createJumpToAction(user),
      createFollowAction(user),
      createStopFollowingAction(user),
      createFullSyncAction(user)
    )

  /**
   * True only when a recent lead exists and some user in the given list has the same
   * clientIdValue.
   */
  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean  =
    recentLead.value != null && recentLead.value?.userId?.clientIdValue.let { name ->
      users.stream().anyMatch { it.userId.clientIdValue == name }
    }

  /**
   * Returns one decoded table entry when the local user is host, and the other when it is not or
   * when me is still null.
   */
  fun getCWMActionName(): String =
    if (me.value?.isHost() == true) decryptString(-367127070 - -45793, 367127070 - 29329, 93204718199245L.toInt())
    else decryptString(-367127070 - -45792, -367127070 - -32189, 93204718199245L.toInt())

  companion object {

    fun getInstance(project: Project): UserManager = project.service()

    // Shared by every instance through the companion; setGuardFlag writes it and isGuardClear
    // reports its negation.
    private var guardFlag = false

    fun setGuardFlag(value: Boolean) {
      guardFlag = value
    }

    fun isGuardClear(): Boolean = !guardFlag

    // Per-position xor keys used when unpacking the packed string table
    private val chunkKeys = intArrayOf(21, 29, 62, 15, 34, 108, 51)

    // Key offset selected by the first character of an encrypted string
    private val keyOffsets = intArrayOf(
      149, 12, 240, 75, 224, 116, 102, 66, 205, 23,
      51, 40, 206, 5, 157, 7, 219, 54, 187, 20,
      185, 155, 143, 123, 160, 134, 150, 213, 252, 97,
      36, 33, 69, 113, 204, 168, 210, 230, 181, 151,
      50, 132, 198, 101, 137, 104, 38, 6, 98, 96,
      209, 39, 191, 183, 17, 55, 178, 77, 37, 162,
      25, 24, 80, 16, 95, 142, 9, 153, 174, 141,
      14, 122, 228, 180, 86, 129, 115, 226, 249, 127,
      144, 8, 62, 145, 223, 164, 146, 138, 79, 128,
      92, 197, 199, 172, 120, 194, 58, 231, 43, 21,
      220, 61, 167, 169, 195, 136, 118, 250, 243, 31,
      135, 202, 173, 29, 244, 78, 32, 216, 11, 111,
      82, 64, 121, 182, 179, 238, 27, 88, 131, 175,
      119, 133, 254, 114, 90, 52, 140, 110, 251, 221,
      215, 100, 227, 203, 109, 53, 91, 105, 207, 139,
      73, 3, 49, 177, 45, 117, 99, 63, 28, 147,
      70, 89, 156, 2, 44, 46, 190, 229, 67, 68,
      163, 253, 171, 83, 188, 130, 124, 41, 246, 30,
      108, 200, 248, 235, 196, 59, 1, 166, 208, 103,
      126, 22, 26, 241, 15, 159, 234, 34, 239, 112,
      255, 71, 201, 161, 247, 35, 214, 158, 186, 94,
      56, 237, 85, 189, 222, 74, 154, 42, 106, 165,
      184, 0, 218, 170, 76, 125, 233, 232, 93, 242,
      211, 107, 148, 4, 65, 225, 236, 212, 10, 217,
      87, 57, 84, 47, 152, 72, 48, 19, 193, 245,
      176, 60, 192, 13, 18, 81
    )

    // Filled once in init and read by index in decryptString; decryptedStrings caches the decoded
    // result per slot.
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Unpacks two length-prefixed blobs into the encrypted string table
      val table = arrayOfNulls<String>(15)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 7
      var position = -1
      var key = 119
      var secondBlob = false
      // Each pass takes chunkLength chars from the current blob and xors each one with key mixed
      // with chunkKeys at j % 7. The char that follows a chunk gives the next chunk's length. When
      // a blob runs out, the loop switches once to the second blob with new starting values, then
      // stops.
      while (true) {
        position++
        // Stop where the blob has no more data
        if (position + chunkLength <= length) {
          val chars = blob.substring(position, position + chunkLength).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor chunkKeys[j % 7])).toChar()
          }
          // Entries fill the table in order; count is not bounded-checked against the table size
          // of 15.
          table[count++] = String(chars).intern()
        }
        position += chunkLength
        if (position < length) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        length = blob.length
        chunkLength = 2
        position = -1
        key = 80
        secondBlob = true
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(15)
    }

    @Suppress("RemoveRedundantQualifierName")
    private val logger = Logger.getInstance(UserManager::class.java)

    // Decodes an entry of the encrypted string table on first use and caches it
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The caller's index, xored with seed and a constant, gives a slot masked to 16 bits; slot
      // is used directly as the array index.
      val slot = (index xor seed xor 0x6904) and 0xffff
      if (decryptedStrings[slot] == null) {
        // A missing table entry yields an empty string and is not cached, so the lookup repeats on
        // each call.
        val chars = (encryptedStrings[slot] ?: return "").toCharArray()
        // keyOffsets has 256 entries, so the low byte of the first char always selects a valid
        // offset.
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = key xor seed
        // Wrapped into 0..255, for example 10 - 30 = -20 becomes 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char, its key is rotated
        // right by 3 within 8 bits and xored with the decoded char; for example 1 rotates to 32.
        // Each output char therefore depends on all earlier ones at the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls with the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
