// Stand-in for PermissionsEx, which no registry here serves: only the members that QuizPromote
// calls. It keeps each user's groups per world in memory.
package ru.tehkode.permissions {

  import scala.collection.mutable

  class PermissionGroup(name: String) { def getName: String = name }

  class PermissionUser {
    /** (world, group) pairs */
    val groups = mutable.Set[(String, String)]()
    def addGroup(group: PermissionGroup, world: String): Unit = groups += world -> group.getName
    def removeGroup(group: PermissionGroup, world: String): Unit = groups -= world -> group.getName
    def inGroup(group: String, world: String): Boolean = groups(world -> group)
  }

  class PermissionManager {
    val users = mutable.Map[String, PermissionUser]()
    def getUser(name: String): PermissionUser = users.getOrElseUpdate(name, new PermissionUser)
    def getGroup(name: String): PermissionGroup = new PermissionGroup(name)
  }
}

package ru.tehkode.permissions.bukkit {
  object PermissionsEx {
    val manager = new ru.tehkode.permissions.PermissionManager
    def getPermissionManager: ru.tehkode.permissions.PermissionManager = manager
  }
}
