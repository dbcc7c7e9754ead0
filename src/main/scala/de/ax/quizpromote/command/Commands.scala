/*
 * Handles the quizpromote command: it resolves the player named in the third argument, works out
 * an optional world, then, depending on the first argument and the sender's permission, bans,
 * unbans, promotes or unpromotes that player and reports the result to the logger, the sender and
 * the player if online. Group changes go through the PermissionsEx manager, using the world/group
 * pairs that Config yields for the player. Bans go through Main.
 */
package de.ax.quizpromote.command

import org.bukkit.command.{Command, CommandExecutor, CommandSender}
import de.ax.quizpromote.{Util, Main, Config, QPlayer}
import org.bukkit.{World, Bukkit, ChatColor, OfflinePlayer}
import ru.tehkode.permissions.PermissionManager
import ru.tehkode.permissions.bukkit.PermissionsEx
import org.bukkit.entity.Player

class Commands(main:Main)  extends CommandExecutor with Util {

  def unbanPlayer(player:Player) {}

  def playerNotFound(sender: CommandSender, playerName: String) {
    sender.sendMessage("" + ChatColor.RED + "ERROR! player '" + playerName + "' not found!")
  }

  /**
   * The action is passed by name, so it runs only when the sender holds the permission; otherwise
   * the sender is told and the result is false.
   */
  def ifHas(sender: CommandSender, perm: String)(f: => Boolean) = {
    if (sender.hasPermission(perm)) {
      f
    } else {
      sender.sendMessage("you dont have permissions to do this!")
      false
    }
  }

  /**
   * Returns false for a different command name, a bad argument count, an unknown player or an
   * unknown subcommand; Bukkit then shows the command's usage text.
   */
  def onCommand(s: CommandSender, c: Command, a: String, args: Array[String]):Boolean = {
    def player2option(p: OfflinePlayer) = if (p == null) None else Some(p)

    if (c.getName == "quizpromote") {
      // Accepts three to five arguments, e.g. "ban player Bob" or "ban player Bob world nether".
      args.length < 3 || args.length > 5 match {

        case true => {
          usageError(s)
          false
        }

        case false => {
          val playerName = args(2)
          var thePlayerOpt: Option[OfflinePlayer] = None
          // getPlayerExact yields null unless that exact name is online; the null is turned into
          // None so the lookup falls through.
          if (thePlayerOpt.isEmpty) thePlayerOpt = player2option(main.getServer.getPlayerExact(playerName))
          // Falls back to the offline record when the name is not online.
          if (thePlayerOpt.isEmpty) thePlayerOpt = player2option(main.getServer.getOfflinePlayer(playerName))

          if (thePlayerOpt.isEmpty) {
            playerNotFound(s, playerName)
            false
          } else {
            val thePlayer = thePlayerOpt.get
            val cmd = args(0)

            // the world name is the second entry: taken from the player's current world or from the last two arguments
            val worldInfo = thePlayer match {
              case p: Player => List("world", p.getWorld.getName)
              // With five arguments, "promote player Bob world nether" gives List("world",
              // "nether"), so the world name is "nether".
              case p: OfflinePlayer if args.length == 5 => args.takeRight(2).toList
              case p: OfflinePlayer if p.getPlayer != null => List("world", p.getPlayer.getWorld.getName)
              case _ => List()
            }
            // An unknown world name makes Bukkit.getWorld return null, which Option turns into
            // None, the same as giving no world.
            val world: Option[World] = if (worldInfo.isDefinedAt(1)) Option(Bukkit.getWorld(worldInfo(1))) else None

            // Exposes the name and the world, with null when there is none, for the ban and
            // permission helpers.
            class PP {
              def getName = thePlayer.getName

              def getWorld = world.getOrElse(null)
            }
            val p = new PP

            cmd match {

              case "unban" => {
                ifHas(s, "quizpromote.unban") {
                  unban(p, world)
                  val msg: String = "unbanned player " + ChatColor.GOLD + "'" + p.getName + "'"
                  main.getLogger.info(msg)
                  s.sendMessage(msg)
                  sendPlayerMsg(thePlayer, msg)
                  true
                }
              }

              case "ban" => {
                ifHas(s, "quizpromote.ban") {
                  ban(p, world)
                  val msg: String = "banned player " + ChatColor.GOLD + "'" + p.getName + "'"
                  main.getLogger.info(msg)
                  // The kick comes after the ban is recorded and applies only to a player who is
                  // online.
                  thePlayer match {
                    case p: Player => p.kickPlayer("kicked")
                    case _ =>
                  }
                  s.sendMessage(msg)
                  sendPlayerMsg(thePlayer, msg)
                  true
                }

              }
              case "promote" => {
                ifHas(s, "quizpromote.promote") {
                  // Clears any ban first, so a promoted player is not left banned.
                  unban(p, world)
                  promotePlayer(p, world)
                  // Each pair prints as "first -> second", and pairs are joined with commas.
                  val list = Config.config.permissionFor(p, world).
                    map(_.productIterator.mkString(" -> ")).
                    mkString(", ")
                  val msg: String = "promoted player " + ChatColor.GOLD + "''" + p.getName + "'" + ChatColor.WHITE +
                    "' to (world -> group):\n" + ChatColor.AQUA + "'" + list

                  main.getLogger.info(msg)
                  s.sendMessage(msg)
                  sendPlayerMsg(thePlayer, msg)
                  true
                }
              }

              case "unpromote" => {
                ifHas(s, "quizpromote.unpromote") {
                  // Removes each group as it builds the text, printing every pair swapped as
                  // "group-> world".
                  val grps = "removed from (group -> world): \n" +
                    (Config.config.permissionFor(p, world).
                      map(perm => {
                      unpromotePlayer(p, perm)
                      (perm._2, perm._1).productIterator.mkString("-> ")
                    })).mkString(", ")
                  val msg: String = "" + ChatColor.BLUE + "'unpromoted player " + ChatColor.RED + "''" + p.getName + "': \n" + grps
                  main.getLogger.info(msg)
                  s.sendMessage(msg)
                  sendPlayerMsg(thePlayer, msg)
                  true
                }
              }
              case _ => {
                false
              }
            }

          }

        }
      }
    } else false
  }

