package de.ax.quizpromote

import org.bukkit.plugin.java.JavaPlugin

/**
 * The class that the server creates (plugin.yml names it); Main does the work.
 */
class JavaMain extends JavaPlugin {

  var main: Main = null

  override def onEnable(): Unit = {
    // Main reads javaMain in its constructor.
    JavaMain.javaMain = this
    main = new Main
    main.onEnable()
  }

  override def onDisable(): Unit = main.onDisable()
}

object JavaMain {
  var javaMain: JavaMain = null
}
