// Stand-in for the server that hosts the plug-in: loads it as plugin.yml says and reads the lines
// that the README lists. Arguments: the data folder, then the worlds.
package org.bukkit

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files

import org.bukkit.command.{CommandSender, PluginCommand}
import org.bukkit.entity.Player
import org.bukkit.event.player.{PlayerChatEvent, PlayerJoinEvent}
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConversions.{asScalaBuffer, mapAsScalaMap}
import scala.io.StdIn

object ConsoleServer {

  def say(receiver: String, msg: String): Unit = msg.split("\n").foreach(l => println("[to " + receiver + "] " + l))

  def main(args: Array[String]): Unit = {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n")
    val server = new Server
    Bukkit.server = server
    (if (args.length > 1) args.tail.toList else List("world", "world_nether")).foreach(w => server.worlds.add(new World(w)))
    val yml = new Yaml().load[java.util.Map[String, AnyRef]](getClass.getResourceAsStream("/plugin.yml"))
    val plugin = Class.forName(yml.get("main").toString).newInstance.asInstanceOf[JavaPlugin]
    plugin.server = server
    plugin.name = yml.get("name").toString
    plugin.dataFolder = new File(args(0)).getAbsoluteFile
    plugin.dataFolder.getParentFile.mkdirs()
    // the names of all who ever joined, beside the data folder, as a server remembers its players
    val players = new File(plugin.dataFolder.getParentFile, "players.txt")
    if (players.exists) server.known ++= Files.readAllLines(players.toPath)
    for ((name, c) <- yml.get("commands").asInstanceOf[java.util.Map[String, java.util.Map[String, String]]])
      plugin.commands(name) = new PluginCommand(name, c.get("usage").replace("<command>", name))
    plugin.onEnable()

    val console = new CommandSender {
      def hasPermission(perm: String) = true
      def sendMessage(msg: String): Unit = say("console", msg)
    }
    // An executor that returns false gets the command's usage shown, as a server does.
    def dispatch(sender: CommandSender, line: List[String]): Unit = plugin.commands.get(line.head) match {
      case Some(c) => if (!c.executor.onCommand(sender, c, line.head, line.tail.toArray)) sender.sendMessage(c.usage)
      case None => sender.sendMessage("Unknown command: " + line.head)
    }
    val events = server.getPluginManager
    Iterator.continually(StdIn.readLine).takeWhile(l => l != null && l.trim != "stop").foreach(l => try {
      l.trim.split(" +").toList match {
        // A join under a name that is already online just replaces the old player, whereas a
        // server kicks the earlier session.
        case "join" :: name :: world :: Nil =>
          val p = new ConsolePlayer(name, Bukkit.getWorld(world), server)
          server.known += name
          server.online(name) = p
          events.callEvent(new PlayerJoinEvent(p))
        case "chat" :: name :: words =>
          val e = new PlayerChatEvent(server.online(name), words.mkString(" "))
          events.callEvent(e)
          if (!e.cancelled) println("<" + name + "> " + e.getMessage)
        case "quit" :: name :: Nil => server.online -= name
        case "as" :: name :: command => dispatch(server.online(name), command)
        case command => dispatch(console, command)
      }
    } catch {
      case e: InvocationTargetException => println("error: " + e.getCause)
      case e: Exception => println("error: " + e)
    })
    plugin.onDisable()
    Files.write(players.toPath, server.known.mkString("\n").getBytes)
  }
}

/** An online player of the console server: holds no permission. */
class ConsolePlayer(name: String, world: World, server: Server) extends Player {
  def getName: String = name
  def getPlayer: Player = this
  def getWorld: World = world
  def hasPermission(perm: String) = false
  def sendMessage(msg: String): Unit = if (server.online.get(name).contains(this)) ConsoleServer.say(name, msg)
  /**
   * No kick or quit event is fired here, unlike Bukkit, which fires PlayerKickEvent and then
   * PlayerQuitEvent.
   */
  def kickPlayer(reason: String): Unit = {
    println("[kick " + name + "] " + reason)
    server.online -= name
  }
}
