/*
 * Runs the database side of an install or upgrade against Oracle or PostgreSQL, reached through
 * one JDBC URL and one set of credentials. It reads the installed version from a version table,
 * picks migration scripts from folders named for version ranges, and splits each script with
 * Flyway's parser. It runs the statements one at a time with user-name and password substitution,
 * then records the new version. It also backs up and restores a schema. Oracle uses bundled export
 * and import scripts that name a dump file. Postgres uses pg_dump/pg_restore into a directory, or
 * a cloned "_bak" schema when psql cannot start or no export directory is set. Every database
 * method opens its own connection from the url, username and password fields, so those must be set
 * before use.
 */
package jaltenix.fd.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.jdbc.driver.OracleDriver;

import org.flywaydb.core.internal.dbsupport.DbSupport;
import org.flywaydb.core.internal.dbsupport.DbSupportFactory;
import org.flywaydb.core.internal.dbsupport.SqlScript;
import org.flywaydb.core.internal.dbsupport.SqlStatement;
import org.postgresql.Driver;

public class DatabaseManagementUtils {
  private String url;
  /**
   * Filled lazily by parseURL, and only for Postgres URLs; for Oracle they stay null unless set.
   */
  private String host;
  private String port;
  private String databaseName;
  private String username;
  private String password;
  /**
   * Derived once from the URL by getDBType and cached; holds "oracle" or "postgres" for the types
   * this class supports.
   */
  private String dbType;
  /**
   * Root folder whose subfolders are named "<from>-to-<to>" (an optional "v" before each version)
   * and each hold a migration.sql.
   */
  private String upgradeDirPath;
  private String logFilePath;
  /**
   * Put into the parameterized install scripts in place of their placeholders, and masked in every
   * log line.
   */
  private String schemaPassword;
  /**
   * For Oracle this is a database directory name, defaulting to DATA_PUMP_DIR; for Postgres it is
   * a file-system folder, and a blank value selects schema cloning.
   */
  private String exportDirectory;
  /**
   * Only the value "SYSTEM" turns on the directory and privilege checks; any other value makes
   * those checks pass.
   */
  private String prereqUserType;
  /**
   * Replaces FD_ADMIN in every " to FD_ADMIN" clause of an upgrade statement.
   */
  private String limitedUser;
  
  /**
   * Prefix for every log line: 12-hour clock with AM/PM marker.
   */
  static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a");

  /**
   * The URL must be set before registerDriver, because the database type and thus the driver are
   * read from it; an unknown type throws, so no instance exists without a supported URL.
   */
  public DatabaseManagementUtils(final String url) throws SQLException {
    this.url = url;
    registerDriver();
  }

  /**
   * Returns the highest release version recorded, or null if the table has no usable row; rows
   * containing DEV are excluded in the query itself.
   */
  public String getCurrentVersion() throws SQLException {
    logMessage("Getting FlexDeploy version from FD_FLEXDEPLOY_VERSION table.");
    String version = null;
    String fiveVersion = null;

    try (Connection con = DriverManager.getConnection(getURL(), getUsername(), getPassword());
        Statement stmt = con.createStatement();) {

      con.setAutoCommit(true);
      // Rows arrive in descending string order. The loop stops at the first row with at most four
      // parts. The first five-part row is only remembered as a fallback, trimmed to four parts.
      try (ResultSet rs = stmt.executeQuery(
          "SELECT VERSION, UPDATED_BY  FROM FD.FD_FLEXDEPLOY_VERSION WHERE VERSION NOT LIKE '%DEV%' ORDER BY VERSION DESC")) {
        while (version == null && rs.next()) {
          version = rs.getString(1);
          // One legacy marker value is mapped to a real version; after mapping it has four parts,
          // so the loop ends on it.
          if (version.equalsIgnoreCase("5.5.0.x")) {
            logMessage("Found FlexDeploy version " + version + " in the database. Setting to 5.6.0.0");
            version = "5.6.0.0";
          }

          String[] versionPartsArr = version.split("\\.");

          if (versionPartsArr.length > 4) {
            fiveVersion = fiveVersion == null ? fourOfFive(version) : fiveVersion;
            version = null;
          }
        }

        // Only reached with null when every row had five or more parts, or there were no rows;
        // then the first such row, trimmed, is the answer, or null stays.
        if (version == null) {
          version = fiveVersion;
        }
      }
    } catch (SQLException e) {
      logError("Exception occurred while executing SQL Script to get FlexDeploy version.");
      throw e;
    }

    if (version != null) {
      logMessage("Found FlexDeploy version " + version);
    }
    else {
      logMessage("No FlexDeploy version found.");
    }

    return version;
  }

  String fourOfFive(String version) {
    String[] versionPartsArr = version.split("\\.");

    List<String> versionParts = Arrays.asList(versionPartsArr)
                                      .subList(0, versionPartsArr.length-1);
    StringBuilder sb = new StringBuilder();
    
    int i = 0;
    for (String part: versionParts) {
        sb.append(part);
        
        if (i < 3) {
          sb.append(".");
          i++;
        }
    }
    
    return sb.toString();
  }

