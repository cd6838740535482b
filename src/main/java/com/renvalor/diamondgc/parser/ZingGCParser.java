package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCycleType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser to extract GC events and header properties from Zing logs.
 */
public class ZingGCParser implements IZingGCParser {

   private static final Logger s_logger = LogManager.getLogger(ZGCParser.class);

   public static final String USING_ZGCParser = "Using ZingGCParser";

   public static final int TOTAL_LINES_TO_INVESTIGATE = 100;

   public static final String COLON = ":";

   @Override
   public GCLog parse(List<String> lines) {
      if (lines == null || lines.size() == 0) {
         return null;
      }
      String currentLine = null;
      GCLog gcLog = new GCLog();
      setParser(gcLog);

      /*
       * currentLine represents the line being processed now.
       * Note: next() should be called on the iterator exactly once in the loop, else we skip a line
       */
      PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
      // Each pass consumes exactly one line; lines matching no known marker are skipped, and a
      // failure on one line is logged without stopping the rest.
      while(iterator.hasNext()) {
         try {
            currentLine = iterator.next();
            
            ZingLogLineType zingLogLineType = whatTypeOfLogLine(currentLine);
            if(zingLogLineType == null) {
               continue;
            }
            switch(zingLogLineType) {
            case GC : {
               GCEvent gcEvent = parseGCLine(currentLine, gcLog);
               if(GCEvent.isValidEvent(gcEvent)) {
                  gcLog.addGCEvent(gcEvent);
               }
               break;
            }
            case GCHH : {
               parseCmdLineFlags(currentLine, gcLog);
               break;
            }   
            }
         } catch (Exception e) {
            s_logger.error("Failed to parse the log line: "+ currentLine +", because of: "+ ExceptionUtil.getBriefDetails(e));
         }
      }
      // Clean up first GCEvent: contains the start time of JVM, which should be used as baseDate, but should
      // not be counted as a GCEvent
      GCEvent firstEvent = null;
      // Only GC lines pass the validity check before being added, so an invalid event here can
      // only be the one added by parseStartTime. Only index 0 is checked, so the start time must
      // precede the first GC line to be removed.
      if(gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
         firstEvent = gcLog.getGcEvents().get(0);
         if (!GCEvent.isValidEvent(firstEvent)) {
            gcLog.getGcEvents().remove(0);
         }
      }
      return gcLog;
   }

   protected void setParser(GCLog gcLog) {
      gcLog.setParserType(GCParserType.ZingGCParser);
      gcLog.setZingGCLog(Boolean.TRUE);
   }

   public static final int COLON_LEN = ":".length();
   /** 
    * Parses a GC line by splitting it on ':' and reading the cycle (segment 1), overall size (segment 2),
    * generation sizes (segment 3) and pause durations (segment 9).
    * @param line
    * @param gcLog
    * @return the parsed GC event
    */
   protected GCEvent parseGCLine(String line, GCLog gcLog) {
      GCEvent gcEvent = new GCEvent();
      try {
         // Parse out the absolute date
         GCEventCalendar when = UniversalTimestampParser.parse(GCParserType.ZingGCParser.getTimestampType(), line, gcLog);
         gcEvent.setWhen(when);
         
         // The absolute timestamp holds two colons of its own (as in 03:50:33), so it is stripped
         // first; otherwise every segment index below would shift by two.
         line = maskAbsoluteTimestampString(line);
         // Segment 0 is the text before the first colon; any segment missing from a short line
         // throws, and the event comes back with only what was set before that point.
         String[] segments = line.split(ZingGCParser.COLON);
 
         parseGCCycle(segments[1], gcEvent);
         parseOverallSize(segments[2], gcEvent);
         parseGenSize(segments[3], gcEvent);
         parseGCDuration(segments[9], gcEvent);
      } catch (Exception e) {
         s_logger.error("Failed to parseGCLine: "+ ExceptionUtil.getDetails(e));
      }
      return gcEvent;
   }

