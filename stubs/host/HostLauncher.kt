// The host launcher: does the IDE's part for the plug-in and no more. It loads the plug-in from plugin.xml, opens a project
// window with an editor area and the users' circles, starts the session with me as host and the guests named on the command
// line, prints the balloon ids, and, given `--lobby URL`, opens a session on the lobby, connects each guest and prints its status.
package host

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.CodeWithMeSession
import com.intellij.cwm.plugin.common.connection.ConnectionConfig
import com.intellij.cwm.plugin.common.connection.ConnectionHttpClient
import com.intellij.cwm.plugin.common.connection.SessionConfig
import com.intellij.cwm.plugin.common.control.circleShowUserGroupPopup
import com.intellij.cwm.plugin.common.control.createMoreUsersIconText
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getCircleTooltipText
import com.intellij.cwm.plugin.common.control.getUserCountForUserPane
import com.intellij.cwm.plugin.common.control.getUsersForCirclePanel
import com.intellij.cwm.plugin.common.control.showMakeEveryoneFollowYouPopup
import com.intellij.cwm.plugin.common.control.toggleCircleFollowState
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.SessionParameters
import com.jetbrains.codeWithMe.model.StatusParameters
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.ToolTipManager
import kotlin.random.Random

private const val PROTOCOL_VERSION = 1
private const val PRODUCT_VERSION = "1.0"
private val colors = intArrayOf(0x3574F0, 0xE55765, 0x5FB865, 0xE08855, 0x955AE0, 0x21A39D, 0xD6AE58)

/**
 * Guest ids come from the order of the names on the command line, not from a connected client: the
 * first name gets "guest-1". connectToLobby reuses them as connection client ids.
 */
private fun guestId(index: Int) = "guest-${index + 1}"

fun main(args: Array<String>) {
  val lobbyAt = args.indexOf("--lobby")
  // Only the `--lobby` flag and the URL after it are dropped: `a --lobby U b` gives guests a and
  // b.
  val guests = args.filterIndexed { i, _ -> lobbyAt < 0 || i !in lobbyAt..lobbyAt + 1 }
  println("Balloon ids: " + BalloonIdsHolder.EP_NAME.extensionList.flatMap { it.getBalloonIds() })
  SwingUtilities.invokeAndWait { openProject(Project("demo"), guests) }
  if (lobbyAt >= 0) connectToLobby(args[lobbyAt + 1], guests)
}

private fun openProject(project: Project, guests: List<String>) {
  val editor = JTextArea((1..200).joinToString("\n") { "val line$it = $it" }, 30, 80)
  val editorArea = JScrollPane(editor)
  val circles = JPanel(FlowLayout(FlowLayout.RIGHT))
  val frame = JFrame(project.name)
  frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
  frame.add(circles, BorderLayout.NORTH)
  frame.add(editorArea, BorderLayout.CENTER)
  FileEditorManager.getInstance(project).component = editorArea

  val session = CodeWithMeSession.getInstance(project)
  val userManager = UserManager.getInstance(project)
  val me = RdUserModel(RdUserId(ClientId.current.value), System.getProperty("user.name"), true, RdUserProperties(colors[0]))
  session.users.add(me)
  guests.forEachIndexed { i, name ->
    session.users.add(RdUserModel(RdUserId(guestId(i)), name, false, RdUserProperties(colors[(i + 1) % colors.size])))
  }
  session.enabled.value = true

  // My caret is the editor's; the guests move theirs now and then.
  me.caret.advise(Lifetime.Eternal) { editor.caretPosition = it.coerceIn(0, editor.document.length) }
  editor.addCaretListener { me.caret.value = it.dot }
  // No guest has a client of its own here. Every two seconds this timer moves the caret of each
  // user UserManager lists to a random offset, where in a real session each guest's caret follows
  // that guest's editor.
  Timer(2000) { userManager.users.forEach { it.caret.value = Random.nextInt(editor.document.length) } }.start()

  var shown = emptyList<RdUserModel>()
  val refresh = { _: Any? ->
    shown = getUsersForCirclePanel(shown, userManager)
    circles.removeAll()
    shown.forEach { circles.add(circle(project, userManager, it)) }
    val more = getUserCountForUserPane(userManager) - shown.size
    if (more > 0) circles.add(JLabel(createMoreUsersIconText(more)))
    circles.revalidate()
    circles.repaint()
  }
  userManager.users.advise(Lifetime.Eternal, refresh)
  userManager.lead.advise(Lifetime.Eternal, refresh)
  userManager.followers.advise(Lifetime.Eternal, refresh)
  frame.pack()
  frame.isVisible = true
}

/** A user's circle, as the IDE's toolbar shows it: left click follows, right click opens the user's actions, mine offers to lead. */
private fun circle(project: Project, userManager: UserManager, user: RdUserModel): JComponent = object : JComponent() {
  init {
    preferredSize = Dimension(30, 30)
    ToolTipManager.sharedInstance().registerComponent(this)
    addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        val point = RelativePoint(e.component, Point(0, e.component.height))
        when {
          user.isMe() -> showMakeEveryoneFollowYouPopup(project, point)
          SwingUtilities.isRightMouseButton(e) -> circleShowUserGroupPopup(project, user, point)
          else -> toggleCircleFollowState(project, user)
        }
      }
    })
  }

  override fun getToolTipText(event: MouseEvent): String = getCircleTooltipText(userManager.lead.value, user)

  override fun paintComponent(g: Graphics) {
    g.color = user.getBackgroundColor()
    g.fillOval(3, 3, 24, 24)
    if (userManager.lead.value == user) {
      g.color = Color.BLACK
      g.drawOval(0, 0, 29, 29)
    }
    g.color = Color.WHITE
    g.drawString(user.name.take(1).uppercase(), 11, 20)
  }
}

private fun connectToLobby(url: String, guests: List<String>) {
  val lobby = ConnectionHttpClient(ConnectionConfig(url))
  val session = lobby.requestSession(SessionParameters(PRODUCT_VERSION))
  println("Lobby session ${session.sessionId} at ${session.sessionUrl}")
  val sessionClient = ConnectionHttpClient(SessionConfig(session.sessionUrl, PROTOCOL_VERSION, PRODUCT_VERSION))
  // Each guest is only announced to the lobby over HTTP, with DIRECT transport and no moniker or
  // subject. No guest client connects to the project.
  guests.forEachIndexed { i, name -> sessionClient.connect(TransportType.DIRECT, guestId(i), name, null) }
  println("Lobby status: " + lobby.requestStatus(StatusParameters(session.sessionId)))
}
