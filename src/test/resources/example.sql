-- The library's example (and some tests): one org's payables checked against its GL accounts.
-- Org, book type, account table and account book, period 2024-01.
insert into t_org_org (fid, fnumber, fname, fparentid) values (5100001, 'EX5', 'Example org', 0);
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (5100011, 'EX5-MAIN', 'Main book', '1');
insert into t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, fenable, fisbizunit, faccounttableid) values (5100031, 'EX5-BOOK', 5100001, 5100011, '1', '1', 5100021);
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (5100041, '202401', '2024-01', 2024, 1, '2024-01-01', '2024-01-31', '0');
-- Accounts of table 5100021, amount type, application and its bill.
insert into t_bd_account (fid, fnumber, fname, fmasterid, flongnumber, fdc, faccounttableid, fcreateorgid, fstartdate, fenddate, fisleaf, fparentid) values (5100051, '2202', 'Accounts payable', 5100051, '2202', -1, 5100021, 5100001, '2000-01-01', '2100-01-01', '1', 0);
insert into t_bd_account (fid, fnumber, fname, fmasterid, flongnumber, fdc, faccounttableid, fcreateorgid, fstartdate, fenddate, fisleaf, fparentid) values (5100052, '2241', 'Other payables', 5100052, '2241', -1, 5100021, 5100001, '2000-01-01', '2100-01-01', '1', 0);
insert into t_frm_amounttype (fid, fnumber, fname) values (5100061, 'EX5-AMT', 'Local amount');
insert into t_meta_bizapp (fid, fnumber, fname, fdeploystatus) values ('EX5APPID', 'ex5ap', 'Example payables', '2');
insert into t_meta_entitydesign (fid, fnumber, fname, fmodeltype, fvoucher, fbizappid) values ('ex5_apbill', 'ex5_apbill', 'Payable bill', 'BillFormModel', '1', 'EX5APPID');
-- Common filter of the bill: its org, date and period fields and two dimension fields.
insert into t_frm_rec_commonfilter (fid, fnumber, fname, fbizobjid, fperiod, fbizdate, fbizorg, fitemclasstype) values (5100081, 'EX5-CF', 'Payable bill fields', 'ex5_apbill', 'period', 'bizdate', 'org', 'billtype:AP01');
insert into t_frm_rec_commonfilter_entry (fentryid, fid, fbasedata0, fbasedata1) values (5100082, 5100081, 'org', 'currency');
insert into t_frm_rec_commonfilter_fieldmap (fentryid, fid, ffieldkey, fentityid, fdatatype) values (5100083, 5100081, 'basedata0', 'bos_org', '1');
insert into t_frm_rec_commonfilter_fieldmap (fentryid, fid, ffieldkey, fentityid, fdatatype) values (5100084, 5100081, 'basedata1', 'bd_currency', '1');
-- Data rule: opening balance, debit and credit amounts of the bill.
insert into t_frm_recdatarule (fid, fnumber, fname, fbizappid, fcreateorgid, fpreset, fdisable) values (5100091, 'EX5-RULE', 'Payables rule', 'EX5APPID', 5100001, '0', '0');
insert into t_frm_recdatarule_entry (fentryid, fid, fdisable, fdatatype, fbizobjid, fcommonfilterid, fdatafilter_tag, famttypeid, famount_tag, ftasksize) values (5100092, 5100091, '0', '1', 'ex5_apbill', 5100081, '{"expression":"billstatus = ''C''"}', 5100061, 'openamount', 1000);
insert into t_frm_recdatarule_entry (fentryid, fid, fdisable, fdatatype, fbizobjid, fcommonfilterid, fdatafilter_tag, famttypeid, famount_tag, ftasksize) values (5100093, 5100091, '0', '2', 'ex5_apbill', 5100081, '{"expression":"billstatus = ''C''"}', 5100061, 'amount', 1000);
insert into t_frm_recdatarule_entry (fentryid, fid, fdisable, fdatatype, fbizobjid, fcommonfilterid, fdatafilter_tag, famttypeid, famount_tag, ftasksize) values (5100094, 5100091, '0', '3', 'ex5_apbill', 5100081, '{"expression":"billstatus = ''C''"}', 5100061, 'paidamount', 1000);
-- Scheme: one account row (2202 and 2241) with the amount type, using the rule.
insert into t_frm_reconscheme (fid, fnumber, fname, fbizappid, forgid, fcreateorgid, faccounttableid, fbooktypeid, fbalancebasis, freconamounttype, fdataruleid, fenable, fbak) values (5100101, 'EX5-PLAN', 'Payables plan', 'EX5APPID', 5100001, 5100001, 5100021, 5100011, 1, 4, 5100091, '1', '0');
insert into t_frm_reconscheme_acct (fentryid, fid, fviewdetail, fbalancebasis1, fbalancedc1, fcloseparam1) values (5100102, 5100101, '1', '', '-1', '0');
insert into t_frm_reconscheme_accounts (fpkid, fid, fbasedataid) values (5100103, 5100102, 5100051);
insert into t_frm_reconscheme_accounts (fpkid, fid, fbasedataid) values (5100104, 5100102, 5100052);
insert into t_frm_reconscheme_amttype (fpkid, fid, fbasedataid) values (5100105, 5100102, 5100061);
