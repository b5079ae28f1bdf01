/*
 * Runs database schema maintenance from the command line. It reads flag and value pairs into
 * static fields and redirects standard output and error into an append-mode log file. It then
 * builds one shared DatabaseManagementUtils from the URL, validates the arguments for the chosen
 * operation, copies them into that utils object and runs install, upgrade, backup, revert or
 * prerequisite checks. The utils field must be set, and its setters called, before any operation
 * runs. Every caught failure goes through handleException, which prints a stack trace with
 * passwords masked and ends the JVM with an exit code that tells the caller which step failed.
 */
package jaltenix.fd.installer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.LogManager;

public class DatabaseManagement {

  // Commandline ARGUMENTS
  static String urlArg = null;
  static String dbUsernameArg = null;
  static String dbPasswordArg = null;
  static String installDirArg = null;
  static String logFilePathArg = null;
  static String schemaPasswordArg = null;
  static String backupDirArg = null;
  static String prereqUserTypeArg = null;
  static String revertVersionArg = null;
  static String operationArg = null;
  /**
   * Only the exact string "1" turns the backup directory check off in prerequisite, so this
   * default "0", or any other value, keeps the check on.
   */
  static String skipBackupArg = "0";
  static String dbType = null;
  /**
   * Stays null unless -FD_ADMIN is given, and is passed to utils as is.
   */
  static String fdadminUser;

  /**
   * 12-hour clock with an AM/PM marker, for example 02:05:00 PM.
   */
  final static DateTimeFormatter DTF = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a");

  /**
   * Created once in main from the URL. validateArgs and every operation call it without a null
   * check, and handleException prints no trace while it is still null.
   */
  static DatabaseManagementUtils utils;

  /**
   * Static initializer
   */
  static {
    // Runs when the class loads, so logging is configured before main parses anything.
    initializeLogging();
  }

  /**
   * Initialize java logging using logging configuration file
   */
  private static void initializeLogging() {
    final String configFileName = "/jaltenix/fd/installer/flexlogging.properties";
    // A missing resource gives a null stream; any failure in readConfiguration is reduced to a
    // warning on stderr and the run continues.
    InputStream configFile = DatabaseManagement.class.getResourceAsStream(configFileName);

    try {
      LogManager.getLogManager().readConfiguration(configFile);
    } catch (final Exception ex) {
      System.err.println("WARNING: Could not find logging configuration file");
    }
  }

  /**
   * Main method calls to Initialize and Validate Set of Operations and
   * Arguments.
   */
  public static void main(String[] args) {
    // With no arguments, the error is logged and the process exits with code 1. Since utils is
    // still null, no stack trace is printed.
    if (args.length > 0) {
      // fetch command line arguments
      parseArgs(args);
    } else {
      logError("No arguments provided. Please provide arguments.");
      handleException(new IllegalArgumentException(), 1);
    }

    // Redirect std out and err to log file path
    if (logFilePathArg != null) {
      try {
        // The true flag appends to the existing file. Out and err share one PrintStream, so
        // logMessage and logError lines interleave in that file in call order.
        FileOutputStream fos = new FileOutputStream(logFilePathArg, true);
        PrintStream ps = new PrintStream(fos);
        System.setOut(ps);
        System.setErr(ps);
      } catch (FileNotFoundException fileNotFoundEx) {
        handleException(fileNotFoundEx, 2);
      }
    }

    // Initialize DatabaseManagementUtils
    try {
      utils = new DatabaseManagementUtils(urlArg);
    } catch (Exception utilsEx) {
      handleException(utilsEx, 13);
    }
    // The database type names one directory level in every script path, both the upgrade path
    // below and the install paths.
    dbType = utils.getDBType();

    // Validate arguments and if fails exit
    if (validateArgs() == true) {
      // Set util vars
      utils.setUsername(dbUsernameArg);
      utils.setPassword(dbPasswordArg);
      utils.setLogFilePath(logFilePathArg);
      utils.setSchemaPassword(schemaPasswordArg);
      utils.setExportDirectory(backupDirArg);
      utils.setPrereqUserType(prereqUserTypeArg);
      utils.setLimitedUser(fdadminUser);
      // For example, installDirArg /opt/fd on a system whose separator is / gives
      // /opt/fd/database/<dbType>/upgrade.
      String upgradeDirPath = installDirArg + File.separator + "database" + File.separator + dbType + File.separator
          + "upgrade";
      // validateArgs has already rejected a blank or unknown operation, so operationArg is
      // non-null here and exactly one branch below runs.
      utils.setUpgradeDirPath(upgradeDirPath);

      // Dispatch compares operations ignoring case, as validation does.
      if (operationArg.equalsIgnoreCase("INSTALL")) {
        install();
      } else if (operationArg.equalsIgnoreCase("UPGRADE")) {
        upgrade();
      } else if (operationArg.equalsIgnoreCase("BACKUP")) {
        backup();
      } else if (operationArg.equalsIgnoreCase("REVERT")) {
        revert();
      } else if (operationArg.equalsIgnoreCase("PREREQ")) {
        // The flag is true only when -SKIP_BACKUP was given the exact value "1".
        prerequisite("1".equals(skipBackupArg));
      }

    } else {
      // The reasons were already logged by validateArgs; this only ends the process with code 3.
      handleException(new IllegalArgumentException(), 3);
    }
  }

