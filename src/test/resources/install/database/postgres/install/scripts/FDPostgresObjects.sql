CREATE TABLE fd.fd_flexdeploy_version (version varchar(30) NOT NULL, description varchar(255), created_on date,
  created_by varchar(30), updated_on date, updated_by varchar(30), version_number integer);
CREATE TABLE fd.fd_upgrade_log (log_id serial PRIMARY KEY, version varchar(30) NOT NULL);
CREATE TABLE fd.fd_project (project_id serial PRIMARY KEY, name varchar(100) NOT NULL UNIQUE);
CREATE TABLE fd.fd_environment (environment_id serial PRIMARY KEY,
  project_id integer NOT NULL REFERENCES fd.fd_project, code varchar(30) NOT NULL CHECK (code = upper(code)));
INSERT INTO fd.fd_project (name) VALUES ('Payments');
INSERT INTO fd.fd_environment (project_id, code) VALUES (1, 'DEV'), (1, 'PROD');
CREATE TABLE fd_admin.fd_user (user_id serial PRIMARY KEY, login varchar(50) NOT NULL UNIQUE);
INSERT INTO fd_admin.fd_user (login) VALUES ('admin');
