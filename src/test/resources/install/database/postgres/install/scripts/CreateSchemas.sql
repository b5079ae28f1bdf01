CREATE SCHEMA fd;
CREATE SCHEMA fd_admin;
CREATE SCHEMA ff;
DO
$$
BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'fd_owner') THEN
    CREATE ROLE fd_owner;
  END IF;
END
$$
ALTER ROLE fd_owner LOGIN PASSWORD 'welcome1';