  /**
   * perm._1 is the world name and perm._2 the group name, matching the order used when groups are
   * added.
   */
  def unpromotePlayer(p: QPlayer, perm: (String, String)) {
    val manager: PermissionManager = PermissionsEx.getPermissionManager
    manager.getUser(p.getName).removeGroup(manager.getGroup(perm._2), perm._1)
  }

  /**
   * Adds the player to each group from Config in the world paired with it; map is used only for
   * its side effects.
   */
  def promotePlayer(p: QPlayer, world: Option[World]) {
    val manager: PermissionManager = PermissionsEx.getPermissionManager
    Config.config.permissionFor(p, world).map(perm => {
      manager.getUser(p.getName).addGroup(manager.getGroup(perm._2), perm._1)
    })
  }

  /**
   * Offline players get no message.
   */
  def sendPlayerMsg(thePlayer: OfflinePlayer, msg: String) {
    thePlayer match {
      case p: Player => p.sendMessage(msg)
      case _ =>
    }
  }

  def unban(p: {def getName(): String; def getWorldOption: Option[World]}, wo: Option[World]) {
    main.removeBanned(p, wo)
  }

  /**
   * The ban length is the configured duration converted to milliseconds.
   */
  def ban(p: QPlayer, wo: Option[World]) {
    main.addBan(p, Config.config.banDuration.toDueMyTime.durationMs, wo)
  }

  def usageError(s: CommandSender) {
    s.sendMessage("" + ChatColor.RED +
      "'ERROR! Usage: /quizpromote unban player <user> \n" +
      "/quizpromote promote player <user>\n" +
      "ERROR! /quizpromote unpromote player <user>")
  }
}
