/*
 * Holds a name and a world that may be null, which getWorldOption turns into None.
 */
package de.ax.quizpromote

import org.bukkit.World

class QPlayer(name: String, world: World) {
  def getName(): String = name

  def getWorldOption: Option[World] = Option(world)
}
