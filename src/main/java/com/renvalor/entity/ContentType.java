/*
 * Two constants tell questions and answers apart.
 */
package com.renvalor.entity;

/**
 * Kind of an academy post.
 */
public enum ContentType {
    QUESTION, ANSWER
}
