CREATE VIEW fd.fd_project_environment AS
  SELECT p.name, e.code FROM fd.fd_project p JOIN fd.fd_environment e ON e.project_id = p.project_id;
CREATE FUNCTION fd.fd_environment_count(p_project integer) RETURNS bigint LANGUAGE plpgsql AS $$
BEGIN
  RETURN (SELECT count(*) FROM fd.fd_environment WHERE project_id = p_project);
END;
$$;
