package de.ax.quizpromote

import java.io.{File, FileReader}

import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConversions.mapAsScalaMap

/**
 * The texts of a loc/strings*.yml file, by key.
 */
object Loc {

  var strings: Map[String, String] = Map()

  /**
   * A missing file throws FileNotFoundException.
   */
  def loadLoc(file: File): Unit = {
    strings = new Yaml().load[java.util.Map[String, String]](new FileReader(file)).toMap
  }

  def apply(key: String, args: Any*): String = strings(key).format(args: _*)
}
