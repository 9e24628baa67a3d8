-- MRO routing header (sfc_mromanuftech), read by ManuftTabHPInfoPlugin's consumed-hours query
CREATE TABLE t_sfc_mromanuftech (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), fbillstatus VARCHAR(10));
-- Process report (sfc_processreportbill): header, profession, summary rows, work-hour rows (read by the same query)
CREATE TABLE t_sfc_processreport (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), fbillstatus VARCHAR(10));
CREATE TABLE t_sfc_processrptent_m (fid BIGINT PRIMARY KEY, fprofessionid BIGINT);
CREATE TABLE t_sfc_processrptent (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fmfttechnics VARCHAR(80));
CREATE TABLE t_sfc_subrepoperator (fentryid BIGINT, fdetailid BIGINT PRIMARY KEY, fseq INT, factconsumedhours DECIMAL(23, 10));
-- daily plan header (sfc_dailyplan): DailyPlanEdit's important flag, ShiftHandoverEdit's plan query
CREATE TABLE t_sfc_dailyplan_new (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), fbillstatus VARCHAR(10), fisimportant VARCHAR(1), fbizstatus VARCHAR(1),
    ftaskstatus VARCHAR(1), fbegintime TIMESTAMP, fendtime TIMESTAMP);
