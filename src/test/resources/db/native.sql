create table NATIVE_T (ID int);
insert into NATIVE_T (ID) values (1);
