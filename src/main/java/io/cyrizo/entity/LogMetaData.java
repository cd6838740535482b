/*
 * Records where known fields sit among a log's columns, plus the timestamp patterns with
 * formatters built from them, the access-log flag, the file name and the raw line count. Index
 * fields start at -1 and object fields start null, and merge reads those values as unset, filling
 * them from another instance without overwriting what is already set. The public two-argument
 * setTimeStampFormat keeps each pattern and its formatter in step by rebuilding both formatters on
 * every call.
 */
package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;

/**
 * Contains data used for processing the Log File.
 */
public class LogMetaData {

	/**
	 * A value of -1 means no such column; merge takes the other instance's index only while this
	 * is -1, so a real index here is never replaced.
	 */
	private int logLevelColumnIndex = -1;
	private int messageColumnIndex = -1;
	private int classNameColumnIndex = -1;
	/**
	 * Null means unset; merge copies the other instance's list reference, so both then share one
	 * list.
	 */
	private List<Integer> numericColumnIndexes;
	private int timeStampColumnIndex = -1;
	private String timeStampFormat;
	private String timeStampFormatSecondary;
	private int threadColumnIndex = -1;
	private int traceIdColumnIndex = -1;
	private int httpStatusColumnIndex = -1;
	private int requestLineColumnIndex =-1;

	/**
	 * Formatter computed from {@link #timeStampFormat}.
	 */
	private DateTimeFormatter timeStampFormatter;

	/**
	 * Formatter computed from {@link #timeStampFormatSecondary}.
	 */
	private DateTimeFormatter timeStampFormatterSecondary;

	private Boolean isAccessLog;
	private String logFileName;
	private long totalRawLines;

	/**
	 * Fills only fields still unset here from anotherMetaData, so values already set win.
	 * anotherMetaData must not be null, since each of its fields is read.
	 */
	public void merge(LogMetaData anotherMetaData)
	{
		if( logLevelColumnIndex == -1 ){
			logLevelColumnIndex = anotherMetaData.logLevelColumnIndex;
		}
		if( messageColumnIndex == -1 ){
			messageColumnIndex = anotherMetaData.messageColumnIndex;
		}
		if( classNameColumnIndex == -1 ){
			classNameColumnIndex = anotherMetaData.classNameColumnIndex;
		}
		if( numericColumnIndexes == null ){
			numericColumnIndexes = anotherMetaData.numericColumnIndexes;
		}
		if( timeStampColumnIndex == -1 ){
			timeStampColumnIndex = anotherMetaData.timeStampColumnIndex;
		}
		if( timeStampFormat == null ){
			timeStampFormat = anotherMetaData.timeStampFormat;
		}
		if( timeStampFormatSecondary == null ){
			timeStampFormatSecondary = anotherMetaData.timeStampFormatSecondary;
		}

		if( threadColumnIndex == -1 ){
			threadColumnIndex = anotherMetaData.threadColumnIndex;
		}
		if( traceIdColumnIndex == -1 ){
			traceIdColumnIndex = anotherMetaData.traceIdColumnIndex;
		}
		if ( httpStatusColumnIndex == -1 )
		{
			httpStatusColumnIndex = anotherMetaData.httpStatusColumnIndex;
		}
		if ( requestLineColumnIndex == -1 )
		{
			requestLineColumnIndex = anotherMetaData.requestLineColumnIndex;
		}

		if( timeStampFormatter == null ){
			timeStampFormatter = anotherMetaData.timeStampFormatter;
		}
		if( timeStampFormatterSecondary == null ){
			timeStampFormatterSecondary = anotherMetaData.timeStampFormatterSecondary;
		}
		// Once TRUE this is kept; while null or FALSE it takes the other value as is, so FALSE can
		// become TRUE or null.
		if ( isAccessLog == null || isAccessLog == Boolean.FALSE )
		{
			isAccessLog = anotherMetaData.isAccessLog;
		}
		if ( logFileName == null )
		{
			logFileName = anotherMetaData.logFileName;
		}

		// Keeps the larger count: 1200 here and 1500 there gives 1500, while 1500 here and 1200
		// there stays 1500.
		if( totalRawLines < anotherMetaData.totalRawLines){
			totalRawLines = anotherMetaData.totalRawLines;
		}

	}

