-- MRO routing header (sfc_mromanuftech), read by ManuftTabHPInfoPlugin's consumed-hours query
CREATE TABLE t_sfc_mromanuftech (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), fbillstatus VARCHAR(10));
