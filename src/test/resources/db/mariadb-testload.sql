-- Test tables for the MariaDB handler tests (TESTLOAD as AppPdrLoaderDatabaseHandlerTest -l expects).
-- Table names are case sensitive here, so they are created in the upper case the programs use.
drop table if exists TESTLOAD;
create table TESTLOAD (col_integer int not null primary key, col_decimal decimal(10,2), col_string varchar(20) not null, col_date date, col_datetime datetime, col_timestamp timestamp(3) null);
drop table if exists TESTLOAD_NOPK;
create table TESTLOAD_NOPK (col_integer int, col_string varchar(20));
-- DbHandlerMySQL.getSequence calls the sequence as a function
drop function if exists test_seq;
drop sequence if exists test_seq_s;
create sequence test_seq_s;
create function test_seq() returns bigint not deterministic return nextval(test_seq_s);