   /**
    * Strips a leading absolute timestamp such as 2012-11-05T03:50:33.435-0600 from the line
    * (if the line starts with an absolute timestamp)
    * @param line
    * @return the line without the leading absolute timestamp
    */
   protected static String maskAbsoluteTimestampString(String line) {
      try {
         int index = line.indexOf('T');
         int length = line.length();
         if (index == -1) {
              return line;
         }
         // If 'T' is the first or last character, charAt throws; the catch below then returns the
         // line unchanged.
         boolean isPrevAfterCharactersDigit = Character.isDigit(line.charAt(index-1)) && 
                                              Character.isDigit(line.charAt(index+1)); 
         // 'T' must fall within the first 16 characters. The date part 2012-11-05 puts it at index
         // 10. The scan stops after 40 characters even if no terminator is found.
         if (index <= 15 && isPrevAfterCharactersDigit) {
              while(++index < 40 && index < length) {
                /**
                 * Identify the masking based on:
                 * 1) Next occurance of next ' ' character:
                 *    Pro: very easy 
                 *    Con: This isnt exactly the end of token, as there could be broken character definitions.
                 *         Further as the next token might not follow the pattern of preceding token, we might
                 *         end up scanning more characters that we need to.
                 * 2) Next occurance of known character. That is '[': This is safe, but expensive operation, as you might
                 *    need to scan all the characers
                 * Well, we trade in expensive operation to protect against broken scenarios
                 */
                if(line.charAt(index) == ' ') {
                   // Skipping past the space makes the result start at the next token, such as
                   // "[GC ...". A '[' is kept because it is the start of that token.
                   index++; break;
                } else if(line.charAt(index) == '[') {
                   break;
                }
              }
            return line.substring(index);
         }
      } catch (Exception e) {
         s_logger.error("Failed to mask the line: "+ line +", because of: "+ ExceptionUtil.getDetails(e));
      }
      return line;
   }

   protected static GCCycleType parseGCCycle(String cycleSegment, GCEvent gcEvent) {
      GCCycleType cycleType = null;
      try {
         cycleType = GCCycleType.findType(cycleSegment);
         // Any type other than OLD, including a null from findType, is recorded as a YOUNG event.
         gcEvent.setGcEventType(cycleType == GCCycleType.OLD ? GCEventType.FULL : GCEventType.YOUNG);
      } catch (Exception e) {
         s_logger.error("Failed to parseGCCycle: "+ ExceptionUtil.getDetails(e));
      }
      return cycleType;
   }

   protected static EventHeapSize parseOverallSize(String heapSizeSegment, GCEvent gcEvent) {
      EventHeapSize overallSize = null;
      try {
         heapSizeSegment = heapSizeSegment.trim();
         String[] heapSizeTokens = heapSizeSegment.split(" ");
         // Token 0 goes into the third constructor argument and tokens 1 and 2 into the first two,
         // so the written order differs from the argument order.
         overallSize = new EventHeapSize(parseSize(heapSizeTokens[1]), parseSize(heapSizeTokens[2]), parseSize(heapSizeTokens[0]));
         gcEvent.setOverallSize(overallSize);
      } catch (Exception e) {
         s_logger.error("Failed to parseOverallSize: "+ ExceptionUtil.getDetails(e));
      }
      return overallSize;
   }

   protected static void parseGenSize(String genSegment, GCEvent gcEvent) {
      try {
         genSegment = genSegment.trim();
         // Tokens in order: young, old, perm
         String[] genTokens = genSegment.split(" ");
         EventHeapSize youngGenSize = new EventHeapSize(null, parseSize(genTokens[0]), null);
         EventHeapSize oldGenSize = new EventHeapSize(null, parseSize(genTokens[1]), null);
         EventHeapSize permGenSize = new EventHeapSize(null, parseSize(genTokens[2]), null);
         // The setters run only after all three tokens are read. A segment with fewer than three
         // tokens leaves all generation sizes unset.
         gcEvent.setYoungGenSize(youngGenSize);
         gcEvent.setOldGenSize(oldGenSize);
         gcEvent.setPermGenSize(permGenSize);
      } catch (Exception e) {
         s_logger.error("Failed to parseGenSize: "+ ExceptionUtil.getDetails(e));
      }
   }