  /**
   * Returns absolute paths to migration.sql files in folder-name order. It starts at the first
   * folder whose range contains the current version or lies above it, and takes that folder and
   * every later one.
   */
  public List<String> getUpgradeScriptPaths(final String currVersion) {
    if (currVersion == null) {
      throw new RuntimeException("Error finding upgrade path from unrecognized version.");
    }
    
    logMessage("Getting list of upgrade scripts to be executed as part of database migration from " + currVersion);
    
    File upgradeRootDir = new File(getUpgradeDirPath());
    File[] upgradeDirectories = upgradeRootDir.listFiles();
    assert upgradeDirectories != null;

    // File sorts by path name, so folders are ordered as strings, not numerically.
    Arrays.sort(upgradeDirectories);

    List<String> paths = new ArrayList<>();
    double currVersionNumber = doubleVersionOf(currVersion);
    boolean addAfter = false;

    for (File file : upgradeDirectories) {
      if (!addAfter) {
        String folderName = file.getName();
        String[] folderNameParts = folderName.split("-to-");

        double fromVersionNumber = doubleVersionOf(folderNameParts[0].trim().replace("v", ""));
        double toVersionNumber = doubleVersionOf(folderNameParts[1].trim().replace("v", ""));

        if ((currVersionNumber >= fromVersionNumber && currVersionNumber < toVersionNumber) || currVersionNumber < fromVersionNumber) {
          addAfter = true;
        }
      }

      // Once addAfter is true the folder-name parsing above is skipped, so later folders are added
      // without being checked.
      if (addAfter) {
        paths.add(file.getAbsolutePath() + File.separator + "migration.sql");
        logMessage("Adding migration file " + file.getAbsolutePath() + File.separator + "migration.sql" + " to list of migration files to execute.");
      }
    }

    if (paths.isEmpty()) {
      String lastVersionFound = upgradeDirectories[upgradeDirectories.length - 1].getName().replaceAll("/D", "");
      String minorVersion = currVersion.substring(0, 5);

      logMessage("No sql migration was found to apply. Verifying that your version, " + minorVersion + ", is covered by sql version " + lastVersionFound);

      if (!lastVersionFound.contains(minorVersion)) {
        throw new RuntimeException("Unable to get find a sql upgrade path from version " + currVersion + " to the version you are upgrading to. The installer only supports upgrading from version 5.0.0.0 or higher at this time.");
      }
      logMessage("Check passed. No sql migration needed.");
    }

    return paths;
  }

  static double doubleVersionOf(String currVersion) {
    double out = 0;
    int factor = 3;

    if (currVersion == null) {
      throw new RuntimeException("longVersionOf must have a version to parse.");
    }
    String[] parts = currVersion.split("\\.");

    // Works from the last part, which gets power 0, so versions with the same number of parts line
    // up; a non-numeric part throws NumberFormatException.
    for (int i = parts.length - 1; i >= 0; i--) {
      int part = Integer.parseInt(parts[i]);
      int power = parts.length - i - 1;
      double shift = Math.pow(10, factor * power);

      out += part * shift;
    }

    return out;
  }

