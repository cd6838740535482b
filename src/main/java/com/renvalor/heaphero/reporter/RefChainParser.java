/*
 * Turns reference-chain summary text and HTML object trees into ReferenceChain objects.
 * parseRefChain parses the tree with Jsoup and lets ObjectTreeUnreachableParser pick one of three
 * shapes: root unreachable, reachable root with unreachable children, or a plain chain. The first
 * two shapes build a parent chain from the summary text and attach one child per nested tree, each
 * built by parseVanillaRefChain. parseDuplicateSummaryText handles duplicate-string summaries on
 * its own path. The string-parsing methods catch exceptions, log them and return null, so callers
 * must expect null.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RefChainParser {

    protected static final Logger s_logger = LogManager.getLogger(LargeClassesHTMLBuilder.class);

    /**
     * These delimiters are found with indexOf, and their lengths are used to step past them to the
     * following value.
     */
    public static final String SPACE_BRACE = " (";
    public static final String PERCENTAGE_BRACE_QUOTE = "%), ";
    public static final int BRACE_QUOTE_LEN = PERCENTAGE_BRACE_QUOTE.length();
    public static final int SPACE_BRACE_LEN = SPACE_BRACE.length();
    public static final String SPACE_SLASH_SPACE = " / ";

    public static final String DUP_STRINGS_BRACE = " dup strings (";
    public static final int DUP_STRINGS_BRACE_LEN = DUP_STRINGS_BRACE.length();
    public static final String UNIQUE = " unique),";

    public static final String UNREACHABLE_OBJECT = "Unreachable (garbage) objects";

    /**
     * Reads size, percentage, duplicate count and unique count by position. For example, "2.5MB
     * (10.3%), 400 / X dup strings (40 unique)," gives size "2.5MB", percentage "10.3", 400
     * duplicates and 40 unique. A missing delimiter makes indexOf return -1, substring throws, and
     * the method returns null.
     */
    public static ReferenceChain parseDuplicateSummaryText(String summaryText, String objTree, List<String[]> actualData) {
       try {
           int sizeEndIndex = summaryText.indexOf(SPACE_BRACE);
           String size = summaryText.substring(0, sizeEndIndex);

           int percentageEndIndex = summaryText.indexOf(PERCENTAGE_BRACE_QUOTE);
           String percentage = summaryText.substring(sizeEndIndex + SPACE_BRACE_LEN, percentageEndIndex);

           int duplicateStringEndIndex = summaryText.indexOf(SPACE_SLASH_SPACE);
           String duplicateStrings = summaryText.substring(percentageEndIndex + BRACE_QUOTE_LEN, duplicateStringEndIndex);
           // Non-numeric text throws NumberFormatException, which is caught and turned into null.
           int duplicateStringsCount =  Integer.valueOf(duplicateStrings);

           int uniqueStringsStartIndex = summaryText.indexOf(DUP_STRINGS_BRACE);
           int uniqueStringsEndIndex = summaryText.indexOf(UNIQUE);
           String uniqueStrings = summaryText.substring(uniqueStringsStartIndex + DUP_STRINGS_BRACE_LEN, uniqueStringsEndIndex);
           int uniqueStringsCount = Integer.valueOf(uniqueStrings);

           // When every string is unique there are no duplicates to report, so no chain is built.
           if (uniqueStringsCount == duplicateStringsCount) {
               return null;
           }
           ObjectTreeParser objectTreeParser = new ObjectTreeParser(objTree);
           // The summary element is passed both as the first node and as the summary, and the
           // problem text is null.
           return new ReferenceChain(objectTreeParser.getSummaryElement(), null, objectTreeParser.getSummaryElement(),
                   objectTreeParser.getObjectTree(), size, percentage, actualData);
       } catch (Exception e) {
           s_logger.error("Faile to duplicateSummaryparseText: " + summaryText + ", because of: " + ExceptionUtil.getDetails(e));
           return null;
       }
    }

    /**
     * A null objectTree skips the unreachable checks and builds a plain chain with a null tree.
     * The parse time is logged in milliseconds.
     */
    public static ReferenceChain parseRefChain(String text, String objectTree, List<String[]> actualData) {
        Document doc = null;
        if (objectTree != null) {
            long startTime = System.currentTimeMillis();
            doc = Jsoup.parse(objectTree);
            s_logger.info("Jsoup parsing took: " + (System.currentTimeMillis() - startTime));
            ObjectTreeUnreachableParser unreachableParser = new ObjectTreeUnreachableParser(doc);
            if (unreachableParser.isRootUnreachable()) {
                return parseUnreachableRefChain(text, unreachableParser, actualData);
            } else if (unreachableParser.isChildUnreachable()) {
                return parseReachableUnreachableRefChain(text, objectTree, unreachableParser, actualData);
            }
        }
        return parseVanillaRefChain(text, doc, actualData);

    }

    /**
     * Expects text in the form "size (pct%): type: description", split on ": " into at least three
     * parts. For example, "3MB (12%): T: d" gives size "3MB" and percentage "12"; length()-1 drops
     * the closing parenthesis. Fewer parts throw, and the method returns null.
     */
    public static ReferenceChain parseVanillaRefChain(String text, Element objectTree, List<String[]> actualData) {
        try {
            String[] elements = text.split(": ");
            int sizeEndIndex = text.indexOf(SPACE_BRACE);
            String size = elements[0].substring(0, sizeEndIndex);
            String percentage = elements[0].substring(sizeEndIndex + SPACE_BRACE_LEN, elements[0].length() -1);
            String type = elements[1];
            String problemText = buildProblemText(type, elements[2]);
            ObjectTreeParser parser = new ObjectTreeParser(objectTree);
            return new ReferenceChain(type, problemText, parser.getSummaryElement(), parser.getObjectTree(),
                    size, percentage, actualData);
        } catch (Exception e) {
            s_logger.error("Failed to parse Summary : " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The parent is parsed with no tree and no actualData, and its first node is relabelled as
     * unreachable. Child i pairs summaries.get(i) with objectTrees.get(i), so there must be at
     * least as many summaries as trees. Children that fail to parse are skipped.
     */
    private static ReferenceChain parseUnreachableRefChain(String text,
                                                           ObjectTreeUnreachableParser unreachableParser, List<String[]> actualData) {
        ReferenceChain parentRefChain = parseVanillaRefChain(text, null, null);
        if (parentRefChain == null) {
            return null;
        }
        parentRefChain.referenceTreeFirstNode = UNREACHABLE_OBJECT;
        parentRefChain.isRootUnreachable = Boolean.TRUE;
        List<String> summaries = unreachableParser.summaries();
        List<Element> objectTrees = unreachableParser.objectTrees();
        int counter = 0;
        for(Element element : objectTrees) {
            ReferenceChain childRefChain = parseVanillaRefChain(summaries.get(counter), element, actualData);
            counter++;
            if (childRefChain != null) {
                parentRefChain.addChildRefChain(childRefChain);
            }
        }
        return parentRefChain;
    }

    /**
     * The parent's tree is the HTML before the first "<div>"; the nested divs hold the unreachable
     * children that are attached below it.
     */
    private static ReferenceChain parseReachableUnreachableRefChain(String text, String objectTree,
                                                                    ObjectTreeUnreachableParser unreachableParser, List<String[]> actualData) {
        String topTree = null;
        int endIndex = objectTree.indexOf("<div>");
        if (endIndex != -1) {
            topTree = objectTree.substring(0, endIndex);
        }
        ReferenceChain parentRefChain = parseVanillaRefChain(text, Jsoup.parse(topTree), null);
        parentRefChain.isChildUnreachable = Boolean.TRUE;
        List<String> summaries = unreachableParser.summaries();
        List<Element> objectTrees = unreachableParser.objectTrees();
        int counter = 0;
        for(Element element : objectTrees) {
            ReferenceChain childRefChain = parseVanillaRefChain(summaries.get(counter), element, actualData);
            counter++;
            if (childRefChain != null) {
                parentRefChain.addChildRefChain(childRefChain);
            }
        }
        return parentRefChain;
    }

    /**
     * Splits the description on ", " and each part on spaces, reading token 2 (a percentage) and
     * token 4 (formatted by toDetailedSummaryString). Several parts become a list of "<li>tok2 are
     * detail</li>" items.
     */
    public static String buildProblemText(String type, String problemDesc) {
        try {
            String[] problemTexts = problemDesc.split(", ");
            StringBuilder builder = new StringBuilder();
            if ( problemTexts.length > 1) {
                builder.append(type + ": <br/><ul>");
                for (String problemText : problemTexts) {
                    String[] tokens = problemText.split(" ");
                    builder.append("<li>").append(tokens[2]).append(" are ")
                            .append(OnewayReferenceChainHTMLBuilder.toDetailedSummaryString(tokens[4])).append("</li>");
                }
                builder.append("</ul>");
                return builder.toString();
            } else {
                String[] tokens = problemTexts[0].split(" ");
                // A single part becomes "tok2 of type contains detail", and the "tok2 of " prefix
                // is dropped when tok2 is "100%". For example, "a b 40% c d" with type T gives
                // "40% of T contains " followed by the formatted "d".
                if (!tokens[2].equals("100%")) {
                    builder.append(tokens[2]).append(" of ");
                }
                // Fewer than five tokens returns null. Fewer than three tokens has already thrown
                // at tokens[2], which also ends in null.
                if (tokens.length < 5) {
                    return null;
                }
                return builder.append(type).append(" contains ").append(OnewayReferenceChainHTMLBuilder
                        .toDetailedSummaryString(tokens[4])).toString();
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildProblemText: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
