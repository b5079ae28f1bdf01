CREATE TABLE ff.ff_feature (feature_id serial PRIMARY KEY, name varchar(100) NOT NULL UNIQUE);
INSERT INTO ff.ff_feature (name) VALUES ('dark-mode');
