/*
 * Drives the installer end to end in PostgreSQL. Each test gets its own empty database, created
 * through the postgres maintenance database. The test then launches DatabaseManagement in a
 * separate java process with command-line flags and checks its exit code, its console output, the
 * log file and the rows it leaves. The run and job helpers build those command lines, and sql runs
 * statements over JDBC and flattens their results to text. The fields database, url, log and
 * output hold per-test state set by setup and by each run, so output can only be read after run
 * returns.
 */
package jaltenix.fd.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as its users do, in a child JVM, against a fresh database on the local
 * PostgreSQL named by PGHOST, PGPORT, PGUSER and PGPASSWORD.
 */
class DatabaseManagementTest {
  /**
   * Each setting falls back to a local default when its environment variable is unset or empty,
   * and the same value reaches both the JDBC helpers and the child process.
   */
  static final String HOST = env("PGHOST", "localhost");
  static final String PORT = env("PGPORT", "5432");
  static final String USER = env("PGUSER", "postgres");
  static final String PASSWORD = env("PGPASSWORD", "fdpass");
  /**
   * Resolved once against the test's working directory, so the path passed on the command line is
   * absolute.
   */
  static final String INSTALL_DIR = new File("src/test/resources/install").getAbsolutePath();
  /** Rows that INSTALL puts in fd_project, fd_environment, fd_admin.fd_user and ff.ff_feature. */
  static final String INSTALLED_ROWS = "1|2|1|1";

  /**
   * JUnit supplies a new directory for each test; it holds the log file, and backupInfo looks
   * there for dbBackupInfo_ files.
   */
  @TempDir
  Path dir;
  String database;
  String url;
  Path log;
  /**
   * Merged stdout and stderr of the most recent run, replaced by each call.
   */
  String output;

  static String env(String name, String fallback) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  @BeforeEach
  void createDatabase() throws Exception {
    // The timestamp suffix gives each test its own database, and the name is used unquoted in both
    // create and drop.
    database = "fdtest_" + System.nanoTime();
    url = "jdbc:postgresql://" + HOST + ":" + PORT + "/" + database;
    // Created empty up front so logText can read it even after a run that writes nothing.
    log = Files.createFile(dir.resolve("installer.log"));
    // The test database does not exist yet, so this statement goes through the postgres database.
    sql("postgres", "create database " + database);
    // Roles belong to the whole server, not to one database, so the DO block creates fd_reader
    // only when absent and repeated tests do not fail on a duplicate role.
    sql("postgres", "DO $$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'fd_reader')"
        + " THEN CREATE ROLE fd_reader LOGIN PASSWORD 'reader'; END IF; END$$");
  }

  @AfterEach
  void dropDatabase() throws Exception {
    // The force option ends any sessions still open on the database, which would otherwise block
    // the drop.
    sql("postgres", "drop database " + database + " with (force)");
  }

