/*
 * Tests DatabaseManagementUtils without a database server. It covers upgrade path selection over
 * the upgrade folders in the test resources, defaults taken from a short PostgreSQL URL, and,
 * through reflection on parseSqlFile, how the bundled oracle scripts split into statements with
 * bind placeholders. The connection helper answers JDBC calls with fixed values, so the parser can
 * run with no real connection.
 */
package jaltenix.fd.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DatabaseManagementUtilsTest {

  /**
   * Reduces each returned script path to its parent folder name, so the results read as one
   * version step each.
   */
  List<String> upgradeFolders(String version) throws Exception {
    DatabaseManagementUtils utils = new DatabaseManagementUtils("jdbc:postgresql://localhost/fd");
    utils.setUpgradeDirPath(new File("src/test/resources/install/database/postgres/upgrade").getAbsolutePath());
    return utils.getUpgradeScriptPaths(version).stream().map(p -> new File(p).getParentFile().getName())
        .collect(Collectors.toList());
  }

  @Test
  void upgradePathStartsAtTheFolderHoldingTheVersion() throws Exception {
    assertEquals(Arrays.asList("v5.7.0.0-to-v5.7.0.1", "v5.7.0.1-to-v5.7.0.2"), upgradeFolders("5.7.0.0"));
    assertEquals(3, upgradeFolders("5.5.0.0").size());
    assertEquals(Arrays.asList(), upgradeFolders("5.7.0.2"));
    assertThrows(RuntimeException.class, () -> upgradeFolders("5.8.0.0"));
    assertThrows(RuntimeException.class, () -> upgradeFolders(null));
  }

  @Test
  void postgresUrlWithoutPortOrDatabaseTakesTheDriversDefaults() throws Exception {
    // The port falls back to 5432 and the database name to the username, so setUsername is called
    // before the getters.
    DatabaseManagementUtils utils = new DatabaseManagementUtils("jdbc:postgresql://dbhost/");
    utils.setUsername("fd");
    assertEquals(Arrays.asList("dbhost", "5432", "fd"), Arrays.asList(utils.getHost(), utils.getPort(), utils.getDatabaseName()));
  }

  /** A stand-in connection whose metadata names the database product, so Flyway picks its dialect. */
  static Object connection(Class<?> type, String product) {
    // Answers each call by return type: the given product for getDatabaseProductName, X for other
    // strings, 12 for ints and false for booleans. Interface results such as DatabaseMetaData get
    // a nested proxy, so chained calls keep working, and anything else is null.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      Class<?> r = method.getReturnType();
      return method.getName().equals("getDatabaseProductName") ? product : r == String.class ? "X"
          : r == int.class ? 12 : r == boolean.class ? false : r.isInterface() ? connection(r, product) : null;
    });
  }

  @Test
  void oracleScriptsAreOneBlockEachWithTheirBinds() throws Exception {
    DatabaseManagementUtils utils = new DatabaseManagementUtils("jdbc:oracle:thin:@//localhost:1521/fd");
    Method parse = DatabaseManagementUtils.class.getDeclaredMethod("parseSqlFile", String.class, Connection.class);
    parse.setAccessible(true);
    String[][] expected = {{"backupExistCheck", "v_file", "v_dir"}, {"export", "v_schema", "v_dir", "v_file"},
        {"import", "v_schema", "v_dir", "v_file"}};
    for (String[] script : expected) {
      // Each script must come back as a single statement. The bind names are the first word of
      // each line holding a question mark, and they must match the listed order.
      List<?> statements = (List<?>) parse.invoke(utils, "/scripts/" + script[0] + ".sql", connection(Connection.class, "Oracle"));
      assertEquals(1, statements.size(), script[0]);
      List<String> binds = Arrays.stream(((String) statements.get(0)).split("\n")).filter(l -> l.contains("?"))
          .map(l -> l.trim().split(" ")[0]).collect(Collectors.toList());
      assertEquals(Arrays.asList(script).subList(1, script.length), binds, script[0]);
    }
  }
}
