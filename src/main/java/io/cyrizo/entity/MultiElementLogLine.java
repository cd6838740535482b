package io.cyrizo.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A log line made of several elements (columns).
 *
 */
public class MultiElementLogLine extends LogLine
{
    private List<LogLineElement> elements;

    /** Whether the timestamp of this log line could not be parsed. */
    private boolean isTimeStampParsingFailed;
    /**
     * Ordinal of the {@link LogLevel} of this log line, or -1 when none is set.
     */
    private byte logLevelCode = -1;

    public MultiElementLogLine(){
        super();
    }

    public MultiElementLogLine( final LocalDateTime of )
    {
        setTimeStamp( of );
    }

    public MultiElementLogLine( final LocalDateTime of, final LogLineElement element )
    {
        this( of );
        addElement( element );
    }

    /**
     * @param elements
     *            May be UNMODIFIABLE and empty
     */
    public MultiElementLogLine(final LocalDateTime timestamp, final List<LogLineElement> elements)
    {
        this( timestamp );
        this.elements = elements;
        this.isTimeStampParsingFailed = false;
    }

    /**
     * Increments the processed line count by this line and the additional statements of its message column.
     *
     * @param cyriZo
     * @return the number of lines that were processed
     */
    public int incProcessedLines(final CyriZo cyriZo) {
        // Counts the line plus the additional statements of its message column. For example, 3
        // additional statements make 4 processed lines, and llId receives the running total from
        // CyriZo. Elements must be set before this is called.
        int processedLines = 1;
        int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
        // A message index beyond the element count counts the line alone.
        if (msgIndex != -1 && getElements().size() > msgIndex ){
            List<String> additionalStatements = getElements().get( msgIndex ).getAdditionalStatements();
            int additionalStatementsCount = (additionalStatements != null) ? additionalStatements.size() : 0;
            processedLines += additionalStatementsCount;
        }
        super.llId = cyriZo.incProcessedLineCount(processedLines);
        return processedLines;
    }

    /**
     * Returns whether this instance has no {@link #elements}.
     *
     * @return true if {@link #elements} is not set or empty
     */
    public boolean isEmpty()
    {
        if ( this.elements == null || this.elements.size() == 0 )
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }

    public void addElement(final LogLineElement element)
    {
        if ( elements == null )
        {
            // The hint is read only once, when the first element is added, and comes from the
            // calling thread.
            int cap = MultiElementCapacity.getElementCapacityHint();
            elements = cap > 0 ? new ArrayList<>( cap ) : new ArrayList<>();
        }
        elements.add( element );
    }

    /**
     * Returns last element in {@link #elements} if any.
     *
     * @return {@code null} if {@link #elements} is not set or empty
     */
    public LogLineElement getLastElement()
    {
        if ( elements == null || elements.isEmpty() )
        {
            return null;
        }
        // An empty list has no last element, so it yields null like an unset one.
        return elements.get( elements.size() - 1 );
    }

    public List<LogLineElement> getElements()
    {
        return this.elements;
    }

    public void setElements(final List<LogLineElement> elements)
    {
        this.elements = elements;
    }

    public LogLevel getLogLevel() {
        return logLevelCode < 0 ? null : LogLevel.values()[logLevelCode];
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevelCode = logLevel == null ? -1 : (byte) logLevel.ordinal();
    }

    /**
     * Returns {@link #isTimeStampParsingFailed}
     *
     * @return {@link #isTimeStampParsingFailed}
     */
    public boolean isTimeStampParsingFailed()
    {
        return isTimeStampParsingFailed;
    }

    public void setTimeStampParsingFailed(final boolean isTimeStampParsingFailed)
    {
        this.isTimeStampParsingFailed = isTimeStampParsingFailed;
    }

    @Override
    public String toString()
    {
        if ( elements == null || elements.isEmpty() )
        {
            return "No elements available";
        }
    
        final StringBuilder result = new StringBuilder("[");

        for (int i = 0; i < elements.size(); i++)
        {
            final LogLineElement element = elements.get( i );

            if ( element != null )
            {
                result.append( element.toString() );
            }
            else
            {
                result.append( "null" ); // Append null for null elements
            }

            if ( i < elements.size() - 1 )
            {
                result.append( ", " ); // Append comma and space except for the last element
            }
        }

        result.append( "]" );
        return result.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Combines LogLine state with this class's fields, consistent with equals.
        result = prime * result + Objects.hash( elements, isTimeStampParsingFailed, logLevelCode );
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj ) return true;
        // Equality needs matching LogLine state as well as equal elements, parse flag and log
        // level.
        if ( !super.equals( obj ) ) return false;
        if ( getClass() != obj.getClass() ) return false;
        MultiElementLogLine other = (MultiElementLogLine) obj;
        return Objects.equals( elements, other.elements ) 
                && isTimeStampParsingFailed == other.isTimeStampParsingFailed 
                && logLevelCode == other.logLevelCode;
    }

}
