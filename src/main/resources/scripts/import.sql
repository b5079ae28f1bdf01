DECLARE
  -- Binds: 1 = schema name in upper case, 2 = directory object (DATA_PUMP_DIR when none is given, as
  -- for the backup), 3 = dump file name. Imports that one schema with Data Pump, replacing the tables
  -- that exist, and waits until the job ends.
  v_schema VARCHAR2(128) := ?;
  v_dir VARCHAR2(128) := NVL(?, 'DATA_PUMP_DIR');
  v_file VARCHAR2(4000) := ?;
  v_handle NUMBER;
  v_state VARCHAR2(30);
BEGIN
  v_handle := DBMS_DATAPUMP.OPEN(operation => 'IMPORT', job_mode => 'SCHEMA');
  DBMS_DATAPUMP.ADD_FILE(handle => v_handle, filename => v_file, directory => v_dir);
  DBMS_DATAPUMP.METADATA_FILTER(handle => v_handle, name => 'SCHEMA_EXPR', value => 'IN (' || DBMS_ASSERT.ENQUOTE_LITERAL(v_schema) || ')');
  DBMS_DATAPUMP.SET_PARAMETER(handle => v_handle, name => 'TABLE_EXISTS_ACTION', value => 'REPLACE');
  DBMS_DATAPUMP.START_JOB(handle => v_handle);
  DBMS_DATAPUMP.WAIT_FOR_JOB(handle => v_handle, job_state => v_state);
  IF v_state <> 'COMPLETED' THEN
    RAISE_APPLICATION_ERROR(-20003, 'Import of ' || v_schema || ' from ' || v_file || ' ended ' || v_state);
  END IF;
END;
/
