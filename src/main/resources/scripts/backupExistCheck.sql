DECLARE
  -- Binds: 1 = dump file name, 2 = directory object. Raises an error when the file is not in the
  -- directory and ends normally when it is.
  v_file VARCHAR2(4000) := ?;
  v_dir VARCHAR2(128) := ?;
  v_exists BOOLEAN;
  v_length NUMBER;
  v_block_size BINARY_INTEGER;
BEGIN
  UTL_FILE.FGETATTR(v_dir, v_file, v_exists, v_length, v_block_size);
  IF NOT v_exists THEN
    RAISE_APPLICATION_ERROR(-20001, 'Backup ' || v_file || ' not found in directory ' || v_dir);
  END IF;
END;
/
