package de.ax.quizpromote

import org.bukkit.World

import scala.language.{implicitConversions, reflectiveCalls}

trait Util {
  /**
   * Makes a QPlayer of anything with a name and a world, such as a Player.
   */
  implicit def toQPlayer(p: {def getName: String; def getWorld: World}): QPlayer = new QPlayer(p.getName, p.getWorld)
}
