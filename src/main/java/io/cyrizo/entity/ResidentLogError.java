/*
 * Lists fixed log signatures (JVM error class names and a few resource or connection failure
 * messages), each with a text to match in a log, a display tag and a MatchCriteria. Callers read
 * the three values through the getters. The setters change the single JVM-wide enum constant, so
 * any change is seen by every user of that constant.
 */
package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

public enum ResidentLogError {
	/**
	 * For each java.* entry the match pattern is the tag fully lower-cased, e.g. the tag
	 * "java.lang.StackOverflowError" pairs with "java.lang.stackoverflowerror", and all of these
	 * entries use LOG_ERROR_SEARCH.
	 */
	STACKOVERFLOWERROR("java.lang.stackoverflowerror", "java.lang.StackOverflowError", MatchCriteria.LOG_ERROR_SEARCH),
	OUTOFMEMORYERROR("java.lang.outofmemoryerror", "java.lang.OutOfMemoryError", MatchCriteria.LOG_ERROR_SEARCH),
	/**
	 * A plain phrase rather than a class name, so its pattern and tag differ only in case.
	 */
	OUT_OF_MEMORY("out of memory", "Out of Memory", MatchCriteria.LOG_ERROR_SEARCH),
	ASSERTION_ERROR("java.lang.assertionerror" , "java.lang.AssertionError", MatchCriteria.LOG_ERROR_SEARCH),
    INTERNAL_ERROR("java.lang.internalerror" , "java.lang.InternalError", MatchCriteria.LOG_ERROR_SEARCH),
    UNKNOWN_ERROR("java.lang.unknownerror" , "java.lang.UnknownError", MatchCriteria.LOG_ERROR_SEARCH),
    BOOTSTRAP_METHOD_ERROR("java.lang.bootstrapmethoderror", "java.lang.BootstrapMethodError", MatchCriteria.LOG_ERROR_SEARCH),
    CODE_SEGMENT_OVERFLOW_ERROR("java.lang.codesegmentoverflowerror", "java.lang.CodeSegmentOverflowError", MatchCriteria.LOG_ERROR_SEARCH),
    CLASS_CIRCULARITY_ERROR("java.lang.classcircularityerror" , "java.lang.ClassCircularityError", MatchCriteria.LOG_ERROR_SEARCH),
    CLASS_FORMAT_ERROR("java.lang.classformaterror" , "java.lang.ClassFormatError", MatchCriteria.LOG_ERROR_SEARCH),
    EXCEPTION_IN_INITIALIZER_ERROR("java.lang.exceptionininitializererror", "java.lang.ExceptionInInitializerError", MatchCriteria.LOG_ERROR_SEARCH),
    ABSTRACT_METHOD_ERROR("java.lang.abstractmethoderror", "java.lang.AbstractMethodError", MatchCriteria.LOG_ERROR_SEARCH),
    ILLEGAL_ACCESS_ERROR("java.lang.illegalaccesserror", "java.lang.IllegalAccessError", MatchCriteria.LOG_ERROR_SEARCH),
    INCOMPATIBLE_CLASS_CHANGE_ERROR("java.lang.incompatibleclasschangeerror", "java.lang.IncompatibleClassChangeError", MatchCriteria.LOG_ERROR_SEARCH),
    INSTANTIATION_ERROR("java.lang.instantiationerror", "java.lang.InstantiationError", MatchCriteria.LOG_ERROR_SEARCH),
    NO_SUCH_FIELD_ERROR("java.lang.nosuchfielderror", "java.lang.NoSuchFieldError", MatchCriteria.LOG_ERROR_SEARCH),
    NO_SUCH_METHOD_ERROR("java.lang.nosuchmethoderror", "java.lang.NoSuchMethodError", MatchCriteria.LOG_ERROR_SEARCH),
    UNSUPPORTED_CLASS_VERSION_ERROR("java.lang.unsupportedclassversionerror", "java.lang.UnsupportedClassVersionError", MatchCriteria.LOG_ERROR_SEARCH),
    VERIFY_ERROR("java.lang.verifyerror", "java.lang.VerifyError", MatchCriteria.LOG_ERROR_SEARCH),
    NO_CLASS_DEF_FOUND_ERROR("java.lang.noclassdeffounderror", "java.lang.NoClassDefFoundError", MatchCriteria.LOG_ERROR_SEARCH),
    THREAD_DEATH("java.lang.threaddeath", "java.lang.ThreadDeath", MatchCriteria.LOG_ERROR_SEARCH),
    AWT_ERROR("java.awt.awterror", "java.awt.AWTError", MatchCriteria.LOG_ERROR_SEARCH),
    /**
     * The last three entries use the same text for pattern and tag, keep its original casing, and
     * use MatchCriteria.NONE instead of LOG_ERROR_SEARCH.
     */
    IS_BLOCKED_CONNECTION("is blocked because of many connection errors", "is blocked because of many connection errors", MatchCriteria.NONE),
    TOO_MANY_OPEN_FILES("Too many open files", "Too many open files", MatchCriteria.NONE),
    TOO_MANY_CONNECTIONS("Too many connections", "Too many connections", MatchCriteria.NONE);
    
	/**
	 * Fields are not final because the setters below replace them at run time.
	 */
	private String matchPattern;
	private String tag;
	private MatchCriteria matchCriteria;
	
	/**
	 * The first argument becomes matchPattern, so the order in every constant above is pattern,
	 * tag, criteria.
	 */
	ResidentLogError(String residentLogError, String tag, MatchCriteria matchCriteria) {
		this.matchPattern = residentLogError;
		this.tag = tag;
		this.matchCriteria = matchCriteria;
	}
	
	public MatchCriteria getMatchCriteria() {
	    return matchCriteria;
	}
	
	/**
	 * Setting a value on an enum constant mutates shared state: changing OUTOFMEMORYERROR's
	 * criteria here affects every later use of that constant in the process.
	 */
	public void setMatchCriteria(MatchCriteria matchCriteria) {
	   this.matchCriteria = matchCriteria;
	}
	
	public String getMatchPattern() {
		return this.matchPattern;
	}
	
	public void setMatchPattern(String residentLogError) {
		this.matchPattern = residentLogError;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
}
