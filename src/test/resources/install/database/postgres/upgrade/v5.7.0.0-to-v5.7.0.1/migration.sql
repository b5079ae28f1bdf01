INSERT INTO fd.fd_upgrade_log (version) VALUES ('5.7.0.1');
INSERT INTO fd.fd_flexdeploy_version VALUES ('5.7.0.1', null, current_date, 'SYSTEM', current_date, 'SYSTEM', 1);