  /**
   * Starts the installer's main class with the current JVM and classpath and merges stderr into
   * stdout. It reads all output before waiting, so a full pipe cannot stall the child, and returns
   * the exit code.
   */
  int run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), DatabaseManagement.class.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor();
  }

  /**
   * Supplies every usual flag first and appends more after them, so tests pass a repeated flag
   * such as -DB_PASSWORD to replace the default value.
   */
  int job(String operation, String... more) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList("-OPERATION", operation, "-URL", url, "-DB_USERNAME", USER,
        "-DB_PASSWORD", PASSWORD, "-LOG_FILE", log.toString(), "-INSTALL_DIR", INSTALL_DIR, "-FD_ADMIN", "fd_reader"));
    args.addAll(Arrays.asList(more));
    return run(args.toArray(new String[0]));
  }

  String logText() throws Exception {
    return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
  }

  /** Runs a statement in the test database; a query's rows come back as "a|b,c|d". */
  String sql(String query) throws Exception {
    return sql(database, query);
  }

  /**
   * Opens a new autocommit connection per call. When execute reports no result set, as for an
   * update or DDL, the method returns null. For a query, columns are joined with a bar and rows
   * with a comma, no rows gives an empty string, and a null column reads as the text null. With
   * several statements in one string, only the first result is inspected.
   */
  String sql(String db, String query) throws Exception {
    try (Connection con = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + db, USER, PASSWORD);
        Statement stmt = con.createStatement()) {
      if (!stmt.execute(query)) {
        return null;
      }
      List<String> rows = new ArrayList<>();
      try (ResultSet rs = stmt.getResultSet()) {
        while (rs.next()) {
          List<String> row = new ArrayList<>();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            row.add(rs.getString(i));
          }
          rows.add(String.join("|", row));
        }
      }
      return String.join(",", rows);
    }
  }

  /**
   * Counts the four tables in the order of INSTALLED_ROWS, so a fresh install reads 1|2|1|1.
   */
  String rows() throws Exception {
    return sql("select (select count(*) from fd.fd_project), (select count(*) from fd.fd_environment),"
        + " (select count(*) from fd_admin.fd_user), (select count(*) from ff.ff_feature)");
  }

  /**
   * Adds a project, an environment for project 1 and a user, then empties ff_feature, turning
   * 1|2|1|1 into 2|3|2|0. A revert must therefore both remove the added rows and restore the
   * deleted ones.
   */
  void changeRows() throws Exception {
    sql("insert into fd.fd_project (name) values ('Later'); insert into fd.fd_environment (project_id, code) values (1, 'QA');"
        + " insert into fd_admin.fd_user (login) values ('later'); delete from ff.ff_feature");
    assertEquals("2|3|2|0", rows());
  }

  /**
   * Joins every dbBackupInfo_ file in listing order, so tests can search the text without knowing
   * the file names.
   */
  String backupInfo() throws Exception {
    try (Stream<Path> files = Files.list(dir)) {
      List<Path> info = files.filter(p -> p.getFileName().toString().startsWith("dbBackupInfo_")).collect(Collectors.toList());
      StringBuilder text = new StringBuilder();
      for (Path p : info) {
        text.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
      }
      return text.toString();
    }
  }

  @Test
  void argumentsAreReadAndChecked() throws Exception {
    // No arguments exits 1, and missing required values exit 3 with one message each. An unknown
    // operation is written to the log.
    assertEquals(1, run());
    assertEquals(3, run("-OPERATION", "INSTALL", "-URL", url));
    assertTrue(output.contains("Install directory is required for INSTALL."), output);
    assertTrue(output.contains("Database Username is required.") && output.contains("Log File path is required."), output);
    assertEquals(3, job("FLY"));
    assertTrue(logText().contains("Invalid operation FLY"));
    // A non-PostgreSQL URL exits 13 and a directory given as the log file exits 2, while lowercase
    // flags and operation names are still accepted.
    assertEquals(13, run("-OPERATION", "PREREQ", "-URL", "jdbc:mysql://localhost/x"));
    assertEquals(2, run("-OPERATION", "PREREQ", "-URL", url, "-LOG_FILE", dir.toString()));
    assertEquals(0, run("-operation", "prereq", "-url", url, "-db_username", USER, "-db_password", PASSWORD, "-log_file", log.toString()));
    assertTrue(logText().contains("Validation of prerequisites completed"));
  }

  @Test
  void prereqChecksConnectionAndRights() throws Exception {
    // The configured user passes the SYSTEM rights check, a wrong password exits 11, and port 1
    // exits 10.
    assertEquals(0, job("PREREQ", "-PREREQ_USER_TYPE", "SYSTEM"));
    assertEquals(11, job("PREREQ", "-DB_PASSWORD", "wrong"));
    url = "jdbc:postgresql://" + HOST + ":1/" + database;
    assertEquals(10, job("PREREQ"));
    // Restores the working URL for the following jobs.
    url = "jdbc:postgresql://" + HOST + ":" + PORT + "/" + database;
    assertEquals(3, job("PREREQ", "-DB_USERNAME", "fd_reader", "-DB_PASSWORD", "reader", "-PREREQ_USER_TYPE", "SYSTEM"));
    assertTrue(logText().contains("User fd_reader does not have the required permissions."));
  }

  @Test
  void installRunsScriptsAndRecordsVersion() throws Exception {
    // The quote in the schema password checks that it is handled wherever it is used; the test
    // then logs in as fd_owner with it and checks that it never reaches the log.
    assertEquals(0, job("INSTALL", "-SCHEMA_PASSWORD", "Sch'ema1"));
    assertEquals(INSTALLED_ROWS, rows());
    assertEquals("5.7.0.2|SYSTEM", sql("select version, updated_by from fd.fd_flexdeploy_version"));
    // fd_reader, passed as -FD_ADMIN, can read fd_project, and the installed function counts 2
    // environments for project 1.
    assertEquals("t|2", sql("select has_table_privilege('fd_reader', 'fd.fd_project', 'SELECT'), fd.fd_environment_count(1)"));
    try (Connection con = DriverManager.getConnection(url, "fd_owner", "Sch'ema1")) {
      assertTrue(con.isValid(5));
    }
    assertFalse(logText().contains("Sch'ema1"));
  }

  @Test
  void upgradeRunsMigrationsFromTheCurrentVersionOn() throws Exception {
    assertEquals(0, job("INSTALL"));
    sql("update fd.fd_flexdeploy_version set version = '5.7.0.0'");
    assertEquals(0, job("UPGRADE"));
    assertEquals("5.7.0.1,5.7.0.2", sql("select version from fd.fd_upgrade_log order by log_id"));
    assertEquals("5.7.0.2", sql("select max(version) from fd.fd_flexdeploy_version"));

    // With only five-part versions the newest, trimmed to four parts, is the current one.
    sql("delete from fd.fd_upgrade_log; delete from fd.fd_flexdeploy_version where version = '5.7.0.2';"
        + " update fd.fd_flexdeploy_version set version = version || '.1'");
    assertEquals(0, job("UPGRADE"));
    assertEquals("5.7.0.2", sql("select string_agg(version, ',') from fd.fd_upgrade_log"));
  }

  @Test
  void backupToDirectoryAndRevert() throws Exception {
    Path backups = Files.createDirectory(dir.resolve("backups"));
    assertEquals(0, job("INSTALL"));
    // A failed dump is an error and leaves no folder behind, so the next backup is not skipped.
    assertEquals(6, job("BACKUP", "-BACKUP_DIR", backups.toString(), "-DB_USERNAME", "fd_reader", "-DB_PASSWORD", "reader"));
    assertEquals(0, backups.toFile().list().length);
    assertEquals(0, job("BACKUP", "-BACKUP_DIR", backups.toString()));
    String info = backupInfo();
    for (String schema : new String[] {"fd", "fd_admin", "ff"}) {
      assertTrue(Files.isDirectory(backups.resolve(schema + "5.7.0.2")));
      assertTrue(info.contains("Database Backup Location: " + backups.resolve(schema + "5.7.0.2") + "\n"));
    }

    changeRows();
    assertEquals(0, job("REVERT", "-BACKUP_DIR", backups.toString(), "-REVERT_VERSION", "5.7.0.2"));
    assertEquals(INSTALLED_ROWS, rows());

    // Without a version each schema takes its own newest backup, not fd_admin's for fd.
    changeRows();
    assertEquals(0, job("REVERT", "-BACKUP_DIR", backups.toString()));
    assertEquals(INSTALLED_ROWS, rows());

    // A version with no backup fails; one with a two-digit part is found.
    assertEquals(6, job("REVERT", "-BACKUP_DIR", backups.toString(), "-REVERT_VERSION", "5.7.0.1"));
    Path later = Files.createDirectory(dir.resolve("later"));
    sql("update fd.fd_flexdeploy_version set version = '5.7.0.10'");
    assertEquals(0, job("BACKUP", "-BACKUP_DIR", later.toString()));
    changeRows();
    assertEquals(0, job("REVERT", "-BACKUP_DIR", later.toString()));
    assertEquals(INSTALLED_ROWS, rows());
  }

  @Test
  void backupToCopySchemasAndRevert() throws Exception {
    assertEquals(0, job("INSTALL"));
    assertEquals(0, job("BACKUP"));
    // Lists backup schemas ending in bak, or gives an empty string when there are none.
    String copies = "select coalesce(string_agg(schema_name, ' ' order by schema_name), '') from information_schema.schemata where schema_name like '%bak'";
    String made = sql(copies);
    // Copy names are schema, version and bak, with dots turned into underscores.
    assertEquals("fd_5_7_0_2_bak fd_admin_5_7_0_2_bak ff_5_7_0_2_bak", made);
    String info = backupInfo();
    for (String copy : made.split(" ")) {
      assertTrue(info.contains("Database Backup Location: Schema - " + copy + "\n"));
    }
    // A second backup at the same version skips the existing copies instead of failing.
    assertEquals(0, job("BACKUP"));
    assertTrue(logText().contains("already exists ff_5_7_0_2_bak. Skipping backup."));
    // A version with no copies exits 5 here, where the directory form exited 6.
    assertEquals(5, job("REVERT", "-REVERT_VERSION", "5_7_0_1"));

    // Covers the underscore form, no version and the dotted form. Each revert removes the copies,
    // so every pass ends with a new backup for the next pass.
    for (String version : new String[] {"5_7_0_2", null, "5.7.0.2"}) {
      changeRows();
      assertEquals(0, version == null ? job("REVERT") : job("REVERT", "-REVERT_VERSION", version));
      assertEquals(INSTALLED_ROWS, rows(), "revert to " + version);
      assertEquals("", sql(copies));
      // The copy's sequences kept their values, so a new key does not clash with the rows.
      sql("insert into fd.fd_project (name) values ('New'); delete from fd.fd_project where name = 'New'");
      // Checks that objects reading the restored tables still work once the copy has replaced the
      // schema.
      assertEquals("2|Payments", sql("select fd.fd_environment_count(1), min(name) from fd.fd_project_environment"));
      assertEquals(0, job("BACKUP"));
    }
  }
}
