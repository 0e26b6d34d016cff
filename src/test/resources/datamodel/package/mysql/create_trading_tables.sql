CREATE TABLE TRADINGPRICE (
    SETTLEMENTDATE datetime NOT NULL,
    RUNNO numeric(3,0) NOT NULL,
    REGIONID varchar(10) NOT NULL,
    RRP numeric(15,5) comment 'Regional reference price'
);
ALTER TABLE TRADINGPRICE add primary key (SETTLEMENTDATE,RUNNO,REGIONID);
ALTER TABLE TRADINGPRICE COMMENT 'Regional prices of each trading interval';
