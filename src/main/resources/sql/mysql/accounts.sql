-- Tables of users, teams, roles and API keys on MySQL/MariaDB (free/cloud offering).
-- Run by the first JDBCConnector.getConnection() (see /work/scratch/ddl-convention.txt); every statement is idempotent.
CREATE TABLE IF NOT EXISTS user (
    user_id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    email VARCHAR(255) UNIQUE,
    password VARCHAR(255),
    enterprise VARCHAR(255),
    phone_num VARCHAR(64),
    user_type VARCHAR(32) DEFAULT 'BASIC',
    ft_user_type VARCHAR(32) DEFAULT 'BASIC',
    hh_user_type VARCHAR(32) DEFAULT 'BASIC',
    yc_user_type VARCHAR(32) DEFAULT 'BASIC',
    is_verified BOOLEAN DEFAULT FALSE,
    cookie_id VARCHAR(64),
    stripe_customer_id VARCHAR(255),
    stripe_subscription_id VARCHAR(255),
    ft_stripe_subscription_id VARCHAR(255),
    gc_cloud_limit INT DEFAULT 0,
    ft_cloud_limit INT DEFAULT 0,
    fm_subscribe BOOLEAN DEFAULT TRUE,
    newsletter_subscription BOOLEAN DEFAULT FALSE,
    last_visited_org_id INT DEFAULT 0,
    default_org_id INT DEFAULT 0,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS yc_analysis_limit (
    yc_analysis_limit_id INT AUTO_INCREMENT PRIMARY KEY,
    ic_monthly_limit INT DEFAULT -1,
    ac_monthly_limit INT DEFAULT -1,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS org (
    org_id INT AUTO_INCREMENT PRIMARY KEY,
    org_name VARCHAR(255) UNIQUE,
    ic_monthly_limit INT DEFAULT -1,
    ac_monthly_limit INT DEFAULT -1,
    created_by INT,
    bucket_name VARCHAR(255),
    yc_analysis_limit_id INT DEFAULT 0,
    is_idp_group BOOLEAN DEFAULT FALSE,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS role (
    role_id INT AUTO_INCREMENT PRIMARY KEY,
    role VARCHAR(64) UNIQUE
);
INSERT IGNORE INTO role (role) VALUES ('SUPER_ADMIN');
INSERT IGNORE INTO role (role) VALUES ('ADMIN');
INSERT IGNORE INTO role (role) VALUES ('MEMBER');
CREATE TABLE IF NOT EXISTS user_org (
    user_org_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    org_id INT NOT NULL,
    is_org_admin BOOLEAN DEFAULT FALSE,
    invitation_status VARCHAR(32),
    role_id INT,
    created_by INT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS api_access (
    api_access_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    org_id INT,
    api_key VARCHAR(255),
    max_count INT,
    time_period INT,
    ip_address VARCHAR(64),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS licensee_org (
    licensee_org_id INT AUTO_INCREMENT PRIMARY KEY,
    licensee_name VARCHAR(255),
    org_id INT
);
CREATE TABLE IF NOT EXISTS idp_group_mapper (
    idp_group_mapper_id INT AUTO_INCREMENT PRIMARY KEY,
    idp_group VARCHAR(255),
    org_id INT,
    created_by INT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS dashboard (
    dashboard_id INT AUTO_INCREMENT PRIMARY KEY,
    dashboard_name VARCHAR(255),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS dashboard_org (
    dashboard_org_id INT AUTO_INCREMENT PRIMARY KEY,
    dashboard_id INT,
    org_id INT,
    created_by INT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS yc_threshold (
    yc_threshold_id INT AUTO_INCREMENT PRIMARY KEY,
    org_id INT,
    app_name VARCHAR(255),
    gc_pause_time_limit VARCHAR(32),
    gc_throughput_limit VARCHAR(32),
    cpu_percentage_limit VARCHAR(32),
    memory_percentage_limit VARCHAR(32),
    disk_percentage_limit VARCHAR(32),
    thread_cpu_percentage VARCHAR(32),
    socket_threads_size VARCHAR(32),
    generic_error BOOLEAN DEFAULT FALSE,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS cloud_trial (
    cloud_trial_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    app VARCHAR(32),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS trial (
    trial_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    app VARCHAR(32),
    product VARCHAR(32),
    trial_start TIMESTAMP NULL,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS reset_password_key (
    reset_password_key_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    reset_key INT,
    app VARCHAR(32),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS block_list (
    block_list_id INT AUTO_INCREMENT PRIMARY KEY,
    bad_domain_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS payment_trail (
    payment_trail_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    email VARCHAR(255),
    activity_type VARCHAR(64),
    product VARCHAR(32),
    subscription_type VARCHAR(32),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (
    stripe_subscription_status_trail_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    product VARCHAR(32),
    prev_user_type VARCHAR(32),
    curr_user_type VARCHAR(32),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS report_upload_tracker (
    report_upload_tracker_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    gc_web_upload_count INT DEFAULT 0,
    gc_api_upload_count INT DEFAULT 0,
    ft_web_upload_count INT DEFAULT 0,
    ft_api_upload_count INT DEFAULT 0,
    gc_web_last_updated TIMESTAMP NULL,
    gc_api_last_updated TIMESTAMP NULL,
    ft_web_last_updated TIMESTAMP NULL,
    ft_api_last_updated TIMESTAMP NULL
);
CREATE TABLE IF NOT EXISTS user_touch (
    user_touch_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    product VARCHAR(32),
    touch_type VARCHAR(64),
    comments TEXT,
    country VARCHAR(64),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS quote (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    email VARCHAR(255),
    country VARCHAR(64),
    comments TEXT,
    product VARCHAR(32),
    status VARCHAR(32),
    uploaded_date TIMESTAMP NULL,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    phone_num VARCHAR(64),
    job_title VARCHAR(255),
    estimated_analysis VARCHAR(255),
    user_count INT,
    rest_api_count INT
);
-- QuoteDAO's insert and DailySalesReport write the name as QUOTE: on a case-sensitive server that view is the same table.
CREATE OR REPLACE VIEW QUOTE AS SELECT * FROM quote;
CREATE TABLE IF NOT EXISTS fm (
    fm_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    email_type VARCHAR(64),
    content TEXT,
    file_name VARCHAR(255),
    problem_type VARCHAR(255),
    app VARCHAR(32),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS distributed_lock (
    lock_name VARCHAR(255) PRIMARY KEY,
    locked_by VARCHAR(255),
    locked_at TIMESTAMP NULL,
    expires_at TIMESTAMP NULL
);
CREATE TABLE IF NOT EXISTS ac_course (
    course_id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    price FLOAT
);
CREATE TABLE IF NOT EXISTS ac_payment (
    ac_payment_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    course_id INT,
    status VARCHAR(32),
    is_active BOOLEAN DEFAULT FALSE,
    payment_date TIMESTAMP NULL,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ac_content (
    ac_content_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    content_type VARCHAR(32),
    content TEXT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ac_question (
    ac_question_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    ac_content_id INT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ac_answer (
    ac_answer_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    ac_question_id INT,
    ac_content_id INT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ac_user_course (
    ac_user_course_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    course_id INT,
    cert_enabled BOOLEAN DEFAULT FALSE,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ac_video (
    video_id INT AUTO_INCREMENT PRIMARY KEY,
    course_id INT,
    title VARCHAR(255),
    description TEXT,
    presenter VARCHAR(255),
    thumbnail VARCHAR(255),
    url VARCHAR(255),
    total_duration INT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ac_course_tracker (
    course_tracker_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    course_id INT,
    video_id INT,
    video_status VARCHAR(32),
    video_timestamp VARCHAR(64),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS yc_report (
    report_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    org_id INT,
    ou VARCHAR(255),
    de VARCHAR(255),
    ts VARCHAR(255),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS yc_share_report (
    share_id INT AUTO_INCREMENT PRIMARY KEY,
    yc_report_id INT,
    sharing_type VARCHAR(32),
    email_address TEXT,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ycc_app_settings (
    app_settings_id INT AUTO_INCREMENT PRIMARY KEY,
    org_id INT,
    mask_heap_data_status BOOLEAN DEFAULT FALSE,
    mask_heap_percentage VARCHAR(64),
    headline_status BOOLEAN DEFAULT FALSE,
    headline_status_text VARCHAR(255),
    download_dump_status BOOLEAN DEFAULT FALSE,
    delete_report_status BOOLEAN DEFAULT FALSE,
    delete_report_access VARCHAR(64),
    parallel_parsing_status BOOLEAN DEFAULT FALSE,
    only_troubleshooting_report_status BOOLEAN DEFAULT FALSE,
    only_performance_report_status BOOLEAN DEFAULT FALSE,
    macro_metrics_status BOOLEAN DEFAULT FALSE,
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ycc_app_settings_history (
    ycc_app_settings_history_id INT AUTO_INCREMENT PRIMARY KEY,
    app_settings_id INT,
    last_updated_user VARCHAR(255),
    last_updated_timestamp TIMESTAMP NULL
);
CREATE TABLE IF NOT EXISTS ycc_log_error_settings (
    ycc_log_error_settings_id INT AUTO_INCREMENT PRIMARY KEY,
    org_id INT,
    org_name VARCHAR(255),
    api_key VARCHAR(255),
    app_name VARCHAR(255),
    match_pattern TEXT,
    match_criteria VARCHAR(64),
    count INT,
    time_window VARCHAR(64),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ycc_discard_settings (
    ycc_discard_settings_id INT AUTO_INCREMENT PRIMARY KEY,
    org_id INT,
    app_name VARCHAR(255),
    match_pattern TEXT,
    match_criteria VARCHAR(64),
    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS yc_answer (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_comment (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_notification (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_question (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_reaction (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_tag (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_tag_entity (id INT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS yc_user_profile (id INT AUTO_INCREMENT PRIMARY KEY);
