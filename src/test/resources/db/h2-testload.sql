-- Test tables for the H2 handler tests
drop table if exists TESTLOAD;
create table TESTLOAD (col_integer integer not null primary key, col_decimal numeric(10,2), col_string varchar(20) not null, col_date timestamp(0), col_datetime timestamp(0), col_timestamp timestamp(3));
drop table if exists TESTLOAD_NOPK;
create table TESTLOAD_NOPK (col_integer integer, col_string varchar(20));
drop sequence if exists test_seq;
create sequence test_seq;