   protected static float parseGCDuration(String durationSegment, GCEvent gcEvent) {
      float pauseTime = 0.0f;
      try {
         durationSegment = durationSegment.trim();
         // The pause time is the max of the individual parts
         String[] durationTokens = durationSegment.split(" ");
         // Only the even-position tokens 2, 4, 6 and 8 are read as numbers. If any is missing, no
         // GCTime is set and 0 is returned.
         List<Float> pauseTimes = Arrays.asList(GCLineParser.getFloatValueOf(durationTokens[2]),
                                                GCLineParser.getFloatValueOf(durationTokens[4]),
                                                GCLineParser.getFloatValueOf(durationTokens[6]),
                                                GCLineParser.getFloatValueOf(durationTokens[8]));
         pauseTime = Collections.max(pauseTimes);
         GCTime gcTime = new GCTime(pauseTime);
         gcEvent.setGcTime(gcTime);
      } catch (Exception e) {
         s_logger.error("Failed to parseGCDuration: "+ ExceptionUtil.getDetails(e));
      }
      return pauseTime;
   }

   /*
    * Parses "[GCHH ...]" header lines: JVM arguments, the start time and other "key : value" properties.
    */
  public static final int GCHH_LEN = ZingLogLineType.GCHH.getMatchText().length();
  public static final String START_TIME = "start time ";
  public static final String START_TIME_MS = "start time ms";
  public static final String JVM_ARGUMENTS = "jvm arguments :";
  public static final int JVM_ARGUMENTS_LEN = JVM_ARGUMENTS.length();
  public static final String EQUALS = "=";
  
  public static void parseCmdLineFlags(String currentLine, GCLog gcLog) {
     try {
        String line = ParserUtil.plough(currentLine, ZingLogLineType.GCHH.getMatchText(), GCHH_LEN);
        CommandLineFlags cmdLineFlags = gcLog.getCommandLineFlags();
        if(cmdLineFlags == null) {
           cmdLineFlags = new CommandLineFlags();
           gcLog.setCommandLineFlags(cmdLineFlags);
        }
        // JVM argument lines return early and are never stored as misc properties. A start time
        // line falls through and is stored both as a date event and as a property.
        if(line.contains(JVM_ARGUMENTS)) {
           parseJVMArguments(line, cmdLineFlags);
           return;
        } else if (line.contains(START_TIME) && !line.contains(START_TIME_MS)) {
           parseStartTime(line, gcLog);
        }
        
        // The key is the text before the colon. The value is the text after it, cut at the closing
        // ']'.
        String key = ParserUtil.ploughFromStart(line, ":");
        String value = ParserUtil.plough(line, ZingGCParser.COLON, COLON_LEN);
        value = ParserUtil.ploughFromStart(value, "]").trim();
        cmdLineFlags.addMiscProperty(key.trim(), value);
     } catch (Exception e) {
        s_logger.error("Failed to parseGCHH: "+ currentLine +", because: "+ ExceptionUtil.getDetails(e));
     }
  }
  
  public static final int EQUALS_LEN = EQUALS.length();
  public static final String Xmx = "-Xmx";
  public static final int Xmx_LEN = Xmx.length();
  public static final String Xms = "-Xms";
  public static final int Xms_LEN = Xms.length();
  public static final String MAX_PERM_SIZE = "-XX:MaxPermSize=";
  public static final int MAX_PERM_SIZE_LEN = MAX_PERM_SIZE.length();
  
  protected static void parseJVMArguments(String line, CommandLineFlags cmdLineFlags) {
     // Remove the match prefix
     String argumentsString = ParserUtil.plough(line, JVM_ARGUMENTS, JVM_ARGUMENTS_LEN);
     argumentsString = ParserUtil.ploughFromStart(argumentsString, "]").trim();
     readJVMArguments(argumentsString, cmdLineFlags);
  }
  
