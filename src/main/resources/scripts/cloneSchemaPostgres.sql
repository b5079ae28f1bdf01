CREATE OR REPLACE FUNCTION clone_schema(source_schema text, dest_schema text, include_recs boolean, ddl_only boolean)
RETURNS void LANGUAGE plpgsql SET search_path = pg_catalog SET check_function_bodies = false AS $$
-- Copies source_schema into a new dest_schema that stands on its own: sequences, tables (with their
-- rows when include_recs), defaults, keys, checks, indexes, functions and views. References to the
-- source schema are pointed at the copy, except inside function bodies, which stay as written so
-- that they work again once the copy is renamed back in place of the source. Only the copy that
-- backupDB asks for is made; ddl_only is taken for its call and not used.
DECLARE
  src oid := (SELECT oid FROM pg_namespace WHERE nspname = source_schema);
  src_ref text := '\m' || source_schema || '\.';
  dest_ref text := quote_ident(dest_schema) || '.';
  obj record;
  last_val bigint;
  called boolean;
  def text;
  body_at integer;
BEGIN
  EXECUTE format('CREATE SCHEMA %I', dest_schema);
  FOR obj IN SELECT c.relname, s.* FROM pg_class c JOIN pg_sequence s ON s.seqrelid = c.oid
      WHERE c.relnamespace = src AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.objid = c.oid AND d.deptype = 'i') LOOP
    EXECUTE format('CREATE SEQUENCE %I.%I AS %s INCREMENT %s MINVALUE %s MAXVALUE %s START %s CACHE %s %s',
      dest_schema, obj.relname, format_type(obj.seqtypid, NULL), obj.seqincrement, obj.seqmin, obj.seqmax,
      obj.seqstart, obj.seqcache, CASE WHEN obj.seqcycle THEN 'CYCLE' ELSE 'NO CYCLE' END);
    IF include_recs THEN
      EXECUTE format('SELECT last_value, is_called FROM %I.%I', source_schema, obj.relname) INTO last_val, called;
      PERFORM setval(format('%I.%I', dest_schema, obj.relname), last_val, called);
    END IF;
  END LOOP;
  FOR obj IN SELECT relname FROM pg_class WHERE relnamespace = src AND relkind = 'r' ORDER BY oid LOOP
    EXECUTE format('CREATE TABLE %I.%I (LIKE %I.%I INCLUDING ALL)', dest_schema, obj.relname, source_schema, obj.relname);
    IF include_recs THEN
      EXECUTE format('INSERT INTO %I.%I OVERRIDING SYSTEM VALUE SELECT * FROM %I.%I', dest_schema, obj.relname, source_schema, obj.relname);
    END IF;
  END LOOP;
  FOR obj IN SELECT c.relname, a.attname, a.attidentity, pg_get_expr(d.adbin, d.adrelid) AS expr
      FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum
      WHERE c.relnamespace = src AND c.relkind = 'r' AND (a.attidentity <> '' OR (d.oid IS NOT NULL AND a.attgenerated = '')) LOOP
    IF obj.attidentity <> '' THEN
      EXECUTE format('SELECT last_value, is_called FROM %s', pg_get_serial_sequence(format('%I.%I', source_schema, obj.relname), obj.attname)) INTO last_val, called;
      PERFORM setval(pg_get_serial_sequence(format('%I.%I', dest_schema, obj.relname), obj.attname), last_val, called);
    ELSE
      EXECUTE format('ALTER TABLE %I.%I ALTER COLUMN %I SET DEFAULT %s', dest_schema, obj.relname, obj.attname, regexp_replace(obj.expr, src_ref, dest_ref, 'g'));
    END IF;
  END LOOP;
  FOR obj IN SELECT c.relname, k.conname, pg_get_constraintdef(k.oid) AS condef FROM pg_constraint k JOIN pg_class c ON c.oid = k.conrelid
      WHERE c.relnamespace = src AND k.contype = 'f' LOOP
    EXECUTE format('ALTER TABLE %I.%I ADD CONSTRAINT %I %s', dest_schema, obj.relname, obj.conname, regexp_replace(obj.condef, src_ref, dest_ref, 'g'));
  END LOOP;
  FOR obj IN SELECT oid, prosrc FROM pg_proc WHERE pronamespace = src AND prokind IN ('f', 'p') ORDER BY oid LOOP
    def := pg_get_functiondef(obj.oid);
    body_at := coalesce(nullif(strpos(def, nullif(obj.prosrc, '')), 0), length(def) + 1);
    EXECUTE regexp_replace(left(def, body_at - 1), src_ref, dest_ref, 'g') || substr(def, body_at);
  END LOOP;
  FOR obj IN SELECT oid, relname FROM pg_class WHERE relnamespace = src AND relkind = 'v' ORDER BY oid LOOP
    EXECUTE format('CREATE VIEW %I.%I AS %s', dest_schema, obj.relname, regexp_replace(pg_get_viewdef(obj.oid), src_ref, dest_ref, 'g'));
  END LOOP;
END;
$$;
