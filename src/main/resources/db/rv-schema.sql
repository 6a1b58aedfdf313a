-- PostgreSQL stand-in for the RV Oracle schema: the tables the procedures read, and functions
-- standing for the Oracle packages (one schema a package), with the parameters in the order the
-- Java procedure classes declare them. Cursors are refcursors, read within the caller's transaction.

-- element types of the collections the code passes (VARCHAR2_TABTYP, NUM_TABTYP, CRITERIA_OTABTYP)
CREATE DOMAIN varchar2 AS varchar;
CREATE DOMAIN num AS numeric;
CREATE TYPE criteria_orectyp AS (column_name varchar, operator varchar, sql_text varchar);

CREATE TABLE region (
  region_id int PRIMARY KEY,
  region_name varchar UNIQUE NOT NULL,
  region_data_level varchar NOT NULL,
  creation_date date NOT NULL DEFAULT current_date
);
INSERT INTO region (region_id, region_name, region_data_level) VALUES
  (1, '/RV/TradeAgg', 'TRADE'), (2, '/RV/IssuerAgg', 'ISSUER'), (3, '/RV/CptyAgg', 'CPTY'),
  (4, '/RV/IssuerAggGlobal', 'GLOBAL_ISSUER'), (5, '/RV/CptyAggGlobal', 'GLOBAL_CPTY');

