insert into NO_SUCH_TABLE (ID) values (1);
