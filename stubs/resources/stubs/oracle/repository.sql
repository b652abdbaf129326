-- ETL repository rows for the Oracle stand-in (stubs.oracle.OracleStandInDriver): the tables and
-- columns that brivibex.db.OracleConnect reads. A run brings its own rows with
-- -Dstubs.oracle.script=FILE (a script of the same form).
CREATE TABLE opb_subject (subj_id NUMBER PRIMARY KEY, subj_name VARCHAR2(240));
CREATE TABLE rep_wflow_run (workflow_run_id NUMBER PRIMARY KEY, workflow_name VARCHAR2(240), subject_id NUMBER,
  start_time DATE, end_time DATE, run_status_code NUMBER);
CREATE TABLE rep_task_inst_run (workflow_run_id NUMBER, worklet_run_id NUMBER, task_id NUMBER, instance_name VARCHAR2(240),
  task_name VARCHAR2(240), task_type NUMBER, task_type_name VARCHAR2(240), run_status_code NUMBER, start_time DATE, end_time DATE);

INSERT INTO opb_subject VALUES (1, 'devuser');
INSERT INTO opb_subject VALUES (2, 'produser');

INSERT INTO rep_wflow_run VALUES (100, 'wf_MDM_VR_OK_Dataload', 1, TO_DATE('2024-03-01 10:00:00', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-01 10:05:00', 'YYYY-MM-DD HH24:MI:SS'), 1);
INSERT INTO rep_wflow_run VALUES (101, 'wf_MDM_VR_OK_Dataload', 1, TO_DATE('2024-03-02 10:00:00', 'YYYY-MM-DD HH24:MI:SS'), NULL, 2);
INSERT INTO rep_wflow_run VALUES (102, 'wf_MDM_VR_OK_Dataload', 2, TO_DATE('2024-03-03 10:00:00', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-03 10:04:00', 'YYYY-MM-DD HH24:MI:SS'), 1);
INSERT INTO rep_wflow_run VALUES (103, 'wf_MDM_Other', 1, TO_DATE('2024-03-04 10:00:00', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-04 10:01:00', 'YYYY-MM-DD HH24:MI:SS'), 1);

INSERT INTO rep_task_inst_run VALUES (100, 0, 11, 's_m_Load_VR', 's_m_Load_VR', 68, 'Session', 1, TO_DATE('2024-03-01 10:00:05', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-01 10:04:55', 'YYYY-MM-DD HH24:MI:SS'));
INSERT INTO rep_task_inst_run VALUES (101, 0, 11, 's_m_Load_VR', 's_m_Load_VR', 68, 'Session', 1, TO_DATE('2024-03-02 10:00:05', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-02 10:02:10', 'YYYY-MM-DD HH24:MI:SS'));
INSERT INTO rep_task_inst_run VALUES (101, 0, 12, 's_m_Send_VR', 's_m_Send_VR', 68, 'Session', 0, TO_DATE('2024-03-02 10:02:15', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-02 10:03:00', 'YYYY-MM-DD HH24:MI:SS'));
INSERT INTO rep_task_inst_run VALUES (101, 0, 13, 's_m_Read_Response', 's_m_Read_Response', 68, 'Session', 2, TO_DATE('2024-03-02 10:03:05', 'YYYY-MM-DD HH24:MI:SS'), NULL);
INSERT INTO rep_task_inst_run VALUES (102, 0, 11, 's_m_Load_VR', 's_m_Load_VR', 68, 'Session', 1, TO_DATE('2024-03-03 10:00:05', 'YYYY-MM-DD HH24:MI:SS'), TO_DATE('2024-03-03 10:03:55', 'YYYY-MM-DD HH24:MI:SS'));
