-- AppDatabaseScriptRunner test script; ${RUNNER_TABLE} comes from the variables file
create table ${RUNNER_TABLE} (ID int primary key, NAME varchar(20))
/
insert into ${RUNNER_TABLE} (ID, NAME) values (1, 'one');
insert into ${RUNNER_TABLE} (ID, NAME) values (1, 'again');
insert into ${RUNNER_TABLE} (ID, NAME)
  values (2, 'two')
/
