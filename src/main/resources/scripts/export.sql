DECLARE
  -- Binds: 1 = schema name in upper case, 2 = directory object, 3 = dump file name. Exports that one
  -- schema with Data Pump and waits until the job ends.
  v_schema VARCHAR2(128) := ?;
  v_dir VARCHAR2(128) := ?;
  v_file VARCHAR2(4000) := ?;
  v_handle NUMBER;
  v_state VARCHAR2(30);
BEGIN
  v_handle := DBMS_DATAPUMP.OPEN(operation => 'EXPORT', job_mode => 'SCHEMA');
  DBMS_DATAPUMP.ADD_FILE(handle => v_handle, filename => v_file, directory => v_dir);
  DBMS_DATAPUMP.METADATA_FILTER(handle => v_handle, name => 'SCHEMA_EXPR', value => 'IN (' || DBMS_ASSERT.ENQUOTE_LITERAL(v_schema) || ')');
  DBMS_DATAPUMP.START_JOB(handle => v_handle);
  DBMS_DATAPUMP.WAIT_FOR_JOB(handle => v_handle, job_state => v_state);
  IF v_state <> 'COMPLETED' THEN
    RAISE_APPLICATION_ERROR(-20002, 'Export of ' || v_schema || ' to ' || v_file || ' ended ' || v_state);
  END IF;
END;
/
