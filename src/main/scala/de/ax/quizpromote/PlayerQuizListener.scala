/*
 * Runs the quiz through two player events, and the constructor registers it so the server passes
 * them in. On join, a player whose ban is still due is kicked, an expired ban is dropped, and a
 * player missing any configured group of their world starts the quiz. quiz holds each quizzed
 * player's question index, and chat moves it on. A wrong answer bans and kicks the player, and
 * passing the last question promotes them.
 */
package de.ax.quizpromote

import java.util.Date

import de.ax.quizpromote.command.Commands
import org.bukkit.entity.Player
import org.bukkit.event.{EventHandler, Listener}
import org.bukkit.event.player.{PlayerChatEvent, PlayerJoinEvent}
import ru.tehkode.permissions.bukkit.PermissionsEx

import scala.collection.mutable

/**
 * Keeps banned players out of their world and quizzes those not yet in its groups.
 */
class PlayerQuizListener(main: Main) extends Listener with Util {

  // Registration happens while the listener is built, so JavaMain.javaMain must already be set by
  // then.
  main.getServer.getPluginManager.registerEvents(this, JavaMain.javaMain)

  val commands = new Commands(main)
  // player name -> index of the question the player is asked
  val quiz = new mutable.HashMap[String, Int]()

  def ask(p: Player, i: Int): Unit = {
    val questions = Config.config.questions
    p.sendMessage(Loc("question", i + 1, questions.size, questions(i)._1))
  }

  @EventHandler
  def onJoin(e: PlayerJoinEvent): Unit = {
    val p = e.getPlayer
    main.getBanTime(p) match {
      case Some(due) if due > System.currentTimeMillis => p.kickPlayer(Loc("banned", new Date(due)))
      case ban =>
        if (ban.isDefined) main.removeBanned(p, None)
        val user = PermissionsEx.getPermissionManager.getUser(p.getName)
        // forall over an empty list is true, so a world with no configured groups starts no quiz.
        if (!Config.config.permissionFor(p, None).forall(perm => user.inGroup(perm._2, perm._1))) {
          quiz += (p.getName -> 0)
          p.sendMessage(Loc("intro"))
          ask(p, 0)
        }
    }
  }

  @EventHandler
  def onChat(e: PlayerChatEvent): Unit = {
    val p = e.getPlayer
    quiz.get(p.getName).foreach(i => {
      e.setCancelled(true)
      val questions = Config.config.questions
      // Case and surrounding spaces are ignored, so an answer " /RULES " matches "/rules".
      if (!e.getMessage.trim.equalsIgnoreCase(questions(i)._2.toString.trim)) {
        quiz -= p.getName
        commands.ban(p, None)
        p.kickPlayer(Loc("failed"))
      } else if (i + 1 < questions.size) {
        quiz += (p.getName -> (i + 1))
        ask(p, i + 1)
      } else {
        quiz -= p.getName
        commands.promotePlayer(p, None)
        p.sendMessage(Loc("passed"))
      }
    })
  }
}
