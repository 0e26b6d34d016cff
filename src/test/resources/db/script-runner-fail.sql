-- The second statement fails: with autocommit the first row stays, without it the script rolls back
insert into RUNNER_T (ID, NAME) values (3, 'three');
insert into NO_SUCH_TABLE (ID) values (1);