  protected static void readJVMArguments(String argumentsString, CommandLineFlags cmdLineFlags) {
     String[] arguments = argumentsString.split(" ");
     // Each argument is handled independently, so one bad size does not stop the others from being
     // read.
     for(String argument: arguments) {
        try {
            argument = argument.trim();
            if(StringUtil.isValid(argument)) {
               // Every non-empty argument is kept raw, even when a size is also extracted from it.
               cmdLineFlags.addRawString(argument);
               // The match uses contains, not startsWith, so the marker may appear anywhere in the
               // token.
               if(argument.contains(Xmx)) {
                  String configuredOverallSize = ParserUtil.plough(argument, Xmx, Xmx_LEN);
                  cmdLineFlags.setConfiguredOverallSize(G1GCParser.getProcessedSizeInKB(configuredOverallSize));
               }
               if(argument.contains(Xms)) {
                  // Surprisingly this is initial heap size!
                  String configuredOverallSize = ParserUtil.plough(argument, Xms, Xms_LEN);
                  cmdLineFlags.setConfiguredInitialHeapSize(G1GCParser.getProcessedSizeInKB(configuredOverallSize));
               }
               if(argument.contains(MAX_PERM_SIZE)) {
                  String configuredPermSize = ParserUtil.plough(argument, MAX_PERM_SIZE, MAX_PERM_SIZE_LEN);
                  cmdLineFlags.setConfiguredPermGenSize(G1GCParser.getProcessedSizeInKB(configuredPermSize));
               }
            }
        } catch (Exception e) {
           s_logger.error("Failed to parse JVM argument: "+ argument +", exception: "+ ExceptionUtil.getDetails(e));
        }
     }
  }
  
  /* Start time    : Fri Nov  2 05:06:57 PDT 2012 */
  protected static void parseStartTime(String line, GCLog gcLog) {
     try {
        if(!StringUtil.isValid(line)) {
           return;
        }
        String dateString = ParserUtil.plough(line, START_TIME);
        dateString = ParserUtil.plough(dateString, ZingGCParser.COLON, COLON_LEN);
        dateString = ParserUtil.ploughFromStart(dateString, "]").trim();
        // A new formatter is built on each call, which keeps SimpleDateFormat, a class that is not
        // thread-safe, out of shared state.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTime(formatter.parse(dateString));
        cal.getTime();
        String[] tokens = dateString.split(" +");
        GCEventCalendar when = new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, tokens[4].trim());
        GCEvent gcEvent = new GCEvent();
        gcEvent.setWhen(when);
        // This event carries only a timestamp and fails the validity check. parse() removes it
        // when it is the first event.
        gcLog.addGCEvent(gcEvent);
     } catch (Exception e) {
        s_logger.error("Failed to parse Size: "+ line +", because: "+ ExceptionUtil.getDetails(e));
     }
  }
  
  protected static Long parseSize(String sizeString) {
     try {
        if(!StringUtil.isValid(sizeString)) {
           return null;
        }
        // Converts a size in KB to bytes
        long longData = Long.parseLong(sizeString);
        // For example, "512" becomes 524288 bytes. Empty or non-numeric input returns null instead
        // of throwing.
        return longData * 1024L;
     } catch (Exception e) {
        s_logger.error("Failed to parse Size: "+ sizeString +", because: "+ ExceptionUtil.getDetails(e));
        return null;
     }
  }
  /**
   * Line markers recognized in Zing GC logs.
   */
  public enum ZingLogLineType {
     GC(" [GC "),GCHH(" [GCHH : ");
     private String matchText;
     
     ZingLogLineType(String matchText) {
        this.matchText = matchText;
     }
     public String getMatchText() {
        return matchText;
     }
  }
  private static ZingLogLineType whatTypeOfLogLine(String currentLine) {
     if(!StringUtil.isValid(currentLine)) {
        return null;
     }
     // Checking order does not matter here: " [GC " never matches a GCHH line, because GCHH has
     // 'H' after "[GC" where GC has a space.
     for(ZingLogLineType logLineType : ZingLogLineType.values()) {
        if(currentLine.contains(logLineType.getMatchText())) {
           return logLineType;
        }
     }
     return null;
  }
}
