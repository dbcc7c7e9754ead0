package de.ax.quizpromote

import java.io.FileReader

import org.bukkit.World
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConversions.{asScalaBuffer, mapAsScalaMap}

/**
 * A span of time; toDueMyTime is the time that lies that span from now.
 */
case class MyTime(durationMs: Long) {
  def toDueMyTime: MyTime = MyTime(System.currentTimeMillis + durationMs)
}

/**
 * The settings of quizConfig.yml.
 */
class Config(yml: java.util.Map[String, AnyRef]) {

  val banDuration = MyTime(60000L * yml.get("banMinutes").asInstanceOf[Number].longValue)

  /** (world name, group name) pairs */
  val groups: List[(String, String)] = yml.get("groups").asInstanceOf[java.util.Map[String, java.util.List[String]]].
    toList.flatMap(t => t._2.map(t._1 -> _))

  /** (question, answer) pairs, in the order asked */
  val questions: List[(String, AnyRef)] = yml.get("questions").asInstanceOf[java.util.Map[String, AnyRef]].toList

  /**
   * The groups of the given world, else of the player's world, else of every configured world.
   */
  def permissionFor(player: QPlayer, world: Option[World]): List[(String, String)] =
    world.orElse(player.getWorldOption).map(w => groups.filter(_._1 == w.getName)).getOrElse(groups)
}

object Config {

  var config: Config = null

  def loadConfig(main: Main): Unit = {
    val reader = new FileReader(main.configFile)
    config = try new Config(new Yaml().load[java.util.Map[String, AnyRef]](reader)) finally reader.close()
    main.createFile("creating missing ban list: ", main.banFile)
  }
}
