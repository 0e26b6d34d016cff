-- PDR Loader management tables (PDR_*), MariaDB / MySQL. Run once on an empty schema with:
--   AppPdrLoaderDatabaseUpgrade -s sql/loader/mariadb/pdr_loader_tables.sql -d -n PDR_REPORT_RECORDS
-- It also registers every row filter and column transform class the report records may name.
-- Sequences are read as functions (select PDR_REPORT_ID_SEQ()), so each sequence has a function
-- of the same name.

create table PDR_CONFIG (
  PARAM_NAME VARCHAR(50) NOT NULL,
  DESCRIPTION VARCHAR(255),
  PARAM_GROUP VARCHAR(50),
  PARAM_VALUE VARCHAR(255),
  PRIMARY KEY (PARAM_NAME)
);

create table PDR_REPORT_TYPE_CONFIG (
  REPORT_TYPE VARCHAR(100) NOT NULL,
  TRANSACTION_TYPE_OVERRIDE VARCHAR(30),
  IS_ACTIVE INTEGER,
  IS_NEW INTEGER,
  SEQUENTIAL_PROCESS INTEGER,
  PROCESS_PRIORITY INTEGER,
  ARCHIVE_PRIORITY INTEGER,
  IS_PAUSED INTEGER,
  SUBSCRIPTION_REQUESTED INTEGER,
  MARKET VARCHAR(30),
  PRIMARY KEY (REPORT_TYPE)
);

create table PDR_REPORT_RECORDS (
  REPORT_NAME VARCHAR(100) NOT NULL,
  REPORT_SUB_TYPE VARCHAR(100) NOT NULL,
  VERSION INTEGER NOT NULL,
  DESTINATION_SCHEMA VARCHAR(100),
  DESTINATION_TABLE VARCHAR(100) NOT NULL,
  TRANSACTION_TYPE VARCHAR(30),
  IS_ACTIVE INTEGER,
  ROW_FILTER_TYPE VARCHAR(50),
  ROW_FILTER_TYPE_2 VARCHAR(50),
  ROW_FILTER_PARAM1 VARCHAR(255),
  ROW_FILTER_PARAM2 VARCHAR(255),
  IS_NEW INTEGER,
  PRIMARY KEY (REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE)
);

create table PDR_REPORT_RECORD_MAPPING (
  REPORT_NAME VARCHAR(100) NOT NULL,
  REPORT_SUB_TYPE VARCHAR(100) NOT NULL,
  VERSION INTEGER NOT NULL,
  DESTINATION_TABLE VARCHAR(100) NOT NULL,
  SOURCE_COLUMN VARCHAR(100),
  DESTINATION_COLUMN VARCHAR(100) NOT NULL,
  TRANSFORM_TYPE VARCHAR(50),
  TRANSFORM_PARAM1 VARCHAR(255),
  TRANSFORM_PARAM2 VARCHAR(255),
  PRIMARY KEY (REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE,DESTINATION_COLUMN)
);

create table PDR_REPORT_TRANSFORMS (
  TRANSFORM_TYPE VARCHAR(50) NOT NULL,
  DESCRIPTION VARCHAR(255),
  JAVA_CLASS VARCHAR(255) NOT NULL,
  PRIMARY KEY (TRANSFORM_TYPE)
);

create table PDR_REPORT_ROW_FILTERS (
  ROW_FILTER_TYPE VARCHAR(50) NOT NULL,
  DESCRIPTION VARCHAR(255),
  JAVA_CLASS VARCHAR(255) NOT NULL,
  PRIMARY KEY (ROW_FILTER_TYPE)
);

create table PDR_REPORT_AUDIT (
  PDR_REPORT_ID BIGINT NOT NULL,
  REPORT_TYPE VARCHAR(100),
  FILENAME VARCHAR(255),
  THREAD_ID INTEGER,
  FILE_PROCESS_START DATETIME,
  FILE_PROCESS_END DATETIME,
  FILE_PROCESS_STATUS VARCHAR(30),
  FILE_PROCESS_RECORDS INTEGER,
  REPORT_SOURCE VARCHAR(100),
  ERROR_MESSAGE VARCHAR(1000),
  FILE_GENERATE_TIME DATETIME,
  FILE_RECEIVE_TIME DATETIME,
  EVENT_QUEUE_ID BIGINT,
  FILE_ID VARCHAR(100),
  CONFIDENTIALITY VARCHAR(100),
  PRIMARY KEY (PDR_REPORT_ID)
);