	/**
	 *
	 * @param timestampFormat timestamp format
	 * @return DateTimeFormatter for this timestamp format, or null when no valid format is given
	 */
	private DateTimeFormatter computeTimeStampFormatter(final String timestampFormat) {
		// A pattern that StringUtil.isValid rejects yields no formatter, so the matching getter
		// returns null.
		if ( !StringUtil.isValid( timestampFormat ) ){ return null; }

		// Any of y, Y, u or U counts as a year field; a pattern such as dd/MMM HH:mm:ss has none.
		final boolean hasYear = timestampFormat.matches( ".*[yYuU].*" );
		final DateTimeFormatterBuilder formatterBuilder = new DateTimeFormatterBuilder().appendPattern( timestampFormat );
		final DateTimeFormatter formatter;
		if ( !hasYear ) {
			//default the year to the current one (30/Dec 18:02:20 will not work without year!)
			int currentYear = LocalDate.now().getYear();
			// The year is read once here, when the formatter is built, so every line later parsed
			// with it gets that year.
			formatterBuilder.parseDefaulting(ChronoField.YEAR, currentYear);
		}

		// Letters h, H, k and K are hour fields; without one, as in yyyy-MM-dd, the hour defaults
		// to 0 so a date-only stamp resolves to midnight.
		if ( !timestampFormat.matches( ".*[hHkK].*" ) ) {
			formatterBuilder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0 );
		}
		// A default applies only when the pattern does not parse that field, so yyyy-MM-dd HH with
		// hour 10 resolves to 10:00:00.0.
		formatterBuilder
				.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0 )
				.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0 ).parseDefaulting(ChronoField.NANO_OF_SECOND, 0 );

		// Locale.ENGLISH makes text fields such as the month name Dec parse the same whatever the
		// machine's default locale.
		formatter = formatterBuilder.toFormatter(Locale.ENGLISH).withResolverStyle( ResolverStyle.SMART );
		return formatter;
	}

	/**
	 * Private, so the primary pattern changes only through the two-argument setter, which rebuilds
	 * its formatter each time.
	 */
	private void setTimeStampFormat(String timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
		timeStampFormatter =  computeTimeStampFormatter(timeStampFormat);
	}

	/**
	 * Sets the timestamp formats and computes their formatters. The secondary timestamp format serves as fallback for parsing the timestamp.
	 *
	 * @param timeStampFormat the already computed log line timestamp format to be used in parsing the timestamp every log line
	 * @param timeStampFormatSecondary the already computed log line secondary timestamp format to be used as fallback in parsing the timestamp every log line
	 */
	public void setTimeStampFormat(final String timeStampFormat, final String timeStampFormatSecondary)
	{
		// Both patterns and both formatters are replaced on every call, so the secondary must be
		// passed again even when only the primary changes.
		setTimeStampFormat( timeStampFormat );
		this.timeStampFormatSecondary = timeStampFormatSecondary;
		this.timeStampFormatterSecondary = computeTimeStampFormatter(timeStampFormatSecondary);
	}

	public int getTimeStampColumnIndex(){
		return timeStampColumnIndex;
	}

	/**
	 *
	 * @param timestampIndex
	 *            Log column index where Timestamp is found in the schema
	 */
	public void setTimeStampColumnIndex(int timestampIndex) {
		this.timeStampColumnIndex = timestampIndex;
	}

	public int getLogLevelColumnIndex() {
		return logLevelColumnIndex;
	}

	public void setLogLevelColumnIndex(int logLevelColumnIndex) {
		this.logLevelColumnIndex = logLevelColumnIndex;
	}

	public int getMessageColumnIndex() {
		return messageColumnIndex;
	}

	public void setMessageColumnIndex(int messageColumnIndex) {
		this.messageColumnIndex = messageColumnIndex;
	}

	public DateTimeFormatter getTimeStampFormatter() {
		return timeStampFormatter;
	}

	public String getTimeStampFormat(){
		return timeStampFormat;
	}

	public int getClassNameColumnIndex() {
		return classNameColumnIndex;
	}

	public void setClassNameColumnIndex(int classNameColumnIndex) {
		this.classNameColumnIndex = classNameColumnIndex;
	}

	/**
	 * @return the list of log column indexes that are Numeric.
	 */
	public List<Integer> getNumericColumnIndexes() {
		return numericColumnIndexes;
	}

	public void setNumericColumnIndexes(List<Integer> numericColumnIndexes) {
		this.numericColumnIndexes = numericColumnIndexes;
	}

	public int getThreadColumnIndex() {
		return threadColumnIndex;
	}

	public void setThreadColumnIndex(int threadColumnIndex) {
		this.threadColumnIndex = threadColumnIndex;
	}

	public int getTraceIdColumnIndex() {
		return traceIdColumnIndex;
	}

	public void setTraceIdColumnIndex(int traceIdIndex) {
		this.traceIdColumnIndex = traceIdIndex;
	}

	public DateTimeFormatter getTimeStampFormatterSecondary()
	{
		return timeStampFormatterSecondary;
	}

	public void setTimeStampFormatterSecondary(DateTimeFormatter timeStampFormatterSecondary)
	{
		this.timeStampFormatterSecondary = timeStampFormatterSecondary;
	}

	public String getTimeStampFormatSecondary()
	{
		return timeStampFormatSecondary;
	}

	/**
	 * Returns a Boolean that is null until set or merged, so callers must handle null.
	 */
	public Boolean isAccessLog() {
		return isAccessLog;
	}

	public void setIsAccessLog(Boolean isAccessLog) {
		this.isAccessLog = isAccessLog;
	}

	public int getHttpStatusColumnIndex()
	{
		return httpStatusColumnIndex;
	}

	public void setHttpStatusColumnIndex(int httpStatusColumnIndex)
	{
		this.httpStatusColumnIndex = httpStatusColumnIndex;
	}

	public int getRequestLineColumnIndex()
	{
		return requestLineColumnIndex;
	}

	public void setRequestLineColumnIndex(int requestLineColumnIndex)
	{
		this.requestLineColumnIndex = requestLineColumnIndex;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public long getTotalRawLines() {
		return totalRawLines;
	}

	public void setTotalRawLines(long totalRawLines) {
		this.totalRawLines = totalRawLines;
	}

	public static final String YYYY = "yyyy";
}
