-- AppDatabaseUpgrade DDL step (run with -d -n UPG_T)
create table UPG_T (ID int primary key);
insert into UPG_T (ID) values (1);