  /**
   * Runs each statement of a migration or install file on one auto-commit connection. A failure
   * rethrows after logging, leaving earlier statements committed.
   */
  public void executeUpgradeScript(File sqlScript) throws SQLException, IOException {
    System.out.println();
    logMessage("Executing " + sqlScript.getAbsolutePath());
    try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword())) {
      connection.setAutoCommit(true);

      // The open connection is passed in so Flyway can pick the SQL dialect of this database when
      // splitting the file.
      List<String> statements = parseSqlFile(sqlScript, connection);

      String lastSuccesfulStatement = null;
      String fdadmin = " to FD_ADMIN";
      // The match ignores case, so " TO fd_admin" is rewritten as well.
      Pattern fdadminPattern = Pattern.compile(fdadmin, Pattern.CASE_INSENSITIVE);

      for (String statement : statements) {

        statement = statement.trim();
        Matcher matcher = fdadminPattern.matcher(statement);
        statement = matcher.replaceAll(" to " + getLimitedUser());

        // Substitution happens only for the four named install scripts and only when a schema
        // password is set; otherwise the placeholders run as written.
        if (isParameterizedInstallScript(sqlScript.getName()) && getSchemaPassword() != null) {
          logMessage("Updating password for parameterized script " + sqlScript.getName());
          if (sqlScript.getName()
                       .equalsIgnoreCase("createschemas.sql")) {
            // Here the password becomes a SQL string literal, so any single quote in it is
            // doubled.
            statement = statement.replace("'welcome1'", "'" + getSchemaPassword().replace("'", "''") + "'");
          }
          else {
            // In the other scripts the placeholder is replaced by a double-quoted token with
            // embedded double quotes doubled.
            statement = statement.replace("&1", '"' + getSchemaPassword().replace("\"", "\"\"") + '"');
          }

        }

        try (Statement stmt = connection.createStatement()) {
          stmt.setEscapeProcessing(false); // Ignore JDBC escape syntax at the
          // beginning of the statement
          if (isSqlPlusCommand(statement)) {
            logMessage("Ignoring " + statement + " as it is a sql plus command");
          }
          else {
            try {
              // Logged through logMessage, so a substituted password appears masked.
              logMessage(statement);
              stmt.execute(statement);
              lastSuccesfulStatement = statement;
            }
            catch (SQLException sqlError) {
              logError("Exception occurred while executing " + sqlScript.getAbsolutePath());
              if (lastSuccesfulStatement != null) {
                logError("Last successful statement executed: " + lastSuccesfulStatement);
              }
              logError("Script execution failed on statement: " + statement);
              throw sqlError;
            }
          }

        }
        catch (SQLException e) {
          // Print the query that had issues
          logError("Exception occurred while creating SQL statement " + statement);
          // The inner catch has already logged the failing statement; this adds a second log line
          // and rethrows the same exception.
          throw e;
        }
      }

      logMessage("Successfully executed " + sqlScript.getAbsolutePath());
      System.out.println();
    }
  }

  /**
   * Exact, case-insensitive whole-statement matches only; "spool" with a file name after it is not
   * matched.
   */
  private boolean isSqlPlusCommand(String statement) {
    return statement.equalsIgnoreCase("set define off") || statement.equalsIgnoreCase("set echo on")
           || statement.equalsIgnoreCase("spool");
  }

  private boolean isParameterizedInstallScript(String fileName) {
    return fileName.equalsIgnoreCase("createff.sql") || fileName.equalsIgnoreCase("createfd.sql")
           || fileName.equalsIgnoreCase("fdoraclegenerateprocedures.sql") || fileName.equalsIgnoreCase("createschemas.sql");
  }

  /**
   * Loads a script bundled on the classpath; a leading "/" makes the name absolute from the
   * classpath root.
   */
  private List<String> parseSqlFile(final String sqlFileName, Connection connection) throws IOException {
    logMessage("Parsing " + sqlFileName);

    try (InputStream is = getClass().getResourceAsStream(sqlFileName)) {
      return parseSqlFile(is, connection);
    }
  }

  private List<String> parseSqlFile(final File sqlFile, Connection connection) throws IOException {
    logMessage("Parsing " + sqlFile);
    try (InputStream is = Files.newInputStream(sqlFile.toPath())) {
      return parseSqlFile(is, connection);
    }
  }

  /**
   * Splits the input into chunks at lines holding only "/" and parses each chunk separately, so
   * the slash terminators never reach Flyway's parser. The statements come back in file order.
   */
  private List<String> parseSqlFile(final InputStream sqlFile, Connection connection) throws IOException {
    List<String> sqlStatements = new ArrayList<>();
    DbSupport dbSupport = DbSupportFactory.createDbSupport(connection, false);
    List<String> originalFileLines = readFileData(sqlFile);

    List<String> partialFileLines = new ArrayList<>();
    boolean firstLine = true;
    for (String line : originalFileLines) {

      // Only the first line loses control characters and characters 0x80 to 0xFF; the same
      // characters in later lines are kept.
      if (firstLine) {
        line = line.replaceAll("[\\x00-\\x1F\\x80-\\xFF]", "");
        firstLine = false;
      }

      boolean currentLineIsForwardSlash = line.trim()
                                              .equals("/");

      if (currentLineIsForwardSlash) {
        // we hit the end of a PL/SQL block, process it, and continue
        List<String> sqlFileLineStatements = parseSQLFileLines(partialFileLines, dbSupport);
        sqlStatements.addAll(sqlFileLineStatements);
        partialFileLines = new ArrayList<>();
      }
      else {
        partialFileLines.add(line);
      }

    }

    // Catches the trailing chunk after the last "/" line, or the whole file when it has none.
    if (!partialFileLines.isEmpty()) {
      List<String> sqlFileLineStatements = parseSQLFileLines(partialFileLines, dbSupport);
      sqlStatements.addAll(sqlFileLineStatements);
    }

    return sqlStatements;
  }

  /**
   * Joins the lines of one chunk with newlines and lets Flyway's SqlScript split them into
   * statements. A "DO" line followed by a "$$" line is merged into "DO $$", and the next bare "$$"
   * line becomes "$$;", so the anonymous block ends with a terminator.
   */
  private List<String> parseSQLFileLines(List<String> sqlLines, DbSupport dbSupport) {

    List<String> sqlStatementStrings = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    String line;
    boolean inDoBlock = false;
    for (int lineCounter = 0; lineCounter < sqlLines.size(); lineCounter++) {
      line = sqlLines.get(lineCounter);

      if (line.trim()
              .equalsIgnoreCase("DO")
          && sqlLines.get(lineCounter + 1).trim().equals("$$")) {
        inDoBlock = true;
        sb.append("DO $$");
        lineCounter++; // advance to next line and don't process it again
      }
      else {
        // Inside a DO block only a line that is exactly "$$" is rewritten; other lines pass
        // through unchanged.
        if (inDoBlock) {
          if (line.trim()
                  .equalsIgnoreCase("$$")) {
            line = "$$;";
            inDoBlock = false;
          }
        }

        sb.append(line);
        sb.append("\n");
      }
    }

    // Statement boundaries and their SQL text come from Flyway using the dialect chosen from the
    // connection.
    SqlScript s = new SqlScript(sb.toString(), dbSupport);
    List<SqlStatement> statements = s.getSqlStatements();

    for (SqlStatement statement : statements) {
      sqlStatementStrings.add(statement.getSql());
    }

    return sqlStatementStrings;
  }

  /**
   * Reads every line into memory; InputStreamReader without a charset decodes with the platform
   * default.
   */
  private List<String> readFileData(InputStream sqlFile) throws IOException {
    List<String> data = new ArrayList<>();

    try (InputStreamReader isr = new InputStreamReader(sqlFile); BufferedReader bfr = new BufferedReader(isr)) {
      String line;
      for (line = bfr.readLine(); line != null; line = bfr.readLine()) {
        data.add(line);
      }
    }
    catch (FileNotFoundException e) {
      logError("Export/Import file not found");
      throw e;
    }
    return data;
  }

  /**
   * Adds a new version row rather than changing an existing one; getCurrentVersion later picks the
   * highest value.
   */
  public void updateFDVersion(String version) throws SQLException {
    // If we don't know what version, use the one of the last migration folder
    if (version == null || version.isEmpty()) {
      version = getFlexDeployVersionForLastMigrationFile();
    }
    logMessage("Updating version in FD_FLEXDEPLOY_VERSION table to match installed version " + version);
    // Columns are filled by position: the version, a null, two current dates with the user
    // 'SYSTEM', and the number 1.
    try (Connection con = DriverManager.getConnection(getURL(), getUsername(), getPassword());
        PreparedStatement stmt = con.prepareStatement("insert into FD.FD_FLEXDEPLOY_VERSION values(?,null,current_date,'SYSTEM',current_date,'SYSTEM',1)")) {

      con.setAutoCommit(true);
      stmt.setString(1, version);
      stmt.execute();
    }
    catch (SQLException e) {
      logError("Exception occurred while tring to update version in FD_FLEXDEPLOY_VERSION table to match installed version " + version);
      throw e;
    }
  }

  String getFlexDeployVersionForLastMigrationFile() {
    File upgradeRootDir = new File(getUpgradeDirPath());
    File[] upgradeDirectories = upgradeRootDir.listFiles();
    assert upgradeDirectories != null;

    Arrays.sort(upgradeDirectories);

    return upgradeDirectories[upgradeDirectories.length - 1].getName().split("-to-v?")[1];
  }

  /**
   * Opens a connection and runs a trivial query for the known type. A rejected login is rethrown
   * as the SQLException; any other SQL failure becomes IllegalArgumentException.
   */
  public void validateConnection() throws SQLException, IllegalArgumentException {
    try (Connection con = DriverManager.getConnection(getURL(), getUsername(), getPassword()); Statement stmt = con.createStatement()) {

      if (isOracle()) {
        stmt.executeQuery("SELECT * from DUAL");
      }
      else if (isPostgres()) {
        stmt.executeQuery("SELECT 1");
      }
      logMessage("Connection valid");
    }
    catch (SQLException e) {
      logError("Exception occurred while validating connection " + getURL());

      // org.postgresql.util.PSQLException
      if (e.getMessage()
           .contains("password authentication failed") || e.getMessage()
                                                             .contains("invalid username/password")) {

        logError("Username or password is incorrect.");
        throw e;
      }
      else {
        // e.g. org.postgresql.util.PSQLException: Connection to
        // host:port was refused. Check that the hostname
        // and port are correct and that the server is running with
        // TCP/IP connections enabled in postgresql.conf and that
        // the appropriate entry exists in pg_hba.conf
        e.printStackTrace();

        // Only the message is carried over; the original exception is printed above but not
        // attached as the cause.
        throw new IllegalArgumentException("URL or port is incorrect.");
      }
    }
  }

  public void backupDB(String schemaName, final String currentDBVersion) throws SQLException, IOException, InterruptedException {

    if (this.isOracle()) {
      if (getExportDirectory() == null) {
        setExportDirectory("DATA_PUMP_DIR");
      }
      // Check if the export directory is located in DBA_DIRECTORIES. If not Error out.
      if (!checkOracleDBADirectoryExists()) {
        logError(getExportDirectory() + " is not located in the DBA_Directories table. Ensure that the directory is added to DBA_DIRECTORIES and file system path is created on the DB server.");
        throw new SQLException(getExportDirectory() + " is not located in the DBA_Directories table. Ensure that the directory is added to DBA_DIRECTORIES and file system path is created on the DB server.");
      }  
      
      boolean backupExists = false;
      String backupFileName = schemaName + currentDBVersion + ".dmp";
      
      try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword())) {
        connection.setAutoCommit(true);
        
        // The check script takes the file name and the directory as parameters 1 and 2. The backup
        // counts as present only when every statement runs without SQLException.
        List<String> statements = parseSqlFile("/scripts/backupExistCheck.sql", connection);
        for (String statement : statements) {
          statement = statement.trim();

          try (PreparedStatement backupSchemaStmt = connection.prepareStatement(statement)) {
            backupSchemaStmt.setString(1, backupFileName);
            backupSchemaStmt.setString(2, getExportDirectory());
            
            if (!isSqlPlusCommand(statement)) {
              backupSchemaStmt.execute();
            }
          }
        }
        
        logMessage("Backup found for " + backupFileName + " in " + getExportDirectory() + " directory.");
        backupExists = true;
        
      } catch (SQLException e) {
        logMessage("No backup found for " + backupFileName);
        backupExists = false;
      }
      
      if (backupExists) {
        logMessage("Backup for version " + currentDBVersion + "(" + backupFileName + ")"
            + " already exists in " + getExportDirectory() + " directory. Skipping backup.");
        return;
      }

      try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword())) {

        connection.setAutoCommit(true);

        // Parameters are schema (upper case), directory and file name, in that order; SQL*Plus
        // lines are still prepared but not executed.
        List<String> statements = parseSqlFile("/scripts/export.sql", connection);
        logMessage("Executing backup for oracle database: " + "Schema Name - " + schemaName.toUpperCase() + ", " + "Export Directory Name - " + getExportDirectory() + ", " + "Dump File Name - " + backupFileName);
        for (String statement : statements) {
          statement = statement.trim();

          try (PreparedStatement stmt = connection.prepareStatement(statement)) {
            stmt.setEscapeProcessing(true); // apply JDBC escape syntax
            stmt.setString(1, schemaName.toUpperCase());
            stmt.setString(2, getExportDirectory());
            stmt.setString(3, backupFileName);

            if (!isSqlPlusCommand(statement)) {
              stmt.execute();
            }
          }
        }

        logMessage("Completed backup of " + schemaName + " to " + getExportDirectory() + File.separator + backupFileName);

      }
      catch (SQLException | IOException e) {
        logError("Exception occurred while executing DB backup.");
        throw e;
      }

    }
    else if (this.isPostgres()) {
      // Postgres folds unquoted names to lower case, so the backup works on the lower-cased schema
      // name.
      boolean usePGUtilities = true;
      schemaName = schemaName.toLowerCase();

      // Check if Export Directory is provided and if psql is available on the client. If not use clone_schema.
      if (!isPostgresInstalled() || (getExportDirectory() == null || getExportDirectory().trim().isEmpty())) {
        usePGUtilities = false;
      }
      
      if (!usePGUtilities) {
        schemaName = schemaName.toLowerCase();
        
        String backupSchemaName = schemaName + "_" + currentDBVersion.replace(".", "_") + "_bak";
        
        // Check if backup for this version already exists. If yes, no need to backup again.
        try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword());
            PreparedStatement backupCheckStatement = connection.prepareStatement(
                "select schema_name from information_schema.schemata where schema_name like ?")) {               
            // LIKE with % on both sides, so any schema whose name contains the backup name counts
            // as an existing backup.
            backupCheckStatement.setString(1, "%" + backupSchemaName + "%");
            try (ResultSet backupCheckResultSet = backupCheckStatement.executeQuery()) {
    
              if (backupCheckResultSet.next()) {
                logMessage("Backup schema for version " + currentDBVersion
                    + " already exists " + backupSchemaName + ". Skipping backup.");
                return;
              }
            }
          }
          catch (SQLException e) {
            logError("Exception occurred while checking if backup schema " + backupSchemaName + " exists. ");
            throw e;
          }
        
        logMessage("Executing backup Postgres database: " + "URL - " + getURL() + ", Username - " + getUsername()
            + ", Schema Name - " + schemaName + ", Backup Schema Name - " + backupSchemaName);

        try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword());
            Statement backupStatement = connection.createStatement()) {

          connection.setAutoCommit(true);

          try (ResultSet functionResultSet = backupStatement
              .executeQuery("select proname from pg_catalog.pg_proc p where proname='clone_schema'")) {

            // The clone_schema function is installed from the bundled script only when no function
            // of that name exists in pg_proc.
            if (!functionResultSet.next()) {
              List<String> statements = parseSqlFile("/scripts/cloneSchemaPostgres.sql", connection);
              for (String statement : statements) {
                statement = statement.trim();

                try (PreparedStatement stmt = connection.prepareStatement(statement)) {
                  if (!isSqlPlusCommand(statement)) {
                    stmt.execute();
                  }
                }
              }
            }
          }
          // Copies the schema into the backup schema inside the database; the two boolean
          // arguments are passed through to clone_schema as written.
          try (PreparedStatement cloneStatement = connection.prepareStatement("select clone_schema(?, ?, true, false)")) {
            cloneStatement.setString(1, schemaName);
            cloneStatement.setString(2, backupSchemaName);
            cloneStatement.execute();
          }

          logMessage("Completed backup of " + schemaName + " to new schema " + backupSchemaName);

        }
        catch (SQLException | IOException e) {
          logError("Exception occurred while executing DB backup");
          throw e;
        }
      }
      else { // pg_dump
        
        logMessage("Backing up to directory " + getExportDirectory());
        
        String backupFileName = schemaName + currentDBVersion;
        File backupFile = new File(getExportDirectory() + File.separator + backupFileName);
        
        if (backupFile.exists()) {
          logMessage("Backup for version " + currentDBVersion + " already exists at " 
              + getExportDirectory() + File.separator + backupFileName + ". Skipping backup.");
          return;
        }
        
        logMessage("Executing backup for " + schemaName);
        try {
          logMessage("Executing backup for Postgres database: " + "Host - " +
              getHost() + ", Port - " + getPort()
              + ", Schema Name - " + schemaName + ", User - " + getUsername()
              + ", PG Dump Directory - " + getExportDirectory() + File.separator + backupFileName);
          
          new File(getExportDirectory() + File.separator + backupFileName).mkdirs();
          
          // Directory format ("d") writes a folder of files at --file, which is why the target
          // folder is created first.
          ProcessBuilder pb = new ProcessBuilder("pg_dump", "--host", getHost(), "--port", getPort(),
                                                 "--schema", schemaName, "--username",
                                                 getUsername(), "--no-password", "--verbose", "--format",
                                                 "d", "--file",
                                                 getExportDirectory() + File.separator + backupFileName, getDatabaseName());
          // The password goes through the environment, and --no-password stops pg_dump from
          // waiting for a prompt.
          pb.environment().put("PGPASSWORD", getPassword());
          Process p = pb.start();
          
          // Stderr is read to its end before waitFor, so the child cannot stall on a full pipe;
          // with --verbose, progress lines also arrive here and are logged as errors.
          BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
          
          String line = r.readLine();
          while (line != null) {
            logError(line);
            line = r.readLine();
          }
          
          r.close();
          
          // A failed dump leaves no folder behind, so that a later run does not skip this backup.
          if (p.waitFor() != 0) {
            try (Stream<Path> paths = Files.walk(backupFile.toPath())) {
              paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            throw new IOException("pg_dump failed to back up " + schemaName);
          }

          logMessage("Completed backup of " + schemaName + " to " + getExportDirectory() + File.separator + backupFileName);
        }
        catch (IOException | InterruptedException e) {
          logError("Exception occurred while executing DB backup");
          throw e;
        }
      }

    }
  }
  
  /**
   * Reverts to the newest backup that getRevertVersion finds.
   */
  public void revertFromBackup(final String schemaName) throws SQLException, IOException, InterruptedException {
    revertFromBackup(schemaName, null);
  }

  /**
   * Restores a schema from the backup made for a version. With no version given, it must be found,
   * and getRevertVersion finds one only for Postgres, so an Oracle revert needs an explicit
   * version.
   */
  public void revertFromBackup(String schemaName, final String revertVersion) throws SQLException, IOException, InterruptedException {
  
    String version = revertVersion;
    
    if (version == null) {
      version = getRevertVersion(schemaName);
      
      if (version == null) {
        logError("No backup found for " + schemaName);
        throw new SQLException("Unable to find backup for schema " + schemaName + " in directory " + getExportDirectory());
      }
    }
    
    if (this.getDBType()
            .equalsIgnoreCase("oracle")) {

      // Must match the name backupDB used, so the same schema spelling and version string must be
      // passed.
      String backupFileName = schemaName + version + ".dmp";
      logMessage("Reverting from backup for Oracle database: " + "Schema Name - " + schemaName);
      try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword())) {

        connection.setAutoCommit(true);

        // Import statements take schema (upper case), directory and dump file name as parameters 1
        // to 3.
        List<String> statements = parseSqlFile("/scripts/import.sql", connection);

        for (String statement : statements) {
          statement = statement.trim();

          try (PreparedStatement stmt = connection.prepareStatement(statement)) {
            stmt.setString(1, schemaName.toUpperCase());
            stmt.setString(2, getExportDirectory());
            stmt.setString(3, backupFileName);

            if (!isSqlPlusCommand(statement)) {
              stmt.execute();
            }
          }
        }

        logMessage("Revert from backup for " + schemaName + " from " + getExportDirectory() + File.separator + backupFileName + " completed");

      }
      catch (SQLException | IOException e) {
        logError("Exception occurred while executing DB revert");
        throw e;
      }

    }
    else if (this.getDBType()
                 .equalsIgnoreCase("postgres")) {
      // Lower-cased to match the names backupDB created.
      schemaName = schemaName.toLowerCase();

      logMessage("Reverting from backup for Postgres database: " + "Schema Name - " + schemaName);
      if (!isPostgresInstalled() || (getExportDirectory() == null || getExportDirectory().isEmpty())) {
        // backupDB names the copy with underscores for dots, so a dotted version finds it too.
        String backupSchemaName = schemaName + "_" + version.replace(".", "_") + "_bak";
        logMessage("Reverting from backup for Postgres database: " + "Schema Name - " + schemaName);

        // Clone mode: the matched backup schema replaces the live one. The live schema is dropped
        // first so the rename target is free, and the rename uses up the backup, so a second
        // revert to the same version finds none.
        try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword()); Statement stmt = connection.createStatement();
            PreparedStatement backupSchemaCheckStmt = connection.prepareStatement("select schema_name from information_schema.schemata where schema_name like ?")) {

          backupSchemaCheckStmt.setString(1, "%" + backupSchemaName + "%");
          try (ResultSet backupSchemaCheckResultSet = backupSchemaCheckStmt.executeQuery()) {
            if (backupSchemaCheckResultSet.next()) {
              // The actual name from the catalog is used, since the LIKE may have matched a longer
              // name than the one built above.
              backupSchemaName = backupSchemaCheckResultSet.getString(1);
              stmt.execute("drop schema " + quoteIdentifier(schemaName) + " cascade");
              stmt.execute("alter schema " + quoteIdentifier(backupSchemaName) + " rename to " + quoteIdentifier(schemaName));

            }
            else {
              logError("No backup schema was found for " + schemaName);
              throw new SQLException("Unable to find backup schema " + backupSchemaName + " for schema " + schemaName);
            }

            logMessage("Revert from backup for " + schemaName + " from " + backupSchemaName + " completed");
          }
        }
        catch (SQLException e) {
          logError("Exception occurred while executing DB revert");
          throw e;
        }

        return;
      }

      String backupFileName = schemaName + version;
      try {

        // --clean drops existing objects before recreating them from the dump folder of the same
        // name that backupDB wrote.
        ProcessBuilder pb = new ProcessBuilder("pg_restore", "--host", getHost(), "--port", getPort(),
                                               "--dbname", getDatabaseName(), "--clean",
                                               "--username", getUsername(), "--verbose",
                                               getExportDirectory() + File.separator + backupFileName);
        pb.environment().put("PGPASSWORD", getPassword());
        Process p = pb.start();

        BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));

        // pg_restore also exits non-zero after a restore that ran through and only ignored some
        // errors, such as dropping a schema that holds objects the backup does not; that is no failure.
        boolean ranThrough = false;
        String line = r.readLine();
        while (line != null) {
          logError(line);
          ranThrough = ranThrough || line.contains("errors ignored on restore");
          line = r.readLine();
        }

        r.close();

        if (p.waitFor() != 0 && !ranThrough) {
          throw new IOException("pg_restore failed to restore " + schemaName + " from " + getExportDirectory() + File.separator + backupFileName);
        }
      }
      catch (IOException | InterruptedException e) {
        logError("Exception occurred while executing DB backup");
        throw e;
      }

    }
  }
  
  /**
   * Finds the newest Postgres backup version for a schema and returns null if none is found. For
   * every other database type it returns null without looking.
   */
  public String getRevertVersion(String schemaName) throws SQLException {

    String revertVersion = null;
    if (this.getDBType().equalsIgnoreCase("postgres")) {
      schemaName = schemaName.toLowerCase();

      if (!isPostgresInstalled() || (getExportDirectory() == null || getExportDirectory().isEmpty())) {
        try (Connection connection = DriverManager.getConnection(getURL(), getUsername(), getPassword());
            PreparedStatement stmt = connection.prepareStatement("select schema_name from information_schema.schemata where schema_name like ? order by schema_name desc")) {

          // Results are sorted descending by name, so the first row that is this schema's own copy
          // ("<schema>_<version>_bak", not another schema's such as fd_admin for fd) is taken as the
          // latest backup. The version is what remains after removing "<schema>_" and "_bak".
          stmt.setString(1, "%" + schemaName + "%_bak%");
          try (ResultSet backupSchemaCheckResultSet = stmt.executeQuery()) {
            while (revertVersion == null && backupSchemaCheckResultSet.next()) {
              String backupSchemaName = backupSchemaCheckResultSet.getString(1);
              // Example: schema "fd" with rows "fd_admin_6_0_0_0_bak" and "fd_6_0_0_0_bak": the
              // first fails the pattern, and the second yields "6_0_0_0", with underscores left in
              // place.
              if (backupSchemaName.matches(Pattern.quote(schemaName) + "_[0-9_]+_bak")) {
                revertVersion = backupSchemaName.replace(schemaName + "_", "").replace("_bak", "");
              }
            }
          }
        }
        catch (SQLException e) {
          logError("Error occurred while finding latest backup version.");
          throw e;
        }
      }
      else {
        File exportDir = new File(getExportDirectory());
        // In directory mode, each backup is a subdirectory named schema plus version; only digits
        // and dots may follow the schema name, so fd does not take fd_admin's backup. Reverse
        // sorting tries the highest name first. exportDir.list returns null when the directory
        // cannot be listed, and requireNonNull throws in that case.
        List<String> files = Arrays.asList(Objects.requireNonNull(exportDir.list((current, name) -> new File(current, name).isDirectory())));
        files.sort(Collections.reverseOrder());
        for (String file : files) {
          Pattern backupPattern = Pattern.compile(schemaName + "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
          Matcher matcher = backupPattern.matcher(file.toLowerCase());
          if (matcher.matches()) {
            revertVersion = file.toLowerCase().replaceAll(schemaName, "");
            break;
          }
        }
      }
    }

    return revertVersion;
  }

  /**
   * Wraps a name in double quotes and doubles any quote inside it, so mixed-case or odd names are
   * used exactly as given.
   */
  private static String quoteIdentifier(String identifier) {
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }

  /**
   * Only tests whether "psql" can be started. A missing executable throws IOException. The process
   * is destroyed at once, which also closes its pipes.
   */
  public boolean isPostgresInstalled() {
    boolean installed = true;
    try {
      Runtime.getRuntime()
             .exec("psql --version").destroy();
    }
    catch (IOException e) {
      installed = false;
    }

    return installed;
  }

  public String getURL() {
    return url;
  }

  public void setURL(final String newURL) {
    url = newURL;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String newUsername) {
    username = newUsername;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String newPassword) {
    password = newPassword;
  }

  public String getDBType() {
    if (dbType == null && url != null) {
      String[] urlElements = url.split(":");
      dbType = urlElements[1];

      if (dbType.equalsIgnoreCase("postgresql")) {
        dbType = "postgres";
      }
      logMessage("Found Database type " + dbType);
    }

    return dbType;
  }

  public String getUpgradeDirPath() {
    return upgradeDirPath;
  }

  public void setUpgradeDirPath(final String newUpgradeDirPath) {
    upgradeDirPath = newUpgradeDirPath;
  }

  public String getLogFilePath() {
    return logFilePath;
  }

  public void setLogFilePath(final String newLogFilePath) {
    logFilePath = newLogFilePath;
  }

  public String getSchemaPassword() {
    return schemaPassword;
  }

  public void setSchemaPassword(final String newSchemaPassword) {
    schemaPassword = newSchemaPassword;
  }

  public String getPrereqUserType() {
    return prereqUserType;
  }

  public void setPrereqUserType(final String newPrereqUserType) {
    prereqUserType = newPrereqUserType;
  }

  public String getExportDirectory() {
    return exportDirectory;
  }
  
  public void setLimitedUser(final String newLimitedUser) {
    limitedUser = newLimitedUser;
  }
  
  public String getLimitedUser() {
    return limitedUser;
  }

  public void setExportDirectory(final String newExportDirectory) {
    exportDirectory = newExportDirectory;
  }
  
  /**
   * Error output goes to stderr with the same timestamp and password masking as logMessage.
   */
  private void logError(String message) {
    if (message != null) {
      message = hideSensitiveInformation(message);
      System.err.println(DTF.format(LocalDateTime.now()) + " - " + message);
    }
  }

  private void logMessage(String message) {
    if (message != null) {
      message = hideSensitiveInformation(message);
      System.out.println(DTF.format(LocalDateTime.now()) + " - " + message);
    }
  }

  /**
   * Every log line passes through here. The schema password is masked before the login password,
   * each only when non-empty, since replacing an empty string would insert the mask between every
   * character.
   */
  public String hideSensitiveInformation(String message) {
    if (getSchemaPassword() != null && !getSchemaPassword().isEmpty()) {                                 
      message = message.replace(getSchemaPassword(), "*****");
    }

    if (getPassword() != null && !getPassword().isEmpty()) {                                                     
        message = message.replace(getPassword(), "****");
      }

    return message;
  }

  public boolean isOracle() {
    return "oracle".equalsIgnoreCase(getDBType());
  }

  public boolean isPostgres() {
    return "postgres".equalsIgnoreCase(getDBType());
  }

  /**
   * Registers only the driver for the type read from the URL; any other type throws
   * RuntimeException before a connection is tried.
   */
  private void registerDriver() throws SQLException {
    try {
      if (isOracle()) {
        DriverManager.registerDriver(new OracleDriver());
      }
      else if (isPostgres()) {
        DriverManager.registerDriver(new Driver());
      }
      else {
        logError("Unknown Database type " + getDBType());
        throw new RuntimeException("Unknown Database type " + getDBType());
      }
    }
    catch (SQLException e) {
      logError("Exception occurred while registering driver for " + getDBType());
      throw e;
    }
  }

  /**
   * The first read while host is null parses the URL, which also sets port and database name,
   * overwriting values set earlier through setters.
   */
  public String getHost() {
    if (host == null) {
      parseURL();
    }
    return host;
  }

  public void setHost(final String newHost) {
    this.host = newHost;
  }

  public String getPort() {
    if (port == null) {
      parseURL();
    }
    return port;
  }

  public void setPort(final String newPort) {
    this.port = newPort;
  }

  public String getDatabaseName() {
    if (databaseName == null) {
      parseURL();
    }
    return databaseName;
  }

  private void setDatabaseName(final String newDatabaseName) {
    this.databaseName = newDatabaseName;
  }

  private void parseURL() {
    if ((url != null) && isPostgres()) {
      String[] urlParts = url.split("//");
      String[] hostPortDatabase = urlParts[1].split("/");
      String[] hostPort = hostPortDatabase[0].split(":");
      setHost(hostPort[0]);
      // As in the JDBC driver, no port means 5432 and no database means the user's name.
      if (hostPort.length > 1) {
        setPort(hostPort[1]);
      } else {
        setPort("5432");
      }

      if (hostPortDatabase.length > 1) {
        setDatabaseName(hostPortDatabase[1]);
      } else {
        setDatabaseName(getUsername());
      }
    }

    logMessage("Host: " + host + " Port: " + port + " Database Name: " + databaseName);
  }

  /**
   * Appends a summary to "dbBackupInfo_<yyyy-MM-dd_HH-mm-ss>.txt" next to the log file. Calls with
   * the same timestamp add blocks to one file.
   */
  public void logBackupInformation(final String schemaName, LocalDateTime backupDateTime, String currentVersion) throws IOException {
    DateTimeFormatter fileFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    String logDir = new File(logFilePath).getParent();
    File dbBackupInfoFile = new File(logDir + File.separator + "dbBackupInfo_" + backupDateTime.format(fileFormatter) + ".txt");
    // Rebuilds the location from the same naming rules backupDB uses, without checking that the
    // backup exists.
    String backupFileLocation = getBackupFileLocation(schemaName, currentVersion);

    try (PrintWriter writer = new PrintWriter(new FileOutputStream(dbBackupInfoFile, true))) {
      writer.println("Schema Name: " + schemaName);
      writer.println("Database Backup Location: " + backupFileLocation);
      writer.println("Database Type: " + getDBType());
      writer.println("Backup Date: " + backupDateTime);
      writer.println();
    }

  }

  /**
   * Clone mode reports a schema name rather than a path, prefixed with "Schema - ".
   */
  private String getBackupFileLocation(String schemaName, String currentVersion) {
    String backupFileLocation = "";

    if (this.isOracle()) {
      backupFileLocation = getExportDirectory() + File.separator + schemaName + currentVersion + ".dmp";
    }
    else {
      // backupDB names Postgres backups after the lower-cased schema.
      schemaName = schemaName.toLowerCase();
      if (!isPostgresInstalled() || (getExportDirectory() == null || getExportDirectory().isEmpty())) {
        backupFileLocation = "Schema - " + schemaName + "_" + currentVersion.replace(".", "_") + "_bak";
      }
      else {
        backupFileLocation = getExportDirectory() + File.separator + schemaName + currentVersion;
      }

    }
    return backupFileLocation;
  }

  /**
   * Looks up the export directory in DBA_DIRECTORIES only for Oracle with a set directory and
   * prereq type "SYSTEM"; every other case returns true. A SQL failure is logged and yields false
   * instead of being thrown.
   */
  public boolean checkOracleDBADirectoryExists() throws SQLException {
    boolean exists = false;

    if (isOracle() && getExportDirectory() != null && "SYSTEM".equals(getPrereqUserType())) {
      try (Connection con = DriverManager.getConnection(getURL(), getUsername(), getPassword());
          PreparedStatement stmt = con.prepareStatement("SELECT DIRECTORY_PATH from DBA_DIRECTORIES where directory_name=?")) {
        // The name is compared with plain equality, so it must match the stored directory name
        // exactly.
        stmt.setString(1, getExportDirectory());
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            exists = true;
          }
          else {
            logError("No entries found for: SELECT DIRECTORY_PATH from dba_directories where directory_name='" + getExportDirectory() + "'");
          }
        }
      }
      catch (SQLException e) {
        logError("Exception occurred while executing SQL script to check if Directory name " + getExportDirectory() + " exists in DBA_DIRECTORIES table");
        e.printStackTrace();
      }
    }
    else {
      exists = true;
    }

    return exists;
  }

  /**
   * True when the login is a superuser or may create databases. Only Postgres with prereq type
   * "SYSTEM" is checked; other cases return true, and a SQL failure is logged and yields false.
   */
  public boolean checkDBUserPermissions() {
    boolean isSuperUser = false;
    if (isPostgres() && "SYSTEM".equals(getPrereqUserType())) {
      try (Connection con = DriverManager.getConnection(getURL(), getUsername(), getPassword());
          PreparedStatement stmt = con.prepareStatement("SELECT usename FROM PG_USER WHERE (usesuper='true' or usecreatedb='true') AND usename = ?")) {
        stmt.setString(1, getUsername());
        ResultSet rs = stmt.executeQuery();

        if (rs.next()) {
          isSuperUser = true;
        }
      }
      catch (SQLException e) {
        logError("Exception occurred while executing SQL script to check if user " + getUsername() + " has correct permissions.");
        e.printStackTrace();
      }
    }
    else {
      isSuperUser = true;
    }
    return isSuperUser;
  }
}
