-- AppDatabaseUpgrade DML step (run with -m and a select check)
insert into UPG_T (ID, NOTE) values (2, 'dml');
