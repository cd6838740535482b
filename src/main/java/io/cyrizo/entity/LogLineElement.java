package io.cyrizo.entity;

import com.renvalor.util.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single column of a {@link MultiElementLogLine}, with optional additional statements that follow it.
 */
public class LogLineElement
{

    /**
     * Holds HTML-escaped text when set through the constructor, addContent or addStatement, but
     * setContent stores its argument as given.
     */
    private String content;

    private List<String> additionalStatements;

    /**
     * Ordinal of the {@link Highlight}, or -1 when there is none
     */
    protected byte highlightCode = -1;

    private boolean confirmsSchema;

    /**
     * Shared element with empty content
     */
    public static LogLineElement EMPTY_ELEMENT = new LogLineElement( new String() );

    public LogLineElement()
    {

    }

    public LogLineElement(final String content)
    {
        this.content = SecurityUtil.forHtmlContent( content );
    }

    public LogLineElement(String content, Highlight highlight)
    {
        this( content );
        setHighlight( highlight );
    }

    /**
     * Appends the HTML-escaped content to the content of this element
     *
     * @param newContent
     *            content to be appended to this log line element
     */
    public void addContent(final String newContent)
    {
        // content must be non-null first. After the no-arg constructor it is null, and new
        // StringBuilder(null) throws NullPointerException.
        this.content = new StringBuilder( this.content ).append( SecurityUtil.forHtmlContent( newContent ) ).toString();
    }

    public void addAdditionalStatement(String additionalStatement)
    {
        if ( additionalStatements == null ){
            // The list is created lazily, so getLineType reports SINGLE_LINE until the first
            // additional statement arrives.
            additionalStatements = new ArrayList<>( 3 );
        }
        this.additionalStatements.add( SecurityUtil.forHtmlContent( additionalStatement ) );
    }

    /**
     * Adds a statement to this Log Line Element. If the statement that is considered the 1st statement, will be added there. Otherwise, it will be
     * represented as an additional statement. Note that this method is agnostic to the log level.
     *
     * @param statement
     */
    public void addStatement(String statement)
    {
        // The first statement fills content. Every later one goes to the additional list and turns
        // the element into MULTI_LINE.
        if (content == null){
            content = SecurityUtil.forHtmlContent( statement );
        }
        else
        {
            addAdditionalStatement( statement );
        }
    }

    public Highlight getHighlight(){
        return highlightCode < 0 ? null : Highlight.values()[highlightCode];
    }

    public void setHighlight(Highlight highlight)
    {
        this.highlightCode = highlight == null ? -1 : (byte) highlight.ordinal();
    }

    public LineType getLineType()
    {
        // Only a null list means SINGLE_LINE; an empty list set through setAdditionalStatements
        // still yields MULTI_LINE.
        return (additionalStatements != null) ? LineType.MULTI_LINE : LineType.SINGLE_LINE;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String firstStatement) {
        this.content = firstStatement;
    }

    public List<String> getAdditionalStatements() {
        return additionalStatements;
    }

    public void setAdditionalStatements(List<String> additionalStatements) {
        this.additionalStatements = additionalStatements;
    }

    public boolean isConfirmsSchema() {
        return confirmsSchema;
    }

    public void confirmsSchema(boolean confirmsSchema) {
        this.confirmsSchema = confirmsSchema;
    }

    @Override
    public int hashCode()
    {
        // The highlight takes part through its ordinal code, matching equals.
        return Objects.hash( additionalStatements, confirmsSchema, content, highlightCode );
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj ) return true;
        if ( obj == null ) return false;
        if ( getClass() != obj.getClass() ) return false;
        LogLineElement other = (LogLineElement) obj;
        return Objects.equals( additionalStatements, other.additionalStatements ) 
                && confirmsSchema == other.confirmsSchema 
                && Objects.equals( content, other.content )
                && highlightCode == other.highlightCode;
    }

    @Override
    public String toString()
    {
        return "LogLineElement [content=" + content + "]";
    }

}
