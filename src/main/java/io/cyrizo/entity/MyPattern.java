/*
 * Pairs a file name with a map from string keys to integer values. The constructor replaces the
 * initial empty map with the one given, so the map is null if null is passed.
 */
package io.cyrizo.entity;

import java.util.HashMap;
import java.util.Map;

public class MyPattern
{
    private String fileName;
    private Map<String, Integer> myPattern = new HashMap<>();

    public MyPattern(String fileName, Map<String, Integer> myPattern)
    {
        this.fileName = fileName;
        this.myPattern = myPattern;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public Map<String, Integer> getMyPattern()
    {
        return myPattern;
    }

    public void setMyPattern(Map<String, Integer> myPattern)
    {
        this.myPattern = myPattern;
    }


}
