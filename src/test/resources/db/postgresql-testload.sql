-- Test tables for the PostgreSQL handler tests (TESTLOAD as AppPdrLoaderDatabaseHandlerTest -l expects)
drop table if exists testload;
create table testload (col_integer int4 not null primary key, col_decimal numeric(10,2), col_string varchar(20) not null, col_date date, col_datetime timestamp(0), col_timestamp timestamp(3));
drop table if exists testload_nopk;
create table testload_nopk (col_integer int4, col_string varchar(20));
drop sequence if exists test_seq;
create sequence test_seq;
