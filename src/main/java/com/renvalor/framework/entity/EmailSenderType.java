/*
 * Two constants, SMTP and AWS, record which path sent a mail.
 */
package com.renvalor.framework.entity;

/**
 * How a mail went out: the configured SMTP server, or the hosted (cloud) path.
 */
public enum EmailSenderType {
    SMTP, AWS
}
