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
    val reader = new FileReader(file)
    strings = try new Yaml().load[java.util.Map[String, String]](reader).toMap finally reader.close()
  }

  def apply(key: String, args: Any*): String = strings(key).format(args: _*)
}
