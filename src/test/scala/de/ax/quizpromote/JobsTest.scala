/*
 * Drives the plug-in end to end. Each test feeds typed lines to the console server, which enables
 * the plug-in, handles the lines and then disables it. The test then checks the captured output,
 * the data folder's files and the bans and groups left in memory. Calls to run within one test
 * share the folder, so each run sees the files the previous one wrote.
 */
package de.ax.quizpromote

import java.io.{ByteArrayOutputStream, File, StringReader}
import java.nio.file.Files
import java.util.Date

import org.bukkit.ConsoleServer
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test
import ru.tehkode.permissions.bukkit.PermissionsEx

/**
 * Each job of the plug-in, run on typed lines through the console stand-in server.
 */
class JobsTest {

  /**
   * The fresh temporary directory is the data folder's parent, and the console server keeps
   * players.txt there, so names from earlier runs of a test stay known.
   */
  val dir = new File(Files.createTempDirectory("plugins").toFile, "QuizPromote")
  /**
   * One day in milliseconds, 1440 × 60000 = 86,400,000, which the ban test expects as the ban
   * length.
   */
  val day: Long = 1440 * 60000L

  /** Runs the server on the test's data folder with these lines; returns what it printed. */
  def run(lines: String*): String = {
    val out = new ByteArrayOutputStream
    // The console server reads with StdIn and prints with println, so these redirections supply
    // its lines and capture its output.
    Console.withIn(new StringReader(lines.mkString("\n"))) {
      Console.withOut(out) { ConsoleServer.main(Array(dir.getPath)) }
    }
    out.toString("UTF-8")
  }

  /**
   * Each enable replaces JavaMain.javaMain, so this is the Main of the latest run.
   */
  def main: Main = JavaMain.javaMain.main

  /**
   * The worlds whose ban map names the player, whether the ban is due or not.
   */
  def bannedIn(player: String): Set[String] = main.banned.filter(_._2.contains(player)).keySet.toSet

  def inGroup(player: String, group: String, world: String): Boolean =
    PermissionsEx.getPermissionManager.getUser(player).inGroup(group, world)

  def write(file: String, text: String): Unit = {
    dir.mkdir()
    Files.write(new File(dir, file).toPath, text.getBytes("UTF-8"))
  }

  def count(out: String, text: String): Int = out.split("\n").count(_.contains(text))

  @Test def enableUnpacksTheConfigOnceAndRegisters(): Unit = {
    val out = run("join en1 world", "quizpromote")
    for (f <- List("quizConfig.yml", "loc/strings_en_US.yml", "banList.yml")) assertTrue(f, new File(dir, f).isFile)
    assertTrue(out.contains("[to en1] Welcome!"))
    assertTrue(out.contains("[to console] \u00a7c'ERROR! Usage"))
    // The second enable must keep this edited file unchanged and use loc/strings.yml, whose intro
    // "Hallo" the next assertion expects.
    val edited = "banMinutes: 1\ngroups: {world: [builder]}\nquestions: {a: b}\n"
    write("quizConfig.yml", edited)
    write("loc/strings.yml", "intro: Hallo\nquestion: '%3$s'\n")
    assertTrue(run("join en2 world").contains("[to en2] Hallo"))
    assertEquals(edited, new String(Files.readAllBytes(new File(dir, "quizConfig.yml").toPath), "UTF-8"))
  }

  @Test def banKicksAnOnlinePlayerAndBansAnOfflineOneInTheGivenOrEveryWorld(): Unit = {
    val before = System.currentTimeMillis
    // As asserted, online ban1 is banned in the world it stands in, ban2 in the named world, and
    // ban3 in every world. ban4 is banned in every world too, because its world name is unknown.
    val out = run("join ban1 world_nether", "join ban2 world", "quit ban2", "join ban3 world", "quit ban3",
      "quizpromote ban player ban1 world world", "quizpromote ban player ban2 world world_nether",
      "quizpromote ban player ban3", "join ban4 world", "quit ban4", "quizpromote ban player ban4 world nosuch")
    assertTrue(out.contains("[kick ban1] kicked"))
    assertEquals(Set("world_nether"), bannedIn("ban1"))
    assertEquals(Set("world_nether"), bannedIn("ban2"))
    assertEquals(Set("world", "world_nether"), bannedIn("ban3"))
    assertEquals(Set("world", "world_nether"), bannedIn("ban4"))
    val due = main.banned("world_nether")("ban1")
    // The due time must lie one day after a moment between the run's start and this check.
    assertTrue(due >= before + day && due <= System.currentTimeMillis + day)
  }

