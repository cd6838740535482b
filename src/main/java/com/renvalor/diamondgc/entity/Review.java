/*
 * Holds a user review and derives a display name and a company label from the reviewer's email for
 * HTML output. name and companyName split the address at its first '@'. presentablName
 * HTML-escapes both parts and places them in one of two layouts. A static list of domain labels
 * blanks out the company part for addresses on those domains.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Review
{
    private static final Logger s_logger = LogManager.getLogger(Review.class);
    
    private long id;
    private String txnId;
    private int starRating;
    private String filePath;
    private String email;
    private String comment;
    private Date timeStamp;
    
    /**
     * Filled once in the static block below. Each entry is compared with equals against the label
     * between '@' and the next dot, so matching is exact and case-sensitive.
     */
    private static List<String> ignoreEmailDomains = new ArrayList<String>();
    
    static
    {
        ignoreEmailDomains.add("gmail");
        ignoreEmailDomains.add("yahoo");
        ignoreEmailDomains.add("hotmail");
        ignoreEmailDomains.add("me");
        ignoreEmailDomains.add("icloud");
    }
    
    public String presentablName()
    {
        return presentablName(false);
    }
    
    public String presentablName(boolean updatedBehavior)
    {
        String name = null;
        String companyName = null;
        try
        {
            name = name();
            companyName = companyName();
            StringBuilder builder = new StringBuilder();
            if (updatedBehavior)
            {
                if (StringUtil.isValid(name))
                {
                    builder.append("<p class=\"testimonial-name\">").append(escapeHtml(name)).append("</p>");
                }
                if (StringUtil.isValid(companyName))
                {
                    builder.append("<p class=\"testimonial-company\">").append(escapeHtml(companyName)).append("</p>");
                }
            }
            else
            {
                if (StringUtil.isValid(name))
                {
                    builder.append("By ").append(escapeHtml(name));
                }
            
                if (StringUtil.isValid(companyName))
                {
                    builder.append(", <b>").append(escapeHtml(companyName)).append("</b>");
                }
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            s_logger.error("Failed to compute the presentableName: " + name + ", " + companyName);
        }
        
        return "";
    }
    
    /**
     * Replaces the five HTML-significant characters with entities and copies every other
     * character, so a<b becomes a&lt;b. presentablName only passes strings that pass
     * StringUtil.isValid.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    /**
     * Returns the text before the first '@', or the whole email when it has no '@'.
     */
    public String name()
    {
        if (!StringUtil.isValid(email))
        {
            return "";
        }
        
        int endIndex = email.indexOf("@");
        if (endIndex != -1)
        {
            return email.substring(0, endIndex);
        }
        
        return email;
    }
    
    public String companyName()
    {
        if (!StringUtil.isValid(email))
        {
            return "";
        }
        
        int startIndex = email.indexOf("@");
        int endIndex = email.indexOf(".", startIndex);
        if (startIndex != -1 && endIndex != -1)
        {
            String companyName = email.substring(startIndex + 1, endIndex);
            if (ignoreEmailDomains.contains(companyName))
            {
                return "";
            }
            return companyName;
        }
        
        return "";
    }

    public Review()
    {
        
    }
    
    public Review(String email)
    {
        this.email = email;
    }

    public int getStarRating()
    {
        return starRating;
    }

    public void setStarRating(int starRating)
    {
        this.starRating = starRating;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getTxnId()
    {
        return txnId;
    }

    public void setTxnId(String txnId)
    {
        this.txnId = txnId;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }
    
    public void setTimeStamp(Date date)
    {
        this.timeStamp = date;
    }
    
    public Date getTimeStamp()
    {
        return timeStamp;
    }
}
