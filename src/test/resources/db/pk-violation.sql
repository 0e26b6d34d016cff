-- Inserts the same key twice (DbManager.runScript with and without ignoring PK violations)
delete from TESTLOAD;
insert into TESTLOAD (col_integer, col_string) values (7, 'first');
insert into TESTLOAD (col_integer, col_string) values (7, 'second');
insert into TESTLOAD (col_integer, col_string) values (8, 'third');