-- the layout of a region's rows: field "Entity:Field", its position in a row, its kind and type
CREATE TABLE region_column (
  region_name varchar NOT NULL REFERENCES region (region_name),
  column_name varchar NOT NULL,
  column_order int NOT NULL,
  column_type varchar NOT NULL,
  column_data_type varchar NOT NULL,
  PRIMARY KEY (region_name, column_name)
);
INSERT INTO region_column (region_name, column_name, column_order, column_type, column_data_type) VALUES
  ('/RV/TradeAgg','RDSValuationJob:ValuationJobName',0,'KEY','VARCHAR2'),
  ('/RV/TradeAgg','RDSValuationContext:ValuationJobId',1,'KEY','NUMBER'),
  ('/RV/TradeAgg','RDSValuationContext:ValidD',2,'KEY','NUMBER'),
  ('/RV/TradeAgg','RDSValuationContext:RDSI',3,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSValuationContext:AsOfD',4,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:AssetId',5,'KEY','NUMBER'),
  ('/RV/TradeAgg','RDSResult:RVUID',6,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:CrRefEntMARXTckr',7,'KEY','VARCHAR2'),
  ('/RV/TradeAgg','RDSResult:Book',8,'KEY','VARCHAR2'),
  ('/RV/TradeAgg','RDSResult:TrdCrcy',9,'KEY','VARCHAR2'),
  ('/RV/TradeAgg','RDSResult:Cusip',10,'INDICATIVE','VARCHAR2'),
  ('/RV/TradeAgg','RDSResult:Maturity',11,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:TrdNotional',12,'AGGREGATE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:MTM',13,'AGGREGATE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:CR01',14,'AGGREGATE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:COUNT',15,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:ERRORCOUNT',16,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSResult:TRADEERRORCOUNT',17,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSCDSContract:TrdI',18,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSBondPosition:FiAltI',19,'INDICATIVE','VARCHAR2'),
  ('/RV/TradeAgg','RDSBondProduct:Cusip',20,'INDICATIVE','VARCHAR2'),
  ('/RV/TradeAgg','RDSReferenceEntity:CrRefEntNam',21,'INDICATIVE','VARCHAR2'),
  ('/RV/TradeAgg','RDSCreditCurveDefinition:CrCrvId',22,'INDICATIVE','NUMBER'),
  ('/RV/TradeAgg','RDSBondCurveMapping:CrCrvIssrTickr',23,'INDICATIVE','VARCHAR2'),
  ('/RV/TradeAgg','RDSErrorDetail:ErrorCode',24,'INDICATIVE','VARCHAR2'),
  ('/RV/IssuerAgg','RDSValuationJob:ValuationJobName',0,'KEY','VARCHAR2'),
  ('/RV/IssuerAgg','RDSValuationContext:ValuationJobId',1,'KEY','NUMBER'),
  ('/RV/IssuerAgg','RDSValuationContext:ValidD',2,'KEY','NUMBER'),
  ('/RV/IssuerAgg','RDSValuationContext:RDSI',3,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAgg','RDSValuationContext:AsOfD',4,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:RVUID',5,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:CrRefEntMARXTckr',6,'KEY','VARCHAR2'),
  ('/RV/IssuerAgg','RDSResult:TrdCrcy',7,'KEY','VARCHAR2'),
  ('/RV/IssuerAgg','RDSResult:TrdNotional',8,'AGGREGATE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:MTM',9,'AGGREGATE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:CR01',10,'AGGREGATE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:COUNT',11,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:ERRORCOUNT',12,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAgg','RDSResult:TRADEERRORCOUNT',13,'INDICATIVE','NUMBER'),
  ('/RV/CptyAgg','RDSValuationJob:ValuationJobName',0,'KEY','VARCHAR2'),
  ('/RV/CptyAgg','RDSValuationContext:ValuationJobId',1,'KEY','NUMBER'),
  ('/RV/CptyAgg','RDSValuationContext:ValidD',2,'KEY','NUMBER'),
  ('/RV/CptyAgg','RDSValuationContext:RDSI',3,'INDICATIVE','NUMBER'),
  ('/RV/CptyAgg','RDSValuationContext:AsOfD',4,'INDICATIVE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:RVUID',5,'INDICATIVE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:Book',6,'KEY','VARCHAR2'),
  ('/RV/CptyAgg','RDSResult:TrdCrcy',7,'KEY','VARCHAR2'),
  ('/RV/CptyAgg','RDSResult:TrdNotional',8,'AGGREGATE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:MTM',9,'AGGREGATE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:CR01',10,'AGGREGATE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:COUNT',11,'INDICATIVE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:ERRORCOUNT',12,'INDICATIVE','NUMBER'),
  ('/RV/CptyAgg','RDSResult:TRADEERRORCOUNT',13,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSValuationJob:ValuationJobName',0,'KEY','VARCHAR2'),
  ('/RV/IssuerAggGlobal','RDSValuationContext:ValuationJobId',1,'KEY','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSValuationContext:ValidD',2,'KEY','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSValuationContext:RDSI',3,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSValuationContext:AsOfD',4,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:RVUID',5,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:CrRefEntMARXTckr',6,'KEY','VARCHAR2'),
  ('/RV/IssuerAggGlobal','RDSResult:TrdNotional',7,'AGGREGATE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:MTM',8,'AGGREGATE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:CR01',9,'AGGREGATE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:COUNT',10,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:ERRORCOUNT',11,'INDICATIVE','NUMBER'),
  ('/RV/IssuerAggGlobal','RDSResult:TRADEERRORCOUNT',12,'INDICATIVE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSValuationJob:ValuationJobName',0,'KEY','VARCHAR2'),
  ('/RV/CptyAggGlobal','RDSValuationContext:ValuationJobId',1,'KEY','NUMBER'),
  ('/RV/CptyAggGlobal','RDSValuationContext:ValidD',2,'KEY','NUMBER'),
  ('/RV/CptyAggGlobal','RDSValuationContext:RDSI',3,'INDICATIVE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSValuationContext:AsOfD',4,'INDICATIVE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:RVUID',5,'INDICATIVE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:Book',6,'KEY','VARCHAR2'),
  ('/RV/CptyAggGlobal','RDSResult:TrdNotional',7,'AGGREGATE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:MTM',8,'AGGREGATE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:CR01',9,'AGGREGATE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:COUNT',10,'INDICATIVE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:ERRORCOUNT',11,'INDICATIVE','NUMBER'),
  ('/RV/CptyAggGlobal','RDSResult:TRADEERRORCOUNT',12,'INDICATIVE','NUMBER');

CREATE TABLE display_name (
  entityname varchar NOT NULL,
  fieldname varchar NOT NULL,
  dimensiongrp varchar NOT NULL,
  displayname varchar NOT NULL
);
INSERT INTO display_name VALUES
  ('RDSValuationJob', 'ValuationJobName', 'Job', 'Job Name'),
  ('RDSValuationContext', 'ValuationJobId', 'Job', 'Job Id'),
  ('RDSValuationContext', 'ValidD', 'Job', 'COB Date'),
  ('RDSValuationContext', 'RDSI', 'Job', 'Context Id'),
  ('RDSValuationContext', 'AsOfD', 'Job', 'As Of Date'),
  ('RDSResult', 'AssetId', 'Trade', 'Trade Id'),
  ('RDSResult', 'RVUID', 'Trade', 'RV Id'),
  ('RDSResult', 'CrRefEntMARXTckr', 'Trade', 'Issuer'),
  ('RDSResult', 'Book', 'Trade', 'Book'),
  ('RDSResult', 'TrdCrcy', 'Trade', 'Currency'),
  ('RDSResult', 'Cusip', 'Trade', 'Cusip'),
  ('RDSResult', 'Maturity', 'Trade', 'Maturity Date'),
  ('RDSResult', 'TrdNotional', 'Risk', 'Notional'),
  ('RDSResult', 'MTM', 'Risk', 'MTM'),
  ('RDSResult', 'CR01', 'Risk', 'CR01'),
  ('RDSResult', 'COUNT', 'Count', 'Trades'),
  ('RDSResult', 'ERRORCOUNT', 'Count', 'Errors'),
  ('RDSResult', 'TRADEERRORCOUNT', 'Count', 'Trade Errors'),
  ('RDSCDSContract', 'TrdI', 'Trade', 'Trade Number'),
  ('RDSBondPosition', 'FiAltI', 'Trade', 'Instrument Id'),
  ('RDSBondProduct', 'Cusip', 'Trade', 'Product Cusip'),
  ('RDSReferenceEntity', 'CrRefEntNam', 'Trade', 'Issuer Name'),
  ('RDSCreditCurveDefinition', 'CrCrvId', 'Trade', 'Curve Id'),
  ('RDSBondCurveMapping', 'CrCrvIssrTickr', 'Trade', 'Curve Issuer'),
  ('RDSErrorDetail', 'ErrorCode', 'Error', 'Error Code');

-- the objects the save procedures take: a row of up to 551 fields (attribute column_order), with the
-- RVUIDs of its children (map) or its error details (err)
CREATE TYPE errordata_orectyp AS (e0 varchar, e1 varchar, e2 varchar, e3 varchar, e4 varchar, e5 varchar, e6 varchar);
DO $$
DECLARE
  attrs text := (SELECT string_agg(format('a%s varchar', i), ', ' ORDER BY i) FROM generate_series(0, 550) i);
BEGIN
  EXECUTE 'CREATE TYPE regionaggdata_orectyp AS (' || attrs || ')';
  EXECUTE 'CREATE TYPE regionaggmapdata_orectyp AS (' || attrs || ', child_rvuids num[])';
  EXECUTE 'CREATE TYPE regionaggdata_err_orectyp AS (' || attrs || ', errors errordata_orectyp[])';
END $$;

-- saved rows, in monthly partitions of their valuation date: attrs[column_order + 1] holds the value
-- of a field, as text; an aggregate row keeps the RVUIDs of its children, a trade its errors
CREATE TABLE region_data (
  region_name varchar NOT NULL REFERENCES region (region_name),
  business_name varchar,
  job_name varchar,
  valuation_date date,
  run_date timestamp,
  mars_request_id varchar,
  attrs varchar[] NOT NULL,
  child_region_name varchar,
  child_rvuids num[],
  errors errordata_orectyp[]
) PARTITION BY RANGE (valuation_date);
CREATE TABLE region_data_default PARTITION OF region_data DEFAULT;

-- the queries run on saved rows, kept for support
CREATE TABLE db_query_log (
  logged_at timestamp NOT NULL DEFAULT now(),
  region_name varchar,
  query_text text
);

-- the RVUIDs given to cache rows
CREATE SEQUENCE rvuid_seq;

CREATE TABLE rv_job (
  job_id serial PRIMARY KEY,
  job_name varchar NOT NULL,
  job_source varchar,
  job_type varchar,
  job_class varchar,
  creation_date date NOT NULL DEFAULT current_date
);

CREATE TABLE portfolio (
  portfolio_id int PRIMARY KEY,
  group_id int,
  portfolio_name varchar,
  portfolio_region varchar,
  owner varchar
);

CREATE TABLE user_portfolio (
  user_id varchar PRIMARY KEY,
  portfolio_id varchar
);

CREATE SCHEMA gemfire_util_pkg;

CREATE FUNCTION gemfire_util_pkg.getregionmetadata(p_region_name varchar, OUT p_cursor refcursor) AS $$
BEGIN
  OPEN p_cursor FOR
    SELECT column_name, column_order, column_type AS m_column_type, column_data_type AS m_column_data_type
      FROM public.region_column WHERE region_name = p_region_name ORDER BY column_order;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION gemfire_util_pkg.get_pb_displayname(OUT p_cursor refcursor) AS $$
BEGIN
  OPEN p_cursor FOR SELECT entityname, fieldname, dimensiongrp, displayname FROM public.display_name;
END $$ LANGUAGE plpgsql;

CREATE SCHEMA gemfire_region_data_pkg;

-- the rows of a region: the context fields in order, where every criterion holds
CREATE FUNCTION gemfire_region_data_pkg.region_rows(p_business_name varchar, p_region_name varchar,
    p_valuation_date date, p_context varchar2[], p_criteria criteria_orectyp[]) RETURNS refcursor AS $$
DECLARE
  cols text := '';
  cond text := '';
  field varchar;
  crit criteria_orectyp;
  pos int;
  dtype varchar;
  sql text;
  cur refcursor;
BEGIN
  FOREACH field IN ARRAY p_context LOOP
    SELECT column_order INTO pos FROM public.region_column WHERE region_name = p_region_name AND column_name = field;
    cols := cols || CASE WHEN cols = '' THEN '' ELSE ', ' END
                 || CASE WHEN pos IS NULL THEN 'NULL' ELSE format('d.attrs[%s]', pos + 1) END;
  END LOOP;
  FOREACH crit IN ARRAY coalesce(p_criteria, '{}') LOOP
    SELECT column_order, column_data_type INTO pos, dtype FROM public.region_column
      WHERE region_name = p_region_name AND column_name = crit.column_name;
    IF pos IS NOT NULL THEN
      cond := cond || format(' AND d.attrs[%s]%s %s %s', pos + 1,
                             CASE WHEN dtype = 'VARCHAR2' THEN '' ELSE '::numeric' END, crit.operator, crit.sql_text);
    END IF;
  END LOOP;
  sql := format('SELECT %s FROM public.region_data d WHERE d.region_name = $1'
      || ' AND ($2::varchar IS NULL OR d.business_name = $2) AND ($3::date IS NULL OR d.valuation_date = $3)%s', cols, cond);
  INSERT INTO public.db_query_log (region_name, query_text) VALUES (p_region_name, sql);
  OPEN cur FOR EXECUTE sql USING p_region_name, p_business_name, p_valuation_date;
  RETURN cur;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION gemfire_region_data_pkg.getregiondata(p_business_name varchar, p_region_name varchar,
    p_valuation_date date, p_run_date timestamp, p_mars_request_id varchar2[], p_context varchar2[],
    p_criteria criteria_orectyp[], OUT p_message varchar, OUT p_cursor refcursor) AS $$
BEGIN
  p_cursor := gemfire_region_data_pkg.region_rows(p_business_name, p_region_name, p_valuation_date, p_context, p_criteria);
  p_message := 'OK';
END $$ LANGUAGE plpgsql;

-- a drill-through: the rows of the child region where the criteria hold
CREATE FUNCTION gemfire_region_data_pkg.getregionmapdata(p_business_name varchar, p_region_name varchar,
    p_valuation_date date, p_run_date timestamp, p_mars_request_id varchar2[], p_context varchar2[],
    p_criteria criteria_orectyp[], p_context_region_name varchar, OUT p_message varchar, OUT p_cursor refcursor) AS $$
BEGIN
  p_cursor := gemfire_region_data_pkg.region_rows(p_business_name, p_context_region_name, p_valuation_date, p_context, p_criteria);
  p_message := 'OK';
END $$ LANGUAGE plpgsql;

-- the fields of a saved object, less its last attribute when it has more than the 551 fields
CREATE FUNCTION gemfire_region_data_pkg.fields(p_object anyelement) RETURNS varchar[] AS $$
  SELECT (array_agg(j.value ORDER BY j.n))[1:551] FROM json_each_text(row_to_json(p_object)) WITH ORDINALITY j(key, value, n);
$$ LANGUAGE sql;

CREATE FUNCTION gemfire_region_data_pkg.saveaggdata(p_business_name varchar, p_job_name varchar, p_region_name varchar,
    p_valuation_date varchar, p_run_date timestamp, p_mars_request_id varchar, p_data regionaggdata_orectyp[],
    OUT p_message varchar) AS $$
BEGIN
  INSERT INTO public.region_data (region_name, business_name, job_name, valuation_date, run_date, mars_request_id, attrs)
    SELECT p_region_name, p_business_name, p_job_name, to_date(p_valuation_date, 'MM/DD/YYYY'), p_run_date, p_mars_request_id,
           gemfire_region_data_pkg.fields(d)
      FROM unnest(p_data) d;
  p_message := cardinality(p_data) || ' rows saved';
END $$ LANGUAGE plpgsql;

CREATE FUNCTION gemfire_region_data_pkg.saveaggerrdata(p_business_name varchar, p_job_name varchar, p_region_name varchar,
    p_valuation_date varchar, p_run_date timestamp, p_mars_request_id varchar, p_data regionaggdata_err_orectyp[],
    OUT p_message varchar) AS $$
BEGIN
  INSERT INTO public.region_data (region_name, business_name, job_name, valuation_date, run_date, mars_request_id, attrs, errors)
    SELECT p_region_name, p_business_name, p_job_name, to_date(p_valuation_date, 'MM/DD/YYYY'), p_run_date, p_mars_request_id,
           gemfire_region_data_pkg.fields(d), d.errors
      FROM unnest(p_data) d;
  p_message := cardinality(p_data) || ' rows saved';
END $$ LANGUAGE plpgsql;

CREATE FUNCTION gemfire_region_data_pkg.saveaggdatamap(p_business_name varchar, p_job_name varchar, p_region_name varchar,
    p_valuation_date varchar, p_run_date timestamp, p_mars_request_id varchar, p_child_region_name varchar,
    p_data regionaggmapdata_orectyp[], OUT p_message varchar) AS $$
BEGIN
  INSERT INTO public.region_data (region_name, business_name, job_name, valuation_date, run_date, mars_request_id, attrs,
                                  child_region_name, child_rvuids)
    SELECT p_region_name, p_business_name, p_job_name, to_date(p_valuation_date, 'MM/DD/YYYY'), p_run_date, p_mars_request_id,
           gemfire_region_data_pkg.fields(d), p_child_region_name, d.child_rvuids
      FROM unnest(p_data) d;
  p_message := cardinality(p_data) || ' rows saved';
END $$ LANGUAGE plpgsql;

CREATE SCHEMA gemfire_recon_pkg;

-- rows saved per business, job and region level for a valuation date
CREATE FUNCTION gemfire_recon_pkg.getalljobregioncounts(p_valuation_date date, OUT p_result refcursor) AS $$
BEGIN
  OPEN p_result FOR
    SELECT coalesce(d.business_name, '') AS business_name, d.job_name, r.region_data_level AS region_name, count(*) AS count
      FROM public.region_data d JOIN public.region r ON r.region_name = d.region_name
     WHERE d.valuation_date = p_valuation_date
     GROUP BY d.business_name, d.job_name, r.region_data_level;
END $$ LANGUAGE plpgsql;
