drop table if exists PDR_INSTALL_CHECK;
create table PDR_INSTALL_CHECK (ID INTEGER);
insert into PDR_INSTALL_CHECK values (1);
