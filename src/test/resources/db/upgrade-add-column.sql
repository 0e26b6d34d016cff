-- AppDatabaseUpgrade DDL step (run with -d -n UPG_T.NOTE)
alter table UPG_T add NOTE varchar(20);
