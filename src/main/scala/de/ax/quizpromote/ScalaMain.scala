/*
 * Manages a quiz plugin's startup, shutdown and per-world player bans, getting server, logger,
 * data folder and commands from JavaMain.javaMain. When quizConfig.yml is absent, onEnable copies
 * a bundled config.zip into the data folder and unpacks it. It then loads the localized strings,
 * the config and banList.yml, and registers the listener and the command executor. Bans are held
 * in a nested map keyed by world name and then player name. addBan, getBanTime and removeBanned
 * share that map, and onDisable writes it back to banList.yml.
 */
package de.ax.quizpromote

import java.io.{BufferedOutputStream, File, FileNotFoundException, FileOutputStream, FileReader, InputStream, OutputStream, OutputStreamWriter}
import java.util.logging.Logger
import java.util.zip.ZipFile

import de.ax.quizpromote.command.Commands
import org.bukkit.Bukkit.getWorlds
import org.bukkit.{Server, World}
import org.bukkit.command.PluginCommand
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConversions.{asScalaBuffer, enumerationAsScalaIterator, mapAsScalaMap}
import scala.collection.mutable

class Main {

  var configFile:File = null
  var banFile:File = null
  var stringsFile:File = null
  /**
   * World name to (player name to due date), filled by addBan and from banList.yml in onEnable.
   */
  var banned = new mutable.HashMap[String, mutable.HashMap[String, Long]]()
  val jm = JavaMain.javaMain

  def getServer: Server = jm.getServer

  def addBan(player: QPlayer, dueDate: Long, wo : Option[World]) :Unit = {
    // An explicit world wins, then the player's current world, else every loaded world; with wo
    // None and no player world, the ban lands in all worlds.
    val worlds : List[World] = wo.map{_ :: Nil}.getOrElse(player.getWorldOption.map{_ :: Nil}.getOrElse(getWorlds.toList))
    worlds.map((world: World)=>{
      // The inner map is created on a world's first ban; banning the same player again overwrites
      // the due date.
      if(!banned.contains(world.getName)) {
        banned+=(world.getName -> new mutable.HashMap[String, Long]())
      }
      banned(world.getName)+=(player.getName -> dueDate)
    })
  }

  lazy val getLogger:Logger = jm.getLogger

  def createFile(msg:String, file:File): Unit ={
    try {
      if(!file.exists)
        getLogger.info(msg + " " + file.getAbsolutePath + " " + file.createNewFile)
    } catch { case e:Throwable => getLogger.warning("could not create " + file + "! " + e) }
  }
  def createFolder(msg:String, file:File): Unit ={
    try {
      if(!file.exists)
        getLogger.info(msg + " " + file.getAbsolutePath + " " + file.mkdir)
    } catch { case e:Throwable => getLogger.warning("could not create " + file + "! " + e) }
  }
  /**
   * Copies in 1024-byte chunks until read returns -1, then closes both streams, so callers must
   * not reuse either stream afterwards.
   */
  def copyInputStream(in:InputStream, out:OutputStream) : Unit =
  {
    val buffer = new Array[Byte](1024)
    var len = in.read(buffer)
    while (len >= 0) {
      out.write(buffer, 0, len)
      len = in.read(buffer)
    }
    in.close()
    out.close()
  }

  def getDataFolder: File = jm.getDataFolder

  def getCommand(command: String) : PluginCommand = jm.getCommand(command)