create table PDR_REPORT_AUDIT_SUMMARY (
  REPORT_TYPE VARCHAR(100) NOT NULL,
  REPORT_NAME VARCHAR(100) NOT NULL,
  REPORT_SUB_TYPE VARCHAR(100) NOT NULL,
  VERSION INTEGER NOT NULL,
  DESTINATION_TABLE VARCHAR(100) NOT NULL,
  LAST_PROCESS_START DATETIME,
  LAST_PROCESS_END DATETIME,
  LAST_PROCESS_RECORDS INTEGER,
  PDR_REPORT_ID BIGINT,
  PRIMARY KEY (REPORT_TYPE,REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE)
);

create table PDR_MARKET (
  MARKET VARCHAR(30) NOT NULL,
  DATA_FEED_TIMEOUT INTEGER,
  PRIMARY KEY (MARKET)
);

create table PDR_DATA_FILTER_CONFIG (
  FILTER_GROUP_NAME VARCHAR(100) NOT NULL,
  COLUMN_NAME VARCHAR(100) NOT NULL,
  OPERATOR VARCHAR(20) NOT NULL,
  FILTER_VALUE VARCHAR(255) NOT NULL,
  PRIMARY KEY (FILTER_GROUP_NAME,COLUMN_NAME,OPERATOR,FILTER_VALUE)
);

create table PDR_REQUEST_LOG (
  PDR_REQUEST_ID BIGINT NOT NULL,
  FILENAME VARCHAR(255),
  REQUEST_TYPE VARCHAR(30),
  REQUEST_DATE DATETIME,
  STATUS VARCHAR(30),
  STATUS_DATE DATETIME,
  ERROR_MESSAGE VARCHAR(1000),
  PRIMARY KEY (PDR_REQUEST_ID)
);

create table PDR_MANIFEST_REQUEST (
  MARKET VARCHAR(30) NOT NULL,
  PDR_REQUEST_ID BIGINT NOT NULL,
  MANIFEST_START_DATETIME DATETIME,
  MANIFEST_END_DATETIME DATETIME,
  STATUS VARCHAR(30),
  STATUS_DATE DATETIME,
  ERROR_MESSAGE VARCHAR(1000),
  PRIMARY KEY (MARKET,PDR_REQUEST_ID)
);

create table PDR_MANIFEST_LOG (
  EVENT_QUEUE_ID BIGINT NOT NULL,
  FILE_ID VARCHAR(100) NOT NULL,
  CONFIDENTIALITY VARCHAR(100) NOT NULL,
  REPORT_TYPE VARCHAR(100),
  MARKET VARCHAR(30),
  FILENAME VARCHAR(255),
  PARTICIPANT_EVENT_DATETIME DATETIME,
  MANIFEST_REQUEST_ID BIGINT,
  ARCHIVE_REQUEST_ID BIGINT,
  STATUS VARCHAR(30),
  STATUS_DATE DATETIME,
  ERROR_MESSAGE VARCHAR(1000),
  REQUEST_COUNT INTEGER,
  REJECTION_COUNT INTEGER,
  REQUEST_LIMIT INTEGER,
  PRIMARY KEY (EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY)
);

-- Markets with the time data was last loaded for them (HEARTBEAT_DATETIME, read by the manifest
-- thread to skip markets whose data feed is inactive)
create view PDR_MARKET_CONFIG as
  select m.MARKET, m.DATA_FEED_TIMEOUT,
         coalesce((select max(a.FILE_PROCESS_END) from PDR_REPORT_AUDIT a, PDR_REPORT_TYPE_CONFIG t
                   where t.REPORT_TYPE = a.REPORT_TYPE and t.MARKET = m.MARKET and a.FILE_PROCESS_STATUS = 'SUCCESS'),
                  timestamp('1970-01-01 00:00:00')) as HEARTBEAT_DATETIME
  from PDR_MARKET m;

