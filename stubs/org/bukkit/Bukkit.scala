// Stand-in for the Bukkit API, which no registry here serves: only the members that QuizPromote
// calls, and the state that the console stand-in server (ConsoleServer.scala) fills in.
import java.io.File
import java.lang.reflect.Method
import java.util.logging.Logger

import org.bukkit.command.PluginCommand
import org.bukkit.event.{EventHandler, Listener}
import org.bukkit.plugin.java.JavaPlugin

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable

package org.bukkit {

  object Bukkit {
    var server: Server = _
    def getWorlds: java.util.List[World] = server.worlds
    def getWorld(name: String): World = server.worlds.find(_.getName == name).orNull
  }

  class World(name: String) {
    def getName: String = name
    override def toString: String = name
  }

  object ChatColor {
    val RED = "\u00a7c"
    val GOLD = "\u00a76"
    val WHITE = "\u00a7f"
    val AQUA = "\u00a7b"
    val BLUE = "\u00a79"
  }

  trait OfflinePlayer {
    def getName: String
    def getPlayer: entity.Player
  }

  class Server {
    val worlds = new java.util.ArrayList[World]
    val online = mutable.Map[String, entity.Player]()
    val known = mutable.Set[String]()
    val getPluginManager = new plugin.PluginManager
    def getPlayerExact(name: String): entity.Player = online.get(name).orNull
    /** null for a name that never joined */
    def getOfflinePlayer(name: String): OfflinePlayer =
      // A name that never joined gives null here, whereas Bukkit's getOfflinePlayer(String)
      // returns an OfflinePlayer for any name.
      if (known(name)) new OfflinePlayer { def getName = name; def getPlayer = getPlayerExact(name) } else null
  }
}

package org.bukkit.permissions {
  trait Permissible { def hasPermission(perm: String): Boolean }
}

package org.bukkit.command {
  trait CommandSender extends org.bukkit.permissions.Permissible { def sendMessage(msg: String): Unit }

  class Command(name: String) { def getName: String = name }

  trait CommandExecutor {
    def onCommand(sender: CommandSender, command: Command, label: String, args: Array[String]): Boolean
  }

  class PluginCommand(name: String, val usage: String) extends Command(name) {
    var executor: CommandExecutor = _
    def setExecutor(e: CommandExecutor): Unit = executor = e
  }
}

package org.bukkit.entity {
  trait Player extends org.bukkit.OfflinePlayer with org.bukkit.command.CommandSender {
    def getWorld: org.bukkit.World
    def kickPlayer(reason: String): Unit
  }
}

package org.bukkit.event {
  trait Listener
}

package org.bukkit.event.player {
  import org.bukkit.entity.Player

  class PlayerJoinEvent(player: Player) { def getPlayer: Player = player }

  /** The synchronous chat event: its handlers run on the server's thread. */
  class PlayerChatEvent(player: Player, message: String) {
    var cancelled = false
    def getPlayer: Player = player
    def getMessage: String = message
    def setCancelled(cancel: Boolean): Unit = cancelled = cancel
  }
}

package org.bukkit.plugin {
  class PluginManager {
    val handlers = mutable.ListBuffer[(Listener, Method)]()

    /**
     * The plugin argument is ignored, while Bukkit files the handlers under that plugin.
     */
    def registerEvents(listener: Listener, plugin: JavaPlugin): Unit =
      handlers ++= listener.getClass.getMethods.filter(_.isAnnotationPresent(classOf[EventHandler])).map(listener -> _)

    /** Hands the event to each registered method that takes its class. */
    def callEvent(event: AnyRef): Unit =
      // An exception from a handler reaches the caller wrapped in InvocationTargetException,
      // whereas Bukkit logs it and goes on.
      for ((listener, m) <- handlers if m.getParameterTypes()(0).isInstance(event)) m.invoke(listener, event)
  }
}

package org.bukkit.plugin.java {
  /** The server sets server, name, dataFolder and commands before it enables the plug-in. */
  abstract class JavaPlugin {
    var server: org.bukkit.Server = _
    var name: String = _
    var dataFolder: File = _
    val commands = mutable.Map[String, PluginCommand]()
    def getServer: org.bukkit.Server = server
    def getLogger: Logger = Logger.getLogger(name)
    def getDataFolder: File = dataFolder
    def getCommand(command: String): PluginCommand = commands.get(command).orNull
    def onEnable(): Unit = {}
    def onDisable(): Unit = {}
  }
}