  /**
   * Parse Arguments
   */
  private static void parseArgs(String[] args) {
    // Exits with 1 before the loop reads the array.
    if (args == null) {
      System.err.println("No arguments provided. Unable to continue.");
      System.exit(1);
    }

    // Flag names match ignoring case, and each recognized flag consumes the next element as its
    // value. A repeated flag overwrites the earlier value, and unknown elements are reported and
    // skipped.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-URL")) {
        i++;
        urlArg = args[i];
      } else if (args[i].equalsIgnoreCase("-DB_USERNAME")) {
        i++;
        dbUsernameArg = args[i];
      } else if (args[i].equalsIgnoreCase("-DB_PASSWORD")) {
        i++;
        dbPasswordArg = args[i];
      } else if (args[i].equalsIgnoreCase("-INSTALL_DIR")) {
        i++;
        installDirArg = args[i];
      } else if (args[i].equalsIgnoreCase("-LOG_FILE")) {
        i++;
        logFilePathArg = args[i];
      } else if (args[i].equalsIgnoreCase("-SCHEMA_PASSWORD")) {
        i++;
        schemaPasswordArg = args[i];
      } else if (args[i].equalsIgnoreCase("-BACKUP_DIR")) {
        // Check for valid index
        if (i < args.length - 1) {
          i++;
          backupDirArg = args[i];
        }
      } else if (args[i].equalsIgnoreCase("-PREREQ_USER_TYPE")) {
        i++;
        prereqUserTypeArg = args[i];
      } else if (args[i].equalsIgnoreCase("-REVERT_VERSION")) {
        i++;
        revertVersionArg = args[i];
      } else if (args[i].equalsIgnoreCase("-OPERATION")) {
        i++;
        operationArg = args[i];
      } else if (args[i].equalsIgnoreCase("-SKIP_BACKUP")) {
        i++;
        skipBackupArg = args[i];
      } else if (args[i].equalsIgnoreCase("-FD_ADMIN")) {
        i++;
        fdadminUser = args[i];
      } else {
        System.err.println("Ignoring argument " + args[i]);
      }
    }
  }

  /**
   * Validate Arguments
   * 
   * @return true if all arguments are valid
   */
  private static boolean validateArgs() {
    // Collects every problem so one log entry lists them all, rather than stopping at the first.
    StringBuilder invalidArguments = new StringBuilder();

    if ("INSTALL".equalsIgnoreCase(operationArg)) {
      // Check if InstallDir blank

      if (isBlank(installDirArg)) {
        invalidArguments.append("Install directory is required for " + operationArg + ".\n");
      }
      // The schema password is only required when the URL points at Oracle.
      if (utils.isOracle() && isBlank(schemaPasswordArg)) {
        invalidArguments.append("Schema password is required for " + operationArg + ".\n");
      }
    } else if ("UPGRADE".equalsIgnoreCase(operationArg)) {
      if (isBlank(installDirArg)) {
        invalidArguments.append("Install directory is required for " + operationArg + ".\n");
      }
      // With Oracle and no backup directory given, utils is asked to check the Oracle directory.
      // Only an SQLException marks the argument invalid here.
      if (utils.isOracle() && isBlank(backupDirArg)) {
        try {
          utils.checkOracleDBADirectoryExists();
        } catch (SQLException e) {
          invalidArguments
              .append("Backup directory " + backupDirArg + " is invalid for Oracle. Please verify that the directory exists within thr DBA_DIRECTORIES table and the DIRECTORY_PATH for the entry exists on the Database Server's filesystem.\n");
        }
      }
    } else if ("BACKUP".equalsIgnoreCase(operationArg)) {
      if (utils.isOracle() && isBlank(backupDirArg)) {
        try {
          utils.checkOracleDBADirectoryExists();
        } catch (SQLException e) {
          invalidArguments
              .append("Backup directory " + backupDirArg + " is invalid for Oracle. Please verify that the directory exists within the DBA_DIRECTORIES table and the DIRECTORY_PATH for the entry exists on the Database Server's filesystem.\n");
        }
      }
    } else if ("REVERT".equalsIgnoreCase(operationArg)) {
      // Check for revert version
      if (utils.isOracle() && isBlank(backupDirArg) && isBlank(revertVersionArg)) {
        // Revert on Oracle needs at least one of a backup directory or a revert version. Other
        // database types need neither.
        invalidArguments.append("Revert version is required for reverting from backup on Oracle database (e.g 5.7.0.1)");
      }
    } else {
      // Catches both a missing operation and an unknown one. PREREQ is the only other name
      // accepted.
      if (isBlank(operationArg)) {
        invalidArguments.append("OPERATION is required.\n");
      } else if ("PREREQ".equalsIgnoreCase(operationArg)) {
        // PREREQ needs no extra arguments
      } else {
        invalidArguments.append("Invalid operation " + operationArg + "\n");
      }
    }

    // These checks apply to every operation.
    if (isBlank(urlArg)) {
      invalidArguments.append("URL is required.\n");
    }
    if (isBlank(dbUsernameArg)) {
      invalidArguments.append("Database Username is required.\n");
    }
    if (isBlank(dbPasswordArg)) {
      invalidArguments.append("Database Password is required.\n");
    }

    if (isBlank(logFilePathArg)) {
      invalidArguments.append("Log File path is required.\n");
    } else if (!Files.exists(Paths.get(logFilePathArg), LinkOption.NOFOLLOW_LINKS)) {
      invalidArguments.append("Log file " + logFilePathArg + " does not exist.\n");
    }

    // All collected problems are logged together, and main then exits with code 3.
    if (invalidArguments.length() > 0) {
      logError("Invalid arguments: \n" + invalidArguments);
      return false;
    }

    return true;
  }

  /**
   * Return true if String is null or empty
   */
  private static boolean isBlank(String check) {
    // Only null or empty counts as blank; a value of spaces passes.
    return check == null || check.isEmpty();
  }

  /*************************************************************************************
   * ***************************OPERATIONS********************************************
   */

  private static void install() {
    // Any exception from a script stops the rest of the sequence, and scripts already run stay
    // applied.
    logMessage("---Executing database schema install---");
    try {
      File installScript;
      // Oracle runs seven scripts in the listed order, each one finishing before the next starts.
      if (utils.isOracle()) {
        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "CreateFF.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "FFOracle.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "CreateFD.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "GrantFF.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "FDOracleObjects.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator
            + "FDOracleGenerateProcedures.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "GrantFD.sql");
        utils.executeUpgradeScript(installScript);

      } else if (utils.isPostgres()) {
        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "CreateSchemas.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "FFPostgres.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "FDPostgresObjects.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator
            + "FDPostgresGenerateProcedures.sql");
        utils.executeUpgradeScript(installScript);

        installScript = new File(installDirArg + File.separator + "database" + File.separator + dbType
            + File.separator + "install" + File.separator + "scripts" + File.separator + "Grants.sql");
        utils.executeUpgradeScript(installScript);
      }
      // Reached only after every script succeeded, so a failed install never records a version.
      utils.updateFDVersion(null);
    } catch (SQLNonTransientConnectionException installSqlConEx) {
      // This catch must come before the SQLException catch because it catches a subclass of it.
      // Exit codes are 4 for a lost connection, 5 for other SQL errors and 6 for I/O errors.
      handleException(installSqlConEx, 4);
    } catch (SQLException installSqlEx) {
      handleException(installSqlEx, 5);
    } catch (IOException installIOEx) {
      handleException(installIOEx, 6);
    }

    // handleException never returns, so this line is logged only on success.
    logMessage("---Finished executing database schema install scripts---");
  }

  private static void upgrade() {
    // Backup Database
    String currentDBVersion = "";

    // The pre-upgrade backup runs only when a backup directory was given and the database is not
    // Postgres. Otherwise the upgrade scripts run with no backup.
    if (backupDirArg != null && !backupDirArg.isEmpty() && !utils.isPostgres()) {
      logMessage("Taking database backup for upgrade");
      try {
        // The version is read before backing up so that all three schema backups carry the same
        // version label.
        currentDBVersion = utils.getCurrentVersion();

        utils.backupDB("FD", currentDBVersion);
        utils.backupDB("FD_ADMIN", currentDBVersion);
        utils.backupDB("FF", currentDBVersion);

      } catch (SQLException backupSqlEx) {
        handleException(backupSqlEx, 5);
      } catch (IOException backupIOEx) {
        handleException(backupIOEx, 6);
      } catch (InterruptedException backupInterruptedEx) {
        handleException(backupInterruptedEx, 9);
      }

      // One timestamp, taken after all three backups finish, is recorded for each schema. A
      // failure to write these records exits with 12.
      LocalDateTime backupCompleteTime = LocalDateTime.now();
      try {
        utils.logBackupInformation("FD", backupCompleteTime, currentDBVersion);
        utils.logBackupInformation("FD_ADMIN", backupCompleteTime, currentDBVersion);
        utils.logBackupInformation("FF", backupCompleteTime, currentDBVersion);

      } catch (IOException logBackupIOEx) {
        handleException(logBackupIOEx, 12);
      }

      logMessage("Database backup complete");
    }

    // Run upgrade scripts
    try {
      logMessage("--- Executing database schema Upgrade ---");

      // The version is read again here, and utils chooses the scripts to run from it.
      String currentVersion = utils.getCurrentVersion();

      List<String> filePaths = utils.getUpgradeScriptPaths(currentVersion);

      File script;
      // Scripts run in list order. The first exception stops the loop with the remaining scripts
      // unapplied, and an empty list only writes the two progress messages.
      for (String filePath : filePaths) {
        script = new File(filePath);
        utils.executeUpgradeScript(script);
        logMessage("Executed " + script.getAbsolutePath());
      }

      logMessage("--- Finished executing database schema upgrade scripts --- ");

    } catch (SQLException | IOException upgradeEx) {
      // handleException prints the trace with passwords masked.
      // Keeps the same exit codes as install: 4 for connection loss, 5 for other SQL errors and 6
      // for I/O errors.
      if (upgradeEx instanceof SQLNonTransientConnectionException) {
        handleException(upgradeEx, 4);
      } else if (upgradeEx instanceof SQLException) {
        handleException(upgradeEx, 5);
      } else {
        handleException(upgradeEx, 6);
      }
    }
  }

  /**
   * Unlike upgrade, this always backs up FD, FD_ADMIN and FF in that order, whatever the database
   * type.
   */
  private static void backup() {
    logMessage("Taking database backup");
    String currentDBVersion = "";
    try {
      // If this throws, the process exits, so the empty default version is never logged.
      currentDBVersion = utils.getCurrentVersion();
      utils.backupDB("FD", currentDBVersion);
      utils.backupDB("FD_ADMIN", currentDBVersion);
      utils.backupDB("FF", currentDBVersion);
    } catch (SQLException backupSqlEx) {
      handleException(backupSqlEx, 5);
    } catch (IOException backupIOEx) {
      handleException(backupIOEx, 6);
    } catch (InterruptedException backupInterruptedEx) {
      handleException(backupInterruptedEx, 9);
    }

    // The three records share the timestamp taken after the last backup. An I/O failure here exits
    // with 12.
    LocalDateTime backupCompleteTime = LocalDateTime.now();
    try {
      utils.logBackupInformation("FD", backupCompleteTime, currentDBVersion);
      utils.logBackupInformation("FD_ADMIN", backupCompleteTime, currentDBVersion);
      utils.logBackupInformation("FF", backupCompleteTime, currentDBVersion);
    } catch (IOException logBackupIOEx) {
      handleException(logBackupIOEx, 12);
    }

    logMessage("Database backup completed");

  }

  /**
   * revertVersionArg may be null, for example on Oracle when a backup directory was given instead.
   * It is passed through unchanged.
   */
  private static void revert() {
    logMessage("Reverting from backup");
    try {
      // Schemas are restored one after another. An exception stops the rest, and the completion
      // message is skipped.
      utils.revertFromBackup("FD", revertVersionArg);
      utils.revertFromBackup("FD_ADMIN", revertVersionArg);
      utils.revertFromBackup("FF", revertVersionArg);

      logMessage("Revert from backup completed");
    } catch (SQLException revertSqlEx) {
      handleException(revertSqlEx, 5);
    } catch (IOException revertIOEx) {
      handleException(revertIOEx, 6);
    } catch (InterruptedException revertInterruptedEx) {
      handleException(revertInterruptedEx, 9);
    }
  }

  private static void prerequisite(boolean skipBackup) {
    logMessage("Validating prerequisites");
    // Both flags start true so the catch below can tell whether one of these checks failed or
    // whether the exception came from a utils call.
    boolean dbUserPermission = true, dbDirectoryExists = true;
    try {
      utils.validateConnection();
      dbUserPermission = utils.checkDBUserPermissions();
      if (!dbUserPermission) {
        logError("User " + utils.getUsername() + " does not have the required permissions.");
        // This is thrown into the method's own catch block, which turns it into exit code 3.
        throw new IllegalArgumentException("User " + utils.getUsername() + " does not have the required permissions.");
      }

      // The directory check is skipped when the skip flag is set or no export directory was given.
      if (skipBackup == false && !isBlank(utils.getExportDirectory())) {
        dbDirectoryExists = utils.checkOracleDBADirectoryExists();
        if (!dbDirectoryExists) {
          logError("DB Directory " + utils.getExportDirectory() + " does not exist in DBA_DIRECTORIES table.");
          throw new IllegalArgumentException(
              "DB Directory " + utils.getExportDirectory() + " does not exist in DBA_DIRECTORIES table.");
        }
      }
    } catch (SQLException validateConPassEx) {
      // SQL errors from the connection test or from either check exit with code 11.
      handleException(validateConPassEx, 11);
    } catch (IllegalArgumentException validateConURLEx) {
      // Failed permission or directory checks exit with code 3, other argument errors with 10
      if (!dbUserPermission || !dbDirectoryExists) {
        // handleException exits, so exit code 10 below is reached only when both flags are still
        // true.
        handleException(validateConURLEx, 3);
      }

      handleException(validateConURLEx, 10);
    }
    logMessage("Validation of prerequisites completed");
  }

  public static void logError(String message) {
    // Timestamps use the DTF pattern. After main's redirect, this and logMessage write to the same
    // log file.
    System.err.println(DTF.format(LocalDateTime.now()) + " - " + message);
  }

  public static void logMessage(String message) {
    // Goes to stdout, which points at the log file once main has redirected it.
    System.out.println(DTF.format(LocalDateTime.now()) + " - " + message);
  }

  /**
   * Never returns, because System.exit ends the JVM; callers such as main rely on that before
   * using utils.
   */
  public static void handleException(Exception e, int errorCode) {
    // Without utils the trace cannot be masked, so it is not printed
    if (e != null && utils != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      // The trace passes through hideSensitiveInformation before it is printed, so arguments that
      // appear in exception text are masked.
      String errorMessage = utils.hideSensitiveInformation(sw.toString());
      System.err.println(errorMessage);
    }

    System.exit(errorCode);
  }
}
