-- Tables of users, teams, roles and API keys on the resident H2 database (enterprise edition).
-- Run at start by H2DBCreatorCore (see /work/scratch/ddl-convention.txt); every statement is idempotent.
CREATE TABLE IF NOT EXISTS user_ee (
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
MERGE INTO role (role) KEY (role) VALUES ('SUPER_ADMIN');
MERGE INTO role (role) KEY (role) VALUES ('ADMIN');
MERGE INTO role (role) KEY (role) VALUES ('MEMBER');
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