  def onEnable() : Unit = {
    getLogger.info("ENABLED QuizPromote")
    configFile = new File(getDataFolder.getAbsolutePath + "/quizConfig.yml")
    banFile = new File(getDataFolder.getAbsolutePath + "/banList.yml")
    // Unpacking runs only when quizConfig.yml is missing; if it exists, the other data files are
    // left as they are.
    if(!configFile.exists){
      createFolder("creating missing confing Folder: ", getDataFolder)
      val res = classOf[Main] getResourceAsStream "/config.zip"
      println("res: " + res)
      val configZip = new File(getDataFolder + "/config.zip")
      val w = new FileOutputStream(configZip)
      copyInputStream(res,w)
      println("copied zip")
      val zip = new ZipFile(configZip)
      zip.entries().foreach(e =>{
        if(e.isDirectory){
          new File(getDataFolder.getAbsolutePath + "/" + e.getName).mkdir()
        }else{
          val file :File = new File(getDataFolder.getAbsolutePath + "/" + e.getName)
          println("creating: " + file )
          file.getParentFile.mkdirs()
          file.createNewFile()
          copyInputStream(zip.getInputStream(e), new BufferedOutputStream(new FileOutputStream(file)))
        }
      })
      zip.close()
    }
    val f1: File = new File(getDataFolder + "/loc/strings.yml")
    val f2: File = new File(getDataFolder + "/loc/strings_en_US.yml")
    // Only a FileNotFoundException on strings.yml falls back to strings_en_US.yml; other errors
    // from the first load propagate.
    try {Loc.loadLoc(f1)} catch {case e:FileNotFoundException =>
      try {
        getLogger.warning("  file " + f1 + " not found! loading default file " + f2)
        Loc.loadLoc(f2)

      }catch {case e:Throwable =>
        getLogger.severe("error reading config file " + f2 + ": " + e)
      }
    }
    Config loadConfig this
    val banReader = new FileReader(banFile)
    // The reader is closed in finally even if parsing fails; an empty document yields null, which
    // skips loading.
    val worldPlayersBans = try new Yaml().load(banReader).asInstanceOf[java.util.Map[String, java.util.HashMap[String, Long]]] finally banReader.close()
    if(worldPlayersBans!=null){
      val h = new mutable.HashMap[String, mutable.HashMap[String, Long]]()
      mapAsScalaMap(worldPlayersBans).foreach(t => {
        val hm :mutable.HashMap[String, Long] = h.getOrElse(t._1, new mutable.HashMap[String, Long]())
        val playersBans = t._2
        // A world listed with no players keeps an empty map instead of being dropped.
        if(playersBans!=null)hm.++=(mapAsScalaMap(t._2).map(pt => pt._1 -> pt._2))
        h += (t._1 ->hm)
      })
      // Loaded worlds replace any same-named inner maps already in banned.
      banned ++= h
    }
    new PlayerQuizListener(this)
    getCommand("quizpromote").setExecutor(new Commands(this))

  }
  def onDisable() = {
    // Overwrites banList.yml with each quoted world name followed by indented "player": dueDate
    // lines, so the YAML load in onEnable reads it back as the same nested map.
    val ww = new OutputStreamWriter(new FileOutputStream(banFile), "UTF-8")
    try{
      ww.write(banned.map(t => {
        "\""+t._1+"\": \n   " +
        t._2.map(pt=> "\"" + pt._1 + "\": " + pt._2).mkString("\n   ")
      }).mkString("\n"))
    }finally{
      ww.close()
    }
    getLogger.info("DISABLED QuizPromote")
  }
  def getBanTime(p :{def getName(): String; def getWorldOption : Option[World]}): Option[Long] ={
    p.getWorldOption match {
      case Some(w) =>{
        // Looks only in the player's current world, so a player with no world gets None even if
        // banned elsewhere.
        banned.get(w.getName).flatMap(_.get(p.getName))
      }
      case  _ => None
    }
  }
  def removeBanned(p : {def getName(): String; def getWorldOption : Option[World]}, wo:Option[World]): Unit = {
    // Removal scope follows addBan: the given world, else the player's world, else every world.
    wo match{
      case Some(w) => banned.get(w.getName).map(_.remove(p.getName))
      case None =>(p.getWorldOption) match {
        case Some(w) =>
          getLogger.info("worldname: "+w)
          banned.get(w.getName).map(_.remove(p.getName)).flatten
        case _ =>
          banned.map(t => t._2.remove(p.getName)).flatten
      }
    }
  }
}