create sequence PDR_REPORT_ID_SEQ;
create sequence PDR_REQUEST_ID_SEQ;
create function PDR_REPORT_ID_SEQ() returns bigint not deterministic return nextval(PDR_REPORT_ID_SEQ);
create function PDR_REQUEST_ID_SEQ() returns bigint not deterministic return nextval(PDR_REQUEST_ID_SEQ);

insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('NONE', 'No transform', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxNone');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('BASE64_DECODE', 'Decode a base64 value', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxBase64Decode');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('CASEID_TO_DATETIME', 'Case id to date time', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTime');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('CASEID_TO_DATETIME_DS', 'Dispatch case id to date time', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTimeDS');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('CASEID_TO_DATETIME_PD', 'Predispatch case id to date time', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTimePD');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('COMPUTED_NOW', 'Current date time', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxComputedNow');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('COMPUTED_REPORT_ID', 'PDR report id of the loaded file', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxComputedReportId');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('COMPUTED_SQL_FUNCTION', 'Value of an SQL function', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxComputedSQLFunction');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('COMPUTED_SQL_VALUE', 'Value of an SQL expression', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxComputedSQLValue');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('COMPUTED_USER', 'Current database user', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxComputedUser');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('CONCATENATE_PARTS', 'Join numbered columns', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxConcatenateParts');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATABASE_SEQUENCE', 'Next value of a database sequence', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDatabaseSequence');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_CASEID', 'Date time to case id', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2CaseId');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_CASEID_DS', 'Date time to dispatch case id', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2CaseIdDS');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_CASEID_PD', 'Date time to predispatch case id', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2CaseIdPD');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_DATE', 'Date time to date', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2Date');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_PERIOD', 'Date time to period', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2Period');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_PERIOD_DS', 'Date time to dispatch period', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2PeriodDS');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_PERIOD_PD', 'Date time to predispatch period', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2PeriodPD');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATETIME_TO_PERIOD_PD_SENS', 'Date time to predispatch sensitivity period', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateTime2PeriodPDSens');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATE_TO_EPOCH', 'Date to epoch', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDateToEpoch');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DEFAULT_VALUE', 'Default value for a blank column', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDefaultValue');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('DEFAULT_VALUE_SQL', 'SQL default value for a blank column', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxDefaultValueSQL');
insert into PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) values ('SCENARIO_TO_DENORM', 'Scenario columns denormalised', 'au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxScenario2Denorm');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('NONE', 'No row filter', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterNone');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('COLUMNS_MATCH', 'Rows where two columns match', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterColumnsMatch');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('COLUMNS_DO_NOT_MATCH', 'Rows where two columns differ', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterColumnsDoNotMatch');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('CONFIG_UPDATE', 'Report record configuration update', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterConfigUpdate');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('CURRENT_DUID_OWNER', 'Rows of current DUID owners', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterCurrentDuidOwner');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATA_FILTER', 'Rows matching PDR_DATA_FILTER_CONFIG', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterDataRows');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('DATAINTERCHANGE_ACK', 'Data interchange acknowledgement', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterDatainterchangeAckProcess');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('EXTRACTED_AT', 'Latest extracted rows', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterExtractedAt');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('LAST_CHANGED', 'Latest changed rows', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterLastChanged');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('MANIFEST', 'Manifest processing', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterManifestProcess');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('OTHER_DUID_OWNERS', 'Rows of other DUID owners', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterOtherDuidOwners');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('PREDISPATCH_SEQ_NO', 'Latest predispatch sequence', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterPredispatchSeqNo');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('PRIVATE_DATA', 'Private rows only', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterPrivateData');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('PUBLIC_DATA', 'Public rows only', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterPublicData');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('REPORT_DATETIME', 'Report date time', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterReportDatetime');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('RESPONSE', 'Request response processing', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterResponseProcess');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('RUN_DATETIME', 'Latest run date time', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterRunDateTime');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('SPARSE_DATA', 'Sparse data', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterSparseData');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('STORED_FUNCTION', 'Call a stored function per row', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterStoredFunction');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('STORED_PROCEDURE', 'Call a stored procedure per row', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterStoredProcedure');
insert into PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) values ('SUBSCRIPTION', 'Subscription response', 'au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterSubscription');