  @Test def unbanLiftsTheBanInTheGivenOrEveryWorld(): Unit = {
    run("join ub1 world", "quit ub1", "join ub2 world", "quit ub2", "quizpromote ban player ub1",
      "quizpromote ban player ub2", "quizpromote unban player ub1 world world", "quizpromote unban player ub2")
    assertEquals(Set("world_nether"), bannedIn("ub1"))
    assertEquals(Set(), bannedIn("ub2"))
  }

  @Test def promoteLiftsTheBanAndAddsTheWorldsGroups(): Unit = {
    // Promoting in world_nether alone lifts only that world's ban, so the ban in world stays.
    val out = run("join pr1 world", "quit pr1", "quizpromote ban player pr1",
      "quizpromote promote player pr1 world world_nether")
    assertTrue(inGroup("pr1", "explorer", "world_nether"))
    assertFalse(inGroup("pr1", "builder", "world"))
    assertEquals(Set("world"), bannedIn("pr1"))
    assertTrue(out.contains("world_nether -> explorer"))
  }

  @Test def unpromoteRemovesTheWorldsGroups(): Unit = {
    val out = run("join up1 world", "quit up1", "quizpromote promote player up1",
      "quizpromote unpromote player up1 world world_nether")
    assertTrue(inGroup("up1", "builder", "world"))
    assertFalse(inGroup("up1", "explorer", "world_nether"))
    assertTrue(out.contains("explorer-> world_nether"))
  }

  @Test def commandErrors(): Unit = {
    // The missing name and the extra argument are the two usage errors, er1 lacks permission,
    // nobody never joined, and jail is no subcommand.
    val out = run("join er1 world", "quizpromote ban player", "quizpromote ban player er1 world world_nether x",
      "as er1 quizpromote ban player er1", "quizpromote ban player nobody", "quizpromote jail player er1")
    assertEquals(2, count(out, "'ERROR! Usage"))
    assertTrue(out.contains("[to er1] you dont have permissions to do this!"))
    assertTrue(out.contains("ERROR! player 'nobody' not found!"))
    assertEquals(5, count(out, "/quizpromote ban|unban|promote|unpromote player <name>"))
    assertEquals(Set(), bannedIn("er1"))
  }

  @Test def disableWritesTheBansThatTheNextEnableReads(): Unit = {
    run("join d1 world", "quit d1", "quizpromote ban player d1", "quizpromote unban player d1 world world_nether")
    val bans = main.banned
    // An empty run only enables and disables, so its enable must read back the bans the previous
    // disable wrote.
    run()
    assertEquals(bans, main.banned)
    assertEquals(Set("world"), bannedIn("d1"))
  }

  @Test def quizPassedPromotesAndHidesTheAnswers(): Unit = {
    // The second join finds q1 already in the group, hence one Welcome. The cancelled chat means
    // no answer is echoed.
    val out = run("join q1 world", "chat q1 No", "chat q1 yes", "chat q1 /RULES", "join q1 world")
    assertTrue(out.contains("[to q1] Question 3 of 3: Which command"))
    assertTrue(out.contains("[to q1] Right! You passed the quiz"))
    assertFalse(out.contains("<q1>"))
    assertEquals(1, count(out, "Welcome!"))
    assertTrue(inGroup("q1", "builder", "world"))
  }

  @Test def quizFailedBansAndKicks(): Unit = {
    // The failed quiz bans f1, so only the first and the third join, which comes after the unban,
    // are welcomed.
    val out = run("join f1 world", "chat f1 yes", "join f1 world", "quizpromote unban player f1", "join f1 world")
    assertTrue(out.contains("[kick f1] Wrong answer"))
    assertEquals(2, count(out, "[to f1] Welcome!"))
  }

  @Test def aBannedPlayerIsKickedWithTheDateUntilTheBanHasPassed(): Unit = {
    // bj2's entry is due before the run, so bj2 joins normally and the expired entry is removed.
    write("banList.yml", "\"world\": \n   \"bj2\": 1600000000000")
    val out = run("join bj1 world", "quit bj1", "quizpromote ban player bj1", "join bj1 world", "join bj2 world")
    val due = main.banned("world")("bj1")
    assertTrue(out.contains("[kick bj1] You are banned from this world until " + new Date(due) + "."))
    assertTrue(out.contains("[to bj2] Welcome!"))
    assertEquals(Set(), bannedIn("bj2"))
  }
}
